/*
 * Pairs one backed-up container from the rollback manifest with the dataset name it is restored to
 * and the temporary dataset that receives its transmitted copy before the final copy.
 */
package com.torrotix.air.plugin.command.restore.backup;

import com.ibm.urbancode.zos.deploy.xml.utils.RollbackContainer;

public class DatasetMapping {
    private final RollbackContainer source;
    private final String target;
    private final String tempXmitDataset;

    public DatasetMapping(RollbackContainer source, String target, String tempDataset) {
        this.source = source;
        this.target = target;
        this.tempXmitDataset = tempDataset;
    }

    public RollbackContainer getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getTempXmitDataset() {
        return tempXmitDataset;
    }
}
