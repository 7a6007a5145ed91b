/*
 * Runs as a benchmark worker that keeps creating tasks on the server until the controller reports
 * it is done. Each round sends a GET with a new guid as taskid, with the test data chosen by test
 * case name, to the next host given by the controller. It then asks /ibis/rest/task/tasks/<id>
 * whether the task exists and, only if it does, hands the id to the controller. Failures go to
 * handleError, whose true result ends the thread.
 */
package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ThreadInfo;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.net.MalformedURLException;
import java.net.URL;

public class BenchmarkTaskCreateThread extends BenchmarkThread
{
	public BenchmarkTaskCreateThread(URL serverURL, BenchmarkConfiguration configuration, BenchmarkController controller)
	{
		super(serverURL, configuration, controller);
	}

	@Override
	public void run()
	{
		getThreadInfo().setStarted();
		
		while (!getController().isDone())
		{
			String taskID = null;
			try
			{				
				((ThreadInfo) getThreadInfo()).testCaseStarted();
				taskID = createTask(getServerURL());
				
				// createTask returns null when the request threw or when handleError decided to
				// stop after a failing response code.
				if (taskID == null) {
					System.out.println("Task " + taskID + " creation failed!");
					throw new VelnonexException("Can not create task with id: " + taskID);
				}
				
				// The test case is marked ended before the existence check runs.
				getController().notifyRunning(this, null); // system notification after each thread call
				((ThreadInfo) getThreadInfo()).testCaseEnded(getId());	
				
				// Validate result
				if (!existTask(getServerURL(), taskID, true)) {
					System.out.println("Task " + taskID + " creation failed, it does not exist on server!");
					throw new VelnonexException("Can not create task with id: " + taskID + " does not exist on server!");				
				}

				// add task to the list only there if all tests are passed
				getController().addTaskId(taskID);
								
				// wait for next call
				waitBetweenCalls(getConfiguration().getTimeoutBetweenCalls());
				
				// Re-checked after the wait so setEnded is called. If the controller finishes
				// between this check and the loop condition, the loop exits without setEnded.
				if (getController().isDone())
				{
					getThreadInfo().setEnded();
					break;
				}				
			}
			catch (Throwable e)
			{
				URL url = null;
				try {
					// The URL is rebuilt only for error reporting. It may read "taskid=null", and
					// because getNextHost is called again its host may differ from the one that
					// failed.
					url = createTaskUrl(getServerURL(), taskID);
				} catch (MalformedURLException e1) {
					System.out.println("error by creating task ");
					e1.printStackTrace();
					break;
				}
				
				if (handleError(e, url))
				{
					break;
				}				
			}
		}
	}

	/**
	 * Parameters are appended unencoded. For example, taskid abc, user u and tenant t give
	 * "?taskid=abc&processuser=u&tenant=t" on the path of serverUrl, with the host taken from the
	 * controller.
	 */
	protected URL createTaskUrl(URL serverUrl, String taskID) throws MalformedURLException {		
		String params = "?taskid=" + taskID;
		
		if (getConfiguration().getExternalInterfaceUser()!= null) {
			params += "&processuser=" + getConfiguration().getExternalInterfaceUser();			
		}

		if (getConfiguration().getIMTenantName()!= null) {
			params += "&tenant=" + getConfiguration().getIMTenantName();			
		}		
		
		return new URL("http", getController().getNextHost(), serverUrl.getPort(), serverUrl.getFile() + params);
	}
	
	protected String createTask(URL serverUrl)
	{
		String taskID = Misc.guid();
		URL url = null;
		try {
			url = createTaskUrl(serverUrl, taskID);
			((ThreadInfo) getThreadInfo()).testCaseStarted();
				String testCaseName = getTestCaseName(getServerURL());
				String testData = getConfiguration().getTestData(testCaseName);
				BenchmarkHttpResponse benchmarkResponse = executeHttpRequest(url, "GET", testData, BenchmarkThread.HTTP_RETRY_COUNT);
				int responseCode = benchmarkResponse.getResponseCode();

				// If the code is not accepted but handleError says to continue, the id is still
				// returned and the existence check decides the outcome.
				if (isHTTPResponseOK(responseCode)) {
					return taskID;
				}  else {
					Exception e = new VelnonexException("Create task request failed - " + responseCode);
					if (!handleError(e, url)) {
						return taskID;
					} else {
						return null;
					}
				}
		} catch (Throwable e) {
			System.out.println();
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Makes a single attempt with no retries. Any exception counts as "does not exist", with the
	 * stack trace printed only on request.
	 */
	protected boolean existTask(URL serverUrl, String taskID, boolean printExceptionStackTrace) throws Exception{
		URL url = null;
		boolean exists = false;
		
		try {
			// Uses the controller's next host, which may be a different host from the one that
			// created the task.
			url = new URL("http", getController().getNextHost(), serverUrl.getPort(), "/ibis/rest/task/tasks/" + taskID);
			BenchmarkHttpResponse benchmarkResponse = executeHttpRequest(url, "GET", null, 1);
			int responseCode = benchmarkResponse.getResponseCode();

			if (isHTTPResponseOK(responseCode)) {
				exists = true;
			}
			return exists;
		} catch (Throwable e) {
			if (printExceptionStackTrace) {
				System.out.println();
				e.printStackTrace();
			}
			return false;
		}
	}
}
