package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * internal use only, see:
 * @see BenchmarkController
 */
public final class BenchmarkUtil {

	/**
	 * Timeout in milliseconds for each server's connection test.
	 */
	private final static int SEVEN_SECONDS = 7000;

	/**
	 * from URL get the name of the running server HTTP connector!<br>
	 * e.g. http://myserver:50000/localhost_http_1 -> return: localhost_http_1
	 *
	 * in case serverUrl == null return empty string
	 */
	public static String getServerHTTPConnectorName(URL serverUrl){

		if (serverUrl != null){
			String fileName = serverUrl.getFile();
			// getFile includes any query string, so a query stays attached to the returned name.
			return fileName.substring(fileName.lastIndexOf("/") + 1);
		}
		return "";
	}


	public static URLConnection getUrlConnection(URL url, int timeoutMilliSeconds) throws IOException{
		URLConnection con = openUrlConnection(url);
		// Output is always enabled; the timeout is set only when positive, otherwise the
		// connection default is kept.
		con.setDoOutput(true);
		if (timeoutMilliSeconds > 0){
			con.setConnectTimeout(timeoutMilliSeconds);
		}
		return con;
	}


	private static URLConnection openUrlConnection(URL url) throws IOException{
		try {
			return url.openConnection();
		}
		catch (IOException e){
			System.err.println("Unable to connect to [" + url + "]! Server down?");
			throw e;
		}
	}

	/**
	 * Test Connection:
	 * check access on every configured test server by calling the test connector
	 *
	 * @param config benchmark configuration containing servers and port
	 * @return list of servers that answered the connection test
	 * @throws VelnonexException if the benchmark diagram group is missing, or if all server connections failed
	 */
	public static List<String> testConnection(BenchmarkConfiguration config) throws VelnonexException{

		System.out.println("Test connection...");

		int port = config.getServerPort();
		Throwable unknownConnectionError = null;
		List<String> availableServers = new ArrayList<String>();

		// Each server is tested separately; one failure does not stop the test of the others.
		for (String server: config.getServers()) {
			try
			{
				//retriever only used for its sendHttpCall method
				BenchmarkStatusInformationRetriever retriever = new BenchmarkStatusInformationRetriever();
				String result = retriever.sendHttpCall(server, port, "BT_Http_connectionTest", SEVEN_SECONDS);
				if (StringUtils.isNotEmpty(result)){
					System.out.println("Target test server '" + server + ":" + port + "' is OK");
					availableServers.add(server);
				}
				else
				{
					throw new VelnonexException("Connection 2 test to server '" + server + ":" + port + "' failed!");
				}
			} catch (Throwable t) {
				// A nested FileNotFoundException aborts the whole test at once, even if other
				// servers already passed.
				if (t instanceof VelnonexException && ((VelnonexException) t).getNestedException() instanceof FileNotFoundException)
				{
					System.out.println("");
					System.out.println("Benchmark can not be started! Please import and activate benchmark diagram group!");
					System.out.println("");
					throw new VelnonexException("Benchmark can not be started! Please import and activate benchmark diagram group!", t);
				}
				else{
					System.out.println("Connection test to server '" + server + ":" + port + "' failed!");
					// Only the last unexpected error is kept.
					unknownConnectionError = t;
				}
			}
		}
		// Throws only when no server answered. With partial success failures are just printed, and
		// an empty server list gives an empty result without throwing.
		if(unknownConnectionError != null && availableServers.isEmpty())
		{
			unknownConnectionError.printStackTrace();
			System.out.println("");
			// The server named here is picked at random from the configuration and need not be one
			// that failed.
			System.out.println("Benchmark can not be started! Unknown connection error occurred! Server ["+config.getRandomServerName()+":"+config.getServerPort()+"]");
			System.out.println("");

			throw new VelnonexException("Benchmark can not be started! Unknown connection error occurred!", unknownConnectionError);
		}

		return availableServers;
	}
}
