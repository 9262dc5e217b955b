/*
 * Named int constants 0, 1 and 8 for exit codes; cannot be instantiated.
 */
package com.ibm.urbancode.zos.common.util;

public final class ExitCodes {

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_8 = 8;

    private ExitCodes() { }

}
