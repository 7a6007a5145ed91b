/*
 * Exception for virtual file system failures, built from a message, a cause, or both.
 */
package com.velnonex.ibis.plugins.vfs.api;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * A failure while working on a virtual file system (local, FTP, CIFS, repository).
 */
public class VFSException extends VelnonexException {

	public VFSException(String message) {
		super(message);
	}

	/**
	 * With only a cause, the inherited EMPTY_KEY is passed as the message.
	 */
	public VFSException(Throwable cause) {
		super(EMPTY_KEY, cause);
	}

	public VFSException(String message, Throwable cause) {
		super(message, cause);
	}
}
