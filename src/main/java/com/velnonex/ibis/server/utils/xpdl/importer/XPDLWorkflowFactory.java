package com.velnonex.ibis.server.utils.xpdl.importer;

import com.velnonex.ibis.server.utils.xpdl.Vendor;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLFlowFactory;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLGatewayFactory;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLModuleSave;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLTaskFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * This class creates an velnonex workflow representation
 * from a xpdl 2.x-xml string.
 */
public class XPDLWorkflowFactory extends XPDLModuleFactory {

	private static final String GROUP_NAME = "XPDLImport";

	private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLWorkflowFactory.class);

	private static final String ATTR_VALUE = "Value";




	private Document xmlDoc;

	private XPDLPoolModuleFactory myPoolFactory;
	private XPDLGatewayFactory myGatewayFactory;
	private XPDLEventModuleFactory myEventFactory;
	private XPDLTaskFactory myTaskFactory;
	private XPDLArtifactModuleFactory myArtifactFactory;

	private XPDLFlowFactory myFlowFactory;

	private I_Workflow newWorkflow;

	/**
	 * Maps a workflow module id to the XPDL element Id. elementModuleMap holds the reverse
	 * direction.
	 */
	private final HashMap<String,String> moduleElementMap;
	private final HashMap<String,String> elementModuleMap;
	/**
	 * Holds tagged modules whose size and position are set after all modules are created.
	 */
	private final Vector<XPDLModuleSave> attachedEvents;

	/* Remember all processed erlements for recovering unbound activities */
	private final List<Element> processedElements = new ArrayList<Element>();


	public XPDLWorkflowFactory() {
		this(new XPDLConversionSettings());
	}


	public XPDLWorkflowFactory(XPDLConversionSettings conversionSettings) {
		super(conversionSettings);
		moduleElementMap = new HashMap<String,String>();
		elementModuleMap = new HashMap<String,String>();
		attachedEvents = new Vector<XPDLModuleSave>();
	}

	/**
	 * Determines if the activity is ad hoc and add a BooleanProperty to the MapProperty .
	 *
	 * @param setID
	 * @param mapProperty
	 */
	private void checkForAdHoc(String setID, MapProperty mapProperty) {
		String query = "//xpdl:ActivitySets/xpdl:ActivitySet[@Id='"+setID+"']";
		try {
			List<Node> activitiySetList = XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query);
			if(!activitiySetList.isEmpty()){
				Element setElement = (Element)activitiySetList.get(0);

				// Any non-empty AdHoc value, even "false", sets the property to TRUE. If the set
				// is not found, nothing is added.
				String adhoc = setElement.attributeValue("AdHoc","");
				if (!adhoc.equals("")){
					BooleanProperty adHocProperty = new BooleanProperty("AdHoc");
					adHocProperty.setValue(Boolean.TRUE);
					mapProperty.setProperty(adHocProperty);
				}
			}
		} catch (VelnonexException e) {
			addErrorToReport(null, "ImportXPDLWizard.Report.Info.CheckAdHocFailed");
			Tracer.error("checkForAdHoc()", e);
		}
	}

	/**
	 * Determines if the activity is a Transaction subprocess and adds a BooleanProperty to the MapProperty.
	 *
	 * @param activityElement
	 * @param mapProperty
	 */
	private void checkForTransaction(Element activityElement, MapProperty mapProperty) {
		String transaction = activityElement.attributeValue("IsATransaction", "");
		// Any non-empty IsATransaction value sets TRUE. The ad hoc check then uses the activity's
		// own ActivitySetId.
		if(!transaction.equals("")){
			BooleanProperty trans = new BooleanProperty("IsATransaction");
			trans.setValue(Boolean.TRUE);
			mapProperty.setProperty(trans);

			checkForAdHoc(activityElement.attributeValue("ActivitySetId", ""), mapProperty);
		}
	}


	private void checkXpdlVersionValidity() throws VelnonexException {
		Element rootNode = this.xmlDoc.getRootElement();
		this.setXPDL_NS(this.xmlDoc.getRootElement().getNamespace().getURI());

		Map<String, String> allDeclaredNS = XmlUtil.getNamespaces(rootNode);
		Set<Map.Entry<String, String>> entries = allDeclaredNS.entrySet();
		for (Map.Entry<String, String> entry : entries) {
			String uri = entry.getValue();
			if (StringUtil.isSet(uri) &&
					(uri.equals("http://www.wfmc.org/2009/XPDL2.2") ||
							uri.equals("http://www.wfmc.org/2008/XPDL2.1"))) {
				return;
			}
		}

		throw new VelnonexException("No XPDL 2.1/2.2 file!");
	}

	/**
	 * creates a new Module based on the XPDL-Activity provided
	 *
	 * @param activityElement the Element in the xpdl-xml-string representing the new Module
	 * @param parentModule the parentModule of the new Module
	 * @return null on error or the new Module
	 * @throws VelnonexException
	 */
	private I_WorkflowModule convertActivity (Element activityElement, I_WorkflowModule parentModule) throws VelnonexException {

		I_WorkflowModule newModule = null;
		I_WorkflowModule myParentModule = parentModule;

		String elementId = activityElement.attributeValue("Id", "");

		// The checks below run in order and each match replaces the earlier module: Route
		// overrides Event, Implementation overrides both, and BlockActivity overrides all.
		List<Element> eventNodes = activityElement.elements(new QName("Event", getNamespace()));
		if ( ! eventNodes.isEmpty() ) {
			Element eventElement = eventNodes.get(0);
			newModule = myEventFactory.createEventModule(elementId, eventElement, myParentModule, newWorkflow);
		}

		List<Element> gatewayNodes = activityElement.elements(new QName("Route", getNamespace()));
		if ( ! gatewayNodes.isEmpty() ) {
			newModule = myGatewayFactory.createGatewayModule(elementId, activityElement, newWorkflow);
		}

		List<Element> implNodes = activityElement.elements(new QName("Implementation", getNamespace()));
		if ( ! implNodes.isEmpty() ) {
			newModule = myTaskFactory.createTaskModule(elementId, activityElement, newWorkflow, myParentModule);
		}

		List<Element> blockAcNodes = activityElement.elements(new QName("BlockActivity", getNamespace()));
		boolean isSubprocess = false;
		if ( ! blockAcNodes.isEmpty() ) {
			newModule = newWorkflow.createModule(null, "SubProcess");
			Element activitySetElement = blockAcNodes.get(0);
			// The subprocess is first mapped under the activity's own Id. The entries further down
			// map it under the ActivitySetId, so both ids resolve to this module, while
			// moduleElementMap ends up holding the ActivitySetId.
			this.moduleElementMap.put(newModule.getId(), elementId);
			this.elementModuleMap.put(elementId, newModule.getId());
			elementId = activitySetElement.attributeValue("ActivitySetId", "");
			this.setSubProcessProperties(elementId, activityElement, newModule);
			isSubprocess = true;
		}

		if(newModule != null) {
			// Inside a pool, the activity moves to the lane whose bounds strictly contain it. If
			// no lane does, it stays on the pool.
			if(myParentModule.getType().equals("PoolHorizontal") ||
					myParentModule.getType().equals("PoolVertical")) {
				@SuppressWarnings("unchecked")
				Vector<I_WorkflowModule> laneModules = myPoolFactory.getPoolLaneModules(myParentModule.getId());
				I_WorkflowModule parentLane = isElementGraphicallyContained(activityElement, laneModules);
				if(parentLane != null) {
					myParentModule = parentLane;
				}
			}
			newModule.setParent(myParentModule);
			newModule.setName(activityElement.attributeValue("Name", ""));

			if(activityElement.element("Description") != null) {
				newModule.setComment(activityElement.elementText("Description"));
			}
			// Modules with a tag are positioned only after all pools, activities and artifacts
			// exist, in the loop over attachedEvents in parseFile.
			if( newModule.getTag()!=null ) {
				XPDLModuleSave newModuleSave = new XPDLModuleSave();
				newModuleSave.setModule(newModule);
				newModuleSave.setParentModule(myParentModule);
				newModuleSave.setElement(activityElement);
				attachedEvents.add(newModuleSave);
			} else {
				setModuleSizeAndPosition(activityElement, newModule, myParentModule, elementModuleMap, newWorkflow);
			}
			moduleElementMap.put(newModule.getId(), elementId);
			elementModuleMap.put(elementId, newModule.getId());
			// Children are converted after the subprocess is parented and mapped, so they can
			// resolve it as their parent.
			if(isSubprocess){
				Element subElement = blockAcNodes.get(0);
				createSubProcessModules(subElement, newModule);
			}

			Tracer.debug(String.format("Addded activity '%s' as child of '%s'", newModule.getName(), myParentModule.getName()));
			// Only converted elements are recorded; processUnboundActivities skips these.
			processedElements.add(activityElement);
		} else {
			// On failure the error is reported and null is returned. Callers keep going.
			String elementName = activityElement.attributeValue("Name", "<unknown>");
			addErrorToReport(null, "ImportXPDLWizard.Report.Error.ElementNotConverted",elementName);
		}
		return newModule;
	}

	/**
	 * Starts the creation of all pool modules defined in the xpdl xml doc.
	 * When the xml does not declare pools, creates an velnonex workflow using default pool module.
	 *
	 * @throws VelnonexException
	 */
	private void createPoolModules() throws VelnonexException {
		List<Node> wfProcesses;
		String query = "//xpdl:Pool";

		//remove invisible Pools
		List<Node> poolNodes = this.removeInvisiblePools(XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query));

		// With no visible pool, a default pool holds the activities.
		if(poolNodes.isEmpty()) {
			wfProcesses = XPathUtil.evaluateXPathAsNodeList(
						xmlDoc,
						this.getNamespaceMap(),
						"/xpdl:Package/xpdl:WorkflowProcesses/xpdl:WorkflowProcess");

			// The process id stays "0" unless there is exactly one WorkflowProcess.
			String processId = "0";
			if(wfProcesses.size() == 1) {
				processId = ((Element)wfProcesses.get(0)).attributeValue("Id", "0");
			}

			I_WorkflowModule poolModule = this.myPoolFactory.createDefaultPoolModule(this.newWorkflow, processId);

			this.preparePoolModule(poolModule, Misc.guid());
		}

		for (Node poolNode : poolNodes) {
			if(poolNode instanceof Element){
				Element poolElement = (Element)poolNode;
				I_WorkflowModule poolModule = this.myPoolFactory.createPoolModule(poolElement, this.newWorkflow);
				this.preparePoolModule(poolModule, poolElement.attributeValue("Id", ""));
			}
		}
	}

	/**
	 * remove invisible Pools (BoundaryVisible == "false")
	 * @param poolNodes
	 * @return List of remained pools
	 */
	private List<Node> removeInvisiblePools(List<Node> poolNodes){
		List<Node> visiblePoolElements = new Vector<Node>();

		for (Node poolNode : poolNodes) {
			if(poolNode instanceof Element){
				Element poolElement = (Element)poolNode;
				// A missing BoundaryVisible counts as invisible. Only a case-insensitive "true"
				// keeps the pool.
				String boundaryVisible = poolElement.attributeValue("BoundaryVisible", "false");
				if(Boolean.parseBoolean(boundaryVisible)){
					visiblePoolElements.add(poolElement);
				}
			}
		}

		return visiblePoolElements;
	}

	/**
	 * Prepares the pool module for use: depending on settings will copy all lane modules to the pool.
	 * Creates all modules of activity elements where the lanes are specified in graphicInfos.
	 * Finally places every activity which doesn't has specified lane information to the first available lane.
	 * If there are no lanes it will be attached to the pool directly.
	 *
	 * @param poolModule
	 * @param poolId
	 * @throws VelnonexException
	 */
	private void preparePoolModule(I_WorkflowModule poolModule, String poolId ) throws VelnonexException {
		if(poolModule==null) {
			return;
		}
		// Lanes drive the conversion when one process is requested or any lanes exist. Otherwise
		// the pool's process is walked directly.
		if (!this.getConversionSettings().isOneProcess() && this.myPoolFactory.getLaneModules().isEmpty()) {
			processProcessElement(poolModule);
		} else {
			createProcessModulesfromLanes( poolModule );
		}
		// This runs after either branch, so activities missed by the lane queries still end up in
		// the pool or its first lane.
		processUnboundActivities(poolModule);
		this.moduleElementMap.put(poolModule.getId(), poolId);
		this.elementModuleMap.put(poolId, poolModule.getId());
	}

	/**
	 * Find, convert and add all Activities for given lanes
	 * @param poolModule
	 * @throws VelnonexException
	 */
	private void createProcessModulesfromLanes(I_WorkflowModule poolModule) throws VelnonexException{
		@SuppressWarnings("unchecked")
		Vector<I_WorkflowModule> laneModules = this.myPoolFactory.getLaneModules();
		String query;

		//create process modules from information in each lane
		for (I_WorkflowModule laneModule : laneModules) {
			// At this point the lane's comment carries its LaneId. It is cleared once the query is
			// built, so it does not remain as a visible comment.
			query = "//xpdl:WorkflowProcess/xpdl:Activities/xpdl:Activity[xpdl:NodeGraphicsInfos/xpdl:NodeGraphicsInfo/@LaneId='"+laneModule.getComment()+"']";
			laneModule.setComment("");

			List<Node> actNodes = XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query);

			for (Node actNode : actNodes) {
				if(actNode instanceof Element){
					Element actElement = (Element) actNode;
					convertActivity( actElement, laneModule );
				}
			}
		}
	}

	/**
	 * Adds activities without lane information as subprocess of their workflow process.
	 * The Wokflow process has the pool as parent module. The activities are than added
	 * to the first available lane of the pool. When no lanes are present the
	 * activities are added to the pool.
	 *
	 * @param poolModule
	 * @throws VelnonexException
	 */
	private void processUnboundActivities( I_WorkflowModule poolModule )
			throws VelnonexException {

		@SuppressWarnings("unchecked")
		Vector<I_WorkflowModule> laneModules = this.myPoolFactory.getLaneModules();

		// The pool's comment carries the Id of its WorkflowProcess.
		String processRef = poolModule.getComment();
		String query = "/xpdl:Package/xpdl:WorkflowProcesses/xpdl:WorkflowProcess[@Id='"+processRef+"']/xpdl:Activities/xpdl:Activity";
		List<Node> workflowNodes = XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query);

		for (Node actNode : workflowNodes) {
			// Only activities of this process that were not converted so far are treated as
			// unbound.
			if(!this.processedElements.contains(actNode)){
				if(actNode instanceof Element){
					Element actElement = (Element) actNode;
					String elementName = actElement.attributeValue("Name", "<Unknown>");
					Tracer.warn( String.format("Activity is associated with unknown lane: '%s'", elementName) );
					I_WorkflowModule newModule;
					if(laneModules != null && !laneModules.isEmpty()){
						I_WorkflowModule lane = laneModules.get(0);
						newModule = convertActivity( actElement, lane );
						this.addWarningToReport(newModule, "ImportXPDLWizard.Report.Warning.UnboundActivityAddedToLane", elementName, lane.getName());
						Tracer.info( String.format("Unbound Activity %s has been added to lane: '%s'", elementName, lane.getName()) );
					} else {
						newModule = convertActivity(actElement, poolModule);
						this.addWarningToReport(newModule, "ImportXPDLWizard.Report.Warning.UnboundActivityAddedToPool", elementName, poolModule.getName());
						Tracer.info( String.format("Unbound Activity %s has been added to pool: '%s'",elementName,poolModule.getName()) );
					}
				}
			}
		}
	}

	/**
	 * Creates all modules of a subprocess out of the <BlockActivity> (modelled as subprocess) element.
	 * Finds the ActivitySet referenced by the element's ActivitySetId. Converts the Activities in that ActivitySet
	 * in the exact same way as for example activities in pool/lanes. The resulting modules are added to the
	 * subProcess from the function parameters.
	 *
	 * @param subProcessElement
	 * @param subProcess
	 * @throws VelnonexException
	 */
	private void createSubProcessModules(Element subProcessElement, I_WorkflowModule subProcess ) throws VelnonexException{
		String setID = subProcessElement.attributeValue("ActivitySetId", "");
		String query="//xpdl:ActivitySets/xpdl:ActivitySet[@Id='"+setID+"']/xpdl:Activities/xpdl:Activity";

		List<Node> activityNodes = XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query);

		for (Node activityNode : activityNodes) {
			// Each activity has its own try block. One failure is reported on the subprocess and
			// the remaining activities are still converted.
			try{
				if(activityNode instanceof Element){
					Element subActivityElement = (Element) activityNode;
					convertActivity(subActivityElement, subProcess);
				}
			} catch (VelnonexException e){
				this.addErrorToReport(subProcess, "ImportXPDLWizard.Report.Error.SubProcessModules");
				Tracer.error("createSubProcessModules()", e);
			}
		}
	}


    private boolean getVelnonexExtendedAttribute(String attributeName, boolean defaultValue) throws VelnonexException {
        final String query = String.format("//xpdl:ExtendedAttribute[@Name=\"%s\"]", attributeName);
        final List<Node> nodes = XPathUtil.evaluateXPathAsNodeList(this.xmlDoc, this.getNamespaceMap(), query);

        // Zero matches or duplicate matches both fall back to the default. The query searches the
        // whole document.
        if ((nodes == null) || (nodes.size() != 1)) {
            return defaultValue;
        }

        final Element element = (Element) nodes.get(0);
        final String result = element.attributeValue(ATTR_VALUE, "");
        // Only the exact, case-sensitive value "true" yields true.
        return result.equals("true");
    }


	private void readAndApplyVelnonexExtendedAttributes() throws VelnonexException {
        XPDLConversionSettings settings = this.getConversionSettings();

        settings.setElementPositionAbsolute(getVelnonexExtendedAttribute("AbsolutePosition", true));
        settings.setOneProcess(getVelnonexExtendedAttribute("OneProcess", true));
        settings.setLanesRelativeToPool(getVelnonexExtendedAttribute("RelativeLanes", true));
        settings.setOriginBottomLeft(getVelnonexExtendedAttribute("OriginDown", false));
        settings.setNeedsScaleConversion(getVelnonexExtendedAttribute("ScaleConversion", false));
    }


	private void readAndApplyPageInfos() {
		// At least one Page element under the root is required. A missing Height counts as 0.
		final Element pageNode = this.xmlDoc.getRootElement().elements(new QName("Page", this.getNamespace())).get(0);

		// Dividing by the import scale and then calling intValue() drops any fraction.
		final Double pageHeight = Double.valueOf(pageNode.attributeValue("Height", "0")) / ITP_IMPORTSCALE;
		this.getConversionSettings().setPageHeight(pageHeight.intValue());
	}


	/**
     * Checks whether given module element is (over-)lapping with any of the given lanes.
     *
	 * @param moduleElement
	 * @param laneModules
	 * @return the lane governing the moduleElement or null if no such lane exists
	 * @throws VelnonexException
	 */
	private I_WorkflowModule isElementGraphicallyContained(Element moduleElement, Vector<I_WorkflowModule> laneModules) throws VelnonexException {
		Dimension dim = this.getElementDimension(moduleElement);
		Point p = this.getElementPoint(moduleElement);
		// convertPosition changes p in place, so later code sees the converted coordinates.
		this.convertPosition(p, dim); // expected result are velnonex (absolute) coordinates
        final int moduleEndX = p.x + dim.width;
        final int moduleEndY = p.y + dim.height;

		for (I_WorkflowModule laneModule : laneModules) {
			StyleSheet sheet = laneModule.getStyleSheet();

            final int lanePosX = sheet.getPosition().x;
            final int lanePosY = sheet.getPosition().y;
            final int laneWidth = sheet.getDimension().width;
            final int laneHeight = sheet.getDimension().height;
            final int laneEndX = lanePosX + laneWidth;
            final int laneEndY = lanePosY + laneHeight;


            // The containment test is strict on all four sides. With a lane spanning x 0 to 100, a
            // module at x 10 with width 90 ends at 100 and is not contained. The first matching
            // lane wins.
            if ( (lanePosX < p.x) && (lanePosY < p.y) && (moduleEndX < laneEndX) && (moduleEndY < laneEndY) ) {
                return laneModule;
            }
		}

		return null;
	}

	/**
	 * extracts the string of the element from the given file
	 * and returns the root element of the xml
	 *
	 * @param xpdlFile
	 * @return the root "Package" element
	 * @throws VelnonexException
	 */
	private Element getRootPackage(File xpdlFile) throws VelnonexException{
		Element rootpackage;

		this.xmlDoc = XmlUtil.getDocumentThrowing(xpdlFile);
		rootpackage = this.xmlDoc.getRootElement();

		// is this the right type of xml?
		if(!rootpackage.getName().equals("Package")) {
			throw new VelnonexException("Invalid XPDL file! Unexpected root element.");
		}

		return rootpackage;

	}

	public I_Workflow parseFile(File xpdlFile) throws VelnonexException {

		this.xmlDoc = XmlUtil.getDocumentThrowing(xpdlFile);

		// The report, processedElements, attachedEvents and the id maps are cleared so state from
		// an earlier file does not affect this run.
		this.getReport().clear();
		this.processedElements.clear();
		this.attachedEvents.clear();
		this.moduleElementMap.clear();
		this.elementModuleMap.clear();

		Element rootpackage = getRootPackage(xpdlFile);

		String workflowName = rootpackage.attributeValue("Name", "");
		if(StringUtil.isNotSet(workflowName)) {
			workflowName = getWorkflowName(xpdlFile);
		}
		// The workflow must exist before the factories are created, because the flow factory keeps
		// a reference to it.
		this.newWorkflow = new DefaultWorkflow(workflowName);
		this.newWorkflow.setType("bpd");
		this.newWorkflow.setGroup(new DefaultWorkflowGroup(GROUP_NAME, "bpd"));

		// This also sets the namespace used by getNamespace() and the queries, so it must come
		// before any factory work.
		this.checkXpdlVersionValidity();

		this.initialiseModuleFactories();

		this.createPoolModules();
		this.myArtifactFactory.createArtifactModules(this.xmlDoc, this.newWorkflow, this.moduleElementMap, this.elementModuleMap);

		for (XPDLModuleSave moduleSave : this.attachedEvents) {
				I_WorkflowModule newModule = moduleSave.getModule();
				I_WorkflowModule parentModule = moduleSave.getParentModule();
				Element activityElement = moduleSave.getElement();
				setModuleSizeAndPosition(activityElement, newModule, parentModule, this.elementModuleMap, this.newWorkflow);
		}


		// Three separate passes add all sequence flows first, then all message flows, then all
		// associations.
		for(I_WorkflowModule module : this.newWorkflow.getModules()) {
			this.myFlowFactory.addSequenceFlows(module, rootpackage);
		}
		for(I_WorkflowModule module : this.newWorkflow.getModules()) {
			this.myFlowFactory.addMessageFlows(module, rootpackage);
		}
		for(I_WorkflowModule module : this.newWorkflow.getModules()) {
			this.myFlowFactory.addAssociation(module, rootpackage);
		}

		return this.newWorkflow;
	}

	/**
	 * Initialises all attached factories with the current report and arrangement settings
	 */
	private void initialiseModuleFactories() {
		Tracer.info("Initialising module factories with following settings");

		final XPDLConversionSettings settings = this.getConversionSettings();
		settings.print(new PrintWriter(Tracer.getDebugStream()));

		// The maps are passed as shared instances, so the factories see entries added later during
		// conversion.
		this.myPoolFactory = new XPDLPoolModuleFactory(settings, this.elementModuleMap);
		this.myGatewayFactory = new XPDLGatewayFactory(settings);
		this.myTaskFactory = new XPDLTaskFactory(settings);
		this.myEventFactory = new XPDLEventModuleFactory(settings);
		this.myArtifactFactory = new XPDLArtifactModuleFactory(settings);
		this.myFlowFactory = new XPDLFlowFactory(this.newWorkflow, this.moduleElementMap, this.elementModuleMap);
        // The factories get the report that parseFile just cleared.
        this.setReport();
    }


	/**
	 * This requires initialiseModuleFactories to have run, since every factory field is
	 * dereferenced.
	 */
	public void setReport(){
		final WizardProtocol report = this.getReport();
		this.myPoolFactory.setReport(report);
		this.myGatewayFactory.setReport(report);
		this.myTaskFactory.setReport(report);
		this.myEventFactory.setReport(report);
		this.myArtifactFactory.setReport(report);
		this.myFlowFactory.setReport(report);
	}


	/**
	 * build an workflowNAme from the filename
	 *
	 * @param xpdlFile
	 * @return the file name without its extension
	 */
	private String getWorkflowName(File xpdlFile){
		String fileName = xpdlFile.getName();
		// Only the last extension is removed, so "a.b.xpdl" becomes "a.b" and ".xpdl" becomes "".
		int idx = fileName.lastIndexOf(".");
		if(idx == -1) {
			return fileName;
		}
		return fileName.substring(0, idx);
	}

	/**
	 * Processes the xpdl workflow process and activities. Adds them to the
	 * specified pool module which acts as parent module.
	 *
	 * @param myPoolModule
	 * @throws VelnonexException
	 */
	private void processProcessElement(I_WorkflowModule myPoolModule)	throws VelnonexException  {
		// The pool's comment carries the Id of the WorkflowProcess to convert.
		String processRef = myPoolModule.getComment();
		String query = "/xpdl:Package/xpdl:WorkflowProcesses/xpdl:WorkflowProcess[@Id='"+processRef+"']";
		List<Node> workflowNodes = XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query);

		for (Node workflowNode : workflowNodes) {
			if(workflowNode instanceof Element){
				Element wfProcessElement = (Element) workflowNode;
				query = "./xpdl:Activities/xpdl:Activity";
				List<Node> activityNodes = XPathUtil.evaluateXPathAsNodeList(wfProcessElement, this.getNamespaceMap(), query);
				for (Node activityNode : activityNodes) {
					if(activityNode instanceof Element) {
						Element wfActivityElement = (Element) activityNode;
						convertActivity(wfActivityElement, myPoolModule);
					}
				}
			}
		}
	}

	private void setSubProcessProperties(String setID, Element activityElement, I_WorkflowModule newModule){
		MapProperty mapProperty = new MapProperty();
		mapProperty.setName("ModuleSpecific");
		checkForTransaction(activityElement, mapProperty);
		checkForAdHoc(setID, mapProperty);
		myTaskFactory.setModuleLoopType(activityElement, mapProperty);
		newModule.getProperties().setProperty(mapProperty);
	}

	/**
	 * The settings applied here are the ones initialiseModuleFactories hands to the factories in
	 * parseFile.
	 */
	public void setConversionSettingsFromFile(File xpdlFile) throws VelnonexException {
		this.xmlDoc = XmlUtil.getDocumentThrowing(xpdlFile);

		this.getRootPackage(xpdlFile);

		this.checkXpdlVersionValidity();

		this.applySettings( this.determineVendor() );
	}

	/**
	 * Applies the vendor specific conversion settings; uses the default vendor if none is given.
	 *
	 * @param vendor
	 * @throws VelnonexException
	 */
	public void applySettings(Vendor vendor) throws VelnonexException {
        Vendor v = vendor;
		// A null vendor falls back to the default vendor.
		if (v == null)
			v = Vendor.getDefaultVendor();

		this.getConversionSettings().setVendor(v);

		// Only VELNONEX and ITP read additional settings. Other vendors only set the vendor.
		if(v == Vendor.VELNONEX)
			this.readAndApplyVelnonexExtendedAttributes();
		else if(v == Vendor.ITP) {
			this.readAndApplyPageInfos();
		}
	}

	/**
	 * Reads the vendor from the package header.
	 *
	 * @return the vendor or null if no vendor is declared
	 * @throws VelnonexException
	 */
	private Vendor determineVendor() throws VelnonexException {
		String query = "/xpdl:Package/xpdl:PackageHeader/xpdl:Vendor";
		List<Node> vendorNodes = XPathUtil.evaluateXPathAsNodeList(xmlDoc, this.getNamespaceMap(), query);
		Node vendorNode = (vendorNodes == null || vendorNodes.isEmpty()) ? null : vendorNodes.get(0);

		if(vendorNode != null){
			// The text of the first Vendor element is mapped by its code.
			String vendor = vendorNode.getText();
			return Vendor.getByCode(vendor);
		} else {
			return null;
		}
	}
}
