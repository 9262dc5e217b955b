/*
 * Hibernate custom type that stores a whole PropSheet as JSON text in one CLOB column. Writing
 * exports the sheet through PropSheetResource in EXPORT form, and reading parses the CLOB text and
 * imports it into a new PropSheet. Because the type is mutable, Hibernate keeps copies made by
 * deepCopy and uses equals, which compares only the prop maps, to detect changes. The assemble,
 * disassemble and replace methods all route through deepCopy.
 */
package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.JSONOutputType;

import java.io.Serializable;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.codehaus.jettison.json.JSONObject;
import org.hibernate.HibernateException;
import org.hibernate.type.ClobType;
import org.hibernate.usertype.UserType;

public class PropSheetType implements UserType {
    
    public Object deepCopy(Object value) throws HibernateException {
        // Copies only the name and, for each value, its name, value, secure flag and description
        // into a fresh PropSheet, so the copy shares no PropValue instances with the original.
        PropSheet result = null;
        if (value != null) {
            PropSheet propSheet = (PropSheet) value;
            result = new PropSheet();
            result.setName(propSheet.getName());
            for (PropValue propValue : propSheet.getPropValueList()) {
              result.addPropValue(copyPropValue(propValue));
            }
        }
        return result;
    }

    private PropValue copyPropValue(PropValue original) {
        PropValue result = new PropValue(original.getName(), original.getValue(), original.isSecure());
        result.setDescription(original.getDescription());
        return result;
    }

    public Object assemble(Serializable cached, Object owner)
            throws HibernateException {
        return this.deepCopy(cached);
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) this.deepCopy(value);
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        // Two nulls are equal, a null and a non-null never are, and two sheets are judged by their
        // prop maps alone.
        boolean result = false;
        if (x != null && y != null) {
            PropSheet xPropSheet = (PropSheet)x;
            PropSheet yPropSheet = (PropSheet)y;
            return xPropSheet.getPropMap().equals(yPropSheet.getPropMap());
        } else if (x == null && y == null) {
            result = true;
        }
        return result;
    }

    public int hashCode(Object x) throws HibernateException {
        // Null hashes to 0, and any other sheet takes its prop map's hash, matching how equals
        // compares sheets.
        int result = 0;
        if (x != null) {
            result = ((PropSheet)x).getPropMap().hashCode();
        }
        return result;
    }

    public boolean isMutable() {
        return true;
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner)
            throws HibernateException, SQLException {
        // Only the first column name is read, matching the single type returned by sqlTypes. A
        // null CLOB yields a null sheet, and any read, parse or import failure is rethrown
        // unchecked with the cause kept.
        Clob clobValue = rs.getClob(names[0]);
        PropSheet result = null;
        if (clobValue != null) {
            try {
                String jsonString = IO.readText(clobValue.getCharacterStream());
                JSONObject propSheetJson = new JSONObject(jsonString);
                result = new PropSheet();
                PropSheetResource.getInstance().importPropSheet(result, propSheetJson, false);
            } catch (Exception e) {
                throw new RuntimeException("Failed to deserialize PropSheet from JSON", e);
            }
        }
        return result;
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index)
            throws HibernateException, SQLException {
        if (value == null) {
            st.setClob(index, (Clob)null);
        }
        else {
            try {
                JSONObject propSheetJson = PropSheetResource.getInstance().toJSON((PropSheet)value, JSONOutputType.EXPORT);
                String propSheetJsonString = propSheetJson.toString();
                // The length passed is the character count of the JSON string, matching the
                // character stream it wraps.
                st.setCharacterStream(index, IO.reader(propSheetJsonString), propSheetJsonString.length());
            } catch (Exception e) {
                throw new RuntimeException("Failed to serialize PropSheet to JSON", e);
            }
        }
    }

    public Object replace(Object original, Object target, Object owner)
            throws HibernateException {
        return deepCopy(original);
    }

    public Class<?> returnedClass() {
        return PropSheet.class;
    }

    public int[] sqlTypes() {
        return new int[] {ClobType.INSTANCE.sqlType()};
    }

}
