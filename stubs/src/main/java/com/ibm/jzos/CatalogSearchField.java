// Stand-in for the JZOS CatalogSearchField: one field value of a catalog entry.
package com.ibm.jzos;

public class CatalogSearchField {

    private final String value;

    CatalogSearchField(String value) {
        this.value = value;
    }

    public String getFString() {
        return value;
    }
}
