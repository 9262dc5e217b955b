package com.torrotix.air.agentrelay.codestation.cache;

import com.torrotix.air.agentrelay.codestation.cache.CacheMetaFile.Row;
import com.torrotix.commons.util.UUIDUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class CacheMetaFileIOHelper {
	private static final Logger log = Logger.getLogger(CacheMetaFileIOHelper.class);

	/**
	 * A row line is "<blob id>.<index> <time>.", so index 3 with time 12345 ends in ".3 12345.".
	 * Ids with uppercase letters do not match.
	 */
	private static final Pattern ROW_PATTERN = Pattern.compile(
			"^(XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX)\\.(\\d+) (\\d+)\\.$"
				// each X matches one lowercase letter or digit
				.replace("X", "[0-9a-z]")); 
	private static final int BLOB_ID_GROUP = 1;
	private static final int INDEX_GROUP = 2;
	private static final int LAST_ACCESS_TIME_GROUP = 3;
	
	// Reads rows into id2row; removed rows delete their entry.
	// Returns the number of rows read.
	long loadFile(CacheMetaFileChannel ch, Map<ChunkId, Row> id2row)
			throws IOException {
		// Reading starts at the beginning whatever the channel position was.
		ch.channel().position(0);
		BufferedReader rd = ch.reader();
		String line;
		long n = 0;
		while ((line = rd.readLine()) != null) {
			Row r = parseRow(line);
			// stop at the first malformed line
			if (r == null) {
				break; 
			}
			if (r.removed) {
				id2row.remove(r.id);
			} else {
				id2row.put(r.id, r);
			}
			n++;
		}
		return n;
	}
	
	// Writes each row followed by ".\n" and forces it to disk
	void writeRows(CacheMetaFileChannel ch, List<Row> rows) throws IOException {
		Writer wr = ch.writer();
		for (Row r : rows) {
			wr.append(r.toString());
			wr.append(".\n");
		}
		wr.flush();
		// Once this returns, the rows are on disk.
		ch.force();
	}
	
	// Returns null if the line is malformed
	// line - not null
	private Row parseRow(String line) {
		Matcher m = ROW_PATTERN.matcher(line);
		if (!m.matches()) {
			return null;
		}
		
		try {
			UUID blobId = UUIDUtil.fromString(m.group(BLOB_ID_GROUP));
			long index = Long.parseLong(m.group(INDEX_GROUP));
			long lastAccessTime = Long.parseLong(m.group(LAST_ACCESS_TIME_GROUP));
			ChunkId id = new ChunkId(blobId, index);
			// a zero access time marks a removed row
			boolean removed = (lastAccessTime == 0);
			return new Row(id, lastAccessTime, removed);
		} catch (IllegalArgumentException e) {
			// invalid blob id or number out of range
			if (log.isDebugEnabled()) {
				log.debug("Non-fatal parsing error", e);
			}
			return null;
		}
	}
}
