/*
 * Exception that carries, besides its message and optional cause, the path string of the working
 * directory it concerns, returned unchanged by getWorkingDirectory.
 */
package com.velnonex.ibis.utils;

public class MissingWorkingDirectoryException extends IBISException {

	private String workingDirectory;

	public MissingWorkingDirectoryException(String pMessage, String pWorkingDirectory) {
		super(pMessage);
		workingDirectory = pWorkingDirectory;
	}
	
	public MissingWorkingDirectoryException(String pMessage, String pWorkingDirectory ,Exception cause) {
		super(pMessage,cause);
		workingDirectory = pWorkingDirectory;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}
}
