package com.torrotix.air.plugin.command;

import com.ibm.torrotix.zos.deploy.common.DataSet;

import java.util.Comparator;

public class DataSetComparator implements Comparator<DataSet>{
    // Only tells equality: same name (ignoring case) and same delete flag give 0, anything else gives 1
    @Override
    public int compare(DataSet o1, DataSet o2) {
        if (o1.getName().equalsIgnoreCase(o2.getName())) {
            // The same name with a different delete flag counts as a different data set.
            if (o1.isDelete() == o2.isDelete()) {
                return 0;
            }
            else {
                return 1;
            }   
        }
        // Returns 1 in either argument order and never a negative value.
        return 1;
    }
}
