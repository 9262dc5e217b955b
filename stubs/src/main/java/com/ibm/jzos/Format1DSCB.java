// Stand-in for the JZOS Format1DSCB: the DSORG and RECFM bytes of a dataset.
package com.ibm.jzos;

public class Format1DSCB extends DSCB {

    private final int dsorg;
    private final int recfm;

    Format1DSCB(int dsorg, int recfm) {
        this.dsorg = dsorg;
        this.recfm = recfm;
    }

    public int getDS1DSORG() {
        return dsorg;
    }

    public int getDS1RECFM() {
        return recfm;
    }
}
