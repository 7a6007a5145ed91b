/*
 * Holds a suspended-variables file name that always ends in .wfsp, and that name also serves as
 * the key string.
 */
package com.velnonex.ibis.server;

public class SuspendVariablesKey {

	private final String fileName;

	public SuspendVariablesKey(final String variablesFileName) {

		// always use the expected file extension
		fileName = appendDotWfspIfNeeded(variablesFileName);
	}

	/**
	 * The check is case-sensitive: "run7" becomes "run7.wfsp", "run7.wfsp" is kept as it is, and
	 * "run7.WFSP" becomes "run7.WFSP.wfsp". A null name throws a NullPointerException.
	 */
	private static String appendDotWfspIfNeeded(final String variablesFileName) {

		if (!variablesFileName.endsWith(".wfsp")) {
			return variablesFileName + ".wfsp";
		} else {
			return variablesFileName;
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getKeyString() {
		return getFileName();
	}

	@Override
	public String toString() {
		return "{SuspendVariables}:FileName=" + getFileName();
	}
}
