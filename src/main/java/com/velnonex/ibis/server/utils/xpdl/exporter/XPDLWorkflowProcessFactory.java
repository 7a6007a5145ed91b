package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Point;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Builds one WorkflowProcess element. Its children are ProcessHeader, ActivitySets, Activities and
 * Transitions, and the typed sub-factories fill them module by module.
 */
public class XPDLWorkflowProcessFactory extends XPDLElementFactory {

	/**
	 * references to the xpdl elements of this process
	 */
	private final Element workflowProcess;
	private Element activitySets;
	private Element activityElements;
	private Element transitionsElement;
	private String id;
	private final XPDLConversionSettings exportSettings;
		
	private final XPDLGatewayFactory myGatewayFactory;
	private final XPDLEventElementFactory myEventElementFactory;
	private final XPDLTaskFactory myTaskFactory;
	private final XPDLFlowFactory myFlowFactory;  
	private final XPDLSubProcessFactory mySubProcessFactory;
	
        public XPDLWorkflowProcessFactory(XPDLConversionSettings settings) {
        	super();
               exportSettings = settings;
               myGatewayFactory = new XPDLGatewayFactory(settings);
               myTaskFactory = new XPDLTaskFactory(settings);
               myEventElementFactory = new XPDLEventElementFactory(settings);
               mySubProcessFactory = new XPDLSubProcessFactory(settings);
               myFlowFactory = new XPDLFlowFactory(settings);
               
               workflowProcess = DocumentHelper.createElement("WorkflowProcess");
               workflowProcess.addElement("ProcessHeader");
               
               // The call order here fixes the order of the WorkflowProcess children.
               createActivitysAndTransitionsElement();
	
	}
	
	@Override
	public void setReport(WizardProtocol report) {
		super.setReport(report);
		myGatewayFactory.setReport(report);
		myTaskFactory.setReport(report);
		myEventElementFactory.setReport(report);
		mySubProcessFactory.setReport(report);
		myFlowFactory.setReport(report);
	}

	/**
     *
     * @param parentElement
     * @param cluster
     * @param workflow
     * @param exportedModules
     */

    private void addActivitiesAndTransitions (Element parentElement, I_WorkflowModule cluster, I_Workflow workflow, List<I_WorkflowModule> exportedModules){
    	// Every module of the workflow is scanned for each cluster, and only modules whose parent
    	// is this cluster are exported.
    	for (I_WorkflowModule module : workflow.getModules()) {
    		Element activity = null;

    		/*
    		 * Start adding the Gateways, the Event elements and the task elements to the workflowProcess Element
    		 */
    		if(isParent(module, cluster)){
    			// Types not listed here, such as PoolLane, yield no activity and are not added to
    			// exportedModules.
    			if (module.getType().equals("Gateway")){
    				activity = myGatewayFactory.createGateway(module);
    			}else if(module.getType().equals("StopEvent")){
    				activity = myEventElementFactory.createEndEventElement(module);
    			}
    			else if(module.getType().equals("IntermediateEvent")){
    				activity = myEventElementFactory.createInterMediateElement(module);
    			}
    			else if(module.getType().equals("StartEvent")){
    				activity = myEventElementFactory.createStartEventElement(module);
    			}
    			else if(module.getType().equals("Task")){
    				activity = myTaskFactory.createTaskElement(module);
    				// Attached events are added to Activities at once, while the task itself is
    				// added later, so they come before their host in the output.
    				createAttachedEvents(module, workflow, exportedModules);
    			}
    			else if(module.getType().equals("CallActivity")){
    				activity = mySubProcessFactory.createSubProcess(false, module);
    				createAttachedEvents(module, workflow, exportedModules);
    			}
    			else if(module.getType().equals("SubProcess")){
    				activity = mySubProcessFactory.createSubProcess(true, module);
    				//add an activityset element to show that this module is a subprocess
    				createActivitySet(parentElement, module, workflow);
    				createAttachedEvents(module, workflow, exportedModules);
    			}
    		}

    		if (isParent(module, cluster) && activity != null ){
    			addDocumentation (module, activity);
    			// Transitions are collected before the module is recorded in exportedModules.
    			Vector<Element> trans = myFlowFactory.getTransition(module, workflow, exportedModules);
	    		for (Element element : trans) {
	    			getTransitionsElement().add(element); 
	    		}
	    		exportedModules.add(module);
	    		// detach() ensures the activity has no parent; dom4j refuses to add a node that
	    		// already has one.
	    		getActivityElements().add(activity.detach());
    		}
        }
    }
    
    /**
     * adds a documentation to the process
     * @param module
     * @param activity
     */
    private void addDocumentation (I_WorkflowModule module, Element activity){
		/*
		 * Extract the elements comment. If there is one, add it
		 * to the element
		 */
		if (StringUtil.isSet(module.getComment())) {
			// A Description is added only when StringUtil.isSet accepts the module comment.
			Element documentation = activity.addElement("Description");
			documentation.setText(module.getComment());
		}
    }
    
    /**
     * creates the needed structure for the following adds (Pool -> Lanes -> Activity-Elements)
     * @param pool
     * @param workflow
     * @param exportedModules
     */
    public void addPoolElementsToWorkflow (I_WorkflowModule pool, I_Workflow workflow, List<I_WorkflowModule> exportedModules){
    	Vector<I_WorkflowModule> lanes = getLanes (pool, workflow);
    	// A pool without lanes exports its direct children. With lanes, only the lanes' children
    	// are exported, and modules placed directly in the pool are skipped.
    	if (lanes.size() < 1){
    		addActivitiesAndTransitions(getWorkflowProcessElement(), pool, workflow, exportedModules);
    	}else{
	    	for (I_WorkflowModule lane : lanes) {
				addActivitiesAndTransitions(getWorkflowProcessElement(), lane, workflow, exportedModules);
	    	}
    	}  	
    }

    /**
     * creates an activitysets, an activities and a transitions element
     */
    private void createActivitysAndTransitionsElement (){
        activitySets = getWorkflowProcessElement().addElement("ActivitySets");    
        activityElements = getWorkflowProcessElement().addElement("Activities");
        transitionsElement = getWorkflowProcessElement().addElement("Transitions");
    }


    /**
     * creates an activitySet element and appends it to the parent element.
     * Then add all the children of the given module to the new created element 
     * and to its subelements (activities and transitions)
     * @param parentElement
     * @param module
     * @param workflow
     */
    @SuppressWarnings("all")
	private void createActivitySet(Element parentElement, I_WorkflowModule module, I_Workflow workflow){
    	Element activitySet = DocumentHelper.createElement("ActivitySet");
    	activitySet.addAttribute("Id", module.getId());
    	activitySet.addAttribute("Name", module.getName());  
    	List<I_WorkflowModule> list = new LinkedList();
    	
    	// A separate factory and a separate exportedModules list collect the subprocess children
    	// into their own Activities and Transitions.
    	XPDLWorkflowProcessFactory factory2 = new XPDLWorkflowProcessFactory(exportSettings);    	
    	factory2.createActivitysAndTransitionsElement();
    	factory2.addActivitiesAndTransitions(activitySet, module, workflow, list);
    	activitySet.add(factory2.getActivityElements().detach());
    	activitySet.add(factory2.getTransitionsElement().detach());
    	
    	setAdHoc(module,activitySet);
    	getActivitySets().add(activitySet);
    	// ActivitySet elements of nested subprocesses are moved up into this ActivitySets element,
    	// which keeps its place before Activities and Transitions.
    	for (Object nested : new LinkedList(factory2.getActivitySets().elements())) {
    		getActivitySets().add(((Element) nested).detach());
    	}
    }
    
    /**
     * creates intermediate events for existing modules
     * @param module
     * @param workflow
     * @param exportedModules
     */
    private void createAttachedEvents(I_WorkflowModule module, I_Workflow workflow, List<I_WorkflowModule> exportedModules){
    	Vector<I_WorkflowModule> childModules = getChildModules(module, workflow);
    	 if(!childModules.isEmpty()){
    	 Element activity;
    		for(I_WorkflowModule attachedModule:childModules){
    			// Only IntermediateEvents whose center lies exactly on the container border are
    			// exported as attached events.
    			boolean b = isModuleOnBorder(attachedModule, module);
    			
    			if(attachedModule.getType().equals("IntermediateEvent") && b){ 
    				activity = myEventElementFactory.createAttachedInterMediateElement(attachedModule);
    				getActivityElements().add(activity);
    				Vector<Element> trans = myFlowFactory.getTransition(attachedModule, workflow, exportedModules);
	    		    for (Element element : trans) {
	    			getTransitionsElement().add(element); 
	    		    } 
    		   }
    		}
    	}
    }
    
    /**
     * @return the activityElements
     */
    public Element getActivityElements() {
            return activityElements;
    }

    /**
     * @return the activitySets
     */
    public Element getActivitySets() {
            return activitySets;
    }

    /**
     * returns all lanes of a pool as Vector of I_WorkflowModules
     * @param pool
     * @param workflow
     * @return Vector
     */
    private Vector<I_WorkflowModule> getLanes(I_WorkflowModule pool, I_Workflow workflow){
    	Vector<I_WorkflowModule> lanes = new Vector<I_WorkflowModule>();
    	for (I_WorkflowModule module : workflow.getModules()) {
    		if ((isParent(module, pool) && module.getType().equals("PoolLane"))){
    			lanes.add(module);
    		}
    	}
    	return lanes;
    }


    /**
     * calculating the center point of a givin Module
     * @param module
     * @return centerPoint
     */
    protected Point getModuleCenter(I_WorkflowModule module){
        StyleSheet sheet = module.getStyleSheet();
        int modulePosX = sheet.getPosition().x;
        int modulePosY = sheet.getPosition().y;
        int moduleWidth = sheet.getDimension().width;
        int moduleHeight = sheet.getDimension().height;
        Point center = new Point();
        // Integer division rounds down. Position (90,40) and size 21x20 give center (100,50).
        center.x = modulePosX + (moduleWidth/2);
        center.y = modulePosY + (moduleHeight/2);

        return center;
    }

    /**
     * @return the id
     */
    public String getProcessId() {
            // Null until setProcessId is called.
            return this.id;
    }

    /**
     * @return the transitionsElement
     */
    public Element getTransitionsElement() {
            return this.transitionsElement;
    }

    /**
     * @return the workflowProcess
     */
    public Element getWorkflowProcessElement() {
            return this.workflowProcess;
    }

    /**
     * This function checks if the centervalue of the child module is
     * at the border of the parent container
     * @param module
     * @param container
     * @return
     */
    private boolean isModuleOnBorder(I_WorkflowModule module, I_WorkflowModule container) {
    	Point center = getModuleCenter(module);

        StyleSheet sheet = container.getStyleSheet();
        int containerPosX = sheet.getPosition().x;
        int containerPosY = sheet.getPosition().y;
        int containerWidth = sheet.getDimension().width;
        int containerHeight = sheet.getDimension().height;
        
        // The right and bottom edges are moved in by the padding, while the top and left edges use
        // the raw position.
        int right = containerPosX + containerWidth - getPaddingToFrameBorder();
        int bottom = containerPosY + containerHeight - getPaddingToFrameBorder();
         
        // Exact equality with no tolerance. For a container at (100,50), an event centered at y=50
        // counts as on the border, and one at y=51 does not.
        if (center.y == containerPosY || center.y == bottom ){
        	return true;
        }if(center.x == containerPosX || center.x == right){
        	return true;
        }
        return false;
    }
    
    /**
     * sets the attribute AdHoc in the ActivitySet
     * @param module
     * @param activitySet
     */
    private void setAdHoc(I_WorkflowModule module, Element activitySet){
		
		IBISPropertyHandler propHandler = module.getProperties();
		IBISProperty prop = propHandler.get("ModuleSpecific");
		@SuppressWarnings("all")
		LinkedHashMap<String, BooleanProperty> map = (LinkedHashMap) prop.getValue();
		
		// AdHoc is written only when the key exists and its value is exactly "true".
		if (map.containsKey("AdHoc")){
	    	 
	    	BooleanProperty adHocProperty = map.get("AdHoc");
	    	
	    		String adHoc = adHocProperty.getStringValue();
	    		if(adHoc.equals("true")){
	    			activitySet.addAttribute("AdHoc", "true");	
	    		}
	    	}
	}
    
    /**
     * @param newId the id to set
     */
    public void setProcessId(String newId) {
    	this.id = newId;
        // The Id is also written to the element, and a later call replaces the attribute.
        getWorkflowProcessElement().addAttribute("Id", this.id);
    }

	public void setProcessName(String name) {
		getWorkflowProcessElement().addAttribute("Name", name);
	}    
}
