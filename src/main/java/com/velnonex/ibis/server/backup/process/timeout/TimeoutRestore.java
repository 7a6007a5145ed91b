/*
 * Restores timeout tasks from XML files kept under the timeout folder of a workflow data
 * directory. restoreAll collects every file with the timeout extension in that folder and its
 * subfolders. Each file is streamed into a map of element name to text, and a TimeoutTask is built
 * from that map. In offline mode the task goes straight into the job data facade; otherwise the
 * execution context's modifiers are applied and the task is started through the cron job engine.
 */
package com.velnonex.ibis.server.backup.process.timeout;

import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TimeoutRestore {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	
	private final RecoverySettings recoverySettings;

	private final DataFacade df;

	private final ExecutionContext execCtx;

	private final CallContext callCtx;

	/**
	 * The data facade is fetched from the execution context once here and reused by
	 * writeTimeoutToCache.
	 */
	public TimeoutRestore(ExecutionContext execCtx, CallContext callCtx, RecoverySettings recoverySettings) {
		this.execCtx = execCtx;
		this.df = execCtx.getDataFacade();
		this.callCtx = callCtx;
		this.recoverySettings = recoverySettings;
	}

	public void restoreAll(IBISUserEntity client, File workflowDataDir) throws IOException, VelnonexException {
		File timeoutDir = new File(workflowDataDir, TimeoutFileConstants.TIMEOUT_DIR_NAME);
		// canRead is false when the folder does not exist, so a workflow without backed-up
		// timeouts restores nothing and raises no error.
		if (!timeoutDir.canRead()) {
			Tracer.debug("No timeout directory=" + timeoutDir.getAbsolutePath());
			return;
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Reading timeouts from directory=" + timeoutDir.getAbsolutePath());
		}
		Collection<File> timeoutFiles = collectTimeoutFiles(timeoutDir);
		// A file that fails to read or restore throws out of the loop, so later files are not
		// processed while earlier ones stay restored.
		for (File timeoutFile:timeoutFiles){
			restoreTimeout(timeoutFile);
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Finished reading " + timeoutFiles.size() + " timeouts");
		}
	}

	private void restoreTimeout(File timeoutFile) throws IOException, VelnonexException {
		// Only the call context decides the path: offline mode caches the task, online mode
		// schedules it.
		if (callCtx.isOfflineMode()) {
			writeTimeoutToCache(timeoutFile);	
		}
		else{
			startTimeoutViaCronjobEngine(timeoutFile);
		}
	}

	private Collection<File> collectTimeoutFiles(File timeoutDir) throws IOException {
		// Recursion is needed because backup spreads the files over numbered subfolders of up to
		// 3000 files each, e.g. the 3001st task lands in timeout/2/0.xml.
		boolean recursive = true;
		String[] extensions = new String[]{TimeoutFileConstants.TIMEOUT_FILE_EXTENSION};
		return FileUtils.listFiles(timeoutDir, extensions, recursive);
	}
     
	private void startTimeoutViaCronjobEngine(File timeoutFile) throws IOException{
		TimeoutTask timeoutTask = createTimeoutTask(timeoutFile);
		modifyTimeoutTasksForImport(timeoutTask);
		execCtx.getCronJobEngine().startTimeOut(timeoutTask, false);
	}

	private void modifyTimeoutTasksForImport(TimeoutTask timeoutTask) {
		/* check if some modifications need to be done
		 *  e.g. during import the username may be change
		 */
		List<Modifier> modifiers = execCtx.getModifierList();
		// Each modifier receives the same task object in list order; the offline path in
		// writeTimeoutToCache never runs them.
		for( Modifier modifier : modifiers ) {
			modifier.modify(timeoutTask);
		}
	}

	private void writeTimeoutToCache(File timeoutFile) throws IOException, VelnonexException {
		JobDataFacade jdf = df.getJobDataFacade();
		TimeoutTask timeoutTask = createTimeoutTask(timeoutFile);
		jdf.addTimeout(timeoutTask);
	}

	private TimeoutTask createTimeoutTask(File timeoutFile) throws IOException{
		FileInputStream fis = null;
		TimeoutTask timeoutTask;
		try {
			fis = new FileInputStream(timeoutFile);
			HashMap<String, String> map = readFromStream(fis);
			timeoutTask = new TimeoutTask(map);
		} finally{
			// The stream is closed even when parsing or task construction fails, and errors raised
			// while closing are swallowed.
			IOUtils.closeQuietly(fis);
		}
		
		return timeoutTask;
	}
	

	/**
	 * reads the data of a timeout from a stream.
	 * The reading is based on the assumption that a timeout has the following structure:
	 * <p>
	 * <code>&lt;timeout&gt; ... &lt;/timeout&gt;</code>
	 * <p>
	 * The text of every element is put into the map under the element's local name.
	 * The tags <code>&lt;is_timeout&gt;</code> and <code>&lt;timeout&gt;</code>
	 * are filtered out.
	 *
	 * @return a map containing the timeout data
	 */
	private HashMap<String, String> readFromStream(InputStream in)
			throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("readFrom: constructor inputStream");
		}
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			IBISXMLStreamReader reader = new IBISXMLStreamReader(in);
			while (reader.hasNext()) {
				// getElementText reads the text and moves the reader to the matching end tag, so a
				// captured element must hold only text; nested children there raise
				// XMLStreamException.
				if (reader.next() == XMLStreamConstants.START_ELEMENT) { 
					String name = reader.getLocalName();
					// The wrapper tags are skipped without reading their text, which lets the loop
					// reach their children. For <timeout><PROCESS_ID>42</PROCESS_ID></timeout> the
					// map becomes {PROCESS_ID=42}; a repeated name keeps its last value.
					if (!name.equals("is_timeout")
							&& !name.equals("timeout")) {
						map.put(name, reader.getElementText());
					}
				}
			}
			return map;
		} catch (XMLStreamException ex) {
			Tracer.error("readFrom:", ex);
			// Stream errors come out as an IOException that keeps the original cause, so callers
			// handle them like read failures.
			throw new IOException("given inputStream contains corrupted TransactionData",
					ex);
		}
	}
}
