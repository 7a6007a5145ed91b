/*
 * Gathers server status for benchmark runs: system and memory figures, error entries and average
 * workflow runtimes. Each public retrieve method sends a request to a path under
 * /ibis/servlet/IBISHTTPUploadServlet/ with a startTime parameter and rejects a null or empty
 * reply. It then parses the reply as XML with dom4j and builds the model objects from the root
 * element. A second path runs PSCommand and FreeCommand in a CLI session and keeps only results
 * that parse as integers. The class keeps no state of its own; every call stands alone.
 */
package com.velnonex.ibis.benchmark.execution;

import com.velnonex.ibis.benchmark.BenchmarkConfiguration;
import com.velnonex.ibis.benchmark.execution.model.ServerQueueInfo;
import com.velnonex.ibis.benchmark.execution.model.SystemInfo;
import com.velnonex.ibis.benchmark.execution.model.WorkflowRuntimeInfo;
import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.SessionImpl;
import com.velnonex.ibis.cli.cmds.FreeCommand;
import com.velnonex.ibis.cli.cmds.PSCommand;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Class that contains the different logic for getting IBIS system information also for benchmarks.
 * The retrieved information are related to memory, errors, runtimes and logs.
 *
 */
public class BenchmarkStatusInformationRetriever
{

	/**
	 * Total number of attempts, not extra retries: 10 attempts means at most 9 waits before the
	 * last failure is thrown.
	 */
	private static final int HTTP_RETRY_COUNT = 10;

	/**
	 * Sentinel returned by addIntegerCommandResultToSystemInfo; a command that really prints -1 is
	 * therefore treated as not set.
	 */
	private static final int RESULT_NOT_SET = -1;
	
	/**
	 * Pause after each failed HTTP attempt; with 9 pauses a call can sleep for 180 seconds, plus
	 * connection timeouts, before it gives up.
	 */
	private static final int TWENTY_SECONDS = 20000;
	
	/**
	 * Default connection timeout used by the memory, error and runtime queries.
	 */
	private static final int THREE_SECONDS = 3000;

	private static final int HALF_SECOND = 500;

	/**
	 * Same as the three-argument form with the default three-second timeout.
	 */
	public SystemInfo retrieveMemoryUsage(final BenchmarkConfiguration config, final long starTime) throws VelnonexException {
		return retrieveMemoryUsage(config, THREE_SECONDS, starTime);
	}
	
	public SystemInfo retrieveMemoryUsage(final BenchmarkConfiguration config, final int timeout, final long startTime) throws VelnonexException {
		return retrieveSystemInfoByDiagram(config, timeout, startTime);
	}

	public List<ServerQueueInfo> retrieveErrorInfo(final BenchmarkConfiguration config, final long startTime) throws VelnonexException {
		return retrieveErrorInfoByDiagram(config, THREE_SECONDS, startTime);
	}
	 
	/**
	 * Runs the ps command with "-e" and turns its table into error entries. A result type other
	 * than "OK", a bad option or a bad number all yield an empty list.
	 */
	@SuppressWarnings("unused")
	private List<ServerQueueInfo> retrieveErrorInfoByCLI(SessionImpl session, final long startTime)
	{
		try
		{
			Command cmd = new PSCommand();
	        CommandResult _cliResult = cmd.execute(session, getCommandLineParser().parse(cmd.getOptions(), new String[] {"-e"} ));
	        if(_cliResult.getType().equalsIgnoreCase("OK"))
	        {
	        	return parseAndFilterCLITable(_cliResult.toString(), startTime);
	        }
		}
		catch (ParseException e)
		{
		}
		catch (NumberFormatException e)
		{
		}

		return new ArrayList<ServerQueueInfo>();
	}
	
	private List<ServerQueueInfo> parseAndFilterCLITable(String resultToParse, final long startTimeFilter)
	{
		List<ServerQueueInfo> errorInfo = new ArrayList<ServerQueueInfo>();
		
		String[] elementsLines = resultToParse.split("\n");
		for (int i = 1; i < elementsLines.length - 1; i++)
		{
			String line = elementsLines[i].trim();
			String tokens[] = line.split("[ ]+");
			SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			long _date = 0;
			
			try
			{
				// Token 5 must match yyyy-MM-dd'T'HH:mm:ss; if it is missing or unparseable, the
				// time stays 0 and the row survives only when the filter is negative.
				Date date = inputDateFormat.parse(tokens[5]);
				_date = date.getTime();
			}
			catch (Exception _e)
			{
				// not set!
			}
			
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(_date); 
			
			// Strictly later than the filter; a row stamped exactly at startTimeFilter is dropped.
			if (_date > startTimeFilter)
			{
				errorInfo.add(new ServerQueueInfo(tokens[0], tokens[1], tokens[2], "Error", _date, tokens[6], tokens[7], null));
			}
		}		

		return errorInfo;
	}

	/**
	 * Every child of the root becomes one error entry read from its NodeName, GlobalProccesID,
	 * Time, WorkflowName, InputModule and Message children. The queue field is always null and the
	 * type is always "Error".
	 */
	private List<ServerQueueInfo> parseErrorInfoResponse(org.dom4j.Document response) throws Exception {
		List<ServerQueueInfo> errorInfo = new ArrayList<ServerQueueInfo>();
		List<? extends Node> elements = response.getRootElement().elements();
		for (Node error : elements) {
			String nodeName = ((Element) error).elementText("NodeName");
			String processID = ((Element) error).elementText("GlobalProccesID");
			String timestamp = ((Element) error).elementText("Time");
			String wfName = ((Element) error).elementText("WorkflowName");
			String moduleName = ((Element) error).elementText("InputModule");
			String message = ((Element) error).elementText("Message");
			
			long time = 0;
			try {
				// A missing or non-numeric Time leaves the time at 0 after printing the stack
				// trace, so the entry is still added.
				time = Long.parseLong(timestamp);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ServerQueueInfo _errorInfo = new ServerQueueInfo(nodeName, null, processID, "Error", time, wfName, moduleName, message);
			errorInfo.add(_errorInfo);
		}
		return errorInfo;
	}

	/**
	 * Any failure, including an empty response or XML that cannot be parsed, is wrapped in one
	 * VelnonexException.
	 */
	public SystemInfo retrieveSystemInfoByDiagram(final BenchmarkConfiguration config, final int timeout, final long startTime) throws VelnonexException {
		try
		{
			String result = sendHttpCall(config, "BT_Http_getSystemInfo?startTime="+startTime, timeout);
			checkHttpResultOrThrowException(result);

			// getBytes uses the platform default charset, the same one copyInputSteamToString used
			// to decode the reply.
			org.dom4j.Document response = XmlUtil.getDocument(result.getBytes());
			return new SystemInfo(response.getRootElement());

		} catch (Throwable e) {
			throw new VelnonexException("Can not get server system information", e);
		}
	}

	/**
	 * Follows the same steps as retrieveSystemInfoByDiagram, but turns the root's children into a
	 * list via parseErrorInfoResponse.
	 */
	public List<ServerQueueInfo> retrieveErrorInfoByDiagram(final BenchmarkConfiguration config, final int timeout, final long startTime) throws VelnonexException {
		try
		{
			String result = sendHttpCall(config, "BT_Http_getErrorInfo?startTime="+startTime, timeout);
			checkHttpResultOrThrowException(result);

			org.dom4j.Document response = XmlUtil.getDocument(result.getBytes());
			return parseErrorInfoResponse(response);

		} catch (Throwable e) {
			throw new VelnonexException("Can not get server system error information", e);
		}
	}

	/**
	 * Sends query to the http of the IBIS Server.
	 * Returns the average runtime for a Workflow with the given input module name.
	 * @param config
	 * @return average runtime for active Workflow
	 */
	public WorkflowRuntimeInfo retrieveAverageWorkflowRuntime(final BenchmarkConfiguration config, final String wfInputModule, final long startTime)  throws VelnonexException {
		try{
			// wfInputModule is placed into the query as-is, so it must not contain characters that
			// have a meaning in a query string, such as '&' or '='.
			String result = sendHttpCall(config, "BT_Http_getRunTimeInfo?startModule="+wfInputModule+"&startTime="+startTime, THREE_SECONDS);
			checkHttpResultOrThrowException(result);

			org.dom4j.Document response = XmlUtil.getDocument(result.getBytes());
			return new WorkflowRuntimeInfo(response.getRootElement());

		} catch (Throwable e) {
			throw new VelnonexException("Can not get workflow runtime statistics from System Log", e);
		}
	}

	/**
	 * Tells apart a null result, which gets the "Unable to connect" message, from an empty string.
	 */
	private void checkHttpResultOrThrowException(String result) throws VelnonexException {
		if (StringUtils.isEmpty(result)){
			if (result == null){
				throw new VelnonexException("Unable to connect to server!");
			} else {
				throw new VelnonexException("Http response result is not set!");
			}
		}
	}
	
	public String sendHttpCall(final BenchmarkConfiguration config, final String httpURL, final int timeoutMilliSeconds) throws VelnonexException {
		// One random server is chosen per call, and every retry of that call goes to the same
		// server.
		return sendHttpCall(config.getRandomServerName(), config.getServerPort(), httpURL, timeoutMilliSeconds);
	}

	/**
	 * Tries up to HTTP_RETRY_COUNT times and waits 20 seconds after each failure except the last.
	 * The last failure is thrown as an VelnonexException with an empty message and the cause
	 * attached.
	 */
	public String sendHttpCall(String server, int port, final String httpURL, 
								final int timeoutMilliSeconds) throws VelnonexException {
		InputStream is = null;
		URLConnection con = null;

		for (int i = 0; i < HTTP_RETRY_COUNT; i++) {
			try {
				// A fresh connection is built on each attempt, so a broken connection is never
				// reused.
				con = prepareHttpConnection(server, port, httpURL, timeoutMilliSeconds);
				// Writes an empty body before reading; using the output stream of an
				// HttpURLConnection sends the request as POST.
				sendHttpCall(con);

				is = con.getInputStream();

				return copyInputSteamToString(is);

			} catch (Throwable t) {
				// Attempts 0 to 8 log the error, wait and try again; attempt 9 prints the full URL
				// and throws.
				if (i < HTTP_RETRY_COUNT - 1) {
					System.out.println();
					System.out.println(" -- Error by calling URL: " + (con != null ? con.getURL().toString() : httpURL));
					t.printStackTrace();
				
					System.out.println(" -- Waiting " + (TWENTY_SECONDS/1000) + " seconds for request retry. Attempt Nr.:" + (i+1));				
					waitForSocketsBeAvailable(TWENTY_SECONDS);	
					
					if (con != null) {
						System.out.println(" -- Close connection and socket at once");
						if (con instanceof HttpURLConnection) {
							((HttpURLConnection)con).disconnect();
						}	
					}
								
				} else {
					System.out.println("Error during calling http URL: http://" + server + ":"  + port + "/ibis/servlet/IBISHTTPUploadServlet/" + httpURL);
					throw new VelnonexException("", t);
				}
			}
			finally {
				// Runs after a success as well as after a failure, so the stream is closed and the
				// connection dropped even after the return on success.
				IOUtils.closeQuietly(is);
				if (con != null && con instanceof HttpURLConnection) {
					((HttpURLConnection)con).disconnect();
				}				
			}
		}
		// Reached only if HTTP_RETRY_COUNT is zero or less, because the last attempt either
		// returns or throws.
		return null;
	}

	/**
	 * Reads the whole reply into memory, decoding it with the platform default charset.
	 */
	private String copyInputSteamToString(final InputStream is) throws IOException {
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			IOUtils.copy(is, writer);
			return writer.toString();
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	private URLConnection prepareHttpConnection(final String server, int port, final String httpURL, final int timeoutMilliSeconds)
			throws IOException
	{
		URL url = new URL("http",
				server,
				port,
				"/ibis/servlet/IBISHTTPUploadServlet/" + httpURL);
		return BenchmarkUtil.getUrlConnection(url, timeoutMilliSeconds);
	}

	private void sendHttpCall(final URLConnection con) throws IOException {
		OutputStream os = null;
		OutputStreamWriter wr = null;

		try {
			os = con.getOutputStream();
			wr = new OutputStreamWriter(os);

			wr.write("");
			wr.close();
		} finally {
			IOUtils.closeQuietly(wr);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Five separate commands each fill one field. A field whose command output does not parse
	 * keeps whatever value a new SystemInfo starts with.
	 */
	protected SystemInfo retrieveSystemInfoByCLI(final SessionImpl session)
	{
		SystemInfo systemInfo = new SystemInfo();
		setProcessingWfsOnSystemInfo(session, systemInfo);
		setQueuedWfsOnSystemInfo(session, systemInfo);
		setWaitingWfsOnSystemInfo(session, systemInfo);
		setErrorWfsOnSystemInfo(session, systemInfo);
		setMemoryUsageOnSystemInfo(session, systemInfo);
		
		return systemInfo; 
	}

	private void setMemoryUsageOnSystemInfo(final SessionImpl session, SystemInfo systemInfo)
	{
		FreeCommand cmd = new FreeCommand();
		int result = addIntegerCommandResultToSystemInfo(cmd, "-p", session);
		if (result != RESULT_NOT_SET)
		{
			systemInfo.setMemoryUsed(result);
		}
	}

	/**
	 * The error, waiting, queued and processing setters differ only in the PSCommand count flag
	 * they pass: -ec, -wc, -qc or -c.
	 */
	private void setErrorWfsOnSystemInfo(final SessionImpl session, SystemInfo systemInfo)
	{
		Command cmd = new PSCommand();
		int result = addIntegerCommandResultToSystemInfo(cmd, "-ec", session);
		if (result != RESULT_NOT_SET)
		{
			systemInfo.setErrors(result);
	    }
	}

	private void setWaitingWfsOnSystemInfo(final SessionImpl session, SystemInfo systemInfo)
	{
		Command cmd = new PSCommand();
		int result = addIntegerCommandResultToSystemInfo(cmd, "-wc", session);
		if (result != RESULT_NOT_SET)
		{
			systemInfo.setWaitings(result);
	    }
	}

	private void setQueuedWfsOnSystemInfo(final SessionImpl session, SystemInfo systemInfo)
	{
		Command cmd = new PSCommand();
		int result = addIntegerCommandResultToSystemInfo(cmd, "-qc", session);
		if (result != RESULT_NOT_SET)
		{
			systemInfo.setQueued(result);
	    }
	}

	private void setProcessingWfsOnSystemInfo(final SessionImpl session, SystemInfo systemInfo)
	{
		Command cmd = new PSCommand();
		int result = addIntegerCommandResultToSystemInfo(cmd, "-c", session);
		if (result != RESULT_NOT_SET)
		{
			systemInfo.setProcessing(result);
	    }
	}

	/**
	 * The command gets a single option, and the string form of its result must be a plain integer.
	 * "42" gives 42, while "42 MB" gives -1. Exceptions other than parse and number errors
	 * propagate.
	 */
	private int addIntegerCommandResultToSystemInfo(final Command cmd, final String cmdParameter, final SessionImpl session)
	{
		try
		{
			CommandResult res = cmd.execute(session, getCommandLineParser().parse(cmd.getOptions(), new String[] {cmdParameter} ));
			return Integer.parseInt(res.toString());
		}
		catch (ParseException e)
		{
		}
		catch (NumberFormatException e)
		{
		}
		
		return RESULT_NOT_SET;
	}

	private CommandLineParser getCommandLineParser()
	{
		return new PosixParser();
	}

	/**
	 * An interrupt ends the sleep early and is swallowed, which clears the thread's interrupted
	 * status, so the retry loop carries on.
	 */
	protected void waitForSocketsBeAvailable(int millis) {
		try {
			Thread.currentThread().sleep(millis);
		} catch (InterruptedException _ex) {
		}
	}
}
