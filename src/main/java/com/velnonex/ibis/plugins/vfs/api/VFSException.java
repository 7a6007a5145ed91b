package com.velnonex.ibis.plugins.vfs.api;

/**
 * A failure while working on a virtual file system (local, FTP, CIFS, repository).
 */
public class VFSException extends Exception {

	public VFSException(String message) {
		super(message);
	}

	public VFSException(Throwable cause) {
		super(cause);
	}

	public VFSException(String message, Throwable cause) {
		super(message, cause);
	}
}
