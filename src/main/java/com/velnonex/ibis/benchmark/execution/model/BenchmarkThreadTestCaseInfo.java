/*
 * Records one timed run of one thread. The thread id and both timestamps are fixed at
 * construction; only the error can be set later, and whether it is present alone marks the run as
 * failed.
 */
package com.velnonex.ibis.benchmark.execution.model;

/**
 * One run of a test case by a benchmark thread: thread, start and end time (epoch milliseconds)
 * and the error of a failed run.
 */
public class BenchmarkThreadTestCaseInfo {

	private final long threadID;
	private final long startTime;
	private final long endTime;
	private Throwable exception;

	public BenchmarkThreadTestCaseInfo( long threadID, long startTime, long endTime ) {
		this.threadID = threadID;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getThreadID() {
		return threadID;
	}

	/**
	 * @return the run time in milliseconds
	 */
	public long getRunTime() {
		// Derived from the two timestamps: a start of 1000 and an end of 1250 give 250. Callers
		// must pass an end at or after the start to get a non-negative result.
		return endTime - startTime;
	}

	public boolean isErrorOccurred() {
		// A null error, the initial state, counts as success; setting null again clears a failure.
		return exception != null;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException( Throwable exception ) {
		this.exception = exception;
	}
}
