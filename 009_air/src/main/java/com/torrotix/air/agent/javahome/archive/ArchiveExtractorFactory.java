/*
 * Picks an archive scanner for a package format and pairs it with a writer factory to build an
 * ArchiveExtractor. Both constructors end up with one WriterFactory and one FileMetadataFactory,
 * which every extractor made by this instance shares. The scanner itself is not built here: a
 * ScannerFactory lambda builds it once it is given the source path.
 */
package com.torrotix.air.agent.javahome.archive;

import com.torrotix.air.agent.comm.FilesWrapper;
import com.torrotix.air.agent.comm.PathUtils;
import com.torrotix.jpackfp.PackageFormat;

import java.util.Objects;

public class ArchiveExtractorFactory
{
    private final WriterFactory writerFactory;
    private final FileMetadataFactory fileMetadataFactory;

    public ArchiveExtractorFactory(PathUtils pathUtils, FilesWrapper filesWrapper) {
        this(new WriterFactory(pathUtils, filesWrapper),
             new FileMetadataFactory(filesWrapper));
    }

    ArchiveExtractorFactory(WriterFactory wf, FileMetadataFactory fmf) {
        this.writerFactory = Objects.requireNonNull(wf);
        this.fileMetadataFactory = Objects.requireNonNull(fmf);
    }

    /**
     * UNKNOWN, and any format without a case, fail with RuntimeException before an extractor
     * exists; a null format throws NullPointerException from the switch.
     */
    public ArchiveExtractor create(PackageFormat format) {
        ScannerFactory factory;
        switch (format) {
            case TAR:
                factory = source -> new ScannerTar(source, fileMetadataFactory);
                break;
            case TARGZ:
                factory = source -> new ScannerTarGz(source, fileMetadataFactory);
                break;
            case TARBZ2:
                factory = source -> new ScannerTarBz2(source, fileMetadataFactory);
                break;
            case ZIP:
                factory = source -> new ScannerZip(source, fileMetadataFactory);
                break;
            case UNKNOWN:
                throw new RuntimeException("unknown package format");
            default:
                throw new RuntimeException("unimplemented package format");
        }
        return new ArchiveExtractor(writerFactory, factory);
    }
}
