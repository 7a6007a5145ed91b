package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds IBISWorkflow documents stamped with version "5.3", which IBISWorkflowXMLReader reads
 * without migration.
 */
public class IBISWorkflowXMLWriter {

    private static final IBISTracer Tracer =
        IBISTracer.getTracer(IBISWorkflowXMLWriter.class);

    public static final String ELEMENTNAME_IBIS_WORKFLOW = "IBISWorkflow";
    public static final String ELEMENTNAME_WORKFLOWS = "Workflows";
    public static final String ELEMENTNAME_WORKFLOWGROUP = "WorkflowGroup";
    public static final String ELEMENTNAME_WORKFLOWGROUPNAME = "WorkflowGroupName";
    public static final String ELEMENTNAME_WORKFLOWGROUPNAMES = "WorkflowGroupNames";

    /**
     * May be null. Then groups missing from the group table are not requested from the engine.
     */
    private final IBISWorkflowEngine ibisWorkflowEngine;

    /**
     * Passed on to the {@link WorkflowDataWriter}: whether the user or
     * user group name element is written for each workflow.
     */
    private boolean writeUserOrUserGroupNameElement;

    public IBISWorkflowXMLWriter(IBISWorkflowEngine ibisWorkflowEngine) {
        this.ibisWorkflowEngine = ibisWorkflowEngine;
    }

    public void setWriteUserOrUserGroupNameElement(boolean writeElement) {
        writeUserOrUserGroupNameElement = writeElement;
    }

    /**
     * Writes all fields of the given WorkflowData to a new Document.
     * Note: The expected XML structure is that read by
     *       {@link IBISWorkflowXMLReader#parseIBISWorkflowDocumentWithSingleWorkflow(Element)}
     */
    public static Document writeWithSingleWorkflow(WorkflowData workflowData)
    {
        // Needs no engine. The group element gets only the group name, and the user element is
        // always written so the reader can be called with a null user name.
        Document document = new DocumentImpl();
        Element workflowsElement = createIBISWorkflowWorkflowsElement(document);
        Element wfGroupElement = XmlW3CUtil.addNewElement(workflowsElement, ELEMENTNAME_WORKFLOWGROUP);
        // The group name element is left out when the name is not set.
        XmlW3CUtil.addNewElementIfTextIsSet(wfGroupElement, ELEMENTNAME_WORKFLOWGROUPNAME, workflowData.getWorkflowGroupName());
        WorkflowDataWriter workflowDataWriter = new WorkflowDataWriter();
        workflowDataWriter.setWriteUserOrUserGroupNameElement(true);
        Element workflowElement = workflowDataWriter.writeToElement(document, workflowData);
        wfGroupElement.appendChild(workflowElement);
        return document;
    }

    /**
     * Write a single workflow and its group.
     * <p>
     * This method produces a full XML document with
     * <ul>
     *   <li>the enclosing element (of type
     *     {@link #ELEMENTNAME_IBIS_WORKFLOW})</li>
     *   <li>the enclosing elements for all workflows and workflow groups,
     *       (i.e. {@link #ELEMENTNAME_WORKFLOWS} and
     *       {@link #ELEMENTNAME_WORKFLOWGROUP})</li>
     * </ul>
     */
    public Document writeSingleWorkflowAsXMLDocument(
            WorkflowData workflowData, WorkflowGroupData wfGroupData) {
        // Unlike writeWithSingleWorkflow, this writes the full group data, and the user element
        // follows setWriteUserOrUserGroupNameElement.
        Document document = new DocumentImpl();

        Element workflowsElement = createIBISWorkflowWorkflowsElement(document);
        // add wf group data:
        Element wfGroupElement = wfGroupData.asElement(document);
        workflowsElement.appendChild(wfGroupElement);
        // add wf:
        WorkflowDataWriter workflowDataWriter = new WorkflowDataWriter();
        workflowDataWriter.setWriteUserOrUserGroupNameElement(
                this.writeUserOrUserGroupNameElement);
        Element workflowElement =
            workflowDataWriter.writeToElement(document,
                    workflowData);
        wfGroupElement.appendChild(workflowElement);

        return document;
    }

    /**
     * Parses each string as XML and moves all its WorkflowGroup elements, at any depth and matched
     * by exact name, under one shared Workflows element. The order follows the list, then document
     * order. Groups with the same name from different inputs are not merged.
     */
    public Document mergeAllWorkflowsandWorkflowGroups(List<String> workflows) throws VelnonexException {

        Document document = new DocumentImpl();

        Element workflowsElement = createIBISWorkflowWorkflowsElement(document);
        for(String workflow : workflows){
            try {
                Document xmlDoc = XmlW3CUtil.getDocument(workflow);
                NodeList  nodeList = xmlDoc.getDocumentElement().getElementsByTagName(ELEMENTNAME_WORKFLOWGROUP);
                  // The length is taken once, because the live list shrinks with every adoption.
                  int length = nodeList.getLength();
                  // the node list is live: each adopted node leaves it, so item(0) is always the next one
                  for(int i=0; i<length; i++){
                      Node node = nodeList.item(0);
                      // A node from another Document cannot be appended directly. adoptNode moves
                      // it over and detaches it from its source document.
                      document.adoptNode(node);
                      workflowsElement.appendChild((Element)node);
                  }
            } catch (IOException e) {
                // Only the message is kept; the cause is not passed on.
                throw new VelnonexException(e.getMessage());
            }catch (SAXException e) {
                throw new VelnonexException(e.getMessage());
            }
        }
        return document;
    }

    public Document writeWorkflowsAsXMLDocument(
            WorkflowsAndGroupsContainer workflowsContainer) {
        // copies, because the workflow table is emptied while writing:
        Map<String, WorkflowData> workflowTable =
                new HashMap<String, WorkflowData>(workflowsContainer.getWorkflowsMap());


        Map<String, WorkflowGroupData> workflowGroupDataTable =
            new HashMap<String, WorkflowGroupData>(workflowsContainer.getWorkflowGroupsMap());

        return  writeWorkflowsAsXMLDocument(workflowTable, workflowGroupDataTable);
    }

    /**
     * Writes the given workflows to a Document grouped by their workflow groups.
     * <p>NOTE: If workflow groups are not contained in <code>workflowGroupDataTable</code>,
     *       then they are requested from the workflow engine.
     * @param workflowTable all workflows will be removed from this table
     *         while they are written! Should be a modifiable copy.
     * @param workflowGroupDataTable will not be modified
     */
    public Document writeWorkflowsAsXMLDocument(
            Map<String, WorkflowData> workflowTable,
            Map<String, WorkflowGroupData> workflowGroupDataTable) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeWorkflowAsXMLDocument ---> workflowTable.size()="
                     + workflowTable.size()
                     + ". workflowGroupDataTable.size()="
                     + workflowGroupDataTable.size());
        }
        WorkflowDataWriter workflowDataWriter = new WorkflowDataWriter();
        workflowDataWriter.setWriteUserOrUserGroupNameElement(
                this.writeUserOrUserGroupNameElement);

        Document document = new DocumentImpl();
        Element workflowsElement = createIBISWorkflowWorkflowsElement(document);
        // Each pass seeds a group from an arbitrary remaining workflow, so the group order follows
        // HashMap iteration. The seed matches its own name and type and is removed, so the loop
        // always ends. Example: A(g1,t), B(g1,t), C(g1,u) give two group elements, g1/t holding A
        // and B, and g1/u holding C.
        while (!workflowTable.isEmpty()) {
            // add the next wf group:
            WorkflowData wfDataOfFirstRemainingWorkflow = workflowTable.values().iterator().next();
            String wfGroupName = wfDataOfFirstRemainingWorkflow.getWorkflowGroupName();
            String wfGroupWFType = wfDataOfFirstRemainingWorkflow.getWorkflowType();
            String wfGroupIdentifier = wfDataOfFirstRemainingWorkflow.getWorkflowGroupIdentifier();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("writeWorkflowAsXMLDocument: Adding element for group '" + wfGroupName +
                        "'(" + wfGroupIdentifier + ")");
            }
            // The group is looked up by identifier, but its members are matched below by group
            // name and type.
            WorkflowGroupData wfGroupData = workflowGroupDataTable.get(wfGroupIdentifier);
            if (ibisWorkflowEngine != null && wfGroupData == null) {
                Tracer.debug("writeWorkflowAsXMLDocument: group '" + wfGroupIdentifier +
                        "' not defined in workflowGroupDataTable - asking WorkflowEngine...");
                wfGroupData = ibisWorkflowEngine.getOrCreateWorkflowGroupData(wfDataOfFirstRemainingWorkflow);
            }
            // add wf group data (only the group name when the group data is unknown):
            Element wfGroupElement;
            if (wfGroupData != null) {
                wfGroupElement = wfGroupData.asElement(document);
            } else {
                wfGroupElement = document.createElement(ELEMENTNAME_WORKFLOWGROUP);
                XmlW3CUtil.addNewElementIfTextIsSet(wfGroupElement, ELEMENTNAME_WORKFLOWGROUPNAME, wfGroupName);
            }
            workflowsElement.appendChild(wfGroupElement);

            // add all workflows of this wf group:
            // (inner loop is necessary, because we must remove the wfs that
            // have already been added - cannot do that while looping through
            // wf table)
            TreeSet<String> sortedWorkflowsWithWFGroup = new TreeSet<String>();
            for (String wfNameInLoop : workflowTable.keySet()) {
                WorkflowData workflowData = workflowTable.get(wfNameInLoop);
                if (workflowData.getWorkflowGroupName().equals(wfGroupName)
                        && workflowData.getWorkflowType().equals(wfGroupWFType)) {
                    sortedWorkflowsWithWFGroup.add(wfNameInLoop);
                }
            }
            // The TreeSet writes the workflows of a group sorted by name.
            for (String wfNameInLoop : sortedWorkflowsWithWFGroup) {
                WorkflowData wfData = workflowTable.get(wfNameInLoop);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("writeWorkflowAsXMLDocument: Adding element for workflow '" + wfNameInLoop + "'");
                }
                Element workflowElement = workflowDataWriter.writeToElement(
                        document,
                        wfData
                        );
                wfGroupElement.appendChild(workflowElement);


                // remove the wf:
                workflowTable.remove(wfNameInLoop);
            }
        }
        return document;
    }

    /**
     * Appends the root element to the document, so it must be called exactly once per new
     * Document.
     */
    private static Element createIBISWorkflowWorkflowsElement(
            Document document) {
        Element rootNode = document
                .createElement(ELEMENTNAME_IBIS_WORKFLOW);
        // The reader treats any other version as old and migrates it.
        rootNode.setAttribute("version", "5.3");
        document.appendChild(rootNode);
        return XmlW3CUtil.addNewElement(rootNode, ELEMENTNAME_WORKFLOWS);
    }

}
