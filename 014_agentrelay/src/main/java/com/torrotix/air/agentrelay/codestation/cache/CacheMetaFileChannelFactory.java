/*
 * Creates locked meta file channels through one FS helper; each call opens and locks a new channel
 * for the given path.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import java.io.IOException;
import java.nio.file.Path;

class CacheMetaFileChannelFactory { //package-private
	
	private final FSHelper fsHelper;

	// fsHelper - not null
	CacheMetaFileChannelFactory(FSHelper fsHelper) {
		Util.checkNull(fsHelper);
		this.fsHelper = fsHelper;
	}
	
	CacheMetaFileChannel create(Path path) throws IOException {
		return new CacheMetaFileChannel(this.fsHelper, path);
	}

}
