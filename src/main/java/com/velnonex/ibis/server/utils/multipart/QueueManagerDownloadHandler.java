/*
 * Resolves and opens the content behind a queue-manager download: retry tasks, queued jobs, task
 * wait streams, and the wait or error data of a workflow. init reads the request's download type
 * and hands it to getQueueManagerDownloadData, which picks a source from the type suffix or the
 * file-name prefix and returns a DownloadData with a stream and a length. Wait and error lookups
 * build a key from a path under a workflow directory and probe the execution data facade, with
 * fallbacks, before reading. File names ending in .wfsp ask for variables content, which is
 * serialized into an in-memory buffer, instead of the data stream.
 */
package com.velnonex.ibis.server.utils.multipart;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class QueueManagerDownloadHandler implements MultipartDownloadHandler {

	private final static IBISTracer Tracer = IBISTracer.getTracer( QueueManagerDownloadHandler.class );

	private static final String FILE_EXTENSION_WFSP = ".wfsp";
	/**
	 * Prefix that marks a task file name. It uses the platform separator, so it is "tasks/" on
	 * Unix-like systems and "tasks\" on Windows.
	 */
	private static final String TASK_INDICATOR = "tasks" + File.separator;
	/**
	 * Appended to a bare name as a second-chance key when the plain key has no wait stream.
	 */
	private static final String SUFFIX_INPUT = "@@@.input";
	/**
	 * Separates the fields of the download type, as in queue_manager@@@<workflow>@@@<directory
	 * type>.
	 */
	private static final String FILE_TYPE_SEPARATOR = "@@@";
	private final String fileName;
	private final String user;
	private final IBISController controller;
	private final MultipartDownloadRequest id;
	
	
	public QueueManagerDownloadHandler( MultipartDownloadRequest id, String user, IBISController controller, String fileName ) {
		this.fileName = fileName;
		this.id = id;
		this.controller = controller;
		this.user = user;
	}
	
	@Override
	public MultipartDownloadRequest getDownloadRequest() {
		return id;
	}

	@Override
	public void init(MultipartDownload download) throws VelnonexException {
		try{
			String fileType = id.getDownloadType();
			DownloadData data = getQueueManagerDownloadData(fileType);
			// When the chosen source yields a null stream, the download is left untouched and no
			// error is raised.
			if (data.getInputStream() != null) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("init(): data=" + data);
				download.setInputStream(data.getInputStream());
				download.setSize(data.getInputStreamLength());
			}
		}
		catch (Exception e) {
			// Every failure, including unchecked ones from parsing the type, is logged and
			// rethrown wrapped as a VelnonexException.
			Tracer.error("init()",e);
			throw new VelnonexException("Unable to download", e);
		}
	}

	private DownloadData getQueueManagerDownloadData(String fileType) throws IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getQueueManagerDownloadData(): type=" + fileType);
		// Lookups below use the lowercased name, although the queued branch also reads the
		// original-case fileName field.
		String downloadFileName = fileName.toLowerCase();
		// Order matters: the retry and queued suffixes on the type are checked before the task
		// prefix on the file name. Only the remaining cases parse a workflow name and a directory
		// type.
		if (isQueueManagerRetry(fileType)) {
			return getRetryTaskDownloadData(downloadFileName);
		}
		if (isQueueManagerQueued(fileType)) {
			return getQueueTaskDownloadData(downloadFileName, fileType);
		}
		if (isQueueManagerTask(downloadFileName)) {
			String taskFileName = getTaskFileName(downloadFileName);
			return getTaskWaitDownloadData(taskFileName);
		}
		String workflowName = getWorkflowNameFromFileType(fileType);
		String directoryType = getDirectoryTypeFromFileType(fileType);
		String fileDirectoryName = getFilePathForDirectoryType(workflowName, directoryType);
		// Only the error and work directory types are served, compared case-insensitively; any
		// other type ends in FunctionNotYetImplemented.
		if (directoryType.equalsIgnoreCase("error")) {
			return getErrorDownloadData( downloadFileName, fileDirectoryName, workflowName, directoryType);
		}
		if (directoryType.equalsIgnoreCase("work")) {
			return getWaitDownloadData(downloadFileName, fileDirectoryName, workflowName, directoryType);
		}
		throw new VelnonexException( "FunctionNotYetImplemented" , directoryType);
	}

	/**
	 * Builds <user WF directory>/workflow/<lowercased workflow>/<directory type> as a path string.
	 * Each segment goes through getFilePath, so a segment that normalizes to a leading .. is
	 * rejected.
	 */
	private String getFilePathForDirectoryType(String workflowName, String directoryType) throws VelnonexException {
		String userDir = IBISUserEngine.getInstance().getUserDirectoryWF(user);
		File workflowDir = getFilePath(userDir, "workflow");
		File workflowNameDir = getFilePath(workflowDir, workflowName.toLowerCase());
		File directoryTypeDir = getFilePath(workflowNameDir, directoryType);
		return getKeyName(directoryTypeDir);
	}	

	private DownloadData getQueueTaskDownloadData( String queuedFileName, String fileType ) throws IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getQueueTaskDownloadData(): name=" + queuedFileName);
		// The tokens at index 1 to 3 are read as workflow name, process id and start time. A type
		// with fewer tokens makes get throw.
		List<String> tokens = StringUtil.explode(FILE_TYPE_SEPARATOR, fileType);

		String workflowName = tokens.get(1);
		String processId = tokens.get(2);
		String startTime = tokens.get(3);

		// The scheduler's in-memory queued data is tried first; when it returns null, the bytes
		// are fetched from the job data facade instead.
		ProcessingData pD = controller.getSchedulerInstance().getQueuedData(
                processId, workflowName, startTime, fileName);
        if (Tracer.isDebugEnabled()) {
        	Tracer.debug("getQueueTaskDownloadData: processingData = " + pD );
        }
        if ( pD != null ) {
            // Asynchronous jobs have their associated data filled in from the job data facade
            // before any stream is read.
            if ( pD.isAsynchronousProcess() ) {
                IBISCore.getAACJobDataFacade().fillAssociatedDataInAsyncJob(pD);
            }
            if (isVariablesContentRequest(fileName)) {
                InputStream inputStream = pD.getWorkflowSystemProperties().getInputStream();
                // The length comes from available(), which counts the bytes readable without
                // blocking at this moment.
                return new CacheDownloadData(inputStream, inputStream.available());
            }
            InputStream is = pD.getInputStreamCopy();
            return new CacheDownloadData(is, is.available());
        }else{
            // The .wfsp check is passed along so the facade gets the same variables-or-data
            // choice. The returned array's length becomes the download size.
            byte[] b = IBISCore.getAACJobDataFacade().getQueuedData(processId, workflowName, startTime, fileName, isVariablesContentRequest(fileName));
            return new CacheDownloadData(new FastByteArrayInputStream(b), b.length);
        }
	}

	private DownloadData getRetryTaskDownloadData(String retryTaskFileName) throws IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getRetryTaskDownloadData(): name=" + retryTaskFileName);
		String fileName = retryTaskFileName;
		// The .wfsp extension is stripped before lookup, so job1.wfsp looks up task job1. The
		// unstripped name still decides between variables and data below.
		if (isVariablesContentRequest(retryTaskFileName)) {
			fileName = retryTaskFileName.substring(0, retryTaskFileName.length() - FILE_EXTENSION_WFSP.length());
		}
		if (Tracer.isDebugEnabled()) Tracer.debug("getRetryTaskDownloadData(): task name=" + fileName);
		RetryTask retryTask = controller.getCronJobInstance().getRetryTask(fileName);
		if (retryTask != null) {
			return getRetryTaskDownloadData(retryTaskFileName, retryTask);
		}
		throw new VelnonexException("Retry task [" + fileName + "] not found!");
	}

	private DownloadData getRetryTaskDownloadData(String retryTaskFileName, RetryTask retryTask) throws IOException {
		if (isVariablesContentRequest(retryTaskFileName)) {
			FastByteArrayOutputStream out = new FastByteArrayOutputStream();
			// The task's variables are saved into an in-memory buffer, which then backs the
			// download.
			retryTask.getWfsp().save(out);
			return new CacheDownloadData(out);
		}
		InputStream inputStream = retryTask.getInputStream();
		// The task computes its length using the execution data facade obtained from the component
		// registry.
		long inputStreamLength = retryTask.getInputStreamLength(ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade());
		return new CacheDownloadData(inputStream, inputStreamLength);
	}

	private DownloadData getTaskWaitDownloadData( String taskFileName ) throws IOException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getTaskDataStreamDownloadData()");
		String keyName = getTaskDataStreamKeyName(taskFileName);
		if (Tracer.isDebugEnabled()) Tracer.debug("getTaskDataStreamDownloadData(): key=" + keyName);
		InputStream inputStream = IBISCore.getAACExecutionDataFacade().getWaitInputStream(keyName);
		long inputStreamLength = IBISCore.getAACExecutionDataFacade().getWaitStreamSize(keyName);
		return new CacheDownloadData(inputStream, inputStreamLength, keyName);
	}

	private String getTaskDataStreamKeyName(String taskFileName) {
		// Probes the plain name, then name@@@.input. If neither has a wait stream, the plain name
		// is returned anyway, leaving the outcome to the read.
		if (IBISCore.getAACExecutionDataFacade().existsWaitStream(taskFileName)) {
			return taskFileName;
		}
		if (IBISCore.getAACExecutionDataFacade().existsWaitStream(taskFileName + SUFFIX_INPUT)) {
			return taskFileName + SUFFIX_INPUT;
		}
		return taskFileName;
	}
	
	private DownloadData getWaitDownloadData( String waitFileName, String fileDirectoryName, String workflowName, String directoryType ) throws IOException, VelnonexException {
		if (isVariablesContentRequest(waitFileName)) {
			return getWaitVariablesDownloadData(waitFileName, fileDirectoryName, workflowName, directoryType);
		}
		return getWaitDataStreamDownloadData(waitFileName, fileDirectoryName, workflowName, directoryType);
	}
	
	private DownloadData getErrorDownloadData( String errorFileName, String fileDirectoryName, String workflowName, String directoryType ) throws IOException, VelnonexException {
		if (isVariablesContentRequest(errorFileName)) {
			return getErrorVariablesDownloadData(errorFileName, fileDirectoryName, workflowName, directoryType);
		}
		return getErrorDataStreamDownloadData(errorFileName, fileDirectoryName, workflowName, directoryType);
	}

	private DownloadData getWaitDataStreamDownloadData( String waitFileName, String fileDirectoryName, String workflowName, String directoryType ) throws IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getWaitDataStreamDownloadData()");
		String keyName = getWaitDataStreamKeyName(waitFileName, fileDirectoryName, workflowName, directoryType);
		if (Tracer.isDebugEnabled()) Tracer.debug("getWaitDataStreamDownloadData(): key=" + keyName);
		InputStream inputStream = IBISCore.getAACExecutionDataFacade().getWaitInputStream(keyName);
		long inputStreamLength = IBISCore.getAACExecutionDataFacade().getWaitStreamSize(keyName);
		return new CacheDownloadData(inputStream, inputStreamLength, keyName);
	}

	private String getWaitDataStreamKeyName(String waitFileName, String fileDirectoryName, String workflowName, String directoryType) throws VelnonexException {
		// Probe order: the path under the requesting user's work directory, then the bare name
		// with @@@.input, and finally the path under the workflow's own user directory, which is
		// returned without an existence check.
		String keyName = getKeyName(getFilePath(fileDirectoryName, waitFileName));
		if (IBISCore.getAACExecutionDataFacade().existsWaitStream(keyName)) {
			return keyName;
		}
		if (IBISCore.getAACExecutionDataFacade().existsWaitStream(waitFileName + SUFFIX_INPUT)) {
			return waitFileName + SUFFIX_INPUT;
		}
		return getKeyAsFilePath(waitFileName, workflowName, directoryType);
	}

	private DownloadData getWaitVariablesDownloadData( String waitVariablesFileName, String fileDirectoryName, String workflowName, String directoryType ) throws IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getWaitVariablesDownloadData()");
		String keyName = getWaitVariablesKeyName(waitVariablesFileName, fileDirectoryName, workflowName, directoryType);
		if (Tracer.isDebugEnabled()) Tracer.debug("getWaitVariablesDownloadData(): key=" + keyName);
		IBISPropertyHandler variables = IBISCore.getAACExecutionDataFacade().getWaitVariables(keyName);
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		variables.save(baos);
		return new CacheDownloadData(baos, keyName);
	}

	private String getWaitVariablesKeyName(String waitVariablesFileName, String fileDirectoryName, String workflowName, String directoryType) throws VelnonexException {
		// Same probe order as the wait stream key, except that the second try is the bare name
		// without a suffix.
		String keyName = getKeyName(getFilePath(fileDirectoryName, waitVariablesFileName));
		if (IBISCore.getAACExecutionDataFacade().existsWaitVariables(keyName)) {
			return keyName;
		}
		if (IBISCore.getAACExecutionDataFacade().existsWaitVariables(waitVariablesFileName)) {
			return waitVariablesFileName;
		}
		return getKeyAsFilePath(waitVariablesFileName, workflowName, directoryType);
	}

	private DownloadData getErrorDataStreamDownloadData( String errorFileName, String fileDirectoryName, String workflowName, String directoryType ) throws IOException, VelnonexException {
		String keyName = getErrorDataStreamKeyName(errorFileName, fileDirectoryName, workflowName, directoryType);
		InputStream inputStream = IBISCore.getAACExecutionDataFacade().getErrorInputStream(keyName);
		long inputStreamLength = IBISCore.getAACExecutionDataFacade().getErrorStreamSize(keyName);
		return new CacheDownloadData(inputStream, inputStreamLength, keyName);
	}

	private String getErrorDataStreamKeyName(String errorFileName, String fileDirectoryName, String workflowName, String directoryType) throws VelnonexException {
		// Tries the requesting user's error path, then the bare name, then the path under the
		// workflow's user directory, which is not checked.
		String keyName = getKeyName(getFilePath(fileDirectoryName, errorFileName));
		if (IBISCore.getAACExecutionDataFacade().existsErrorStream(keyName)) {
			return keyName;
		}
		if (IBISCore.getAACExecutionDataFacade().existsErrorStream(errorFileName)) {
			return errorFileName;
		}
		return getKeyAsFilePath(errorFileName, workflowName, directoryType);
	}

	private DownloadData getErrorVariablesDownloadData( String errorVariablesFileName, String fileDirectoryName, String workflowName, String directoryType ) throws IOException, VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("getErrorVariablesDownloadData()");
		String keyName = getErrorVariablesKeyName(errorVariablesFileName, fileDirectoryName, workflowName, directoryType);
		if (Tracer.isDebugEnabled()) Tracer.debug("getErrorVariablesDownloadData(): key=" + keyName);
		// The error properties are serialized into an in-memory buffer that becomes the download
		// content.
		IBISPropertyHandler variables = IBISCore.getAACExecutionDataFacade().getErrorVariables(keyName);		
		FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
		variables.save(baos);
		return new CacheDownloadData(baos, keyName);
	}

	private String getErrorVariablesKeyName(String errorVariablesFileName, String fileDirectoryName, String workflowName, String directoryType) throws VelnonexException {
		String keyName = getKeyName(getFilePath(fileDirectoryName, errorVariablesFileName));
		if (IBISCore.getAACExecutionDataFacade().existsErrorVariables(keyName)) {
			return keyName;
		}
		if (IBISCore.getAACExecutionDataFacade().existsErrorVariables(errorVariablesFileName)) {
			return errorVariablesFileName;
		}
		return getKeyAsFilePath(errorVariablesFileName, workflowName, directoryType);
	}

	String getKeyName(File filePath) {
		return filePath.getPath();
	}

	/**
	 * Unlike getFilePathForDirectoryType, this builds the path from the workflow's own user
	 * directory, not from the requesting user's.
	 */
	String getKeyAsFilePath(String fileName, String workflowName, String directoryType) throws VelnonexException {
		String directoryName = getWorkflowDirectoryName(workflowName, directoryType);
		return getKeyName(getFilePath(directoryName, fileName));
	}

	File getFilePath(File directory, String fileName) {
		return getFilePath(getKeyName(directory), fileName);
	}

	File getFilePath(String directoryName, String fileName) {
		// Rejects names that escape the directory after normalization: ../x and a/../../x both
		// normalize to a leading .. and throw, while a/../x normalizes to x and passes. The File
		// is still built from the name as given.
		Path relativePath = Paths.get(fileName).normalize();
		if (relativePath.startsWith("..")) {
			throw new IllegalArgumentException("Invalid file name [" + fileName + "]!");
		}
		return new File(directoryName, fileName);
	}

	String getWorkflowDirectoryName(String workflowName, String directoryType) throws VelnonexException {
		WorkflowData workflow = getWorkflowData(workflowName);
		if (workflow != null) {
			File userWorkflowDirectory = getFilePath(workflow.getUserDirectory(), "workflow");
			File workflowDirectory = getFilePath(getKeyName(userWorkflowDirectory), workflowName.toLowerCase());
			File directoryTypeName = getFilePath(getKeyName(workflowDirectory), directoryType);
			return getKeyName(directoryTypeName);
		}
		// A workflow unknown to the workflow engine ends the lookup with MissingWorkflowWithName.
		throw new VelnonexException("MissingWorkflowWithName", workflowName);
	}

	WorkflowData getWorkflowData(String workflowName) {
		return controller.getWorkflowEngine().getWorkflowData(workflowName);
	}

	String getWorkflowNameFromFileType(String fileType) throws VelnonexException {
		String prefix = "queue_manager" + FILE_TYPE_SEPARATOR;
		if (StringUtils.isNotEmpty(fileType) &&
			fileType.startsWith(prefix)) {
			// Takes the text between the prefix and the last separator:
			// queue_manager@@@Billing@@@error gives Billing. If the prefix's own separator is the
			// only one, lastIndexOf points before the prefix end and substring throws
			// StringIndexOutOfBoundsException.
			return fileType.substring(prefix.length(), fileType.lastIndexOf(FILE_TYPE_SEPARATOR));
		}
		throw new VelnonexException("Incorrect file type [" + fileType + "]!");
	}

	String getDirectoryTypeFromFileType(String fileType) {
		// Returns everything after the last separator: queue_manager@@@Billing@@@error gives
		// error.
		return fileType.substring(fileType.lastIndexOf(FILE_TYPE_SEPARATOR) + FILE_TYPE_SEPARATOR.length());
	}

	String getTaskFileName(String fileName) {
		if (isQueueManagerTask(fileName)) {
			// Strips the task prefix, so tasks/abc gives abc.
			return fileName.substring(TASK_INDICATOR.length(), fileName.length());
		}
		return fileName;
	}

	boolean isQueueManagerTask(String fileName) {
		if (StringUtils.isNotEmpty(fileName)) {
			return fileName.startsWith(TASK_INDICATOR);
		}
		return false;
	}

	boolean isQueueManagerRetry(String fileType) {
		if (StringUtils.isNotEmpty(fileType)) {
			return fileType.endsWith(FILE_TYPE_SEPARATOR + "retry");
		}
		return false;
	}

	boolean isQueueManagerQueued(String fileType) {
		if (StringUtils.isNotEmpty(fileType)) {
			return fileType.endsWith(FILE_TYPE_SEPARATOR + "queued");
		}
		return false;
	}

	boolean isVariablesContentRequest(String fileName) {
		// Uses isNotBlank, so a whitespace-only name does not count as a variables request.
		if (StringUtils.isNotBlank(fileName)) {
			return fileName.endsWith(FILE_EXTENSION_WFSP);
		}
		return false;
	}
	
}
