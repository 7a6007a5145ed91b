/*
 * Runs one load-test worker that repeatedly creates a task on the server, checks that it exists,
 * and registers its id with the controller. It then posts 20 "ok" form responses and one "cancel"
 * to the task, reports the finished test case, and checks that the task is gone. The first failure
 * at any step ends the thread.
 */
package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ThreadInfo;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URL;

public class BenchmarkTaskSubmitThread extends BenchmarkTaskCreateThread {

	public BenchmarkTaskSubmitThread(URL serverURL, BenchmarkConfiguration config, BenchmarkController controller) {
		super(serverURL, config, controller);
	}

	@Override
	public void run(){
		getThreadInfo().setStarted();

		while(!getController().isDone()){
			URL taskUrl = null;
			try{
				//create task
				((ThreadInfo)getThreadInfo()).testCaseStarted();
				String taskID = createTask(getServerURL());
				taskUrl = createTaskUrl(getServerURL(), taskID);
				if (taskID == null){
					System.out.println("Task " + taskID + " creation failed!");
					throw new VelnonexException("Can not create task with id: " + taskID);
				}
				if (!existTask(getServerURL(), taskID, true)){
					System.out.println("Task " + taskID + " creation failed, it does not exist on server!");
					throw new VelnonexException("Can not create task with id: " + taskID  + " does not exist on server!");
				}
				getController().addTaskId(taskID);

				// Each cycle sends twenty submits with submitter "ok". The first refused submit
				// throws, which skips the cancel and ends the thread.
				for(int i = 0; i < 20; i++)
				{
					if (!submitTask(taskUrl, taskID, "ok")){
						throw new VelnonexException("Can not submit task with id: " + taskID);
					}
				}
				if (!submitTask(taskUrl, taskID, "cancel")){
					throw new VelnonexException("Can not cancel task with id: " + taskID);
				}

				((ThreadInfo)getThreadInfo()).testCaseEnded(getId());
				// Completion is counted and reported before the existence check below. So a task
				// that survives the cancel still counts as a finished test case, and then it stops
				// the thread.
				getController().notifyRunning(this, null);

				/* check if exist */
				if (existTask(taskUrl, taskID, false)){
					System.out.println("Task " + taskID + " is not canceled");
					throw new VelnonexException("Task with id: " + taskID  + " is not canceled!");
				}
				waitBetweenCalls(getConfiguration().getTimeoutBetweenCalls());

				if (getController().isDone()){
					getThreadInfo().setEnded();
					return;
				}
			}
			catch (Throwable t){
				System.out.println();
				t.printStackTrace();
				// The failure ends this thread and marks the test case as failed.
				setErrorOccurred();
				return;
			}
		} //end while(controller.isDone() == false)
	}



	/**
	 * Only the port of serverUrl is used, and the host comes from the controller's next host.
	 * Because form data is always passed, executeHttpRequest sends a POST despite the "GET"
	 * argument.
	 */
	protected boolean submitTask(URL serverUrl, String taskID, String submitter) throws VelnonexException {

		URL url = null;
		boolean success = false;

		try {
			url = new URL("http", getController().getNextHost(), serverUrl.getPort(), "/ibis/rest/task/submit/" + taskID);
			String testData = getRepresentation(submitter);

			BenchmarkHttpResponse httpResponse = executeHttpRequest(url, "GET", testData, HTTP_RETRY_COUNT);
			int responseCode = httpResponse.getResponseCode();

			// Only a 2xx code yields true. A non-2xx code, or any printed exception, yields false.
			if (isHTTPResponseOK(responseCode)){
				success = true;
			}
		}
		catch (Throwable t){
			System.out.println();
			t.printStackTrace();
		}

		return success;
	}

	/**
	 * The submitter goes verbatim into the Response element's submitter attribute.
	 */
	private String getRepresentation(String submitter){
		return "<Form version=\"2.0\" metric=\"px\">\n" +
			"  <Response submitter=\"" + submitter + "\">\n" +
			"    <Panel name=\"main\">\n" +
			"      <name/>\n" +
			"      <surename/>\n" +
			"      <zip/>\n" +
			"      <city/>\n" +
			"      <male>true</male>\n" +
			"      <female>false</female>\n" +
			"    </Panel>\n" +
			"  </Response>\n" +
			"</Form>";
	}
}
