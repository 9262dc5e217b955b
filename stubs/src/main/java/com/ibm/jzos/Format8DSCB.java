// Stand-in for the JZOS Format8DSCB (extended-address volumes); the stand-in volumes hold only format-1 DSCBs.
package com.ibm.jzos;

public class Format8DSCB extends Format1DSCB {

    Format8DSCB(int dsorg, int recfm) {
        super(dsorg, recfm);
    }
}
