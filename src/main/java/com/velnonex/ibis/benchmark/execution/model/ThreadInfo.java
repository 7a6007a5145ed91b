package com.velnonex.ibis.benchmark.execution.model;

/**
 *
 * Holds information about all runs of one thread <br />
 * 
 *
 */
public class ThreadInfo extends ServerThreadInfo {

	/**
	 * Run times are wall-clock milliseconds between testCaseStarted and testCaseEnded or
	 * testCaseFailed.
	 */
	private long currentTestCaseStartTime = 0;
	private boolean details = false;
	private long currentRunTime = 0;


	/**
	 *
	 * @param showDetails whether each test case run is recorded in detail
	 */
	public ThreadInfo( boolean showDetails ) {
		this.details = showDetails;
	}


	public void testCaseStarted() {
		// This must be called before each end or failure call. Otherwise the start is 0 or stale,
		// and the run time is measured from there.
		this.currentTestCaseStartTime = System.currentTimeMillis();
	}

	public void testCaseEnded( long threadID ) {
		final long currentTestCaseEndTime = System.currentTimeMillis();

		// This uses the system clock, so a clock change during a run can make this negative.
		this.currentRunTime = currentTestCaseEndTime - currentTestCaseStartTime;

		if ( details ) {
			//BenchmarkDetail
			BenchmarkThreadTestCaseInfo testCaseInfo =
					new BenchmarkThreadTestCaseInfo( threadID, currentTestCaseStartTime, currentTestCaseEndTime );
			addTestCase( testCaseInfo );
		}


		//increase run counter
		applyRunCount( 1 );
		//increase running time
		applyRunTime( currentRunTime );



		//set new maximum running time if necessary
		if ( getMaxRunTime() < currentRunTime ) {
			setMaxRunTime( currentRunTime );
		}

		//set new minimum running time if necessary
		if ( getMinRunTime() == 0 || getMinRunTime() > currentRunTime ) {
			setMinRunTime( currentRunTime );
		}

	}


	public void testCaseFailed( long threadID, Throwable e ) {
		// A failed run only raises the error count. Run count, total time and min/max are
		// unchanged, but getLastRunTime returns this run.
		final long currentTestCaseEndTime = System.currentTimeMillis();

		this.currentRunTime = currentTestCaseEndTime - currentTestCaseStartTime;

		if ( details ) {
			//BenchmarkDetail
			BenchmarkThreadTestCaseInfo testCaseInfo =
					new BenchmarkThreadTestCaseInfo( threadID, currentTestCaseStartTime, currentTestCaseEndTime );
			testCaseInfo.setException( e );
			addTestCase( testCaseInfo );
		}

		applyErrorCount( 1 );

	}

	public long getLastRunTime() {
		return this.currentRunTime;
	}


}
