/*
 * Holds an old and a new text for one label, each set independently.
 */
package com.velnonex.ibis.server.utils.multilanguage;

public interface LabelValue {
	
	public void setOldValue(String value);
	public String getOldValue();
	
	public void setNewValue(String value);
	public String getNewValue();

}
