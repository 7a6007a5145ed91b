/*
 * Runs as a benchmark worker that repeatedly reads a task list from the server's REST interface
 * until the controller is done. Each read asks the next host for ten tasks with a process id above
 * 0, optionally filtered by tenant. It then counts the Task elements in the XML reply with a StAX
 * reader. A round succeeds only if the response code is accepted and at least ten tasks come back;
 * any failure ends the thread.
 */
package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ThreadInfo;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

public class BenchmarkTaskGetThread extends BenchmarkTaskCreateThread
{
	public BenchmarkTaskGetThread(URL serverURL, BenchmarkConfiguration configuration, BenchmarkController controller)
	{
		super(serverURL, configuration, controller);
	}

	@Override
	public void run()
	{
		getThreadInfo().setStarted();
		
		while (!getController().isDone())
		{
			URL url = getServerURL();
		    InputStream is = null;
			try
			{				
				((ThreadInfo) getThreadInfo()).testCaseStarted();
				boolean getResult = getTask(url);
				
				if (!getResult) {
					System.out.println("Task read failed!");
					throw new VelnonexException("Task read/get failed");
				} else {
					((ThreadInfo) getThreadInfo()).testCaseEnded(getId());	
					getController().notifyRunning(this, null); // system notification after each thread call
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
				break;
			}
		    finally
		    {
		    	IOUtils.closeQuietly(is);
		    }
		}
	}

	protected boolean getTask(URL serverUrl) throws VelnonexException{
		InputStream inputStream = null;
		DataOutputStream outputStream = null;
		HttpURLConnection connection = null;
		URL url = null;
		boolean success = false;
		
		try {
			// 10 tasks for now!
			String urlArguments = "/ibis/rest/task/tasks?ProcessIDFieldFilter=0&ProcessIDFieldFilterComparison=%3E&TimeFieldSorting=ascending&creationSorting=descending&count=10";
						
			if (getConfiguration().getIMTenantName()!= null) {
				urlArguments += "&client=" + getConfiguration().getIMTenantName();
			}			

			url = new URL("http", getController().getNextHost(), serverUrl.getPort(), urlArguments);
			BenchmarkHttpResponse response = executeHttpRequest(url, "GET", null, BenchmarkThread.HTTP_RETRY_COUNT);

			int responseCode = response.getResponseCode();
			if (isHTTPResponseOK(responseCode)) {
				success = true;
			} else {
				System.out.println("Read URL " + url.toString() + " failed " + responseCode);
			}

			// The count is checked even when the response code was not accepted, and a null body
			// fails inside the reader and ends as false.
			int responseTaskCount = getResultTaskCount(response.getResponseData());

			// For example, 7 tasks give false whatever the code, while 12 tasks with an accepted
			// code give true.
			if (responseTaskCount < 10) {
				System.out
						.println("Invalid response task count " + responseTaskCount + ", it should be 10!");
				return false;
			}
			
			return success;
		} catch (Throwable e) {
			System.out.println();
			e.printStackTrace();
			return false;
		} finally {
		    IOUtils.closeQuietly(inputStream);
		    IOUtils.closeQuietly(outputStream);

			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Counts every Task start element below the root, nested ones included. For example,
	 * <Tasklist><Task/><Task/></Tasklist> gives 2, and any other root name gives 0.
	 */
	private int getResultTaskCount(String responseData) {
		// <Tasklist>
		int result = 0;
		try
		{
			XMLStreamReader streamReader = new IBISXMLStreamReader(new StringReader(responseData));

			// proceed to first element
			StAXUtils.proceedToNextStartElement(streamReader);

			String root = streamReader.getLocalName();
			if (!root.equals("Tasklist")) {
				System.out.println("Invalid Task list root element in response: " + root);
				return result;
			}

			// Reading starts after the root, so the Tasklist element itself is never counted.
			int event = streamReader.next();

			while (event != XMLStreamConstants.END_DOCUMENT)
			{
				if (event == XMLStreamConstants.START_ELEMENT)
				{
					String elementName = streamReader.getLocalName();

					if (elementName.equals("Task")) {
						result++;
					}
				}
				event = streamReader.next();
			}

			return result;
		}
		catch (XMLStreamException _ex)
		{
			_ex.printStackTrace();
			// The checked exception is wrapped so that getTask's catch turns it into a false
			// result.
			throw new RuntimeException(_ex);
		}
	}
}
