// Stand-in for the JZOS FileFactory: opens a dataset file under the JZOS root as text in the platform encoding.
package com.ibm.jzos;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileFactory {

    public static BufferedReader newBufferedReader(String name) throws IOException {
        return new BufferedReader(new InputStreamReader(
                new FileInputStream(ZFile.fileOf(ZFile.resolve(name))), ZUtil.getDefaultPlatformEncoding()));
    }
}
