/*
 * Converts task-like workflow modules to XPDL Activity elements and back. On export,
 * createTaskElement builds Activity, Implementation and Task, then adds a Loop child through
 * setLoopType, which XPDLSubProcessFactory also calls. On import, createTaskModule looks at the
 * Activity's Implementation: a SubFlow gives a reusable SubProcess module, anything else gives a
 * Task module whose type and loop settings are read back by setModuleTaskType and
 * setModuleLoopType. Both directions read and write the same keys in a module's "ModuleSpecific"
 * map property, so the constants below must stay in step with the names used on the other side.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class XPDLTaskFactory extends XPDLElementFactory {

	private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLTaskFactory.class);
	
	//Property Attribute Names
	private static final String ATTR_LOOPTYPE = "LoopType";
	/**
	 * Each exported attribute carries the same name as the property key it comes from, so values
	 * are copied across unchanged in both directions.
	 */
	private static final String ATTR_ORDERING = "MI_Ordering";
	private static final String ATTR_TESTTIME = "TestTime";
	
	
	//module property names
	private static final String PROPERTY_TASKTYPE = "TaskType";
	/**
	 * Keys inside the module's "ModuleSpecific" map; the import path writes these same keys back.
	 */
	private static final String PROPERTY_LOOPTYPE = "LoopType";
	private static final String PROPERTY_ORDERING = "MI_Ordering";
	private static final String PROPERTY_TESTTIME = "TestTime";

	
    public XPDLTaskFactory(XPDLConversionSettings exportSettings) {
    	super(exportSettings);
    }

    
	/**
	 * creates a task element
	 * @param module
	 * @return
	 */
    public Element createTaskElement (I_WorkflowModule module){
    	
		Tracer.debug("createTaskElement() for " + module.getName());
		
		Element activity = DocumentHelper.createElement("Activity");
		
		Element implementation = activity.addElement("Implementation");
		
        IBISPropertyHandler propHandler = module.getProperties();
        // The module must have a "ModuleSpecific" property holding a LinkedHashMap; if get returns
        // null, prop.getValue() throws a NullPointerException.
        IBISProperty prop = propHandler.get("ModuleSpecific");
        @SuppressWarnings("all")
		LinkedHashMap<String, StringProperty> map = (LinkedHashMap) prop.getValue();
        StringProperty typeProperty = map.get(PROPERTY_TASKTYPE);
        
        // Without a TaskType entry the task counts as "None", which leaves the Task element empty.
        String type = "None";
        
        if(typeProperty != null){
            type = typeProperty.getStringValue();
        }
		
        Element task = implementation.addElement("Task");
		
        // The child name is "Task" plus the type, so "User" gives TaskUser, which
        // setModuleTaskType maps back to "User" on import.
        if(!type.equals("None")){
            task.addElement("Task"+type);
        }			
		
		activity.addAttribute("Id", module.getId());
		activity.addAttribute("Name", module.getName());
		
		// Children appear in call order, so Loop follows Implementation and comes before the
		// graphic information.
		setLoopType(activity, module);
		
		Element graphicInformation = setGraphicInformation(module);
		activity.add(graphicInformation);
		
    	return activity;
    }
    
    /**
    *
    * @param id
    * @param activityElement
    * @param workflow
    * @param parentModule
    * @return
    */
   public I_WorkflowModule createTaskModule(String id, Element activityElement, I_Workflow workflow, I_WorkflowModule parentModule){
       I_WorkflowModule taskModule;

       // The Activity must contain at least one Implementation element in this factory's
       // namespace; otherwise get(0) throws IndexOutOfBoundsException.
       Element implElement = activityElement.elements(new QName("Implementation", getNamespace())).get(0);    	
       // A SubFlow inside the Implementation, in this factory's namespace, marks a reusable
       // subprocess rather than a task.
       List<Element> subFlowElement = implElement.elements(new QName("SubFlow", getNamespace()));
       /*
        * here a task can be a subprocess, because in XPDL a reusable subprocess is a task
        */
       if(!subFlowElement.isEmpty()){
           // A reusable subprocess gets a ModuleSpecific map holding only SubProcessType=Reusable;
           // its task type and loop data are not read.
           taskModule =  workflow.createModule(null, "SubProcess");

           StringProperty subProp = new StringProperty("SubProcessType");
           subProp.setValue("Reusable");
           MapProperty mapProperty = new MapProperty();
           mapProperty.setProperty(subProp);
           mapProperty.setName("ModuleSpecific");       
           taskModule.getProperties().setProperty(mapProperty);
       }
       else{
           taskModule = workflow.createModule(null, "Task");
           setModuleTaskType(activityElement, implElement, taskModule);
       }

       // The parent is set in both branches, so the new module sits inside the given container.
       taskModule.setParent(parentModule);

       return taskModule;
   }
    
   protected void setLoopType(Element task, I_WorkflowModule module){
		
		IBISPropertyHandler propHandler = module.getProperties();
		IBISProperty prop = propHandler.get("ModuleSpecific");
		@SuppressWarnings("all")
		LinkedHashMap<String, StringProperty> map = (LinkedHashMap) prop.getValue();
      	 
    	StringProperty typeProperty = map.get(PROPERTY_LOOPTYPE);
    	
    	// A LoopType of "None" writes no Loop element. MultiInstance adds LoopMultiInstance and
    	// Standard adds LoopStandard; any other value writes a bare Loop with only its LoopType
    	// attribute.
    	if (typeProperty != null){
    		String loopType = typeProperty.getStringValue();
    		
    		if(!loopType.equals("None")){
    			Element loopElement = task.addElement("Loop");
    			loopElement.addAttribute(ATTR_LOOPTYPE, loopType);
    			
    			if(loopType.equals("MultiInstance")){
    				Element miElement = loopElement.addElement("LoopMultiInstance");
    				StringProperty orderingProperty = map.get(PROPERTY_ORDERING);
    	    		
    	    		// MI_Ordering and TestTime are written only when the map has them, so the
    	    		// element can be left without those attributes.
    	    		if (orderingProperty != null){
    	    			String ordering = orderingProperty.getStringValue();
    	    			miElement.addAttribute(ATTR_ORDERING, ordering);    	    			
    	    		}	
    			} else if (loopType.equals("Standard")) {
    				Element loopStandardElement = loopElement.addElement("LoopStandard");
    				StringProperty testTimeProperty = map.get(PROPERTY_TESTTIME);

    				if (testTimeProperty != null) {
    					String testTime = testTimeProperty.getStringValue();
    					loopStandardElement.addAttribute(ATTR_TESTTIME, testTime);
    				}
    			}  	
    		}
    	}	
	}
	
   /**
    * sets the LoopType
    * @param activityElement
    * @param mapProperty
    */
	public void setModuleLoopType(Element activityElement, MapProperty mapProperty){
		Element loopElement = activityElement.element(new QName("Loop", getNamespace()));   	
    	// With no Loop element, the map is left as it is and the module gets no loop settings.
    	if(loopElement == null){
    		return;
    	}
	   	// A missing LoopType attribute reads as "", which matches neither branch, so nothing is
	   	// added.
	   	String looptype = loopElement.attributeValue(ATTR_LOOPTYPE, "");
	   		
	   	if(looptype.equals("Standard")){
	   		StringProperty loopProp = new StringProperty(PROPERTY_LOOPTYPE);
	   		loopProp.setValue("Standard");
	   		mapProperty.setProperty(loopProp);	   			
	   		Element loopStandardElement = loopElement.element(new QName("LoopStandard", getNamespace()));
	   		// TestTime is copied only when both the LoopStandard element and its attribute exist.
	   		if(loopStandardElement != null && loopStandardElement.attributeValue(ATTR_TESTTIME) != null){
	   			StringProperty testTimeProp = new StringProperty(PROPERTY_TESTTIME);
	   			testTimeProp.setValue(loopStandardElement.attributeValue(ATTR_TESTTIME));
	   			mapProperty.setProperty(testTimeProp);
	   		}
	   	}else if(looptype.equals("MultiInstance")){
	   		StringProperty loopProp = new StringProperty(PROPERTY_LOOPTYPE);
	   		loopProp.setValue("MultiInstance");
	   		mapProperty.setProperty(loopProp);	   		
	   		
	   		List<Element> list = loopElement.elements(new QName("LoopMultiInstance", getNamespace()));
	   		// MultiInstance needs a LoopMultiInstance child; without one, get(0) throws, and
	   		// setModuleTaskType catches and logs that.
	   		Element LoopMultiInstance = list.get(0);
	   		// Any ordering other than "Sequential", including a missing attribute, is stored as
	   		// "Parallel".
	   		if(LoopMultiInstance.attributeValue(ATTR_ORDERING, "").equals("Sequential")){
	   			StringProperty orderingProp = new StringProperty(PROPERTY_ORDERING);
	   			orderingProp.setValue("Sequential");
	   			mapProperty.setProperty(orderingProp);	   				   			
	   		}else{
	   			StringProperty orderingProp = new StringProperty(PROPERTY_ORDERING);
	   			orderingProp.setValue("Parallel");
	   			mapProperty.setProperty(orderingProp);	   				   			   				
	   		}
	   	}
	}
	
   /**
    * sets the TaskType
    * @param activityElement
    * @param implElement
    * @param task
    */
	private void setModuleTaskType(Element activityElement, Element implElement, I_WorkflowModule task){
		String tagName;
		
		try{
			tagName = "None";
			StringProperty typeProp = new StringProperty(PROPERTY_TASKTYPE);
			
			// The first child of Task decides the type, for example a TaskSend child gives "Send".
			// With no Task element, a Reference element gives "Reference", and with neither the
			// type stays "None".
			Element taskElement = implElement.element(new QName("Task", getNamespace()));
	    	if (taskElement != null){
	    		List<Element> ndListChilds = taskElement.elements();
	    		if(!ndListChilds.isEmpty()){
	    			tagName = ndListChilds.get(0).getName();
	    		}
	    	}else{
	    		taskElement = implElement.element(new QName("Reference", getNamespace()));
	    		if(taskElement != null){
	    			tagName = taskElement.getName();
	    		}	    			
	    	}
	    	
	    	// Matching uses contains, so any tag name that includes a known name counts as that
	    	// type. A name that matches no branch, such as TaskBusinessRule, means setValue is
	    	// never called on typeProp.
	    	if(tagName.contains("TaskUser")){
	    		typeProp.setValue("User");
	    	}else if(tagName.contains("TaskService")){
	    		typeProp.setValue("Service");
	    	}else if(tagName.contains("TaskSend")){
	    		typeProp.setValue("Send");
	    	}else if(tagName.contains("TaskReceive")){
	    		typeProp.setValue("Receive");
	    	}else if(tagName.contains("TaskManual")){
	    		typeProp.setValue("Manual");
	    	}else if(tagName.contains("TaskScript")){
	    		typeProp.setValue("Script");
	    	}else if(tagName.contains("Reference")){
	    		typeProp.setValue("Reference");
	    	}else if(tagName.contains("None")){
	    		typeProp.setValue("None");
	    	}
	    	
	    	// The task type and loop entries go into one new map, which is then set on the module
	    	// as its ModuleSpecific property.
	    	MapProperty mapProperty = new MapProperty();
	    	mapProperty.setName("ModuleSpecific");
	    	mapProperty.setProperty(typeProp);
	    	
	    	setModuleLoopType(activityElement, mapProperty);
	    	
	    	// This runs only after setModuleLoopType returns, so if an exception is thrown
	    	// earlier, the module gets no ModuleSpecific property from this method.
	    	task.getProperties().setProperty(mapProperty);
	    	
    	} catch (Exception e){
			// Errors are logged instead of rethrown, so createTaskModule still returns the module
			// with its parent set.
			Tracer.error("setModuleTaskType()", e);
		}
	}
}
