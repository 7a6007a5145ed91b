/*
 * Worker that runs construct on a new thread, named after the class, on each start. It stores the
 * result under the object's lock and then schedules finished on the event dispatch thread; get
 * blocks by joining that thread. For a long runner, the client's indicator is switched on before
 * the thread starts and off on the event thread just before finished, even when construct throws.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} in a thread of its own and then {@link #finished()} on the event
 * dispatch thread. A worker created as long runner shows the client's long runner indicator and
 * blocks its window with the glass pane while it runs.
 */
public abstract class SwingWorker {

	private final boolean longRunner;
	private Thread thread;
	/**
	 * Stays null until construct returns, and also when it throws.
	 */
	private Object value;

	/**
	 * @param longRunner true to show the long runner indicator and block the window while the
	 *                   worker runs
	 */
	public SwingWorker(boolean longRunner) {
		this.longRunner = longRunner;
	}

	/**
	 * Computes the value; runs in the worker thread.
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after {@link #construct()} returned; a hook for
	 * subclasses, which does nothing here.
	 */
	public void finished() {
		// hook for subclasses
	}

	/**
	 * Waits until {@link #construct()} returned and gives its value; null when the wait is
	 * interrupted.
	 */
	public Object get() {
		Thread t;
		synchronized (this) {
			// The thread is read under the lock and joined outside it, so start, interrupt and
			// isAlive are not blocked while get waits.
			t = thread;
		}
		while (t != null && t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// Restoring the interrupt flag lets the caller still see the interruption.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		synchronized (this) {
			return value;
		}
	}

	private synchronized void setValue(Object value) {
		this.value = value;
	}

	public synchronized void start() {
		if (longRunner) {
			IBISConfigurationSuite.longRunner(true, true);
		}
		thread = new Thread(() -> {
			try {
				setValue(construct());
			} finally {
				// The finally block runs finished even when construct threw; the value then keeps
				// its earlier content.
				SwingUtilities.invokeLater(() -> {
					if (longRunner) {
						IBISConfigurationSuite.longRunner(false, true);
					}
					finished();
				});
			}
		}, getClass().getName());
		thread.start();
	}

	public synchronized void interrupt() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	public synchronized boolean isAlive() {
		return thread != null && thread.isAlive();
	}
}
