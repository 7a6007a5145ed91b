/*
 * Turns observation events into system messages addressed to the root user. observationAssert
 * picks a subject and text for each known event type, mostly from localized strings, and limits
 * repeated alarm types to one message per day. It then calls setISMessage, which logs in to the
 * repository as root, sends the message through an ISMessageHandler and logs off. subjectText and
 * messageText are fields shared by these two steps. They keep the last values after a call, and
 * getSubjectText and getMessageText expose them.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.messages.ISMessageHandler;
import com.velnonex.ibis.server.observation.events.DiskUsageAlarm;
import com.velnonex.ibis.server.observation.events.DiskUsageLoggingAlarm;
import com.velnonex.ibis.server.observation.events.FileSystemReadAlarm;
import com.velnonex.ibis.server.observation.events.KeyObservationAlarm;
import com.velnonex.ibis.server.observation.events.LicenseTimeoutAlarm;
import com.velnonex.ibis.server.observation.events.MemoryUsageAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.server.observation.events.UserDeletedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedWrongPasswordAlarm;
import com.velnonex.ibis.server.observation.events.UserObservationEvent;
import com.velnonex.ibis.server.observation.events.WorkflowFailureAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowQueueSizeAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowTransactionAlarm;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ISMessageNotificator implements ObservationListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ISMessageNotificator.class);

	/**
	 * The RepositoryHandler used to log in for sending the messages
	 */
	private final RepositoryHandler repositoryHandler;

	/**
	 * Time in milliseconds when each alarm type last produced a message. They start at 0, so the
	 * first alarm of each type is sent.
	 */
	private long lastSendDiskUsage;
	private long lastSendMemoryUsage;
	private long lastSendWFTransaction;
	private long lastSendWFFailure;
	private long lastSendWFQueueSize;
	private long lastSendLicTimeout;
	/**
	 * Set to the current time at construction and at each observation assert. The daily throttles
	 * compare against this value.
	 */
	protected long timeStamp = new Date().getTime();
	/**
	 * 86400000 ms; the product stays within int range, so computing it in int before widening to
	 * long is exact.
	 */
	private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

	/**
	 * Set by observationAssert and read by setISMessage; they are null only until the first
	 * recognised event.
	 */
	private String subjectText;
	private String messageText;

	public ISMessageNotificator(final RepositoryHandler repositoryHandler) {
		Tracer.debug("init");
		this.repositoryHandler = repositoryHandler;
	}

	@Override
	public void observationAssert(final ObservationEvent event) {
		Tracer.debug("Observation assert received: " + event);
		timeStamp = new Date().getTime();
		try {
			// Both disk alarm kinds share one throttle, so a usage alarm and its logging alarm on
			// the same day yield one message.
			if (event instanceof DiskUsageAlarm|| event instanceof DiskUsageLoggingAlarm) {
				// Example: a message sent at time T blocks this type until T plus 86400000 ms, so
				// an event 23 hours later returns here without sending.
				if (lastSendDiskUsage > timeStamp - DAY_IN_MS) {
					return;
				}
				lastSendDiskUsage = timeStamp;
				subjectText = IBISUtilsHandler.getLangString("AlarmDiskUsageAlarm_SystemLogKey");
				String nodeName = "";
				if (event instanceof DiskUsageAlarm) {
					nodeName = ((DiskUsageAlarm) event).getAlarmedNodeName();
				} else if (event instanceof DiskUsageLoggingAlarm){
					nodeName = ((DiskUsageLoggingAlarm) event).getAlarmedClusterNodeName();
				}
				final boolean observerSystemHDCapacityMM = ServerConfiguration
						.getBoolProperty(ServerConfiguration.MaintenanceSystemHD);
				// The display unit follows the current AlarmSystemHD setting rather than the
				// event, so values are shown as percent only while that setting is "Percentage".
				final String usePercentageType = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem)
						.get(ServerConfiguration.AlarmSystemHD).getStringValue();
				String currentValue;
				String limitValue;
				if (usePercentageType.equals("Percentage")) {
					currentValue = (event.getCurrentValue()).toString() + "%";
					limitValue = (event.getLimitValue()).toString() + "%";
				} else {
					// Long division yields whole gigabytes, e.g. 123456789012 bytes becomes 123GB.
					currentValue = (Long) event.getCurrentValue() / 1000000000
							+ "GB";
					limitValue = ((Long) event.getLimitValue() / 1000000000)
							+ "GB";
				}
				// The maintenance variant of the text is chosen when MaintenanceSystemHD is
				// enabled.
				if(observerSystemHDCapacityMM) {
					messageText = IBISUtilsHandler.getLangString("AlarmDiskUsageAlarmMaintenance", currentValue, limitValue, nodeName);
				} else {
					messageText = IBISUtilsHandler.getLangString("AlarmDiskUsageAlarm", currentValue, limitValue, nodeName);
				}
			} else if (event instanceof MemoryUsageAlarm) {
				if (lastSendMemoryUsage > timeStamp - DAY_IN_MS) {
					return;
				}
				lastSendMemoryUsage = timeStamp;
				subjectText = IBISUtilsHandler.getLangString("AlarmMemoryUsageAlarm_SystemLogKey");
				messageText = IBISUtilsHandler.getLangString("AlarmMemoryUsageAlarm", event.getCurrentValue().toString(), event.getLimitValue().toString());
			} else if (event instanceof WorkflowTransactionAlarm) {
				if (lastSendWFTransaction > timeStamp - DAY_IN_MS) {
					return;
				}
				lastSendWFTransaction = timeStamp;
				subjectText = IBISUtilsHandler.getLangString("AlarmWorkflowTransactionAlarm_SystemLogKey");
				// The current value is an Integer count of seconds, which
				// SchedulerObserver.getTimeBySeconds formats for the text.
				messageText = IBISUtilsHandler.getLangString("AlarmWorkflowTransactionAlarm", event.getLimitValue().toString(), SchedulerObserver
						.getTimeBySeconds(((Integer) event.getCurrentValue()).intValue()));
			} else if (event instanceof WorkflowFailureAlarm) {
				if (lastSendWFFailure > timeStamp - DAY_IN_MS) {
					return;
				}
				lastSendWFFailure = timeStamp;
				subjectText = IBISUtilsHandler.getLangString("AlarmWorkflowFailureAlarm_SystemLogKey");
				messageText = IBISUtilsHandler.getLangString("AlarmWorkflowFailureAlarm",
						event.getCurrentValue().toString(),
						event.getLimitValue().toString(),
						SchedulerObserver.getTimeBySeconds(((WorkflowFailureAlarm) event).getTimeInterval()));
			} else if (event instanceof WorkflowQueueSizeAlarm) {
				if (lastSendWFQueueSize > timeStamp - DAY_IN_MS) {
					return;
				}
				lastSendWFQueueSize = timeStamp;
				subjectText = IBISUtilsHandler.getLangString("AlarmWorkflowQueueSizeAlarm_SystemLogKey");
				messageText = IBISUtilsHandler.getLangString("AlarmWorkflowQueueSizeAlarm",
						event.getCurrentValue().toString(),
						event.getLimitValue().toString());
			} else if (event instanceof LicenseTimeoutAlarm) {
				if (lastSendLicTimeout > timeStamp - DAY_IN_MS) {
					return;
				}
				lastSendLicTimeout = timeStamp;
				subjectText = IBISUtilsHandler.getLangString("LicenseTimeWarnSubject");
				// The limit value is shown as day, month and year; SimpleDateFormat.format accepts
				// a Date or a Number of milliseconds.
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
				messageText = IBISUtilsHandler.getLangString("LicenseTimeWarnBody", simpleDateFormat.format(event.getLimitValue()));
				// License warnings are also written as a system error, but only when the
				// controller instance exists.
				if(IBISController.isControllerCreated()){
					IBISController.getInstance().getLoggerInstance().logSystemError(subjectText, messageText);
				}
			} else if (event instanceof UserLockedWrongPasswordAlarm) {
				// User, key and file-read alarms have no daily throttle and produce a message for
				// every event.
				subjectText = "User Locked By System";
				messageText = IBISUtilsHandler.getLangString("AlarmUserWrongPasswordAlarm",
						((UserObservationEvent) event).getUser().getUserName(),
						event.getLimitValue().toString());
			} else if (event instanceof UserLockedInactiveAlarm) {
				subjectText = "User Locked By System";
				messageText = IBISUtilsHandler.getLangString("AlarmUserLockedInactiveAlarm",
						((UserObservationEvent) event).getUser().getUserName(),
						event.getLimitValue().toString());
			} else if (event instanceof UserDeletedInactiveAlarm) {
				subjectText = "User Deleted By System";
				messageText = IBISUtilsHandler.getLangString("AlarmUserDeletedInactiveAlarm",
						((UserObservationEvent) event).getUser().getUserName(),
						event.getLimitValue().toString());
			} else if (event instanceof KeyObservationAlarm) {
				subjectText = IBISUtilsHandler.getLangString("AlarmWorkflowShortlyExpiringKeysAlarm_SystemLogKey");
				messageText = IBISUtilsHandler.getLangString("AlarmWorkflowShortlyExpiringKeysAlarm",
						String.valueOf(((KeyObservationAlarm) event).getExpiringKeysCount()),
						((KeyObservationAlarm) event).getExpiringKeysFormatted());
			} else if (event instanceof FileSystemReadAlarm) {
				subjectText  = IBISUtilsHandler.getLangString("AlarmFileReadAlarm_SystemLogKey");
				messageText = IBISUtilsHandler.getLangString("AlarmFileReadAlarm");
			} else {
				// Unknown event types are logged and return before setISMessage, so no message is
				// sent for them.
				Tracer.warn("Unknown event " + event.getClass().getName());
				return;
			}
			setISMessage();
		} catch (final Exception ex) {
			// Failures from building or sending the message are logged here and not passed back to
			// the code that fired the event.
			Tracer.log(ex);
		}
	}

	/**
	 * Builds a message from the current subject and text, sent from "System" to "root". Returns
	 * without sending while subjectText is null. Any failure in login or sending propagates to the
	 * caller.
	 */
	public void setISMessage() throws VelnonexException {

		if (subjectText == null) {
			return;
		}
		final ISMessage msg = new ISMessage();
		msg.setSubject(subjectText);
		msg.setSender("System");
		msg.setRecipient("root");
		msg.setMessageText(messageText);

		// Handler to communicate with IS-Messages
		ISMessageHandler messageHandler;

		// get the IBIS Workspace Handler

		IBISWorkspaceHandler wsh = null;

		try {
			wsh = repositoryHandler.loginIBIS("root");

			// logged in -> get us some instances
			messageHandler = new ISMessageHandler(wsh);

			messageHandler.sendMessage(msg);
		} finally {
			// The logoff runs in finally, so the root session ends even when sending throws; wsh
			// stays null when loginIBIS throws.
			if (wsh != null) {
				wsh.logoff();
			}
		}
	}

	public String getMessageText() {
		return messageText;
	}

	public String getSubjectText() {
		return this.subjectText;
	}

}
