package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * 
 * This class is a generic Module class for all modules, which are used in pool-workflows.
 *
 */
public class PoolOrLaneWorkflowModule extends DefaultWorkflowModule {

	/**
	 * Names of possible types for modules that are part of a pool-workflow.
	 */
	public static final String[] POSSIBLE_TYPES = new String[] {
		"PoolHorizontal", "PoolVertical", "PoolLane", "PoolBlackBox"	
	};
	
	public PoolOrLaneWorkflowModule(String id, String type) {
		super(id, type);
	}
	
	/** 
	 * Pool workflow modules can be linked
	 * to other pool workflows over this module
	 * property data
	 */
	public boolean hasPoolLinkData() {
		// hasProperties is tested first, so getProperties is only read when the module has
		// properties.
		return hasProperties() && getProperties().containsProperty("poollink");
	}
	
	/** 
	 * @return the data of the link to another pool workflow
	 */
	public LinkData getPoolLinkData() {
		if(hasPoolLinkData()) {
			// The cast relies on "poollink" being stored as a MapProperty, as setPoolLinkData
			// writes it.
			MapProperty poolLinkDataProps = (MapProperty) getProperties().get("poollink");
			String diagramName = poolLinkDataProps.get("diagram").getStringValue();
			String diagramType = poolLinkDataProps.get("type").getStringValue();
			String moduleId = poolLinkDataProps.get("moduleid").getStringValue();
			boolean useLinkedLabel = poolLinkDataProps.get(new BooleanProperty("useLinkedLabel", true)).booleanValue();
			return new LinkData(true, diagramType, diagramName, moduleId, useLinkedLabel);
		}
	 	else return null;
	}
	
	/** 
	 * sets the data of the link to another pool workflow
	 */
	public void setPoolLinkData(LinkData poolLinkData) {
		// A null link removes any stored link instead of writing an empty map.
		if(poolLinkData == null) removePoolLinkData();
		else {
			// A fresh map replaces the whole previous link. Its key names must match the ones
			// getPoolLinkData reads back.
			MapProperty poolLinkDataProps = new MapProperty("poollink");
			poolLinkDataProps.setProperty(new StringProperty("diagram", poolLinkData.getTargetWorkflowName()));
			poolLinkDataProps.setProperty(new StringProperty("type", poolLinkData.getTargetWorkflowType()));
			poolLinkDataProps.setProperty(new StringProperty("moduleid", poolLinkData.getTargetModuleId()));
			poolLinkDataProps.setProperty(new BooleanProperty("useLinkedLabel", poolLinkData.isDisplayLinkedLabel()));
			getProperties().setProperty(poolLinkDataProps);
		}
	}
	
	/** 
	 * Removes the pool workflow link
	 */
	public void removePoolLinkData() {
		// Removal is only tried when a link is present, so a module without properties is left
		// untouched.
		if(hasPoolLinkData()) getProperties().removeProperty("poollink");
	}
}
