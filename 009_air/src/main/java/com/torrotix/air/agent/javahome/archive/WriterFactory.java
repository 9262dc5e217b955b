/*
 * Builds a fresh Writer for each destination directory, first turning the path into a
 * PathUtils.Directory, a step that may throw IOException. A new instance per call matters because
 * each Writer keeps its own pending directory metadata and symlink-support flag; create0 is the
 * overridable point that constructs it.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.comm.PathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

class WriterFactory
{
    private final PathUtils pathUtils;
    private final FilesWrapper filesWrapper;


    WriterFactory(PathUtils pathUtils, FilesWrapper filesWrapper)
    {
        this.pathUtils = Objects.requireNonNull(pathUtils);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
    }

    Writer create(Path directory)
            throws IOException
    {
        final PathUtils.Directory d = pathUtils.createDirectory(directory);
        return create0(d, filesWrapper);
    }

    protected Writer create0(
        PathUtils.Directory destination, FilesWrapper filesWrapper)
    {
        return new Writer(destination, filesWrapper);
    }
}
