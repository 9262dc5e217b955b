package com.torrotix.commons.detection;

import com.torrotix.air.plugin_command.Utils;

/**
 * The architecture name of the native folders (x64, x86, ppc, ...).
 */
public final class GetArch {

    private GetArch() {
    }

    public static String getArch() {
        return Utils.getArch();
    }
}
