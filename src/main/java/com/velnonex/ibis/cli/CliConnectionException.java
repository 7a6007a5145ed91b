package com.velnonex.ibis.cli;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * This exception is thrown if a CLI command cannot for some reason establish a connection
 * to the server.
 */
public class CliConnectionException extends VelnonexException {

	/**
	 * Has an empty message of its own; the details are only in the wrapped cause.
	 */
	public CliConnectionException(VelnonexException e) {
		super("", e);
	}
}
