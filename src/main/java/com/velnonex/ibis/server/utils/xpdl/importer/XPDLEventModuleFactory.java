package com.velnonex.ibis.server.utils.xpdl.importer;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLElementFactory;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * 
 * Class for creating Event module for the conversion from XPDL to Workflow
 * 
 *
 */
public class XPDLEventModuleFactory extends XPDLElementFactory {

	public XPDLEventModuleFactory(XPDLConversionSettings dto) {
		super(dto);
	}
	
	/**
	 * Creates a Stop Event module from the given Event Element and adds it to the workflow
	 * @param id the element id
	 * @param eventElement of the XPDL file that represents the module
	 * @param workflow where the module will be added
	 * @param parentModule Either a pool or  an activity module, that will be the parent of the new created event module 
	 * @return I_WorkflowModule
	 */
	@SuppressWarnings("unchecked")
	public I_WorkflowModule createEndEventModule(String id, Element eventElement, I_Workflow workflow, I_WorkflowModule parentModule) {
		// Precondition: eventElement has an EndEvent child, otherwise get(0) throws.
		// createEventModule only calls this after checking.
		I_WorkflowModule event = workflow.createModule(null, "StopEvent");
		Element typeElement = eventElement.elements(new QName("EndEvent",getNamespace())).get(0);
		String type = typeElement.attributeValue("Result", "");
		StringProperty typeProp = new StringProperty("ResultType");
		// A missing Result is stored as "None", so ResultType is never empty.
		if (type.equals("")){
			typeProp.setValue("None");
		} else {
		typeProp.setValue(type);
		}
		// The type is wrapped in the "ModuleSpecific" map property, the same layout the start and
		// intermediate events use.
		MapProperty mapProperty = new MapProperty();
		mapProperty.setName("ModuleSpecific");
		mapProperty.setProperty(typeProp);
		event.getProperties().setProperty(mapProperty);
		event.setParent(parentModule);
		return event;
	}
	
	/**
	 * Creates an event module from the given Event Element and adds it to the workflow
	 * @param id the element id
	 * @param eventElement of the XPDL file that represents the module
	 * @param parentModule the parent of the new created event module
	 * @param newWorkflow where the module will be added
	 * @return I_WorkflowModule
	 */
	public I_WorkflowModule createEventModule(String id, Element eventElement, I_WorkflowModule parentModule, I_Workflow newWorkflow) {
		@SuppressWarnings("unchecked")
		List<Element> eventTypeNode = eventElement.elements(new QName("StartEvent", getNamespace()));
		// The checks run in a fixed order: StartEvent, then IntermediateEvent, then EndEvent, and
		// only the first child type found is used. null comes back when none is present, so
		// callers must handle it.
		if (!eventTypeNode.isEmpty()) {
			return createStartEventModule(id, eventElement, newWorkflow, parentModule);
		} else {
			eventTypeNode = eventElement.elements(new QName("IntermediateEvent", getNamespace()));
			if (!eventTypeNode.isEmpty()) {
				return createIntermediateEventModule(id, eventElement, newWorkflow, parentModule);
			} else {
				eventTypeNode = eventElement.elements(new QName("EndEvent", getNamespace()));
				if (!eventTypeNode.isEmpty()) {
					return createEndEventModule(id, eventElement, newWorkflow, parentModule);
				}
			}
		}
		return null;
	}
	
	/**
	 * Creates an Intermediate Event module from the given Event Element and adds it to the workflow
	 * @param id the element id
	 * @param eventElement of the XPDL file that represents the module
	 * @param workflow where the module will be added
	 * @param parentModule Either a pool or  an activity module, that will be the parent of the new created event module
	 * @return I_WorkflowModule
	 */
	@SuppressWarnings("unchecked")
	public I_WorkflowModule createIntermediateEventModule(String id, Element eventElement, I_Workflow workflow, I_WorkflowModule parentModule) {
		I_WorkflowModule eventModule = workflow.createModule(null, "IntermediateEvent");
		// Precondition: an IntermediateEvent child exists. Its Target goes into the module tag.
		// XPDLModuleFactory.setModuleSizeAndPosition later reads that tag to attach the event to
		// the target's border, then clears it.
		Element typeElement = eventElement.elements(new QName("IntermediateEvent", getNamespace())).get(0);
		String target = typeElement.attributeValue("Target", "");
		if (! target.equals("")){
			eventModule.setTag(target);
		}
		String type = typeElement.attributeValue("Trigger", "");
		// "Rule" is renamed before the throw suffix is added: "Rule" becomes "Conditional", and a
		// throwing "Message" becomes "MessageThrowing".
		if (type.equals("Rule")){
			type = "Conditional";
		}
		type = setThrowOrCatch(typeElement, type);
		StringProperty typeProp = new StringProperty("TriggerType");
		typeProp.setValue(type);
		MapProperty mapProperty = new MapProperty();
		mapProperty.setName("ModuleSpecific");
		mapProperty.setProperty(typeProp);
		eventModule.getProperties().setProperty(mapProperty);
		eventModule.setParent(parentModule);
		return eventModule;
	}
	
	/**
	 * Creates an Start Event module from the given Event Element and adds it to the workflow
	 * @param id the element id
	 * @param eventElement of the XPDL file that represents the module
	 * @param workflow where the module will be added
	 * @param parentModule Either a pool or  an activity module, that will be the parent of the new created event module
	 * @return I_WorkflowModule
	 */
	@SuppressWarnings("unchecked")
	public I_WorkflowModule createStartEventModule(String id, Element eventElement, I_Workflow workflow, I_WorkflowModule parentModule) {
		I_WorkflowModule eventModule = workflow.createModule(null, "StartEvent");
		Element typeElement = eventElement.elements(new QName("StartEvent", getNamespace())).get(0);
		// The start trigger is copied as is and may be an empty string.
		String type = typeElement.attributeValue("Trigger", "");
		StringProperty typeProp = new StringProperty("TriggerType");
		typeProp.setValue(type);
		MapProperty mapProperty = new MapProperty();
		mapProperty.setName("ModuleSpecific");
		mapProperty.setProperty(typeProp);
		eventModule.getProperties().setProperty(mapProperty);
		eventModule.setParent(parentModule);
		return eventModule;
	}
	
/*====================================================================
 * Private helper methods
 =====================================================================*/
	/**checks if the event parameter CatchThrow was set and added it to the eventType
	 * @param typeElement the Element with the information about the event type
	 * @param type the String with the event type
	 * @return the new eventType String
	 */
	@SuppressWarnings("unchecked")
	private String setThrowOrCatch(Element typeElement, String type){
		// Only the first child element of the type element is inspected. Plain CatchThrow is tried
		// first, then the "xpdExt:CatchThrow" name. Only the exact, case-sensitive value "THROW"
		// adds the suffix; anything else leaves the type unchanged.
		List<Element> ndListChildren = typeElement.elements();
		if (!ndListChildren.isEmpty()){
			Element temp = ndListChildren.get(0);
			if (temp != null){
				String throwType = temp.attributeValue("CatchThrow", "");
				if (throwType.equals("")){
					throwType = temp.attributeValue("xpdExt:CatchThrow", "");
				}
				if (throwType.equals("THROW")){
					type = type +"Throwing";
				}
			}
		}

		return type;
	}

}
