package com.torrotix.air.agent.javahome.archive;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The metadata of an extracted directory, applied after its contents are written. Ordered by path,
 * so a directory comes before everything inside it.
 */
class SavedDirMetadata implements Comparable<SavedDirMetadata> {
    private final Path dir;
    private final FileMetadata meta;

    SavedDirMetadata(Path dir, FileMetadata meta) {
        this.dir = Objects.requireNonNull(dir);
        this.meta = Objects.requireNonNull(meta);
    }

    void apply() {
        meta.apply(dir, false);
    }

    @Override
    public int compareTo(SavedDirMetadata other) {
        return dir.compareTo(other.dir);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SavedDirMetadata && dir.equals(((SavedDirMetadata) o).dir);
    }

    @Override
    public int hashCode() {
        return dir.hashCode();
    }
}
