/*
 * Builds workers for given actions; every worker it creates shares the one Sleeper and one
 * Interrupter, which hold no state.
 */
package com.torrotix.air.agentrelay.codestation.cache;

class CacheManagerWorkerFactory { //package-private
	
	private final CacheManagerWorker.Sleeper sleeper;
	private final CacheManagerWorker.Interrupter interrupter;
	
	public CacheManagerWorkerFactory() {
		this.sleeper = new CacheManagerWorker.Sleeper();
		this.interrupter = new CacheManagerWorker.Interrupter();
	}
	
	// action - not null
	CacheManagerWorker create(CacheManagerWorker.Action action) {
		return new CacheManagerWorker(action, this.sleeper, this.interrupter);
	}
}
