package com.velnonex.ibis.configuration.module;

/**
 * This class contains all data that is send with a module add event.
 */
public class ModuleAddEventData {
	
	/**
	 * name of the user group when an user group is created.
	 */
	private String userGroup;
	
	/**
	 * module data describing the added module.
	 */
	private ModuleData moduleData;
	
	/**
	 * true if this add event was send from this instance of the toolset.
	 */
	private boolean fromThisToolsetInitiated;
	
	/**
	 * constructor of this class.
	 * @param userGroup name of the user group if a user group was added.
	 * @param moduleData module data instance of the module which is added.
	 * @param fromThisToolsetInitiated useful to distinguish moduels added from this toolset instance (privately by the user or published) and added from other instances of the toolset.
	 */
	public ModuleAddEventData(String userGroup, ModuleData moduleData, boolean fromThisToolsetInitiated) {
		
		// values are stored as given, with no check that exactly one of userGroup and moduleData
		// is set. Listeners must handle null in either.
		this.userGroup = userGroup;
		this.moduleData = moduleData;
		this.fromThisToolsetInitiated = fromThisToolsetInitiated;
	}
	
	/**
	 * returns the name of the user group if a user group was added here.
	 * @return name of the added user group. Will be null if a module was added.
	 */
	public String getUserGroup() {
	
		return userGroup;
	}
	
	/**
	 * returns the module data instance of the added module.
	 * @return the module data instance of the added module. Will be null if a user group was added.
	 */
	public ModuleData getModuleData() {
	
		return moduleData;
	}
	
	/**
	 * returns true if this add event was initiated in this local instance of the toolset.
	 * @return true if this add event was initiated in this local instance of the toolset. false if this event was initiated in a remote instance of the toolset.
	 */
	public boolean isFromThisToolsetInitiated() {
	
		// lets listeners tell an add made in this toolset instance, either privately or by
		// publishing, from one made by another instance.
		return fromThisToolsetInitiated;
	}
}
