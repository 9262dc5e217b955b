/*
 * Serves CodestationService reads from the local chunk cache, using the cache manager, tracker,
 * chunk cache, meta file, connectors and executor supplied through the constructor. start brings
 * up both connectors, removes incomplete chunks and reloads the tracker from disk, and only then
 * starts the cache manager's fetchers, meta-file flusher and prefetcher; stop halts those workers
 * before closing the meta file and connectors. Artifact-set reads and metadata listings go to the
 * cache manager, with metadata rows scanned and filtered by path here. Every other operation
 * except setGeoTags throws UnsupportedOperationException.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.asm.AsmConnector;
import com.ibm.uclab.csrepl.bm.BmConnector2;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssembler;
import com.ibm.uclab.csrepl.codestation.ArtifactSetAssemblerOptions;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReader;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.Filter;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.ItemTableScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * <p>Agent Relay's codestation cache implementation.</p>
 */
public class CodestationServiceCache implements CodestationService {
    private final CacheManager cm;
    private final AsmConnector asm;
    private final BmConnector2 bm;
    private final ChunkCache cache;
    private final Tracker tracker;
    private final CacheMetaFile metaFile;
    private final ExecutorService executor;
    private final ItemTableScannerFactory scannerFactory;


    CodestationServiceCache(
        CacheManager cm,
        AsmConnector asm,
        BmConnector2 bm,
        ChunkCache cache,
        Tracker tracker,
        CacheMetaFile metaFile,
        ExecutorService executor,
        ItemTableScannerFactory scannerFactory)
    {
        // Each collaborator is checked for null through Util.checkNull before any field is set.
        Util.checkNull(cm);
        Util.checkNull(asm);
        Util.checkNull(bm);
        Util.checkNull(cache);
        Util.checkNull(tracker);
        Util.checkNull(metaFile);
        Util.checkNull(executor);
        Util.checkNull(scannerFactory);

        this.cm = cm;
        this.asm = asm;
        this.bm = bm;
        this.cache = cache;
        this.tracker = tracker;
        this.metaFile = metaFile;
        this.executor = executor;
        this.scannerFactory = scannerFactory;
    }


    @Override
    public void start() {
        // start() declares no checked exception, so an IOException from any step is wrapped in a
        // RuntimeException and the remaining steps are skipped.
        try {
            asm.start();
            bm.start();

            // Incomplete chunks are removed and the tracker is loaded from disk before any
            // cache-manager worker is started below.
            cache.removeIncompleteChunks();
            tracker.initFromDisk();

            cm.startFetchers();
            cm.startMetaFileFlusher();
            cm.startPrefetcher();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void stop() {
        // stop the cache manager's workers before closing the meta file
        // and the connectors

        try {
            // The prefetcher stops first, then the fetchers, then the flusher; the meta file is
            // closed only after all three have stopped, and the connectors last.
            cm.stopPrefetcher();

            cm.stopFetchers();
            cm.stopMetaFileFlusher();

            metaFile.close();

            asm.stop();
            bm.stop();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            // Runs in finally, so the executor is shut down with shutdownNow even when an earlier
            // step throws and the steps after it are skipped.
            executor.shutdownNow();
        }
    }


    @Override
    public ArtifactSetReader openArtifactSet(UUID artifactSetId, Filter filter) throws IOException {
        try {
            return cm.getArtifactSetReader(artifactSetId, filter);
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable t) {
            // Anything other than an IOException goes to Util.die first; the rethrow compiles
            // without widening the throws clause because only unchecked throwables can reach this
            // catch.
            Util.die(t);
            throw t;
        }
    }


    @Override
    public List<FileMetadata> getMetadata(UUID artifactSetId, Filter filter) throws IOException {
        try {
            // An IOException from the manager or the scanner is rethrown unchanged by the outer
            // catch.
            InputStream in = cm.getMetadata(artifactSetId);
            try {
                List<FileMetadata> result = new ArrayList<>();
                // The scanner reads item rows from the manager's metadata stream one at a time;
                // read returns null at the end of the rows.
                ItemTableScanner scanner = scannerFactory.create(in);
                for (AggregateItem item; (item = scanner.read()) != null;) {
                    // A null filter keeps every item; otherwise items whose path the filter
                    // rejects are skipped.
                    if (filter != null && !filter.accept(item.getPath())) {
                        continue;
                    }

                    result.add(new FileMetadata(item));
                }
                return result;
            }
            finally {
                // The metadata stream is closed whether scanning succeeds or throws.
                in.close();
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable t) {
            Util.die(t);
            throw t;
        }
    }


    @Override
    public CodestationInputStream openFile(UUID artifactSetId, String path) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addToZip(UUID artifactSetId, ZipArchiveOutputStream zip, String pathPrefix) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteArtifactSet(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGeoTags(UUID artifactSetId, Collection<String> geoTags) throws IOException {
        // no-op, there is no geo-optimizing in this cache.
    }


    @Override
    public ArtifactSetBuilder createBuilder(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public ArtifactSetAssembler createAssembler(ArtifactSetAssemblerOptions options) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public ArtifactSetBuilder createMetadataOnlyBuilder(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean isMetadataOnly(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public long estimateDiskUsage(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }


    @Override
    public Set<String> getGeoTags(UUID artifactSetId) throws IOException {
        throw new UnsupportedOperationException();
    }
}
