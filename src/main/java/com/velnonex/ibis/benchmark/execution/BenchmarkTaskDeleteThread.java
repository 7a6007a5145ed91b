/*
 * Runs as a benchmark worker that takes task ids from the controller and deletes each one with an
 * HTTP DELETE to /ibis/rest/task/tasks/<id>. It then confirms with a quiet existTask call that the
 * task is gone. The thread stops when the controller is done, when no id is left, or on the first
 * failure. Errors end it directly rather than going through handleError.
 */
package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ThreadInfo;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URL;

public class BenchmarkTaskDeleteThread extends BenchmarkTaskCreateThread
{
	public BenchmarkTaskDeleteThread(URL serverURL, BenchmarkConfiguration configuration, BenchmarkController controller)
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
				taskID = getController().getTestTaskId();
				
				// No id left: the open test case and the thread are both marked ended before
				// returning.
				if (taskID == null) {
					((ThreadInfo) getThreadInfo()).testCaseEnded(getId());
					getThreadInfo().setEnded();
					return;
				}
				
				boolean getResult = deleteTask(getServerURL(), taskID);
				if (!getResult) {
					System.out.println("Task " + taskID + " delete failed!");
					throw new VelnonexException("Can not delete task with id: " + taskID);				
				} else {
					((ThreadInfo) getThreadInfo()).testCaseEnded(getId());						
					getController().notifyRunning(this, null); // system notification after each thread call
				}				

				// Validate result
				if (existTask(getServerURL(), taskID, false)) {
					System.out.println("Task " + taskID + " deletion failed!");
					throw new VelnonexException("Can not delete task with id: " + taskID);				
				}
								
				// wait for next call
				waitBetweenCalls(getConfiguration().getTimeoutBetweenCalls());
				
				if (getController().isDone())
				{
					getThreadInfo().setEnded();
					break;
				}				
			}
			catch (Throwable e)
			{
				System.out.println();
				e.printStackTrace();
				// Any failure ends the thread at once without calling setEnded.
				break;
			}
		}
	}

	/**
	 * The DELETE uses the full retry count. Only a response code accepted by isHTTPResponseOK
	 * counts as deleted, and any exception yields false.
	 */
	protected boolean deleteTask(URL serverUrl, String taskID) throws VelnonexException{
		URL url = null;
		boolean deleted = false;
		
		try {
			url = new URL("http", getController().getNextHost(), serverUrl.getPort(), "/ibis/rest/task/tasks/" + taskID);
			BenchmarkHttpResponse response = executeHttpRequest(url, "DELETE", null, BenchmarkThread.HTTP_RETRY_COUNT);
			
			int responseCode = response.getResponseCode();

			if (isHTTPResponseOK(responseCode)) {
				deleted = true;
			}
			return deleted;
		} catch (Throwable e) {
			System.out.println();
			e.printStackTrace();
			return false;
		}
	}
}
