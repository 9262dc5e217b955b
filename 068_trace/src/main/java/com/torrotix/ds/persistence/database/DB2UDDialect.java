package com.torrotix.ds.persistence.database;

import org.hibernate.dialect.DB2Dialect;

/**
 * The Hibernate dialect the trace upgrader names for DB2 and DB2 on z/OS databases.
 */
public class DB2UDDialect extends DB2Dialect {
}
