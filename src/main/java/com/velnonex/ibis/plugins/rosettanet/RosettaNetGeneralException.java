/*
 * Carries a RosettaNet error type alongside the message of its base exception, so a caller can
 * tell which error code applies.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * A RosettaNet error of a given type (e.g. UNP.MESG.GENERR). It is serialized into the
 * workflow properties by the listener and read back by the connector.
 */
public class RosettaNetGeneralException extends VelnonexException {

	/**
	 * Kept apart from the message and never checked, so it may be null.
	 */
	private final String type;

	public RosettaNetGeneralException(String type, String message) {
		super(message);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
