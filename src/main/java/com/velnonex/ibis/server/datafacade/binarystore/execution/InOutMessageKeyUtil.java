/*
 * Builds and parses input/output message keys shaped as workflowDir, "log", then
 * processId@@@module@@@Input or Output.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import java.io.File;

public class InOutMessageKeyUtil {

	public static String getProcessIdFromInOutMsgKey(String inOutMsgKey) {
		int lastSlash = inOutMsgKey.lastIndexOf("/");
		if(lastSlash == -1) {
			return "";
		}
		String fileName = inOutMsgKey.substring(lastSlash + 1);
		final int pidDelimiter = fileName.indexOf("@@@");
		if(pidDelimiter == -1) {
			return "";
		}
		return fileName.substring(0, pidDelimiter);
	}

	public static String getInputOutputMessageKeyWithoutDotCounter(String workflowDirName, String processId, String moduleNameAndId, boolean isInput) {
		String logFileName = processId + "@@@" + moduleNameAndId + "@@@" + (isInput ? "Input" : "Output");
		return workflowDirName + File.separator + "log" + File.separator + logFileName;
	}

}
