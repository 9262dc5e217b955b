package com.torrotix.air.plugin.inputs;

/**
 * The HFS target input is either mapping lines "source directory,target directory" or, in the old
 * format, one target directory for all sources.
 */
public final class HfsMappingHelper
{
    private static final String COMMA = ",";
    private static final String ALL_SOURCES = "*";

    private HfsMappingHelper()
    {

    }

    public static boolean hasCommaSeparatedMapping(String hfsTargetDir)
    {
        return hfsTargetDir.contains(COMMA);
    }

    /**
     * Mapping lines are kept as given; an old-format directory D becomes the rule "*,D"; an empty
     * value stays empty.
     */
    public static String determineMapping(String hfsTargetDir)
    {
        if (hfsTargetDir.isEmpty() || hasCommaSeparatedMapping(hfsTargetDir))
        {
            return hfsTargetDir;
        }
        return ALL_SOURCES + COMMA + hfsTargetDir;
    }
}
