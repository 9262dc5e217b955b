/*
 * Opens a file for reading and writing, creating it if absent, and holds an exclusive lock on the
 * whole file for the lifetime of the channel. The constructor closes the channel again if locking
 * throws or the lock is held elsewhere, so a failed construction leaves nothing open.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

class CacheMetaFileChannel implements Closeable { //package-private
	
	static final Set<? extends OpenOption> openOptions = 
			Collections.unmodifiableSet(EnumSet.of(
			StandardOpenOption.READ, StandardOpenOption.WRITE, 
			StandardOpenOption.CREATE));
	
	private final FSHelper fsHelper;
	private final FileChannel channel;
	private final FileLock lock;
	
	// cursor points at first byte
	CacheMetaFileChannel(FSHelper f, Path path) throws IOException {
		path = path.toAbsolutePath();
		this.fsHelper = f;
		this.channel = f.openFileChannel(path, openOptions);
		// acquire the lock, closing the channel if that fails
		FileLock l;
		try {
			l = this.channel.tryLock();
		} catch (IOException | RuntimeException e) {
			try {
				this.channel.close();
			} catch (IOException ce) {
				e.addSuppressed(ce);
			}
			throw e;
		}
		this.lock = l;
		// A null lock means another program holds it; the channel is closed as the exception
		// leaves.
		if (this.lock == null) {
			try (
				@SuppressWarnings("unused")
				final FileChannel c = this.channel;
			) {
				throw new IOException(String.format("cannot lock file: path={%s}", path));
			}
		}
	}
	
	void force() throws IOException {
		// Writes both file content and file metadata to storage.
		this.channel.force(true);
	}
	
	BufferedReader reader() {
		return this.fsHelper.newBufferedReader(this.channel);
	}
	
	Writer writer() {
		return this.fsHelper.newWriter(this.channel);
	}
	
	// returned object not null
	SeekableByteChannel channel() {
		return this.channel;
	}

	@Override
	public void close() throws IOException {
		// closing the channel also releases the lock
		this.channel.close();
	}
}
