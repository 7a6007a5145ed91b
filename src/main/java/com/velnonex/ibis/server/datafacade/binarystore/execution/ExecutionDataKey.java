package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;

/**
 * Wraps a key string whose file name part starts with a numeric processID followed by '_'.
 */
public class ExecutionDataKey {

	private final String key;

	/**
	 * @param key a non-set String or one whose file name part does not start with a numeric processID followed by '_' is not valid
	 * @throws IllegalArgumentException if an invalid key is given
	 */
	public ExecutionDataKey(String key) {
		if(!isValidKey(key)) {
			throw new IllegalArgumentException("illegal key format: " + key);
		}
		this.key = key;
	}

	/**
	 * Keys built here are not passed through isValidKey.
	 */
	private ExecutionDataKey(String userWorkDir, String processId, String workflowName) {
		key = userWorkDir + File.separator + CoreHelper.getUniqueTmpFileName(processId, workflowName);
	}

	public static ExecutionDataKey createNewKey(String userWorkDir, String processId, String workflowName) {
		return new ExecutionDataKey(userWorkDir, processId, workflowName);
	}

	/**
	 * keys must follow convention, i.e. everything up to the first '_' must be a processID
	 * Only the processID-part is checked
	 */
	public static boolean isValidKey(String key) {
		// Example: "work/123_wf.tmp" gives name "123_wf.tmp" and processID "123", so it is valid.
		// "work/abc_x" and "work/123" are invalid.
		final String fileNamePart = new File(key).getName(); //getName only returns last part of filepath
		if(StringUtil.isNotSet(fileNamePart)) {
			return false;
		}

		int indexOfFirstUnderscore = fileNamePart.indexOf("_");
		if(indexOfFirstUnderscore == -1) {
			return false;
		}
		String processID = fileNamePart.substring(0, indexOfFirstUnderscore);
		if(!isNumber(processID)) {
			return false;
		}
		return true;
	}

	/**
	 * check that a non-empty string only contains digits
	 */
	private static boolean isNumber(String processID) {
		if(StringUtil.isNotSet(processID)) {
			return false;
		}
		for(int i = 0; i < processID.length(); i++) {
			// Character.isDigit also accepts non-ASCII Unicode digits.
			if(!Character.isDigit(processID.charAt(i)))  {
				return false;
			}
		}
		return true;
	}

	public String getProcessId() {
		final String fileNamePart = new File(key).getName(); //getName only returns last part of filepath
		final int indexOfFirstUnderscore = fileNamePart.indexOf("_");
		// Relies on an underscore in the file name, which isValidKey ensures for keys from the
		// public constructor. Without one, indexOf gives -1 and substring throws.
		return fileNamePart.substring(0, indexOfFirstUnderscore);
	}

	@Override
	public String toString() {
		return key;
	}
}
