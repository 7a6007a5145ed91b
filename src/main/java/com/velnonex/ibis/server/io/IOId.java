package com.velnonex.ibis.server.io;

/**
 * Persistent numeric id counter, stored under a tag name.
 */
public interface IOId extends IOSync {
	
	/**
	 * @return the id read from persistent store
	 */
	public long readId();

	/**
	 * Persists id so that a later readId returns it.
	 */
	public void saveId(long id);

	String getIdTagName();
}
