/*
 * Builds temporary dataset names from a prefix, a middle qualifier and three low-level qualifiers
 * taken from a random number and the current time, e.g. USER1.BUZDELDS.R48213.T142530.M042.
 */
package com.ibm.torrotix.zos.dataset.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public final class TempDsnNameHelper
{
    private TempDsnNameHelper()
    {

    }

    public static String getActionDsnName(String dsnPrefix)
    {
        return generateUniqueDatasetName(dsnPrefix, ".BUZDELDS.");
    }

    public static String getRexxDsnName(String dsnPrefix)
    {
        return generateUniqueDatasetName(dsnPrefix, ".UCDRECV.");
    }

    public static String generateUniqueDatasetName(String dsnPrefix, String middleQualifier)
    {
        return dsnPrefix + middleQualifier + generateUniqueLowLevelQualifiers();
    }

    /**
     * Each qualifier starts with a letter because dataset-name qualifiers cannot begin with a
     * digit; substring(0, 6) takes HHmmss and substring(7, 10) skips the dot to take the
     * milliseconds.
     */
    private static String generateUniqueLowLevelQualifiers()
    {
        String randomString = String.valueOf(new Random().nextInt(1_000_000));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss.SSS");
        String timeStamp = simpleDateFormat.format(new Date());

        StringBuilder lowLevelQualifiers = new StringBuilder();
        lowLevelQualifiers.append("R").append(randomString)
                .append(".T").append(timeStamp.substring(0, 6))
                .append(".M").append(timeStamp.substring(7, 10));

        return lowLevelQualifiers.toString();
    }
}
