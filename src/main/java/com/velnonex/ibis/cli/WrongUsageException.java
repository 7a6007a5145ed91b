/*
 * Checked exception for wrong command usage that carries an error key and the correct usage text;
 * its message combines both.
 */
package com.velnonex.ibis.cli;

public class WrongUsageException extends Exception {

	private final String errorKey;
	private final String usage;

	public WrongUsageException(String errorKey, String usage) {
		super("Wrong usage: "+errorKey+". Please use "+usage);
		this.errorKey = errorKey;
		this.usage = usage;
	}

	public String getUsage() {
		return this.usage;
	}

	public String getErrorKey() {
		return this.errorKey;
	}
	
}
