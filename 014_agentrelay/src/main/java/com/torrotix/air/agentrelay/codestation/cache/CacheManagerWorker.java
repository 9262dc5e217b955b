package com.torrotix.air.agentrelay.codestation.cache;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

// Tracks idle state and assures that it behaves well with respect to
// interrupts.
class CacheManagerWorker implements Runnable {
	
	/**
	 * Sleeper and Interrupter only forward to Thread. Neither is final, so a subclass can replace
	 * the call.
	 */
	static class Sleeper {
		// args - more than zero

		@SuppressWarnings("unused")
		void sleep(long millis) throws InterruptedException {
			Thread.sleep(millis);
		}
	}
	
	static class Interrupter {
		// t - not null
		@SuppressWarnings("unused")
		void interrupt(Thread t) {
			t.interrupt();
		}
		
		@SuppressWarnings("static-method")
		boolean interrupted() {
			return Thread.interrupted();
		}
	}
	
	static interface Action {
		// self - not null
		// sleeper - not null
		// Called repeatedly until it throws.  An interrupt exception ends the
		// worker quietly, any other throwable is fatal.
		void run(CacheManagerWorker self, Sleeper sleeper) throws Exception;
	}
	
	/**
	 * Bit 0 is the idle flag and the rest is the counter. Two equal idle states therefore mean the
	 * worker did not become idle again in between.
	 */
	static boolean isIdle(long idleState) {
		return (idleState & 1) != 0;
	}

	private final Action action;
	private final CacheManagerWorker.Sleeper sleeper;
	private final CacheManagerWorker.Interrupter interrupter;
	// thread running run(), null when not running
	private volatile Thread thread;
	private volatile boolean stopped;
	// idle - bits 63-1 hold the counter, bit 0 is set if idle
	private volatile long idle;
	// counter - increased each time the worker becomes idle
	private long counter;
	
	// action - not null
	// sleeper - not null
	// interrupter - not null
	CacheManagerWorker(
		CacheManagerWorker.Action action,
		CacheManagerWorker.Sleeper sleeper,
		CacheManagerWorker.Interrupter interrupter
	) {
		Util.checkNull(action);
		Util.checkNull(sleeper);
		Util.checkNull(interrupter);
		this.action = action;
		this.sleeper = sleeper;
		this.interrupter = interrupter;
	}

	// Runs the action until it throws.  Interrupts end the run and keep the
	// thread's interrupt flag set; any other throwable is fatal.
	@Override
	public void run() {
		// thread is published before stopped is read, and stop() sets stopped before it reads
		// thread. Both fields are volatile, so either run sees stopped or stop sees the thread and
		// interrupts it.
		this.thread = Thread.currentThread();
		try {
			if (!this.stopped) {
				// The loop is only left by a throw.
				for (;;) {
					this.action.run(this, this.sleeper);
				}
			}
			// Clear left-over interrupt from this.stop.
			@SuppressWarnings("unused")
			final boolean _ignore = this.interrupter.interrupted();
			
		} catch (InterruptedIOException | ClosedByInterruptException
				| InterruptedException _wont_continue) {
			// restore the interrupt flag
			Thread.currentThread().interrupt();
			
		} catch (Throwable t) {
			Util.die(t);
			
		} finally {
			// mark the worker idle
			this.thread = null;
			this.setIdle();
		}
	}
	
	// (result & 1) != 0 iff idle
	long getIdleState() {
		return this.idle;
	}
	
	protected void setIdle() {
		// Example: counter 2 becomes 3 and idle becomes 7. A following setNonIdle stores 6.
		this.idle = ((++this.counter) << 1) | 1;
	}
	
	protected void setNonIdle() {
		this.idle = (this.counter << 1);
	}
	
	// Marks the worker stopped and interrupts its thread if it is running.
	void stop() {
		this.stopped = true;
		
		Thread t = this.thread;
		if (t != null) {
			this.interrupter.interrupt(t);
		}
	}
}
