package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ServerQueueInfo;
import com.velnonex.ibis.benchmark.execution.model.ServerThreadInfo;
import com.velnonex.ibis.benchmark.execution.model.SystemInfo;
import com.velnonex.ibis.benchmark.execution.model.WorkflowRuntimeInfo;
import com.velnonex.ibis.benchmark.report.ReportUtil;
import com.velnonex.ibis.benchmark.report.output.DisplayValue;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.Protocol;

/**
 * Creates and starts some {@link BenchmarkThread}'s to a server.
 *
 *
 */
public class BenchmarkServerThread extends Thread {

	/**
	 * 10800000 ms is 3 hours. This caps only the wait for queued asynchronous work.
	 */
	protected static final long MAX_WAIT = 10800000; // 3 hours

	protected static final int THREE_SECONDS = 3000;
	protected static final int TWENTY_SECONDS = 20000;
	protected static final int THIRTY_SECONDS = 30000;
	protected static final int FIVE_SECONDS = 5000;

	private int clientCount = 0;
	private int serThreadCount = 1;
	private boolean errorOccurred = false;
	private URL serverURL = null;
	private BenchmarkConfiguration configuration = null;
	private ServerThreadInfo threadInfo = null;
	protected BenchmarkController controller = null;
	private Client client;

	public BenchmarkServerThread(URL serverURL, BenchmarkConfiguration configuration, BenchmarkController controller) {
		this(serverURL, configuration, new ServerThreadInfo(), controller);
	}

	/**
	 * Allows to use any ServerThreadInfo implementation.
	 *
	 * @param serverURL serverURL for example from <code>configuration.getServers().get(temp)</code>
	 * @param configuration the current configuration
	 * @param info Contains some data for the reporting
	 * @param controller the benchmark controller
	 *
	 * @see BenchmarkServerThread#BenchmarkServerThread(URL, BenchmarkConfiguration, BenchmarkController)
	 */
	public BenchmarkServerThread(URL serverURL, BenchmarkConfiguration configuration, ServerThreadInfo info, BenchmarkController controller) {
		this.serverURL = serverURL;
		this.configuration = configuration;
		this.threadInfo = info;
		this.controller = controller;

		// This client is stopped at the end of run(). Each BenchmarkThread gets a client of its
		// own.
		setRestClient(createRestClient());
	}

	protected URL getServerURL() {
		return serverURL;
	}

	protected BenchmarkConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void run() {
		// On a failed precondition nothing is started, and neither setEnded nor setFinished is
		// called.
		if (canNotStart())
			return;

		// Wait all threads are finish and join, before stopping the loop
		List<BenchmarkThread> threadList = null;
		// Taken before the threads are created. Server status, error and log queries all use it as
		// their start time.
		long startTime = System.currentTimeMillis();
		threadList = createBenchmarkThreads();
		getThreadInfo().setStarted();
		launchBenchmarkThreads(threadList);
		waitForBenchmarkThreadsToFinish(threadList);
		// The finally block marks the end and closes the status line even when the asynchronous
		// wait throws. After a throw, thread infos are not collected and the client is not
		// stopped.
		try {
			// here we wait for asynchronous workflow run, until they are done
			waitForAsynchronousProcessesToFinish(startTime);
		} catch (Exception e) {
			setErrorOccurred();
			throw new RuntimeException(e);
		} finally {
			getThreadInfo().setEnded();
			getController().setFinished();
		}

		// Runs only after all threads are joined, so every thread has finished writing its info.
		for (BenchmarkThread benchmarkThread : threadList) {
			if (benchmarkThread.isErrorOccurred())
				setErrorOccurred();
			getThreadInfo().addInfo(benchmarkThread.getThreadInfo());
		}
		// transfer collected systeminfo from the controller to the threadInfo
		getThreadInfo().addSystemInfo(getController().getSystemInfo());

		if (!isErrorOccurred()) {
			// here we print in the benchmark case the runtime average per WF
			printBenchmarkThreadProcessingTime(startTime);
		}

		// A failure to stop the client is only reported. The reference is cleared either way.
		if (client != null) {
			try {
				client.stop();
			} catch (Exception e) {
				System.err.println("Can not stop rest client!");
			}
		}
		client = null;
	}

	private void printBenchmarkThreadProcessingTime(long startTime) {
		BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();

		String httpInputModuleName = "";
		// For example, ".../ibis/servlet/IBISHTTPUploadServlet/MyInput" yields "MyInput".
		// getFile() includes any query string, so that would be kept too.
		String httpPathPart = "ibis/servlet/IBISHTTPUploadServlet/";
		String fileName = getServerURL().getFile();
		if (fileName != null) {
			if (fileName.contains(httpPathPart)) {
				httpInputModuleName = fileName.substring(fileName.indexOf(httpPathPart) + httpPathPart.length());
			}
		}

		// only necessary if the config count is greater than zero and we are
		// not in the warm up mode
		if (getConfiguration().getCallCount() > 0 && !getConfiguration().isWarmUpMode()) {
			StringBuilder builder = new StringBuilder();

			builder.append("Test case with [").append(getConfiguration().getCallCount()).append("]");

			long currentTime = System.currentTimeMillis();
			// Whole seconds only. For example, 125400 ms gives 125.
			long prTime = calculateTimeInSec(startTime, currentTime);
			builder.append(" calls used ").append(prTime).append(" sec.,");
			// This is also whole seconds turned into a double, so the fraction is lost here as
			// well.
			double prTimeDouble = calculateTimeInSec(startTime, currentTime);
			String avgRunCount = ReportUtil.getAverageRunCountPerMinute(getConfiguration().getCallCount(), prTimeDouble);
			builder.append(" WFs/Min: ").append(avgRunCount).append(",");

			String runtime = ReportUtil.getAsynchronousAverageFWRunTime(getConfiguration().getCallCount(), currentTime - startTime);
			builder.append(" Theoretic WF runtime: ").append(runtime);

			System.out.println(builder.toString());
			getThreadInfo().setAsynchronousRunTime(prTimeDouble);
		}

		// for that that something may be happens we make a check of errors
		SystemInfo info = null;
		try {
			// Errors found here are added to the thread info. A failed query is ignored, and the
			// run still counts as completed.
			info = retriever.retrieveMemoryUsage(getConfiguration(), startTime);
			// write the number of errors
			int errors = getErrorsCount(info);
			if (errors > 0) {
				System.out.println();
				System.out.println("Finished with [" + errors + "] errors ...");
				threadInfo.applyErrorCount(errors);
			}
		} catch (VelnonexException e) {
			// we can ignore this because this just means that some last exception
			// occurs, but the run was successful
		}

		System.out.println();

		if (getConfiguration().isSetFetchExactWFRuntime()) {
			// Format start timestamp in milliseconds for printing
			Date convertDate = new Date(startTime);
			String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(convertDate);
			System.out.println("Reading exact workflow runtime from System Log ... " + "Start Timestamp - " + startTime + " (" + startDate + ")");
			// Waits 5 seconds before querying the system log.
			waitForSocketsBeAvailable(FIVE_SECONDS);
			try {

				WorkflowRuntimeInfo wri = retriever.retrieveAverageWorkflowRuntime(getConfiguration(), httpInputModuleName, startTime);
				float logsPercent = getSystemLogEntriesPercent(wri);
				// Below the minimum share of log entries, the code retries 15 times with a
				// 30-second wait each, which is at least 7.5 minutes.
				if (logsPercent >= getConfiguration().getMinimumAllowedLogsCountInPercent()) {
					getThreadInfo().setRunTimeAverageFromSystemLog(wri.getAverageRuntime());
					System.out.println();
					System.out.println("Exact WF average runtime: " + wri.getAverageRuntime() + " ms., calculated from "
							+ wri.getEntriesCountForAverageCalculation() + " entries, this is " + logsPercent + "% from send requests");
				} else {
					// Retry to read runtime info just a few times
					System.out.println();
					wri = retryReadRuntimeInfo(retriever, logsPercent, httpInputModuleName, startTime, 15);
					if (wri != null) {
						getThreadInfo().setRunTimeAverageFromSystemLog(wri.getAverageRuntime());
						logsPercent = getSystemLogEntriesPercent(wri);
						System.out.println();
						System.out.println("Exact WF average runtime: " + wri.getAverageRuntime() + " ms., calculated from "
								+ wri.getEntriesCountForAverageCalculation() + " entries, this is " + logsPercent + "% from send requests");
					} else {
						System.out.println("Exact WF average runtime calculate just from " + logsPercent
								+ "% of system log entries. Minimum allowed logs count: "
								+ getConfiguration().getMinimumAllowedLogsCountInPercent() + "%. Benchmark for this case is canceled");
						// The count in this message matches the maxRetryCount passed above.
						System.out.println("15 retry attempts fail to retrieve required log entries count");
						System.out.println("To avoid this problem please increase log entries count in logging database");
						waitForSocketsBeAvailable(TWENTY_SECONDS);
						setErrorOccurred();
					}
				}
			} catch (Throwable e) {
				System.out.println();
				System.out.println("Exact WF average runtime can not be fetched during connection errors");
				e.printStackTrace(System.out);
				setErrorOccurred();
			}
		}
	}

	private WorkflowRuntimeInfo retryReadRuntimeInfo(BenchmarkStatusInformationRetriever retriever, float _logsPercent, String wfInputModule,
			long startTime, int maxRetryCount) throws Exception {
		System.out.println("Exact WF average runtime calculate just from " + _logsPercent + "% of system log entries. Retrying to read it again ...");
		System.out.println();
		for (int i = 0; i < maxRetryCount; i++) {
			System.out.println("Retry Nr.: " + i + " Waiting for 30 seconds ...");
			waitForSocketsBeAvailable(THIRTY_SECONDS);
			WorkflowRuntimeInfo wri = retriever.retrieveAverageWorkflowRuntime(getConfiguration(), wfInputModule, startTime);
			float logsPercent = getSystemLogEntriesPercent(wri);
			if (logsPercent >= getConfiguration().getMinimumAllowedLogsCountInPercent()) {
				return wri;
			} else {
				System.out.println("Retry Nr.: " + i + " " + wri.getEntriesCountForAverageCalculation() + " log entries, this is " + logsPercent
						+ "% from send requests");
				System.out.println();
			}
		}
		return null;
	}

	private float getSystemLogEntriesPercent(WorkflowRuntimeInfo wri) {
		// Returns 0 when the average runtime or the entry count is 0, which only passes the
		// threshold if the minimum is 0 or lower.
		if ((wri.getAverageRuntime() > 0) && (wri.getEntriesCountForAverageCalculation() > 0)) {
			int entries = wri.getEntriesCountForAverageCalculation();
			int calls = getConfiguration().getCallCount();
			long runCount = getThreadInfo().getRunCount();
			// Integer division truncates before the result becomes a float. For example, 999
			// entries for 1000 calls gives 99, not 99.9.
			if (calls > 0)
				return (entries * 100 / calls);
			else if (runCount > 0)
				return (entries * 100 / runCount);
			else
				return 0;
		} else {
			System.out.println("Can not calculate log entries percent. Average runtime: " + wri.getAverageRuntime() + "; Log entries: "
					+ wri.getEntriesCountForAverageCalculation());
			return 0;
		}
	}

	private void waitForAsynchronousProcessesToFinish(long startTime) throws Exception {
		BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();

		// fetch the info from the server
		SystemInfo info = retriever.retrieveMemoryUsage(getConfiguration(), startTime);
		int queued = getQueued(info);
		int processing = getProcessing(info);
		int errors = getErrorsCount(info);

		// Processing counts as asynchronous only if something is queued at this first check.
		// Otherwise the wait is skipped.
		boolean isAsynchronous = queued > 0;

		// for that that something may be happens we make a check of errors
		System.out.println();
		if (isAsynchronous) {

			System.out.println("\n");
			// get time reference
			printQueuedAndProcessingStatus("Wait until all asynchronous processes finish.", queued, processing, errors);
			long startTime2 = System.currentTimeMillis();
			// A single processing entry is tolerated. A null status reads as 0 and 0, which ends
			// the loop.
			while (queued > 0 || processing > 1) {
				try {
					waitForSocketsBeAvailable(THREE_SECONDS); // to prevent an overload of the system and
					// to get some useful results with the correct
					// time elapsed until everything makes its way
					// through the queue
					// However, whether another wait is necessary or
					// this method is even to remove from the system,
					// has yet to be seen in more detail
					info = retriever.retrieveMemoryUsage(getConfiguration(), startTime);
					queued = getQueued(info);
					processing = getProcessing(info);
					errors = getErrorsCount(info);

					printQueuedAndProcessingStatus("Wait until all asynchronous processes finish.", queued, processing, errors);

					// Without continueOnError, the first reported error stops the waiting. The
					// error handling below then throws.
					if (errors > 0 && !getConfiguration().continueOnError()) {
						break;
					}
				} catch (VelnonexException e) {
					System.out.println("Breaking asynchronous processing during error! " + e.getMessage());
					throw e;
				}

				long currentTime = System.currentTimeMillis();
				if ((currentTime - startTime2) > MAX_WAIT) {
					System.out.println("Breaking asynchronous processing, timeout of " + (MAX_WAIT / 1000) + " sec. reached");
					break;
				}
			}

			// read the last valid state, for rechecking and validation
			// purposes.
			info = retriever.retrieveMemoryUsage(getConfiguration(), startTime);
			// A null status now gives -1, so it counts as "no errors" in both checks below.
			queued = getQueued(info, -1);
			processing = getProcessing(info, -1);
			errors = getErrorsCount(info, -1);

			if (errors <= 0 && getConfiguration().continueOnError()) {
				System.out.println();
				printQueuedAndProcessingStatus("Finishing asynchronous processes.", queued, processing, errors);
				long currentTime = System.currentTimeMillis();
				// waitTime is measured from the start of the queue wait. processingTime is
				// measured from the start of the benchmark.
				long waitTime = calculateTimeInSec(startTime2, currentTime);
				System.out.println("Asynchronous processing finished in " + waitTime + "sec.");

				long processingTime = calculateTimeInSec(startTime, currentTime);
				System.out.println("Asynchronous processing time " + processingTime + "sec.");
			}
		}

		// errors holds the last value read. If nothing was queued, that is the value from the
		// first status query.
		if (errors > 0) {
			setErrorOccurred();

			List<ServerQueueInfo> errorList = retriever.retrieveErrorInfo(getConfiguration(), startTime);

			// prevent printing out errors when system is working without errors
			if (errorList.size() > 0) {
				System.out.println("Errors bei workflow processing:");
				for (ServerQueueInfo eInfo : errorList) {
					System.out.println(eInfo.toString());
				}
			}

			// stop processing after one or more errors occured
			if (!getConfiguration().continueOnError()) {
				System.out.println("Breaking processing during errors bei workflow processing! ");
				// run() catches this, marks the error and rethrows it as a RuntimeException.
				throw new Exception("Test canceled during " + errorList.size() + " errors occurred bei workflow processing");
			}
		}
	}

	private int getProcessing(SystemInfo info) {
		return getProcessing(info, 0);
	}

	private int getProcessing(SystemInfo info, int defaultValue) {
		if (info != null) {
			return info.getProcessing();
		}
		return defaultValue;
	}

	private int getQueued(SystemInfo info) {
		return getQueued(info, 0);
	}

	private int getQueued(SystemInfo info, int defaultValue) {
		if (info != null) {
			return info.getQueued();
		}
		return defaultValue;
	}

	private int getErrorsCount(SystemInfo info) {
		return getErrorsCount(info, 0);
	}

	private int getErrorsCount(SystemInfo info, int defaultValue) {
		if (info != null) {
			return info.getErrors();
		}
		return defaultValue;
	}

	private long calculateTimeInSec(long startTime, long endTime) {
		return (endTime - startTime) / 1000;
	}

	private void printQueuedAndProcessingStatus(String message, int queued, int processing, int errors) {
		String queuedStr = ReportUtil.layoutValue(new DisplayValue("" + queued, 2), 5);
		String processingStr = ReportUtil.layoutValue(new DisplayValue("" + processing, 2), 3);

		// Give me the value and tell me how many digits you want in almost no
		// space.
		System.out.print("\r" + message + " Queued [" + queuedStr + "], processing [" + processingStr + "] , errors [" + errors + "] ");
	}

	private void waitForBenchmarkThreadsToFinish(List<BenchmarkThread> threadList) {
		for (BenchmarkThread benchmarkThread : threadList) {
			// Wait until the end of thread
			try {
				// A failed join is only printed. The remaining threads are still joined.
				benchmarkThread.join();
			} catch (Throwable e) {
				System.err.println("BenchmarkServerThread.run() Error occurred while joining thread");
				e.printStackTrace();
			}
		}
	}

	private void launchBenchmarkThreads(List<BenchmarkThread> threadList) {
		for (BenchmarkThread benchmarkThread : threadList) {
			benchmarkThread.start();
		}
	}

	/**
	 * Create 1 or more threads.
	 *
	 * @return
	 */
	private List<BenchmarkThread> createBenchmarkThreads() {
		// Allocation for saving all threads
		List<BenchmarkThread> threadList = new Vector<>(clientCount);
		for (int i = 0; i < clientCount; i++) {
			BenchmarkThread thread = null;
			// 1: submit, 2: create task, 3: get task, 4: delete task, otherwise workflow
			switch (getConfiguration().getTestType()) {
				case 1:
					thread = new BenchmarkTaskSubmitThread(getServerURL(), getConfiguration(), getController());
					break;
				case 2:
					thread = new BenchmarkTaskCreateThread(getServerURL(), getConfiguration(), getController());
					break;
				case 3:
					thread = new BenchmarkTaskGetThread(getServerURL(), getConfiguration(), getController());
					break;
				case 4:
					thread = new BenchmarkTaskDeleteThread(getServerURL(), getConfiguration(), getController());
					break;
				default:
					thread = new BenchmarkThread(getServerURL(), getConfiguration(), getController());
					break;
			}

			// Each thread gets its own REST client rather than sharing this thread's client.
			thread.setRestClient(createRestClient());

			threadList.add(thread);
		}
		return threadList;
	}

	private boolean canNotStart() {
		// Prevent starting with no server
		if (getServerURL() == null) {
			System.err.println("Cancel server call: URL not set!");
			return true;
		}

		// Prevent starting with less then 1 thread
		if (clientCount <= 0) {
			System.err.println("Cancel server call: Thread count too low (count: " + clientCount + ")");
			return true;
		}

		// Integer division. For example, 3 calls over 4 clients gives 0, which cancels the run
		// unless a runtime is set.
		int callPerThread = (getConfiguration().getCallCount() / clientCount);

		// Prevent starting with less then 1 call per thread
		if (callPerThread <= 0 && getConfiguration().getRuntime() <= 0) {
			System.err.println("Cancel server call: Call per thread too low (count: " + callPerThread + ")");
			return true;
		}
		return false;
	}

	/**
	 * This method pauses the thread for the given milliseconds
	 *
	 * @param millis Length of the wait in milliseconds
	 */
	protected void waitForSocketsBeAvailable(int millis) {
		try {
			// An interrupt ends the wait early. Because sleep clears the interrupt flag when it
			// throws, the flag is left cleared.
			sleep(millis);
		} catch (InterruptedException ex) {
			// TODO: trace or ... Seems as there is nothing to do with this
			// InterruptedException ??
		}
	}

	protected void setErrorOccurred() {
		errorOccurred = true;
	}

	public boolean isErrorOccurred() {
		return errorOccurred;
	}

	public ServerThreadInfo getThreadInfo() {
		return threadInfo;
	}

	public void setClientCount(int ctnCount) {
		clientCount = ctnCount;
	}

	public void setServerThreadsCount(int serThreadCount) {
		this.serThreadCount = serThreadCount;
	}

	public int getServerThreadsCount() {
		return serThreadCount;
	}

	private Client createRestClient() {
		Context context = new Context();
		Client tmpClient = new Client(context, Protocol.HTTP);
		// Keeps the Restlet client from logging anything below WARNING.
		tmpClient.getLogger().setLevel(Level.WARNING);

		return tmpClient;
	}

	public void setRestClient(Client client) {
		this.client = client;
	}

	public Client getRestClient() {
		return this.client;
	}

	public BenchmarkController getController() {
		return controller;
	}
}
