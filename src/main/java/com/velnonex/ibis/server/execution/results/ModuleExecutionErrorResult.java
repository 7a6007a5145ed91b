/*
 * Error result for a failed module whose exception is rebuilt on every getException call from a
 * module label and a message set after construction. It overrides the generic exception that the
 * base constructor stores.
 */
package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

/** 
 * Result that is returned when there was an Exception result report
 * during module execution.
 */
public class ModuleExecutionErrorResult extends WorkflowExecutionErrorResult {

	public ModuleExecutionErrorResult(String processID, String globalProcessID) {
		super(processID, globalProcessID);
	}
	
	/**
	 * Joins the trimmed label, ": " and the message, so " Mail(4) " with "timeout" gives "Mail(4):
	 * timeout". A label that StringUtil.isSet rejects is left out, giving ": timeout".
	 */
	public static VelnonexException createException(String errorModuleNameAndID, String errorMessage){
		StringBuilder newErrorMessage = new StringBuilder();
		if (StringUtil.isSet(errorModuleNameAndID)){
			newErrorMessage.append(errorModuleNameAndID.trim());
		}
		newErrorMessage.append(": ");
		newErrorMessage.append(errorMessage);
		return new VelnonexException(newErrorMessage.toString());
	}
	
	private String errorModuleNameAndID = "";
	private String errorMessage = "";
	
	public void setErrorModuleNameAndID(String errorModuleNameAndID) {
		this.errorModuleNameAndID = errorModuleNameAndID;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public VelnonexException getException() {
		// Reads the fields at call time, so setters called later change the exception returned.
		return createException(errorModuleNameAndID, errorMessage);
	}
	
}
