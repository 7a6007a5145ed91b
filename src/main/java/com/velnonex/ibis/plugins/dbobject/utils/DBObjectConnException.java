package com.velnonex.ibis.plugins.dbobject.utils;

/**
* New Exception class for the DB aoject connector
* 
* 
* 
*/
public class DBObjectConnException extends Exception
{

	/**
	 * A checked exception, so throwing methods must declare it.
	 */
	public DBObjectConnException()
	{
		super();
	}

	public DBObjectConnException(String s)
	{
		super(s);
	}

}
