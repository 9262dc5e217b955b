// Stand-in for the JZOS CatalogSearch: matches the dataset names under the JZOS root against a catalog filter key.
package com.ibm.jzos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CatalogSearch {

    private final String filterKey;
    private String entryTypes = "A";
    private Iterator<Entry> entries;

    public CatalogSearch(String filterKey) {
        this(filterKey, 0);
    }

    public CatalogSearch(String filterKey, int bufferSize) {
        this.filterKey = filterKey.toUpperCase();
    }

    public void setEntryTypes(String entryTypes) {
        this.entryTypes = entryTypes;
    }

    /**
     * Field names are ignored in this stub, unlike JZOS, which returns only the added fields for
     * each entry; here getField gives the volser for VOLSER and the dataset name for any other
     * field.
     */
    public void addFieldName(String fieldName) {
    }

    /** Filter key rules: "**" spans qualifiers, "*" stays within one, "%" is one character. */
    public void search() {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < filterKey.length(); i++) {
            char c = filterKey.charAt(i);
            if (filterKey.startsWith("**", i)) {
                regex.append(".*");
                i++;
            }
            else {
                regex.append(c == '*' ? "[^.]*" : c == '%' ? "[^.]" : c == '.' ? "\\." : String.valueOf(c));
            }
        }
        String[] names = ZFile.root().list();
        List<Entry> found = new ArrayList<>();
        Arrays.sort(names);
        for (String name : names) {
            if (!name.startsWith(".") && name.matches(regex.toString()) && entryTypes.contains("A")) {
                found.add(new Entry(name, ZFile.attributes(name).getProperty("volser")));
            }
        }
        entries = found.iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public Object next() {
        return entries.next();
    }

    public int getRc() {
        return 0;
    }

    public static class Entry {

        private final String name;
        private final String volser;

        Entry(String name, String volser) {
            this.name = name;
            this.volser = volser;
        }

        public boolean isDatasetEntry() {
            return new File(ZFile.root(), name).exists();
        }

        public CatalogSearchField getField(String fieldName) {
            return new CatalogSearchField("VOLSER".equals(fieldName) ? volser : name);
        }

        public boolean hasError() {
            return false;
        }

        public int getRc() {
            return 0;
        }

        public int getReason() {
            return 0;
        }
    }
}
