/*
 * Mutable holder for the settings of one multiplexer input, with a getter and setter per field and
 * no logic or validation of its own.
 */
package com.velnonex.ibis.server.data;

public class MultiplexerInputData {

	private String inputModuleName;
	private String inputModuleId;
	private String inputNodeName;
	private String outputNodeName;
	/**
	 * Kept as a String rather than a boolean; this class neither parses nor checks it.
	 */
	private String inputMandatory;
	private int inputNumberOfMessages;
	private long timeout;
	private boolean processMessageOnlyFromWF;
	
	/**
	 * Not a constructor argument, so it starts at 0 and changes only through its setter.
	 */
	private int currentNumberOfFilesInWorkDir = 0;
	
	/**
	 * Assigns each argument through its setter rather than directly, so anything added to a setter
	 * also applies at construction. Values are stored unchecked, including nulls and negative
	 * counts or timeouts.
	 */
	public MultiplexerInputData(String inputModuleName, String inputModuleId, String inputNodeName, String outputNodeName, String inputMandatory, int inputNumberOfMessages, long timeout, boolean processMessageOnlyFromWF) {
		super();
		this.setInputModuleName(inputModuleName);
		this.setInputModuleId(inputModuleId);
		this.setInputNodeName(inputNodeName);
		this.setOutputNodeName(outputNodeName);
		this.setInputMandatory(inputMandatory);
		this.setInputNumberOfMessages(inputNumberOfMessages);
		this.setTimeout(timeout);
		this.setProcessMessageOnlyFromWF(processMessageOnlyFromWF);
	}

	public String getInputModuleName() {
		return inputModuleName;
	}

	public void setInputModuleName(String inputModuleName) {
		this.inputModuleName = inputModuleName;
	}

	public String getInputModuleId() {
		return inputModuleId;
	}

	public void setInputModuleId(String inputModuleId) {
		this.inputModuleId = inputModuleId;
	}

	public String getInputNodeName() {
		return inputNodeName;
	}

	public void setInputNodeName(String inputNodeName) {
		this.inputNodeName = inputNodeName;
	}

	public String getOutputNodeName() {
		return outputNodeName;
	}

	public void setOutputNodeName(String outputNodeName) {
		this.outputNodeName = outputNodeName;
	}

	public String getInputMandatory() {
		return inputMandatory;
	}

	public void setInputMandatory(String inputMandatory) {
		this.inputMandatory = inputMandatory;
	}

	public int getInputNumberOfMessages() {
		return inputNumberOfMessages;
	}

	public void setInputNumberOfMessages(int inputNumberOfMessages) {
		this.inputNumberOfMessages = inputNumberOfMessages;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * The only getter named with the is prefix; every other field uses get.
	 */
	public boolean isProcessMessageOnlyFromWF() {
		return processMessageOnlyFromWF;
	}

	public void setProcessMessageOnlyFromWF(boolean processMessageOnlyFromWF) {
		this.processMessageOnlyFromWF = processMessageOnlyFromWF;
	}

	public int getCurrentNumberOfFilesInWorkDir() {
		return currentNumberOfFilesInWorkDir;
	}

	public void setCurrentNumberOfFilesInWorkDir(int currentNumberOfFilesInWorkDir) {
		this.currentNumberOfFilesInWorkDir = currentNumberOfFilesInWorkDir;
	}
}
