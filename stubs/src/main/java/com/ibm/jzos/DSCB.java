// Stand-in for the JZOS DSCB: a data set control block read from a volume.
package com.ibm.jzos;

public abstract class DSCB {
}
