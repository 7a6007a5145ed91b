package com.velnonex.ibis.configuration.workflowtool.organigram.dialogs;

/**
 * Id and name of an organigram rule.
 */
public interface OrganigramRuleData {
	
	/**
	 * Id and name are both mutable through the setters below.
	 */
	public String getId();
	
	public void setId(String id);
	
	public String getName();
	
	public void setName(String name);

}
