package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ThreadInfo;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Load thread: calls the configured server URL on hosts chosen by the controller until the
 * controller reports done.
 */
public class BenchmarkThread extends BenchmarkServerThread {

	protected static final int HTTP_RETRY_COUNT = 10;

	protected static final String HTTP_GET = "GET";

	protected static final String HTTP_DELETE = "DELETE";


	public BenchmarkThread(URL serverURL, BenchmarkConfiguration configuration, BenchmarkController controller){
		// Each thread gets its own ThreadInfo; run methods cast getThreadInfo() back to it.
		super(serverURL, configuration, new ThreadInfo(configuration.isShowDetailResults()), controller);
	}


	/**
	 * Main method of Benchmark Thread. <br>
	 * Call in a endless loop selected http Url of server! <br>
	 * Specified HTTP calls and clients with multiple threads running in parallel.
	 */
	public void run(){
		getThreadInfo().setStarted();

		while(controller.isDone() == false){
			URL url = null;
			try{
				url = createUrlForNextHost(getServerURL());

				((ThreadInfo)getThreadInfo()).testCaseStarted();

				// The test case name is the key for the test data, e.g. "/ibis/x/case1?a=b" gives
				// "case1".
				String testcaseName = getTestCaseName(getServerURL());

				String testData = getConfiguration().getTestData(testcaseName);
				// Non-null test data turns this request into a POST despite HTTP_GET.
				BenchmarkHttpResponse httpResponse = executeHttpRequest(url, HTTP_GET, testData, HTTP_RETRY_COUNT);
				int responseCode = httpResponse.getResponseCode();

				// Only 2xx counts as success; any other code goes through handleError, like a
				// thrown error.
				if (isHTTPResponseOK(responseCode)){
					((ThreadInfo)getThreadInfo()).testCaseEnded(getId());
					controller.notifyRunning(this, null);
				}
				else{
					Exception e = new VelnonexException("Request failed - " + responseCode);
					boolean shouldReturn = handleError(e, url);
					if (shouldReturn){
						return;
					}
				}
				// isDone is checked again after the wait, so a finished run marks the thread ended
				// before it leaves.
				waitBetweenCalls(getConfiguration().getTimeoutBetweenCalls());

				if (controller.isDone()){
					getThreadInfo().setEnded();
					return;
				}
			}
			catch (Throwable t){
				boolean shouldReturn = handleError(t, url);
				if (shouldReturn){
					return;
				}
			}
		} //end while(controller.isDone() == false)
	}


	protected boolean isHTTPResponseOK(int responseCode){
		return (responseCode >= 200 && responseCode < 300);
	}

	protected URL createUrlForNextHost(URL serverUrl) throws MalformedURLException{
		// Only the host changes: the protocol is always http, and port and file (path plus query)
		// come from serverUrl.
		return new URL("http", controller.getNextHost(), serverUrl.getPort(), serverUrl.getFile());
	}

	protected void waitBetweenCalls(int timeBetweenCalls){
		//wait some time before next call will be execute
		try {
			// An interrupt only shortens the wait. The interrupted status is cleared, so the loop
			// runs on until the controller is done.
			sleep(timeBetweenCalls);
		} catch (InterruptedException e1) {
			/*ignore interrupt exception here*/
		}

	}

	protected String getTestCaseName(URL serverUrl){
		//get current testCase name from server URL
		String fileName = serverUrl.getFile();
		// lastIndexOf gives -1 when there is no slash, so the whole string is kept.
		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		if (fileName.contains("?")){
			fileName = fileName.substring(0, fileName.indexOf("?"));
		}
		return fileName;
	}

	/**
	 * @return true: to stop thread, false: run continue
	 */
	protected boolean handleError(Throwable t, URL url){

		boolean shouldReturn = false;

		// The error flag is set even when the run continues.
		this.setErrorOccurred();
		// With continueOnError the failure is counted and the thread goes on unless the controller
		// is done; otherwise the first error stops the thread.
		if (getConfiguration().continueOnError()){
			((ThreadInfo)getThreadInfo()).testCaseFailed(getId(), t);
			controller.notifyRunning(this, t);

			if (controller.isDone()){
				getThreadInfo().setEnded();
				shouldReturn = true;
			}
		}
		else{
			System.err.println("BenchmarkThread.run(): Error occurred while connecting to server [" + url + "]");
			t.printStackTrace();
			shouldReturn = true;
		}
		return shouldReturn;

	}

	public String getEncodedCredentials()
	{
		// Stays null when encoding fails.
		String encodedCredentials = null;
		try
		{
			String userPassword = getUser() + ":" + getPassword();

			encodedCredentials = new String(
					Encoder.encode(
							userPassword.getBytes(ServerConfiguration.getServerEncoding()),
							1));
		}
		catch (Exception e)
		{
			encodedCredentials = null;
		}

		return encodedCredentials;
	}

	/**
	 * execute http call to url.
	 *
	 * @param url					to connection e.g. server url
	 * @param httpMethod			to use for http call, e.g.: GET or POST
	 * @param requestData			optional, TestData. If != null this data will be sent by OutputStream and the request method is POST
	 * @param retryCount			number of attempts for the http call
	 * @return BenchmarkResponse, 	containing http Response code and data
	 * @throws Exception  			http call failed
	 */
	public BenchmarkHttpResponse executeHttpRequest(URL url, String httpMethod, String requestData, int retryCount) throws Exception {

		HttpURLConnection urlConnection = null;
		InputStream responseStream = null;
		DataOutputStream desOS = null;
		BenchmarkHttpResponse httpResponse = new BenchmarkHttpResponse();

		// With retryCount <= 0 no request is made, and the returned response keeps code -1 and
		// null data.
		for(int i = 0; i < retryCount; i++)
		{
			try
			{
				if(urlConnection != null)
				{
					urlConnection.disconnect();
				}

				// Each attempt uses a fresh connection; an earlier one is disconnected first.
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestProperty("Authorization", "Basic " + getEncodedCredentials());

				urlConnection.setConnectTimeout(getConfiguration().getConnectionTimeout());
				if(requestData != null)
				{
					urlConnection.setRequestMethod("POST");
					// Send post request
					urlConnection.setDoOutput(true);
					desOS = new DataOutputStream(urlConnection.getOutputStream());
					desOS.writeBytes(requestData);
					desOS.flush();
					// The body is closed before getResponseCode, so the request is fully written
					// when the status is read.
					desOS.close();
				}
				else
				{
					urlConnection.setRequestMethod(httpMethod);
					urlConnection.setDoOutput(false);
				}

				httpResponse.setResponseCode(urlConnection.getResponseCode());
				// HttpURLConnection throws here for status 400 and above, so such replies are
				// retried and then thrown, never returned.
				responseStream = urlConnection.getInputStream();
				httpResponse.setResponseData(IBISFileHandler.readStreamAsStringUTF8(responseStream));
				return httpResponse;
			}
			catch (Throwable t)
			{
				// Every attempt except the last is followed by a 20000 ms pause and a retry; the
				// last failure is rethrown. With 10 attempts that is up to nine pauses.
				if (i < retryCount-1){
					System.out.println();
					System.out.println(" -- Error by calling URL: " + url.toString());
					t.printStackTrace();
					System.out.println(" -- Waiting 20 seconds for request retry. Attempt Nr.:" + (i+1));
					waitForSocketsBeAvailable(BenchmarkServerThread.TWENTY_SECONDS);
					if (urlConnection != null){
						System.out.println(" -- Close connection and socket at once");
						urlConnection.disconnect();
					}
					continue;
				}
				else{
					throw t;
				}
			}
			finally
			{
				// This also runs after a successful return, so the connection is always closed
				// once the body has been read.
				IOUtils.closeQuietly(responseStream);
				IOUtils.closeQuietly(desOS);
				if(urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
		}

		//avoid warning
		return httpResponse;
	}

	protected String getUser(){
		if(getConfiguration().getIMTenantName() != null){
			return getConfiguration().getIMTenantName() + "\\" + getConfiguration().getExternalInterfaceUser();
		}
		return getConfiguration().getExternalInterfaceUser();
	}

	protected String getPassword(){
		return getConfiguration().getExternalInterfacePassword();
	}


	/**
	 * Simple Http response class to wrap http response data like response code and data
	 */
	protected class BenchmarkHttpResponse{

		private String responseData = null;
		/**
		 * -1 means no response code was set.
		 */
		private int responseCode = -1;

		public BenchmarkHttpResponse(){
			/*nothing*/
		}

		public void setResponseData(String data){
			responseData = data;
		}

		public String getResponseData(){
			return responseData;
		}

		public void setResponseCode(int code){
			responseCode = code;
		}

		public int getResponseCode(){
			return responseCode;
		}
	}
}
