package com.velnonex.ibis.plugins.edi.rule;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Node of a parsed rule tree. Type codes used by the implementations: 0 Message, 1 Group, 2
 * Segment, 3 Composite, 4 Element, 5 Subelement, 6 GDVSegment.
 */
public interface RuleComponent {

	/**
	 * Returns the type of edi element.
	 * 
	 * @return
	 */
	public int getType();

	/**
	 * Sets name for edi element.
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * Gets the name of edi element.
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * Sets required flag for edi element.
	 * 
	 * @param req
	 */
	public void setRequired(boolean req);

	/**
	 * Return required flag for edi element.
	 * 
	 * @return
	 */
	public boolean isRequired();

    /**
     * True when the node holds at least one child; a Subelement always answers false.
     */
    public boolean hasChilds();
	/**
	 * Adds a component for edi element.
	 * 
	 * @param name
	 * @param component
	 */
	public void addComponent(String name, RuleComponent component);

	/**
	 * Returns a member by name.
	 * 
	 * @param name
	 * @return
	 * @throws VelnonexException
	 */
	public RuleComponent getComponent(String name) throws VelnonexException;

	/**
	 * Returns a member by index.
	 * 
	 * @param index
	 * @return null if index is not available
	 */
	public RuleComponent getComponent(int index);

	/**
	 * Returns the member at the current index.
	 * 
	 * @return
	 */
	public RuleComponent getCurrentComponent();

	/**
	 * Advances the member iteration.
	 * 
	 * @return
	 */
	public RuleComponent getNextChild();
	    
		
	/**
	 * Marks the given member as the last used one.
	 * 
	 * @param component
	 */
	public void setLastUsedComponent(RuleComponent component);

	/**
	 * Returns the current member index.
	 * 
	 * @return
	 */
	public int getCurrentComponentIndex();
	
	/**
	 * Returns the number of members.
	 * 
	 * @return
	 */
	public int getCompontentCount();
	
	/**
	 * Returns the index of the last used member.
	 * 
	 * @return
	 */
	public int getLastComponentIndex();

	/**
	 * Reset the member index iteration.
	 */
	public void resetIndex();

}
