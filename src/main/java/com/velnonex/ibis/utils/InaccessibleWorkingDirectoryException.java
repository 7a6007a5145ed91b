/*
 * Besides the message and optional cause passed to IBISException, carries the path that could not
 * be accessed.
 */
package com.velnonex.ibis.utils;

/**
 * Exception for the case, when the ibis working directory is 
 * inaccessible
 *
 *
 */
public class InaccessibleWorkingDirectoryException
	extends IBISException{

	/**
	 * Set once by either constructor and only read through the getter.
	 */
	private String inaccessibleFilepath;

	/**
	 * @param pMsg
	 */
	public InaccessibleWorkingDirectoryException(String pMsg, String pInaccessibleFilepath)
	{
		super(pMsg);
		this.inaccessibleFilepath = pInaccessibleFilepath;
	}
	
	/**
	 * @param pMsg
	 */
	public InaccessibleWorkingDirectoryException(String pMsg, String pInaccessibleFilepath, Exception pNestedException)
	{
		super(pMsg, pNestedException);
		this.inaccessibleFilepath = pInaccessibleFilepath;
	}

	/**
	 * @return the inaccessibleFilepath
	 */
	public String getInaccessibleFilepath() {
		return inaccessibleFilepath;
	}
}
