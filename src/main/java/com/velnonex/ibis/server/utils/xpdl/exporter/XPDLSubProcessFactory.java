package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds XPDL Activity elements for "SubProcess" and "CallActivity" modules; loop handling comes
 * from XPDLTaskFactory.
 */
public class XPDLSubProcessFactory extends XPDLTaskFactory {

	public XPDLSubProcessFactory(XPDLConversionSettings exportSettings) {
		super(exportSettings);
	}

	/**
	 * creates a subprocess with a activitySetId
	 * @param module
	 * @return
	 */
	private Element createEmbbededSubProcess (I_WorkflowModule module){
	    
	    Element activity = DocumentHelper.createElement("Activity");

	    Element blockActivity = activity.addElement("BlockActivity");
	    blockActivity.addAttribute("ActivitySetId", module.getId());
	 
	    return activity;
	}

	/**
	 * creates a subprocess, which refers to the first linked workflow via a SubFlow element
	 * @param module
	 * @return
	 */
	private Element createRefSubProcess (I_WorkflowModule module){
	    
	    Element activity = DocumentHelper.createElement("Activity");
	    Element implementation = activity.addElement("Implementation");
	    
	    Element subFlow = implementation.addElement("SubFlow");
	    activity.addAttribute("Id", module.getId());
	    activity.addAttribute("Name", module.getName());
	    Collection<I_WorkflowLink> links = module.getWorkflowLinks();
	    if (links != null && !links.isEmpty()){
	    	// Only the first link's id becomes the SubFlow Id; an empty collection writes no
	    	// SubFlow Id.
	    	String subFlowId = ((I_WorkflowLink) links.toArray()[0]).getId();
	    	subFlow.addAttribute("Id", subFlowId);
	    }
	    
	    return activity;
	}
	
	/**
	 * creates a subprocess and choose type with the given boolean
	 * @param isEmbedded
	 * @param module
	 * @return
	 */
    public Element createSubProcess (boolean isEmbedded, I_WorkflowModule module){
    
    	Element graphicInformation = setGraphicInformation(module);
    	
    	Element activity;
    	
    	// Embedded subprocesses point to their ActivitySet by the module id, which is the same Id
    	// that createActivitySet gives the matching ActivitySet.
    	if (isEmbedded == true){
    		activity = createEmbbededSubProcess(module);
    	}else{
    		activity = createRefSubProcess(module);
    	}
    	
		// dom4j addAttribute replaces an attribute of the same name, so Id and Name end up set
		// once, even for the reference variant.
		activity.addAttribute("Id", module.getId());
		activity.addAttribute("Name", module.getName());
		
		setTransaction(module, activity);
		setLoopType(activity, module);
    
    	activity.add(graphicInformation);
    	return activity;
    }

	/**
	 * sets the attr for transanction
	 * @param module
	 * @param activitySet
	 */
	private void setTransaction(I_WorkflowModule module, Element activitySet){
		
		IBISPropertyHandler propHandler = module.getProperties();
		IBISProperty prop = propHandler.get("ModuleSpecific");
		// The module must carry a "ModuleSpecific" property whose value is a map.
		@SuppressWarnings("all")
		LinkedHashMap<String, BooleanProperty> map = (LinkedHashMap) prop.getValue();
    	 
    	BooleanProperty adHocProperty = map.get("IsATransaction");
    	
    	String adHoc = "";
    	if(adHocProperty != null){
    		adHoc = adHocProperty.getStringValue();
    	}
    	
    	// The attribute is written only for exactly "true"; a missing property leaves the empty
    	// string and writes nothing.
    	if(adHoc.equals("true")){
    		activitySet.addAttribute("IsATransaction", "true");
    	}
	}
	
}
