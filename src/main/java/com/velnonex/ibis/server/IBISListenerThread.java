package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.file.FileConnector;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Vector;

/**
 * Thread, managing one listener, which polls for new messages.
 */
class IBISListenerThread extends Thread {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISListenerThread.class);

	/**
	 * Sentinel stored in retryNr by interrupt() or by an interrupted maintenance wait. run()
	 * returns when it sees it. Because it is negative, it also ends the while loop once
	 * ignoreRetry is false.
	 */
	private static final int RETRY_NR_INTERRUPTED = -11;

	/**
	 * Index 0 holds the module properties, index 1 the module, user and workflow names, and index
	 * 2 the module definition XML. interrupt() sets the whole array to null.
	 */
	private InputStream[] propertyStreams;

	private final WorkflowModuleData wfModuleData;

	/**
	 * Plugin instance. Null means it is created on the next loop pass. Maintenance waits and
	 * interrupt() clear it.
	 */
	private Object pObject;

	private int retryNr;

	private int retryInterval;

	private boolean ignoreRetry;

	private int defaultRetry;

	/**
	 * True until a failure is reported. Root and the workflow owner are then notified only once
	 * per run of failures, and each successful execute sets this back to true.
	 */
	private boolean firstTime;

	private final Object maintenanceMonitor = new Object();

	/**
	 * @param wfModuleData
	 *            Module which shall be monitored
	 * @param workflowData
	 *            Workflow the module belongs to
	 * @throws VelnonexException
	 *             if the module properties cannot be prepared
	 */
	public IBISListenerThread(WorkflowModuleData wfModuleData, WorkflowData workflowData) throws VelnonexException {
		this(wfModuleData, getNamesAndModulePropertiesAsStreams(wfModuleData, workflowData));
	}

	private IBISListenerThread(WorkflowModuleData wfModuleData, InputStream[] namesAndModulePropertiesAsStreams) {
		Tracer.debugf("IBISListenerThread constructor: wfModuleData=%s", wfModuleData);
		this.wfModuleData = wfModuleData;
		propertyStreams = namesAndModulePropertiesAsStreams;
		// Stream 0 is read by setRetry, so the stream it returns takes its place.
		propertyStreams[0] = setRetry(namesAndModulePropertiesAsStreams[0]);
		firstTime = true;
	}

	/**
	 * Reads the retry number and interval from the module properties and
	 * returns a new stream of these properties.
	 * 
	 * @param property
	 * @return
	 */
	private InputStream setRetry(InputStream property) {
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler(property);
		// A RetryNumber of 0, or none at all, means unlimited retries. RetryInterval is given in
		// seconds: 30 becomes 30000 ms. A non-numeric value throws NumberFormatException out of
		// the constructor.
		defaultRetry = Integer.parseInt(propertyHandler.getProperty("RetryNumber", "0"));
		retryNr = defaultRetry;
		ignoreRetry = retryNr == 0;
		retryInterval = Integer.parseInt(propertyHandler.getProperty("RetryInterval", "0")) * 1000;
		Tracer.debugf("setRetry: retryNr = %s, retryInterval = %s", retryNr, retryInterval);
		return propertyHandler.getInputStream();
	}

	/**
	 * Sets the retry counter to a new value
	 * 
	 * @param number
	 * @param interval
	 */
	public void setRetry(int number, int interval) {
		defaultRetry = number;
		retryNr = number;
		ignoreRetry = retryNr == 0;
		retryInterval = interval * 1000;
	}

	/**
	 * return InputStream list with module properties, names and the module
	 * definition in XML format; the first InputStream is replaced by
	 * setRetry() in the constructor
	 * 
	 * @param wfModuleData
	 * @param workflowData
	 * @return
	 * @throws VelnonexException
	 */
	private static InputStream[] getNamesAndModulePropertiesAsStreams(WorkflowModuleData wfModuleData,
			WorkflowData workflowData) throws VelnonexException {

		Tracer.debugf("getNamesAndModulePropertiesAsStreams: module = %s, workflow = %s", wfModuleData, workflowData);

		InputStream[] streams = new InputStream[3];

		// property 0 is used by setRetry()
		streams[0] = IBISListenerEngine.getModuleProperties(wfModuleData.getGlobalModuleData()).getInputStream();

		// property 1 : module name / user name / workflow name
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
		propertyHandler.setProperty("ModuleName", wfModuleData.getModuleName());
		propertyHandler.setProperty("UserName", wfModuleData.getUser());
		propertyHandler.setProperty("WorkflowName", workflowData.getWorkflowName());
		streams[1] = propertyHandler.getInputStream();

		// property 2 : module definition
		IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
		streams[2] = new ByteArrayInputStream(ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections
				.singleton(wfModuleData.getGlobalModuleData())));
		return streams;
	}

	public String getModuleName() {
		return wfModuleData.getModuleName();
	}

	public String getWorkflowName() {
		return wfModuleData.getWorkflowName();
	}

	/**
	 * Initializes the Object {@link #pObject} by getting its class from the
	 * plugin engine by the plugin name, getting a loader by the class path
	 * manager and finally using this loader to create a new instance.
	 * 
	 * @throws VelnonexException
	 *             if the plugin class cannot be loaded or instantiated
	 */
	private void initializeObject() throws VelnonexException {
		Tracer.debug("initializeObject: ");
		String pluginName = wfModuleData.getPluginName();
		String pluginClass = ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);
		Tracer.debugf("initializeObject: pluginClass = %s", pluginClass);
		try {
			pObject = Class.forName(pluginClass, true, ServerComponentRegistry.getInstance().getClassPathManager()
					.getMainClassLoader()).newInstance();
		} catch (ClassNotFoundException ex) {
			Tracer.error("initializeObject: ", ex);
			VelnonexException iex = new VelnonexException("ClassWasNotFound", ex, pluginName);
			throw new VelnonexException("InitializeObject", iex);
		} catch (java.lang.NoClassDefFoundError ex) {
			Tracer.error("initializeObject: ", ex);
			VelnonexException iex = new VelnonexException("ClassWasNotFound", ex.getMessage());
			throw new VelnonexException("InitializeObject", iex);
		} catch (Exception ex) {
			Tracer.error("initializeObject():", ex);
			throw new VelnonexException("InitializeObject", ex);
		}
	}

	@Override
	public void run() { // NOSONAR!

		Tracer.debugf("run: IBISListenerThread, module = %s", wfModuleData);

		if (isLocalMaintenanceMode()) {
			Tracer.debug("run: not start listener, go to maintenance mode");
			if (!waitForMaintenance()) {
				Tracer.debugf("run: finish thread, remove module %s in maintenance mode, finish IBISListenerThread, thread = %s", wfModuleData, this);
				return;
			}
		}

		// With RetryNumber 3, each failure decrements retryNr and three failures in a row end the
		// thread. A success resets the count to 3.
		while ((retryNr > 0) || ignoreRetry) {
			Tracer.debugf("run: while loop, moduleName = %s", wfModuleData);
			ByteArrayOutputStream[] outputStreamArray = new ByteArrayOutputStream[1];
			outputStreamArray[0] = new ByteArrayOutputStream();
			Tracer.debugf("run: output stream array size: %s", outputStreamArray.length);
			String startDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();

			OutputStream[] propertyOutputStreamArray = new OutputStream[propertyStreams.length];
			for (int x = 0; x < propertyStreams.length; x++) {
				propertyOutputStreamArray[x] = new ByteArrayOutputStream();
			}

			try {

				// Created lazily, and created again after maintenance because waitForMaintenance
				// clears it.
				if (pObject == null) {
					initializeObject();
				}

				((I_IBISPluginInterface) pObject).execute(null, propertyStreams, outputStreamArray,
						propertyOutputStreamArray);
				// If maintenance started during execute, this pass's output is dropped and
				// listening restarts once maintenance ends. An interrupted wait returns false with
				// the sentinel set, so the next check returns.
				if (isLocalMaintenanceMode() && waitForMaintenance()) {
					// maintenance mode ended, continue listening
					Tracer.debug("run: continue");
					continue;
				}
				if (retryNr == RETRY_NR_INTERRUPTED) {
					// interrupted at end of execute
					Tracer.debug("run: after execute, retryNr == -11, finish listener thread");
					return;
				}

			} catch (Throwable ex) {

				// Plugins other than FileConnector log every failure. FileConnector does not log
				// an VelnonexException with key MissingPropertyMessage. Failures before the plugin
				// exists are not logged here.
				if (pObject != null && !(pObject instanceof FileConnector)) {
					Tracer.error("run: exception during execute: ", ex);
				} else if (pObject != null && (!(ex instanceof VelnonexException)
						|| !((VelnonexException) ex).errorKey.equals("MissingPropertyMessage"))) {
					Tracer.error("run: exception during execute: ", ex);
				}
				if (isLocalMaintenanceMode() && waitForMaintenance()) {
					// maintenance mode ended, continue listening
					Tracer.debug("run: continue from interrupt");
					continue;
				} else if (retryNr == RETRY_NR_INTERRUPTED) {
					Tracer.debug("run: retryNr == -11, finish listener thread");
					return;
				}
				errorCase(ex, startDateString);
				// In unlimited mode the counter is never decremented, so failures alone never end
				// the loop.
				if (!ignoreRetry) {
					retryNr--;
				}
				continue;
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("run: received message from connector: " + wfModuleData + ", size = "
						+ outputStreamArray[0].size());
			}

			// A success restores the full retry budget.
			retryNr = defaultRetry;
			// consumed property streams are rebuilt after maintenance or an error
			if (propertyStreams[0] != null) {
				propertyStreams[0] = null;
			}
			if (propertyStreams[1] != null) {
				propertyStreams[1] = null;
			}

			String workflowName = wfModuleData.getWorkflowName();
			firstTime = true;
			// For the File Connector plugin, property output 1 is passed as a second input. The
			// workflow starts only if that output is non-empty. Other plugins start it with the
			// message alone, even an empty one.
			if (null != propertyOutputStreamArray && propertyOutputStreamArray.length > 2
					&& null != propertyOutputStreamArray[1] && null != wfModuleData
					&& null != wfModuleData.getGlobalModuleData()
					&& "File Connector".equalsIgnoreCase(wfModuleData.getGlobalModuleData()
							.getPluginName())) {
				ByteArrayOutputStream opArray = (ByteArrayOutputStream) propertyOutputStreamArray[1];
				ByteArrayInputStream[] inputStreamArray = {
						new ByteArrayInputStream(outputStreamArray[0].toByteArray()),
						new ByteArrayInputStream(opArray.toByteArray()) };
				if (opArray.toByteArray().length > 0) {
					IBISListenerEngine.startExecuteWorkflow(workflowName, wfModuleData, inputStreamArray, null, false,
							null, new IBISPropertyHandler());
				}
			} else {
				ByteArrayInputStream[] inputStreamArray = { new ByteArrayInputStream(outputStreamArray[0].toByteArray()) };
				IBISListenerEngine.startExecuteWorkflow(workflowName, wfModuleData, inputStreamArray, null, false, null,
						new IBISPropertyHandler());
			}
		}

	}

	/**
	 * wait for notifyMaintenanceModeOff(), then set properties (ModuleName, User,
	 * Workflow, ModuleDefinition) 
	 * @return true = continue waits for message, false: stop waiting for
	 *         message
	 */
	private boolean waitForMaintenance() {
		Tracer.debugf("waitForMaintenance: module = %s", wfModuleData);
		pObject = null;
		synchronized (maintenanceMonitor) {
			try {
				while (isLocalMaintenanceMode()) {
					maintenanceMonitor.wait();
				}
				Tracer.debugf("waitForMaintenance: notified, module = %s", wfModuleData);
			} catch (InterruptedException ex) {
				Tracer.error("waitForMaintenance: interrupted, return false, module = " + wfModuleData, ex);
				retryNr = RETRY_NR_INTERRUPTED;
				return false;
			}
		}
		try {
			if (propertyStreams == null || propertyStreams[0] == null || propertyStreams[1] == null) {
				Tracer.debug("waitForMaintenance: set propertyStream");
				WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(
						wfModuleData.getWorkflowName());
				propertyStreams = getNamesAndModulePropertiesAsStreams(wfModuleData, workflowData);
			}
		} catch (Exception ex) {
			Tracer.error("waitForMaintenance: error preparing propertyStreams", ex);
		}

		Tracer.debugf("waitForMaintenance: return true, module = %s", wfModuleData);
		return true;
	}

	/**
	 * The monitor is private, so only this thread's run() can be waiting on it.
	 */
	public void notifyMaintenanceModeOff() {
		Tracer.debugf("notifyMaintenance: thread = %s, module = %s", this, wfModuleData);
		synchronized (maintenanceMonitor) {
			maintenanceMonitor.notify();
		}
	}

	/**
	 * Logs a failed listener execution, notifies root and workflow owner on
	 * the first failure, waits the retry interval and reinitializes the plugin.
	 * 
	 * @param throwable
	 * @param startDateString
	 */
	private void errorCase(Throwable throwable, String startDateString) {
		Tracer.debug("errorCase: ");
		VelnonexException ex;
		if (throwable instanceof VelnonexException) {
			ex = (VelnonexException) throwable;
		} else {
			ex = new VelnonexException("IError", throwable);
		}
		String endDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
		// The process id stays "0" for MissingPropertyMessage, or if generating an id fails.
		String idSt = "0";
		String workflowName = wfModuleData.getWorkflowName();

		try {
			if (!"MissingPropertyMessage".equals(ex.errorKey)) {
				idSt = IBISController.generateNewProcessId();
			}
		} catch (Exception e) {
			// ignore
		}
		Vector<LogData> logList = new Vector<LogData>();
		String tagName = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(workflowName);
		WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);

		// The NotOK log entry is skipped only for a File Connector listener whose property stream
		// 0 is null.
		if (!wfModuleData.getGlobalModuleData().getPluginName().equalsIgnoreCase("File Connector")
				|| !wfModuleData.getGlobalModuleData().getIsListenerConnector() || propertyStreams[0] != null) {
			logList.add(new LogData(idSt, workflowName, "NotOK", wfModuleData.getUser(), wfModuleData
					.getModuleNameAndId(), wfModuleData.getUser(), wfModuleData.getModuleNameAndId(), "", "", "0", "",
					"", "0", "", startDateString, endDateString, ex.getFormattedMessageForLog(), idSt, false, tagName));
		}
		IBISController.getInstance().getLoggerInstance().logMessage(wfModuleData.getUser(), logList, workflowData,
				wfModuleData.getModuleName());
		IBISController.getInstance().getLoggerInstance().logWorkflowMessage(workflowName, idSt,
				wfModuleData.getModuleName(), "", "", "", "NotOK", startDateString, endDateString,
				ex.getFormattedMessageForLog(), idSt, 0L, 0L);

		// Only the first failure since the last success sends a message.
		if (firstTime) {
			firstTime = false;
			String errorMsg = ex.getFormattedMessageForLog() + ", " + ex.getDetailedMessage();
			IBISController.getInstance().sendMessageToRootAndWorkflowOwner(workflowData, workflowName, idSt,
					wfModuleData.getModuleNameAndId(), endDateString, errorMsg,
					ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault));
		}

		// Timed pause of retryInterval ms on a local lock. Any exception, including an interrupt,
		// ends the pause early.
		synchronized (endDateString) {
			try {
				if (retryInterval > 0) {
					endDateString.wait(retryInterval);
				}
			} catch (Exception e) {
				// just continue with the next workflow execution
			}
		}

		// The streams are rebuilt and the plugin is created again for the next try. A failure is
		// only logged, and the loop goes on.
		try {
			propertyStreams = getNamesAndModulePropertiesAsStreams(wfModuleData, workflowData);
			initializeObject();
		} catch (Exception e) {
			Tracer.error("run: Ignore exception: ", e);
		}

	}

	/**
	 * In maintenance mode, only the thread interrupt is delivered: it ends the monitor wait, and
	 * waitForMaintenance then sets the sentinel. Otherwise the sentinel is set and ignoreRetry is
	 * cleared so the while condition fails. run() stops at its next check, not at once.
	 */
	@Override
	public void interrupt() {
		Tracer.debug("interrupt:");
		if (isLocalMaintenanceMode()) {
			// let run() finish when notified
			super.interrupt();
		} else {
			// stop run() without waiting for a maintenance notification
			retryNr = RETRY_NR_INTERRUPTED;
			ignoreRetry = false;
			pObject = null;
			propertyStreams = null;
			super.interrupt();
		}
	}

	private static boolean isLocalMaintenanceMode() {
		return IBISController.getNodeConfiguration().isLocalMaintenanceMode();
	}

}
