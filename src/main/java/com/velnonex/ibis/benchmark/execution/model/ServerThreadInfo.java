package com.velnonex.ibis.benchmark.execution.model;

import com.velnonex.ibis.benchmark.report.ReportUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Holds information about all runs of one thread <br />
 * 
 *
 */
public class ServerThreadInfo {

	/**
	 * Aggregated counters use 0 as "not measured yet". Min run time, run count and both averages
	 * rely on that meaning.
	 */
	private final List<BenchmarkThreadTestCaseInfo> detailsList = new ArrayList<BenchmarkThreadTestCaseInfo>();
	private final List<SystemInfo> systemInfo = new ArrayList<SystemInfo>();
	private long startTime = 0;
	private long totalRunCount = 0;
	private long errorCount = 0L;
	private long maxRunTime = 0;
	private long minRunTime = 0;
	private long completeRunTime = 0;
	private double asynchronousRunTime = 0;
	private int runTimeAverageFromSystemLog = 0;
	private long endTime = 0;

	public void setStarted() {
		this.startTime = System.currentTimeMillis();
	}

	public void setEnded() {
		this.endTime = System.currentTimeMillis();
	}

	/**
	 * sets the total runtime measured from external
	 *
	 * @param runeTime in milliseconds
	 */
	public void setAsynchronousRunTime( double runeTime ) {
		this.asynchronousRunTime = runeTime;
	}

	public double getAsynchronousRunTime() {
		return this.asynchronousRunTime;
	}

	/**
	 * sets the average runetime taken from the systemlog
	 * IN case the systemlog doesnt contain informatione, it will be measured internally
	 *
	 * @param runeTime in milliseconds
	 */
	public void setRunTimeAverageFromSystemLog( int runeTime ) {
		this.runTimeAverageFromSystemLog = runeTime;
	}


	/**
	 * Adds additional ServerThreadInfo to this benchmark
	 * @param threadInfo the additional info
	 */
	public void addInfo( ServerThreadInfo threadInfo ) {
		//increase running time
		applyRunTime( threadInfo.getCompleteRunTime() );
		//increase run counter
		applyRunCount( threadInfo.getRunCount() );

		//set new maximum running time if necessary
		if ( getMaxRunTime() < threadInfo.getMaxRunTime() ) {
			setMaxRunTime( threadInfo.getMaxRunTime() );
		}

		//set new minimum running time if necessary
		if ( getMinRunTime() == 0 || getMinRunTime() > threadInfo.getMinRunTime() ) {
			setMinRunTime( threadInfo.getMinRunTime() );
		}

		// Only counts, run times, min/max, errors and test cases are merged. Start/end time,
		// system info and both externally set averages stay as they are.
		applyErrorCount( threadInfo.getErrorCount() );

		addTestCases( threadInfo.getTestCaseRunInfo() );

	}

	public void addTestCases( List<BenchmarkThreadTestCaseInfo> testCaseInfos ) {
		// The list is added by copying its elements, and a null list throws a
		// NullPointerException.
		this.detailsList.addAll( testCaseInfos );
	}

	public void addTestCase( BenchmarkThreadTestCaseInfo testCaseInfo ) {
		this.detailsList.add( testCaseInfo );
	}

	public void applyErrorCount( long errorCount ) {
		this.errorCount += errorCount;
	}

	protected void setMinRunTime( long minTime ) {
		this.minRunTime = minTime;
	}

	protected void setMaxRunTime( long maxTime ) {
		this.maxRunTime = maxTime;
	}

	protected void applyRunCount( long runCount ) {
		this.totalRunCount += runCount;
	}

	protected void applyRunTime( long runTime ) {
		this.completeRunTime += runTime;
	}

	/**
	 * adds system-information to that thread-relevant info
	 *
	 * @param _systemInfo the system info
	 */
	public void addSystemInfo( List<SystemInfo> _systemInfo ) {
		// A null list is ignored, so callers may pass the parser result directly.
		if ( _systemInfo != null ) {
			this.systemInfo.addAll( _systemInfo );
		}
	}

	/**
	 * @return Returns the start time
	 */
	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * @return Returns the end time
	 */
	public long getEndTime() {
		return this.endTime;
	}

	/**
	 * @return Returns the run count
	 */
	public long getRunCount() {
		return this.totalRunCount;
	}

	/**
	 * @return Returns the max run time
	 */
	public long getMaxRunTime() {
		return this.maxRunTime;
	}

	/**
	 * @return Returns the min run time
	 */
	public long getMinRunTime() {
		return this.minRunTime;
	}

	/**
	 * @return Returns the complete run time
	 */
	public long getCompleteRunTime() {
		return this.completeRunTime;
	}

	/**
	 * @return Returns the error count
	 */
	public long getErrorCount() {
		return this.errorCount;
	}

	/**
	 * @return Returns a list of all thrown errors
	 */
	public List<Throwable> getErrors() {
		List<Throwable> errors = new ArrayList<Throwable>();
		// Errors come only from recorded test case details. Without details the list is empty even
		// when the error count is above 0.
		for ( BenchmarkThreadTestCaseInfo caseInfo : detailsList ) {
			if ( caseInfo.isErrorOccurred() ) {
				errors.add( caseInfo.getException() );
			}
		}
		return errors;
	}

	/**
	 * returns the average runtime in milliseconds.<br />
	 * In case the runtime has been updated by the {@link #setRunTimeAverageFromSystemLog(int)}, that value will be returned<br />
	 * If not: <br />
	 * 1. runtime defined externally by {@link #setAsynchronousRunTime(double)}: -1 is returned <br />
	 * 2. test case details available: the average of the test case runs <br />
	 * 3. otherwise the complete run time divided by the run count, or -1 if nothing was measured
	 *
	 * @return the average runtime in milliseconds
	 */
	public int getRuntimeAverage() {
		// The order sets the priority: system log average, then an external run time, then
		// details, then totals. A system log value of 0 or below counts as unset.
		if ( this.runTimeAverageFromSystemLog > 0 ) {
			return this.runTimeAverageFromSystemLog;
		}
		if ( this.asynchronousRunTime > 0 ) {
			// With an external run time, per-run averages are meaningless, so -1 marks the average
			// as unavailable.
			return -1;
		}
		if ( !getTestCaseRunInfo().isEmpty() ) {
			return ReportUtil.getRunAverage( this.getTestCaseRunInfo() );
		} else {
			if ( this.completeRunTime > 0 && totalRunCount > 0 ) {
				// Integer division truncates, e.g. 1000 ms over 3 runs gives 333.
				return ( int ) (this.completeRunTime / this.totalRunCount);
			} else {
				return -1;
			}
		}
	}

	/**
	 * @return a list of {@link BenchmarkThreadTestCaseInfo} or an empty list
	 */
	public List<BenchmarkThreadTestCaseInfo> getTestCaseRunInfo() {
		// The live list is returned, so changes by callers alter this info and its averages.
		return this.detailsList;
	}

	public List<SystemInfo> getSystemUsageInfo() {
		return this.systemInfo;
	}

}
