/*
 * Holds the state for one received JMS message as a listener hands it on. This is the workflow
 * module data, workflow and global process ids, the message and its consumer, the property
 * handler, the medium-connector flag and an output buffer. Calling clean() nulls the message,
 * buffer, consumer and property handler, so their getters return null afterwards, while the module
 * data, ids and flag stay set.
 */
package com.velnonex.ibis.plugins.jms;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayOutputStream;

import javax.jms.Message;
import javax.jms.MessageConsumer;

public class ListenerData {
	
	private final WorkflowModuleData moduleData;
	private Message message;
	private final boolean isMediumConnector;
	private ByteArrayOutputStream outputStream;
	private final String workflowId;
	private final String globalProcessId;
	private MessageConsumer consumer;
	private IBISPropertyHandler wfsp;
	
	
	
	public ListenerData( WorkflowModuleData moduleData, String workflowId, String globalPId, Message message, MessageConsumer consumer, boolean isMediumConnector, IBISPropertyHandler wfsp) {
		this.moduleData = moduleData;
		this.message = message;
		this.isMediumConnector = isMediumConnector;
		this.workflowId = workflowId;
		// Each instance starts with its own empty buffer; it is not passed in by the caller.
		this.outputStream = new ByteArrayOutputStream();
		this.consumer = consumer;
		this.globalProcessId = globalPId;
		this.wfsp = wfsp;
	}
		
	public IBISPropertyHandler getWfsp() {
		return wfsp;
	}

	public WorkflowModuleData getModuleData() {
		return moduleData;
	}
	
	/**
	 * Delegates to the module data, so it needs a non-null moduleData.
	 */
	public String getModuleName() {
		return moduleData.getModuleName();
	}
	
	public String getWorkflowName() {
		return moduleData.getWorkflowName();
	}

	public Message getMessage() {
		return message;
	}

	public ByteArrayOutputStream getOutputStream() {
		return outputStream;
	}

	public boolean isMediumConnector() {
		return isMediumConnector;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public String getGlobalProcessId() {
		return globalProcessId;
	}

	public MessageConsumer getConsumer() {
		return consumer;
	}
	
	public void clean() {
		message = null;
		outputStream = null;
		consumer = null;
		wfsp = null;
	}

	/**
	 * After clean() the message part prints as "null".
	 */
	public String toString() {
		return moduleData + ", " + workflowId + ", " + globalProcessId + ", " + isMediumConnector + ", " + message;
	}
}
