package com.torrotix.ds.persistence.database;

import org.hibernate.dialect.SQLServerDialect;

/**
 * The Hibernate dialect the trace upgrader names for SQL Server databases.
 */
public class SQLServerUDDialect extends SQLServerDialect {
}
