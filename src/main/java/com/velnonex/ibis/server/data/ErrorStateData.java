/*
 * Holds one error occurrence as read-only values set once in the constructor: an error key, the
 * error text, the error log, module name, id and a combined name-and-id form, the input file name,
 * and whether a suppression was found.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;

public class ErrorStateData {

	static final IBISTracer Tracer = IBISTracer.getTracer(ErrorStateData.class);
	private final String myErrorKey;
	private final String myErrorString;
	private final String myErrorLog;
	private final String myModuleNameAndId;
	private final String myInputFileName;
	private final String myModuleName;
	private final String myModuleId;
	private final boolean myErrorSuppressionFound;
	
	/**
	 * The argument order differs from the field order: the suppression flag comes fourth, and the
	 * combined module name-and-id comes before the separate name and id. Callers must pass values
	 * in exactly this order, since every argument except the flag is a String and a mix-up would
	 * not fail to compile.
	 */
	public ErrorStateData(String errorKey, String errorString, String errorLog, boolean errorSuppressionFound, String moduleNameAndId, String moduleName, String moduleId, String inputFileName) {
		myErrorKey = errorKey;
		myErrorString = errorString;
		myErrorLog = errorLog;
		myErrorSuppressionFound = errorSuppressionFound;
		myModuleNameAndId = moduleNameAndId;
		myModuleName = moduleName;
		myModuleId = moduleId;
		myInputFileName = inputFileName;
	}
	
	public String getErrorKey() {
		return myErrorKey;
	}

	public String getErrorString() {
		return myErrorString;
	}

	public String getErrorLog() {
		return myErrorLog;
	}

	public String getModuleNameAndId() {
		return myModuleNameAndId;
	}
	
	public String getModuleName() {
		return myModuleName;
	}
	
	public String getModuleId() {
		return myModuleId;
	}

	public String getInputFileName() {
		return myInputFileName;
	}

	public boolean getErrorSuppressionFound() {
		return myErrorSuppressionFound;
	}

}
