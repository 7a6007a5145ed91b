/*
 * Serves downloads of log files. canHandleRequest admits a request by its file name, checked
 * against four fixed log names, or by its file type "log". handleDownload then picks the directory
 * and how the file is read. user.log and system.log are parsed as CSV and returned as XML built
 * with the module's log description file. trace.log and other log-type files are returned as raw
 * bytes. Per-user files live in the "log" subdirectory of the user's workflow directory, and
 * server-wide ones in the controller's log directory.
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.server.services.defaults.DefaultUploadDownloadUtil;
import com.velnonex.ibis.utils.IBISCSVParser;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LoggingDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {

	/** Constants */
	private static final String DOWNLOAD_USER_LOG = "user.log";
	private static final String DOWNLOAD_SYSTEM_LOG = "system.log";
	private static final String DOWNLOAD_TRACE_LOG = "trace.log";
	private static final String DOWNLOAD_WEBSERVICE_LOG = "webservice.log";
	/**
	 * These names are tested through StringUtil.startsWithOneOf in canHandleRequest but compared
	 * by exact equality in handleDownload, so a request admitted here can still reach the
	 * rejection branch.
	 */
	private static final String[] DOWNLOAD_FILENAME_LOGS = { DOWNLOAD_USER_LOG,//
			DOWNLOAD_SYSTEM_LOG,//
			DOWNLOAD_TRACE_LOG,//
			DOWNLOAD_WEBSERVICE_LOG };

	private static final String DOWNLOAD_LOG = "log";
	private static final String[] DOWNLOAD_FILETYPE_LOGS = { DOWNLOAD_LOG };

	private final IBISTracer Tracer = IBISTracer.getTracer(LoggingDownloadServiceRequestHandler.class);

	public LoggingDownloadServiceRequestHandler(DownloadServiceRequest request) throws VelnonexException {
		super(request);
	}

	@Override
	public boolean canHandleRequest() {
		// A null request is never handled; the file type is consulted only when the file name does
		// not match.
		if (getRequest() != null) {
			if (StringUtil.startsWithOneOf(getRequest().getFileName(), DOWNLOAD_FILENAME_LOGS)) {
				return true;
			} else {
				return StringUtil.startsWithOneOf(getRequest().getFileType(), DOWNLOAD_FILETYPE_LOGS);
			}
		}
		return false;
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {

		String fileName = getRequest().getFileName();
		String fileType = getRequest().getFileType();
		String user = getRequest().getUserName();

		// The order matters. A request named "trace.log" with file type "log" takes the trace
		// branch and is resolved in the server log directory, not the user's log directory.
		// Any other name and type is rejected.
		if (fileName.equals(DOWNLOAD_USER_LOG)) {

			File exportDir = getUserLogDirectory(user);
			File downloadFile = new File(exportDir, fileName);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("handleDownload(): file=" + downloadFile);
			}

			byte[] content = getLogFileContentByCSVAdapter(downloadFile);

			return new UploadDownloadServiceResponse(content);

		} else if (fileName.equals(DOWNLOAD_SYSTEM_LOG)) {

			File exportDir = getIBISLogDirectory();
			File downloadFile = new File(exportDir, fileName);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("handleDownload(): file=" + downloadFile);
			}

			byte[] content = getLogFileContentByCSVAdapter(downloadFile);

			return new UploadDownloadServiceResponse(content);

		} else if (fileType.equals(DOWNLOAD_LOG) && !fileName.equals(DOWNLOAD_TRACE_LOG)) {

			File exportDir = getUserLogDirectory(user);
			// Unlike the fixed-name branches, this path comes from the raw file name in the
			// request, so it goes through resolveInDirectory, which rejects any name that resolves
			// outside the user's log directory.
			File downloadFile = resolveInDirectory(exportDir, getRequest().getRawFileName());
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("handleDownload(): file=" + downloadFile);
			}

			byte[] content = DefaultUploadDownloadUtil.getFileContent(downloadFile);

			return new UploadDownloadServiceResponse(content);

		} else if (fileName.equals(DOWNLOAD_TRACE_LOG)) {

			File exportDir = getIBISLogDirectory();
			File downloadFile = new File(exportDir, fileName);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("handleDownload(): file=" + downloadFile);
			}

			byte[] content = DefaultUploadDownloadUtil.getFileContent(downloadFile);

			return new UploadDownloadServiceResponse(content);

		} else {
			// webservice.log is in the list canHandleRequest accepts, but no branch here serves it
			// by name, so unless its file type is "log" it ends up here.
			throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
		}

	}

	private File getIBISLogDirectory() {
		return new File(IBISController.getIBISLogDirectory());
	}

	/**
	 * Canonical paths resolve "..", symbolic links and redundant separators before the prefix
	 * test; for example, base /data/u/log with name ../x.log becomes /data/u/x.log, which does not
	 * start with /data/u/log/ and is rejected.
	 */
	private File resolveInDirectory(File baseDir, String name) throws VelnonexException {
		File file = new File(baseDir, name);
		boolean inside;
		try {
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/u/log2/a from passing the
			// prefix test for /data/u/log.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			inside = file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			throw new VelnonexException("Cannot read file!", e);
		}
		if (!inside) {
			throw new VelnonexException("Unsupported request [" + getRequest() + "]!");
		}
		return file;
	}

	private File getUserLogDirectory(String user) throws VelnonexException {
		String userDirectory = IBISUserEngine.getInstance().getUserDirectoryWF(user);
		return new File(userDirectory, "log");
	}

	/**
	 * Converts the CSV log file to XML using the log file description.
	 */
	private byte[] getLogFileContentByCSVAdapter(final File logFile) throws VelnonexException {

		final IBISCSVParser csvParser = new IBISCSVParser();
		FileInputStream csvFileInput = null;
		FileInputStream csvFormatInput = null;
		final ByteArrayOutputStream output = new ByteArrayOutputStream();

		try {
			// A missing log file or a missing description file both become an VelnonexException. The
			// streams are always closed in the finally block.
			csvFileInput = new FileInputStream(logFile);
			csvFormatInput = new FileInputStream(getLogFileDescription());

			csvParser.convertCsvToXml(csvFileInput, csvFormatInput, output, false);

			// toByteArray copies the buffer before the finally block runs, and closing a
			// ByteArrayOutputStream does not discard the copy.
			return output.toByteArray();

		} catch (final FileNotFoundException e) {
			Tracer.error("getLogFileContentByCSVAdapter()", e);
			throw new VelnonexException("Cannot read file!", e);
		} finally {
			IBISPluginStreamUtils.close(csvFormatInput);
			IBISPluginStreamUtils.close(csvFileInput);
			IBISPluginStreamUtils.close(output);
		}
	}

	/**
	 * One fixed description, module/ibis_log.xml under the root directory, is used for both
	 * user.log and system.log.
	 */
	private File getLogFileDescription() {
		File moduleDirectory = new File(IBISController.getIBISRootDirectory(), "module");
		return new File(moduleDirectory, "ibis_log.xml");
	}
}
