package com.velnonex.ibis.server.backup.process.timeout;

import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads legacy timeout files from the backup temporary directory and adds every task they hold to
 * the job data facade.
 */
public class TimeoutMigrate {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(Migration.class);

	/** the directory, the backup files located in */
	private final File backupTimeoutsDir;

	/** the used recovery settings */
	private final RecoverySettings recoverySettings;

	/** data facade for the jobs */
	final JobDataFacade jobDataFacade;

	private static final String TASK = "TASK";

	// xml tags for the values of a task
	private static final String WORKFLOW_NAME = "WORKFLOW_NAME";
	private static final String END_DATE = "END_DATE";
	private static final String MODULE_NAME = "MODULE_NAME";
	private static final String MODULE_ID = "MODULE_ID";
	private static final String PROCESS_ID = "PROCESS_ID";
	private static final String GLOBAL_PROCESS_ID = "GLOBAL_PROCESS_ID";
	private static final String TIMEOUT_KEY = "TIMEOUT_KEY";
	private static final String TAG_NAME = "TAG_NAME";

	public TimeoutMigrate(ExecutionContext execCtx,
			RecoverySettings recoverySettings, File backupTmpDir) {
		this.recoverySettings = recoverySettings;
		this.jobDataFacade = execCtx.getDataFacade().getJobDataFacade();

		this.backupTimeoutsDir = new File(backupTmpDir,
				TimeoutFileConstants.BACKUP_TIMEOUTS_DIRECTORY_NAME);
	}

	/**
	 * Migrates the timeouts of all legacy timeout files in the backup
	 * directory into the job data facade.
	 */
	public void migrateTimeouts() throws VelnonexException {
		// An unreadable or missing directory is not an error. It only logs that there is nothing
		// to migrate.
		if (backupTimeoutsDir.canRead()) {

			Tracer.info("migrate timeout files...");
			List<String> timeoutFileNames = Arrays.asList(backupTimeoutsDir.list());
			// The sort is by name as text, so "10" is handled before "9".
			Collections.sort(timeoutFileNames);

			// parse and migrate all timeout files
			for (String timeoutFileName : timeoutFileNames) {
				try {
					File timeoutFile = new File(backupTimeoutsDir,
							timeoutFileName);
					Set<TimeoutTask> timeoutTasks = parseLegacyTimeOutFile(timeoutFile);
					for (TimeoutTask timeoutTask : timeoutTasks) {
						jobDataFacade.addTimeout(timeoutTask);
					}
				} catch (VelnonexException e) {
					Tracer.warn(e.getMessage());
					// continue with next file, don't throw the exception
				}
			}
		} else {
			Tracer.info("no timeouts to migrate");
		}
	}

	/**
	 * Parse the timeout file and return a set of all timeout tasks.
	 * 
	 * @param timeoutFile
	 *            the backup file containing the informations for the creation
	 *            of neccessary objects
	 * @return a set of all tasks that were in the given file
	 * @throws VelnonexException
	 *             if an error occurs during parsing the file
	 */
	Set<TimeoutTask> parseLegacyTimeOutFile(File timeoutFile)
			throws VelnonexException {
		debugInfo("parseLegacyTimeOutFile:");

		debugInfo("parseLegacyTimeOutFile: try parse file = "
				+ timeoutFile.getName());

		// read the document from a given file
		Document document = XmlUtil.getDocument(timeoutFile);

		// A set, so tasks that are equal by TimeoutTask's equality are added only once per file.
		Set<TimeoutTask> timeoutTasks = new HashSet<TimeoutTask>();

		try {
			Element root = document.getRootElement();

			// Only direct TASK children of the root are read. Any other elements are ignored.
			for (Iterator it = root.elementIterator(TASK); it.hasNext();) {
				Element taskElement = (Element) it.next();
				TimeoutTask timeoutTask = createTimeoutTask(taskElement);
				timeoutTasks.add(timeoutTask);
			}
		} catch (Throwable ex) {
			String message = "parseLegacyTimeOutFile: error during parsing the timeout file: "
					+ timeoutFile.getAbsolutePath();
			debugInfo(message);
			throw new VelnonexException(message);
		}

		debugInfo("parseLegacyTimeOutFile:end");
		return timeoutTasks;
	}

	/**
	 * Create a new timeout task from the given xml element.
	 * 
	 * @param taskElement
	 *            the element associated with the task
	 * @return a timeout task
	 * @throws VelnonexException
	 * @throws IOException
	 */
	protected TimeoutTask createTimeoutTask(Element taskElement)
			throws VelnonexException, IOException {
		// A missing END_DATE yields null, and parseLong(null) throws NumberFormatException, so the
		// file is rejected. The other fields may be null.
		long endTime = Long.parseLong(getValueFromXmlElement(taskElement,
				END_DATE));
		String tagName = getValueFromXmlElement(taskElement, TAG_NAME);
		String processId = getValueFromXmlElement(taskElement, PROCESS_ID);
		String globalId = getValueFromXmlElement(taskElement, GLOBAL_PROCESS_ID);
		String timeoutKey = getValueFromXmlElement(taskElement, TIMEOUT_KEY);
		String moduleName = getValueFromXmlElement(taskElement, MODULE_NAME);
		String moduleId = getValueFromXmlElement(taskElement, MODULE_ID);
		String workflowName = getValueFromXmlElement(taskElement,
				WORKFLOW_NAME);

		return new TimeoutTask(workflowName, moduleName,
				moduleId, processId, globalId, timeoutKey, endTime, tagName);
	}

	/**
	 * Returns the value of the sub element with the given name
	 * 
	 * @param taskElement
	 *            the element
	 * @param subElementName
	 *            the name of the sub element to retrieve its value
	 * @return value of the sub element with the given name. <code>null</code>
	 *         if no sub element with this name could be found
	 */
	String getValueFromXmlElement(Element taskElement, String subElementName) {
		// Stays null when the sub-element is absent. An element that is present but empty gives an
		// empty string.
		String value = null;
		if (taskElement.element(subElementName) != null) {
			value = taskElement.element(subElementName).getText();
		}
		return value;
	}

	private void debugInfo(String infoText) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(infoText);
		}
	}

}
