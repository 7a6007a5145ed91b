/*
 * Builds a W3C DOM report of version histories for workflows and global modules and returns it
 * serialized as bytes. The root VersionInformation element holds a Workflows element and a Modules
 * element. Workflows holds one WorkflowGroup per group name, with that group's workflows sorted by
 * name; Modules holds one Module per map entry. Every Workflow and Module element holds one
 * Version child per entry of its VersionHistory. Building the workflow part removes entries from
 * the workflow map passed in, so the caller's map loses entries during the call.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Takes a VersionHistory, prepares it and outputs it as XML (W3C DOM Structure).
 * 
 */
public class IBISVersionHistoryXMLWriter {
	
	//Initializing Tracer
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISVersionHistoryXMLWriter.class );
	
	//ElementNames
	public static final String ELEMENTNAME_VERSION_INFORMATION = "VersionInformation";
	public static final String ELEMENTNAME_WORKFLOWS 		  = "Workflows";
	public static final String ELEMENTNAME_MODULES            = "Modules";
	
	public static final String ELEMENTNAME_WORKFLOW           = "Workflow";
	public static final String ELEMENTNAME_MODULE             = "Module";
	
	//AttributeNames
	public static final String ELEMENTNAME_NAME               = "Name";
	/**
	 * Despite the ELEMENTNAME prefix, Name and Type are set as attributes. Name goes on
	 * WorkflowGroup, Workflow and Module, and Type on Workflow and Module, each only when its
	 * value is set.
	 */
	public static final String ELEMENTNAME_TYPE               = "Type";
    /**
     * Unlike its neighbours in this block, this is an element name, used for the grouping element
     * placed under Workflows.
     */
    public static final String ELEMENTNAME_WORKFLOWGROUP = "WorkflowGroup";

	/**
	 * Sizes are logged before building because building the workflow part removes entries from
	 * workflowVersionHistory. The whole document is built in memory and written into a
	 * ByteArrayOutputStream, so the returned array is the complete serialized XML.
	 */
	public byte[] writeVersionHistoryAsXMLByteArray(Map<WorkflowData, VersionHistory> workflowVersionHistory, Map<GlobalModuleData, VersionHistory> moduleVersionHistory) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeVersionHistoryAsXMLByteArray ---> workflowVersionHistory.size()=" + workflowVersionHistory.size() + ", moduleVersionHistory.size()=" + moduleVersionHistory.size());
		}
		
		Document versionsXmlDocument = writeVersionHistoryAsXMLDocument(workflowVersionHistory, moduleVersionHistory);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		IBISFileHandler.writeDefaultXMLUTF8(versionsXmlDocument, baos, true);

		return baos.toByteArray();
	}
	
	
	private Document writeVersionHistoryAsXMLDocument(Map<WorkflowData, VersionHistory> workflowVersionHistory, Map<GlobalModuleData, VersionHistory> moduleVersionHistory)  {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeVersionHistoryAsXMLDocument ---> workflowVersionHistory.size()=" + workflowVersionHistory.size() +". moduleVersionHistory.size()="+moduleVersionHistory.size());
		}
		
		// The root must be created first and only once, since a DOM document accepts a single
		// document element. Workflows is appended before Modules, which fixes their order in the
		// output.
		Document document = new DocumentImpl();
		//Creating RootElement for VersionInformation
		Element versionsElement = createVersionInformationElement(document);		
		//Creating Workflows Element for Workflows
		Element workflowsHeaderElement = createWorkflowsElement(document, versionsElement);
		//Creating Modules Element for Modules
		Element modulesHeaderElement = createModulesElement(document, versionsElement);
		
		//Writing WFVersions attached to WF
		writeWorkflowVersionHistoryAsXMLDocument(document, workflowsHeaderElement, workflowVersionHistory);
				
		//Writing ModVersions attached to Mod
		writeModuleVersionHistoryAsXMLDocument(document, modulesHeaderElement, moduleVersionHistory);
		
		return document;
	}


    private static void writeWorkflowVersionHistoryAsXMLDocument(Document document, Element headerElement, Map<WorkflowData, VersionHistory> workflowVersionHistory) {
        List<String> alreadyAddedWorkflowGroups = new ArrayList<String>();
        // A raw Iterator over the entries lets the loop call it.remove() on the current entry.
        // Each outer step handles the first entry whose group has not been seen yet; entries of
        // groups already seen are skipped and stay in the map.
        Iterator it = workflowVersionHistory.entrySet().iterator();
        while(it.hasNext()){

            Map.Entry pair =(Map.Entry)it.next(); //WorkflowData
            WorkflowData wfDataOfFirstRemainingWorkflow = (WorkflowData) pair.getKey();
            String wfGroupName = wfDataOfFirstRemainingWorkflow.getWorkflowGroupName();

            //check if we had already placed the workflows of this specific group
            if (alreadyAddedWorkflowGroups.contains(wfGroupName) == false) {
                alreadyAddedWorkflowGroups.add(wfGroupName);

                // The type of this first entry is a second filter: only workflows matching both
                // its group name and this type are written into the group element.
                String wfGroupWFType = wfDataOfFirstRemainingWorkflow.getWorkflowType();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("writeWorkflowVersionHistoryAsXMLDocument: Adding element for group '" + wfGroupName);
                }
                Element wfGroupElement = createWorkflowGroupElement(document, wfGroupName);    //creating WorkflowGroup Element
                headerElement.appendChild(wfGroupElement);

                // A TreeMap keyed by workflow name orders the group's workflows by case-sensitive
                // String order, so names Beta, alpha and Alpha come out as Alpha, Beta, alpha. Two
                // workflows with the same name overwrite each other, and only the last one put is
                // written.
                TreeMap<String, WorkflowData> sortedWorkflowsWithWFGroup = new TreeMap<String, WorkflowData>();
                // The whole key set is scanned again for every new group, so the work grows with
                // the number of groups times the number of workflows.
                for (WorkflowData workflowData : workflowVersionHistory.keySet()) {
                    if (workflowData.getWorkflowGroupName().equals(wfGroupName) && workflowData.getWorkflowType().equals(wfGroupWFType)) {
                        sortedWorkflowsWithWFGroup.put(workflowData.getWorkflowName(), workflowData);
                    }
                }

                for (String wfNameInLoop : sortedWorkflowsWithWFGroup.keySet()) {
                    WorkflowData wfData = sortedWorkflowsWithWFGroup.get(wfNameInLoop);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("writeWorkflowVersionHistoryAsXMLDocument: Adding element for workflow '" + wfNameInLoop + "'");
                    }
                    // The version history is looked up again in the map. This works because the
                    // current entry is removed only after this loop finishes.
                    Element workflowElement = createWorkflowElementWithVersions(document, wfData, workflowVersionHistory.get(wfData));        //creating Workflow Element with Versions
                    wfGroupElement.appendChild(workflowElement);
                }

                // Removing the group's first entry only after the inner loop keeps its history
                // reachable by the get call above. This removal changes the map the caller passed
                // in.
                it.remove();
            }
        }
    }


	private static void writeModuleVersionHistoryAsXMLDocument(Document document, Element headerElement, Map<GlobalModuleData, VersionHistory> moduleDataVersionHistory) {
		// Modules are neither grouped nor sorted; they appear in whatever order the map iterates,
		// for example insertion order for a LinkedHashMap. This map is not modified.
		Iterator it = moduleDataVersionHistory.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry pair =(Map.Entry)it.next();
			GlobalModuleData moduleData = (GlobalModuleData) pair.getKey();
			String moduleName = moduleData.getModuleName();
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("writeModuleVersionHistoryAsXMLDocument: Adding element for module '" + moduleName);	
			}
			
			Element moduleElement = createModuleElementWithVersions(document, moduleData, moduleDataVersionHistory.get(moduleData));		//creating Module Element with Versions
			headerElement.appendChild(moduleElement);
		}
	}



    /**
     * Appends the root straight to the document. A second call on the same document would throw a
     * DOMException, because only one document element is allowed.
     */
    private static Element createVersionInformationElement(Document document){
		Element rootNode = document.createElement(ELEMENTNAME_VERSION_INFORMATION);
		
		document.appendChild(rootNode);
		
		return rootNode;
	}
	
	
	private static Element createWorkflowsElement(Document document, Element rootNode){
		Element subrootNode = document.createElement(ELEMENTNAME_WORKFLOWS);
		
		rootNode.appendChild(subrootNode);
		
		return subrootNode;
	}
	
	
	private static Element createModulesElement(Document document, Element rootNode){
		Element subrootNode = document.createElement(ELEMENTNAME_MODULES);
		
		rootNode.appendChild(subrootNode);
		
		return subrootNode;
	}
	
	
	/**
	 * Creates a WorkflowGroup Element, carrying the group name if it is set.
	 * The caller appends it to its parent.
	 */
	private static Element createWorkflowGroupElement(Document document, String groupName) {
        // With an unset name, the group element is still created, just without a Name attribute.
        Element wfGroupElement = document.createElement(ELEMENTNAME_WORKFLOWGROUP);

        if (StringUtil.isSet(groupName)) {
            wfGroupElement.setAttribute(ELEMENTNAME_NAME, groupName);
        }
        return wfGroupElement;
    }
	
	
	/**
	 * Create a new Workflow Node, of name ELEMENTNAME_WORKFLOW, containing
	 * all VersionInformation for this workflow.
	 */
	private static Element createWorkflowElementWithVersions(Document document, WorkflowData wfData, VersionHistory versionHistory) {
		Element workflowElement = document.createElement(ELEMENTNAME_WORKFLOW);
		if (StringUtil.isSet(wfData.getWorkflowName())) {
			workflowElement.setAttribute(ELEMENTNAME_NAME, wfData.getWorkflowName());
		}
		if (StringUtil.isSet(wfData.getWorkflowType())) {
			workflowElement.setAttribute(ELEMENTNAME_TYPE, wfData.getWorkflowType());
		}
		
		// Adds one Version child per entry, in the order returned by getVersions.
		for (Version version : versionHistory.getVersions()) {
			Element wfVersions = createVersionElement(document, version);
			workflowElement.appendChild(wfVersions);
		}
		
		return workflowElement;
	}
	
	
	/**
	 * Create a new Module Node, of name ELEMENTNAME_MODULE, containing
	 * all VersionInformation for this module.
	 */
	private static Element createModuleElementWithVersions(Document document,	GlobalModuleData moduleData, VersionHistory versionHistory) {
		Element moduleElement = document.createElement(ELEMENTNAME_MODULE);
		if (StringUtil.isSet(moduleData.getModuleName())) {
			moduleElement.setAttribute(ELEMENTNAME_NAME, moduleData.getModuleName());
		}
		if (StringUtil.isSet(moduleData.getModuleType2())) {
			moduleElement.setAttribute(ELEMENTNAME_TYPE, moduleData.getModuleType2());
		}

		for (Version version : versionHistory.getVersions()) {
			Element moduleVersions = createVersionElement(document, version);
			moduleElement.appendChild(moduleVersions);
		}
		
		return moduleElement;
	}
		
	
	
	
	private static Element createVersionElement(Document document, Version version) {
		Element versionNode = document.createElement("Version");
		
		// The version string goes into a child named versionNode, as the literal shows. The
		// remaining fields follow in a fixed order, each passed through the same helper as the
		// version string.
		XmlW3CUtil.addNewElementIfTextIsSet(versionNode, "versionNode", version.getVersion());
		XmlW3CUtil.addNewElementIfTextIsSet(versionNode, "CheckinUser", version.getCheckInUser());
		XmlW3CUtil.addNewElementIfTextIsSet(versionNode, "CheckinComment", version.getCheckInComment());
		XmlW3CUtil.addNewElementIfTextIsSet(versionNode, "DateTime", version.getCheckInDateTime());
		XmlW3CUtil.addNewElementIfTextIsSet(versionNode, "UserComment", version.getUserComment());
		
		List<String> tags = version.getTags();
		// The Tags element is created only for a non-null, non-empty list, so versions without
		// tags get no empty Tags element. Each tag string goes through the same helper as the
		// fields above.
		if (tags != null && !tags.isEmpty()) {
			Element tagsNode = document.createElement("Tags");
			for (String tagName : tags) {
				XmlW3CUtil.addNewElementIfTextIsSet(tagsNode, "Tag", tagName);
			}
			versionNode.appendChild(tagsNode);
		}
		
		return versionNode;
	}
	
	
}
