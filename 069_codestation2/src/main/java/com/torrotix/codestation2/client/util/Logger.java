package com.torrotix.codestation2.client.util;

/**
 * Where the artifact store client writes its debug lines; the host program hands one in.
 */
public interface Logger {

    void debug(String message);
}
