package com.velnonex.ibis.server.database.registry;

/**
 * represents an event that can be fired when the database cannot be accessed
 */
public interface JDBCErrorEvent {

	/**
	 * gets the exception that caused this event to be fired
	 */
	public RuntimeException getException();
	
	/**
	 * returns the error message associated with this event
	 */
	public String getErrorMessage();
	
}
