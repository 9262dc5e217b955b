/*
 * Compares DataSet values by returning 0 only when the names match ignoring case and the delete
 * flags agree, and 1 in every other case.
 */
package com.ibm.torrotix.zos.dataset.util;

import com.ibm.torrotix.zos.deploy.common.DataSet;

import java.util.Comparator;

public class DataSetComparator implements Comparator<DataSet> {

	@Override
	public int compare(DataSet o1, DataSet o2) {

		if (o1.getName().equalsIgnoreCase(o2.getName())){

			if (o1.isDelete() == o2.isDelete()) {
				return 0;
			}

				return 1;

		} else {

			return 1;
		}
	}

}
