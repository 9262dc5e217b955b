package com.torrotix.air.agentrelay.codestation.cache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Keeps the last access times of cached chunks on disk.  The "meta" file holds
// a full snapshot, the "meta.updates" file holds rows appended since then.
class CacheMetaFile {
	/**
	 * In id2row a row is a change waiting to be written. In loaded rows it is a current entry.
	 */
	static class Row {
		final ChunkId id;
		// write to lastAccessTime field synchronized on updateLock
		long lastAccessTime;
		// write to removed synchronized on updateLock
		boolean removed;
		
		// id - not null
		Row(ChunkId id) {
			Util.checkNull(id);
			this.id = id;
		}
		
		// id - not null
		Row(ChunkId id, long lastAccessTime) {
			Util.checkNull(id);
			this.id = id;
			this.lastAccessTime = lastAccessTime;
		}
		
		// id - not null
		Row(ChunkId id, long lastAccessTime, boolean removed) {
			Util.checkNull(id);
			this.id = id;
			this.lastAccessTime = lastAccessTime;
			this.removed = removed;
		}
		
		// Returns "<chunk id> <last access time>", with 0 as time if removed
		@Override
		public String toString() {
			if (this.removed) {
				return this.id + " 0";
			} else {
				return this.id + " " + this.lastAccessTime;
			}
		}
	}
	
	// Returns a list of row objects representing all cached entries
	// entries - not null
	// Every entry is not null
	static List<Row> snapshot(Collection<TrackerEntry> entries) {
		// Entries that are not cached produce no row.
		List<Row> rows = new ArrayList<>();
		for (TrackerEntry e : entries) {
			if (e.cached()) {
				Row r = new Row(e.id(), e.lastAccessTime());
				rows.add(r);
			}
		}
		return rows;
	}
	
	private final CacheConfig config;
	private final CacheMetaFileChannelFactory channelFactory;
	private final CacheMetaFileIOHelper ioHelper;
	private final Path metaFile;
	private final Path updatesFile;
	
	// guards id2row and its rows
	private final Object updateLock;
	// guards the channels and all file I/O
	private final Object ioLock;
	/**
	 * id2row holds the changes not yet appended to the updates file. ioLock may be held while
	 * updateLock is taken (updateMetaFile calls flushUpdates), never the reverse, so do not take
	 * ioLock while holding updateLock.
	 */
	private final Map<ChunkId, Row> id2row;
	
	private CacheMetaFileChannel metaChannel;
	private CacheMetaFileChannel updatesChannel;
	
	// config - not null
	// dir - not null
	// factory - not null
	// ioHelper - not null
	CacheMetaFile(CacheConfig config, Path dir, CacheMetaFileChannelFactory factory, 
			CacheMetaFileIOHelper ioHelper) {
		Util.checkNull(config);
		Util.checkNull(dir);
		Util.checkNull(factory);
		Util.checkNull(ioHelper);
		this.config = config;
		dir = dir.toAbsolutePath();
		this.channelFactory = factory;
		this.ioHelper = ioHelper;
		this.metaFile = dir.resolve("meta");
		this.updatesFile = dir.resolve("meta.updates");
		this.updateLock = new Object();
		this.ioLock = new Object();
		this.id2row = new HashMap<>();
	}
	
	// Opens both files, loads the meta file and applies the updates file.
	// If the updates file had rows, they are merged into the meta file.
	// synchronizes on ioLock
	// returned object not null
	List<CacheMetaFile.Row> init() throws IOException {
		// Any buffered changes are dropped.
		this.id2row.clear();
		Map<ChunkId, Row> id2tempRow = new HashMap<>();
		synchronized (this.ioLock) {
			this.open();
			// The meta file is loaded before the updates file so that update rows override
			// snapshot rows and removals delete them.
			this.ioHelper.loadFile(this.metaChannel, id2tempRow);
			long n = this.ioHelper.loadFile(this.updatesChannel, id2tempRow);
			ArrayList<Row> rows = new ArrayList<>(id2tempRow.values());
			// n also counts removed rows, so any update row triggers a merge that leaves the
			// updates file empty.
			if (n > 0) {
				this.updateMetaFile(rows);
			}
			return rows;
		}
	}
	
	// Flushes pending updates and closes both channels.
	// pre: init() succeeded.
	void close() throws IOException {
		synchronized (this.ioLock) {
			// closeChannels runs even if flushUpdates throws.
			try (@SuppressWarnings("unused") 
					final Closeable c = () -> this.closeChannels();
			) {
				this.flushUpdates();
			}
		}
	}
	
	// Appends buffered rows to the updates file.
	// synchronizes on updateLock, then on ioLock
	// returns whether an update was made
	boolean flushUpdates() throws IOException { // package-private
		// The buffer is emptied under updateLock and written under ioLock, and the two locks are
		// never held together here. Rows taken out are not put back if the write fails.
		List<Row> rows = this.emptyUpdateBuffer();
		boolean updated = false;
		if (!rows.isEmpty()) {
			updated = true;
			synchronized (this.ioLock) {
				this.appendToUpdatesFile(rows, false);
			}
		}
		return updated;
	}
	
	// synchronizes updateLock
	// returned object may be empty
	List<CacheMetaFile.Row> emptyUpdateBuffer() {
		List<Row> rows = Collections.emptyList();
		synchronized (this.updateLock) {
			if (!this.id2row.isEmpty()) {
				rows = new ArrayList<>(this.id2row.values());
				this.id2row.clear();
			}
		}
		return rows;
	}
	
	// !null id
	// time > 0
	// synchronizes on this.updateLock
	void updateLastAccessTime(ChunkId id, long lastAccessTime) {
		Util.checkNull(id);
		// Zero is kept for removals: toString writes 0 for a removed row and parseRow reads 0 as
		// removed.
		Util.check(lastAccessTime > 0, "invalid access time: t=%d", 
				lastAccessTime);
		synchronized (this.updateLock) {
			this.getRow(id).lastAccessTime = lastAccessTime;
		}
	}
	
	// !null id
	// synchronizes on this.updateLock
	void removeRow(ChunkId id) {
		Util.checkNull(id);
		synchronized (this.updateLock) {
			this.getRow(id).removed = true;
		}
	}
	
	// Replaces the meta file contents with the given rows.
	// !null rows
	// synchronizes on ioLock
	void updateMetaFile(List<Row> rows) throws IOException {
		// If the process stops while the meta file is being rewritten, init reads the meta file up
		// to its first malformed line. It then reads the updates file, which already holds every
		// row, and so restores the full set.
		synchronized (this.ioLock) {
			this.flushUpdates();
			
			// stage: the rows are safe in the updates file before the meta
			//        file is rewritten
			this.appendToUpdatesFile(rows, true);
			
			// stage: meta file now holds the same data as the updates file
			this.rewriteMetaFile(rows);
			
			// stage: get rid of redundant updatesFile data
			this.truncateUpdatesFile();
		}
	}
	
	// !null id
	// caller holds updateLock
	private Row getRow(ChunkId id) {
		Util.checkNull(id);
		this.checkHoldsUpdateLock();
		Row r = this.id2row.get(id);
		if (r == null) {
			r = new Row(id);
			this.id2row.put(id, r);
		}
		return r;
	}
	
	/**
	 * Lock checks run only when the config enables them.
	 */
	private void checkHoldsUpdateLock() {
		if (this.config.isCheckLocking()) {
			Util.check(Thread.holdsLock(this.updateLock), 
					"not holding meta file update lock");
		}
	}
	
	private void checkHoldsIOLock() {
		if (this.config.isCheckLocking()) {
			Util.check(Thread.holdsLock(this.ioLock), 
					"not holding meta file io lock");
		}
	}
	
	// Closes channels on failure
	private void open() throws IOException {
		this.checkHoldsIOLock();
		try {
			this.metaChannel = this.channelFactory.create(this.metaFile);
			this.updatesChannel = this.channelFactory.create(this.updatesFile);
		} catch (Throwable t) {
			try (
				@SuppressWarnings("unused")
				final Closeable c = () -> this.closeChannels();
			) {
				Util.dieOnJvmError(t);
				throw t;
			}
		}
	}
	
	// truncates the meta channel and writes the rows
	// !null rows
	// Does not try to provide rollback once an IOException is thrown.
	private void rewriteMetaFile(List<Row> rows) throws IOException {
		this.checkHoldsIOLock();
		for (Row r : rows) {
			// A removed row or a zero time would read back as a removal.
			Util.check(!r.removed, "row deleted: chunk=%s", r.id);
			Util.check(r.lastAccessTime != 0, "invalid access time: chunk=%s t=%d",
					r.id, r.lastAccessTime);
		}
		// truncate(0) also moves the position to 0, so the rows are written from the start with no
		// old bytes after them.
		this.metaChannel.channel().truncate(0);
		this.ioHelper.writeRows(this.metaChannel, rows);
	}
	
	private void truncateUpdatesFile() throws IOException {
		this.checkHoldsIOLock();
		this.updatesChannel.channel().truncate(0);
		this.updatesChannel.force();
	}
	
	// Appends rows to the updates file.  If undoOnError is set, the file is
	// truncated back to its previous position on failure.
	private void appendToUpdatesFile(List<Row> rows, boolean undoOnError)
			throws IOException {
		this.checkHoldsIOLock();
		// The undo truncates back to this position, dropping a partly written append.
		final long pos = this.updatesChannel.channel().position();
		try {
			this.ioHelper.writeRows(this.updatesChannel, rows);
			
		} catch (Throwable t) {
			try (
				@SuppressWarnings("unused")
				final Closeable c = () -> {
					if (undoOnError) {
						this.updatesChannel.channel().truncate(pos);
						this.updatesChannel.force();
					}
				};
			) {
				Util.dieOnJvmError(t);
				throw t;
			}
		}
	}
	
	// Closes both channels and sets them to null
	private void closeChannels() throws IOException {
		this.checkHoldsIOLock();
		// Null resources are skipped, so this also works after an open that failed halfway. uc is
		// closed first, and mc is closed even if closing uc throws.
		try (
			CacheMetaFileChannel mc = this.metaChannel;
			CacheMetaFileChannel uc = this.updatesChannel;
		) {
			this.metaChannel = null;
			this.updatesChannel = null;
		}
	}
}
