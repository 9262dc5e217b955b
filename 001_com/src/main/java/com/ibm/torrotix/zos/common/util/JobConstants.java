/*
 * Job constants; SUBMITTING_STRING is the banner that Interceptor aligns to a page start.
 */
package com.ibm.torrotix.zos.common.util;

public class JobConstants {

    public final static String APP_ID = "FEKAPPL";

    public final static String SUBMITTING_STRING= "=================================== Submitting";
}
