/*
 * Holds a single flag that callers set and read to mark a model change in progress.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

public class XsdModelSynchronizer {

	private boolean inModelChange;
	
	public XsdModelSynchronizer()
	{
		super();
	}
	
	public void setInChange(boolean c)
	{
		inModelChange = c;
	}
	
	public boolean isInChange()
	{
		return inModelChange;
	}
}
