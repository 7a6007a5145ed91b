package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.workflow.GlobalVariableName;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML dump of IBIS workflows and groups.
 */
public class IBISWorkflowXMLReader {

    private static final IBISTracer Tracer =
        IBISTracer.getTracer(IBISWorkflowXMLReader.class);

    private static final String ELEMENTNAME_IBISWORKFLOW = "IBISWorkflow";

    private final String user;
    private final String userDir;
    private final String tagName;

    private final WorkflowParsingErrorHandler workflowParsingErrorHandler;

    /**
     * Only parseIBISWorkflowElement sets this, and only ever to true. It stays true across later
     * calls on the same instance unless setContainsBPELWorkFlows resets it.
     */
    private boolean containsBPELWorkFlows;

    /**
     * @param user
     * @param userDir
     * @param tagName
     */
    public IBISWorkflowXMLReader(String user, String userDir, String tagName) {
        // With no error handler, failures on single workflows are only traced.
        this(user, userDir, tagName, null);
    }

    /**
     * @param user
     * @param userDir
     * @param tagName
     * @param errorHandler notified about errors while parsing single workflows
     *         (may be null)
     */
    public IBISWorkflowXMLReader(String user,
                                 String userDir,
                                 String tagName,
                                 WorkflowParsingErrorHandler errorHandler) {
        this.user = user;
        this.userDir = userDir;
        this.tagName = tagName;
        this.workflowParsingErrorHandler = errorHandler;
    }

    /**
     *
     * @param wfXMLElement
     * @return
     */
    public boolean isOldVersionIBISWorkflowElement(Element wfXMLElement) {
        if (! ELEMENTNAME_IBISWORKFLOW.equals(wfXMLElement.getNodeName())) {
            throw new IllegalArgumentException("Given element must be an '" +
                    ELEMENTNAME_IBISWORKFLOW + "' element");
        }

        // Any version other than exactly "5.3" counts as old, including a missing attribute, which
        // DOM reports as an empty string. "5.3" is the version that IBISWorkflowXMLWriter stamps
        // on its root element, so the writer's output is never migrated.
        return !"5.3".equals(wfXMLElement.getAttribute("version"));
    }

    /**
     *
     * @param wfXMLElement
     * @return
     * @throws VelnonexException
     */
    public Element migrateOldVersionIBISWorkflowElement(Element wfXMLElement) throws VelnonexException {
        if (! ELEMENTNAME_IBISWORKFLOW.equals(wfXMLElement.getNodeName())) {
            throw new IllegalArgumentException("Given element must be an '" +
                    ELEMENTNAME_IBISWORKFLOW + "' element");
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("migrateOldVersionIBISWorkflowElement");
        }

        // The migration is a round trip: the element is converted to dom4j and read into the
        // workflow model, then written back in the current format to memory.
        DefaultWorkflowsReader wfReader = new DefaultWorkflowsReader();
        I_Workflows wfs = wfReader.read(XmlW3CUtil.convertToDOM4j(wfXMLElement, true));

        DefaultWorkflowsWriter wfWriter = new DefaultWorkflowsWriter();
        FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
        wfWriter.write(wfs, fbaos);

        // The written bytes are parsed again with Xerces, so the returned element belongs to a new
        // Document, not to the caller's one.
        InputSource inputSource = new InputSource(fbaos.getInputStream());
        DOMParser parser = new DOMParser();
        try {
            parser.parse(inputSource);
        } catch (Exception e) {
            // Only parse failures are wrapped here; the reader and writer calls above throw on
            // their own.
            throw new VelnonexException("error parsing workflows", e);
        }
        return parser.getDocument().getDocumentElement();
    }

    /**
     * Reads all fields from an Element and returns them as a WorkflowData
     * object.
     *
     * <p>
     * Note: The expected XML structure is that produced by
     *       {@link IBISWorkflowXMLWriter#writeWithSingleWorkflow(WorkflowData)}
     *
     * @param ibisWorkflowElement
     * @return The data read from the XML-element
     */
    public static WorkflowData parseIBISWorkflowDocumentWithSingleWorkflow(
            Element ibisWorkflowElement) throws Exception {
        // A null user name means the user is taken from the workflow element itself.
        return parseIBISWorkflowDocumentWithSingleWorkflow(
                ibisWorkflowElement,
                null);
    }


    /**
     * Reads all fields from an Element and returns them as a WorkflowData
     * object.
     *
     * <p>
     * Note: The expected XML structure is that produced by
     *       {@link IBISWorkflowXMLWriter#writeWithSingleWorkflow(WorkflowData)}
     *
     * @param ibisWorkflowElement
     * @param userName user name to use for workflow (overwrites user loaded
     *         from element) . Set null to look for user in element.
     * @return The data read from the XML-element
     */
    public static WorkflowData parseIBISWorkflowDocumentWithSingleWorkflow(
            Element ibisWorkflowElement, String userName) throws Exception {
        // check enclosing elements:
        Element workflowsElement =
            XmlW3CUtil.getElementByName(ibisWorkflowElement,
                                        IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWS);
        // Expects the path IBISWorkflow > Workflows > WorkflowGroup > Workflow, as built by
        // IBISWorkflowXMLWriter.writeWithSingleWorkflow.
        Element wfGroupElement =
            XmlW3CUtil.getElementByName(workflowsElement,
                    IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUP);
        String wfGroupName = XmlW3CUtil.getElementTextByName(
                wfGroupElement,
                IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAME);

        Element workflowElement =
            XmlW3CUtil.getElementByName(wfGroupElement,
                    "Workflow");
        // This reader gets no user directory or tag name.
        WorkflowDataReader workflowDataReader = new WorkflowDataReader(userName, null, null);
        // writeWithSingleWorkflow always writes the user element, so its output can be read back
        // with a null user name.
        if (StringUtil.isNotSet(userName)) {
            // No user name given: expect the user or user group name
            // element within the workflow element
            workflowDataReader.setExpectUserOrUserGroupNameElement(true);
        }
        return workflowDataReader.parseWorkflowElement(workflowElement, wfGroupName);
    }

    /**
     * Reads the workflows and workflow groups from the given Document.
     *
     * @param wfXMLDocument The Document parsed from the XML-file
     * @return
     *         The parsed workflows, workflow groups and global variables
     * @throws VelnonexException
     */
    public WorkflowsAndGroupsContainer parseIBISWorkflowDocument(
            Document wfXMLDocument) throws VelnonexException {

        return parseIBISWorkflowElement(wfXMLDocument.getDocumentElement());
    }

    /**
     * Reads the workflows and workflow groups from the given Element.
     * Old versions of the element are migrated first.
     *
     * @param wfXMLElementParam The Element with tag name
     *         {@link #ELEMENTNAME_IBISWORKFLOW}.
     *
     * @throws VelnonexException
     */
    public WorkflowsAndGroupsContainer parseIBISWorkflowElement(Element wfXMLElementParam)
        throws VelnonexException {
        if (! ELEMENTNAME_IBISWORKFLOW.equals(wfXMLElementParam.getNodeName())) {
            throw new IllegalArgumentException("Given element must be an '" +
                    ELEMENTNAME_IBISWORKFLOW + "' element");
        }
        // migrate old version of XML element, if necessary:
        Element wfXMLElement = wfXMLElementParam;
        // From here on every lookup uses the migrated element, never the parameter.
        if (isOldVersionIBISWorkflowElement(wfXMLElement)) {
            wfXMLElement = migrateOldVersionIBISWorkflowElement(wfXMLElement);
        }
        // Both parsers are created once per call and reused for every group and workflow.
        WorkflowGroupDataReader wfGroupDataParser =
            new WorkflowGroupDataReader(user);
        WorkflowDataReader wfDataParser = new WorkflowDataReader(user, userDir, tagName);
        WorkflowsAndGroupsContainer parsedWorkflowsAndGroups = new WorkflowsAndGroupsContainer();

        // find the workflow-groups:

        for (Element workflowGroupElement : getWorkflowGroupElements(wfXMLElement)) {

            String workflowGroupName =
                XmlW3CUtil.getElementTextByName(workflowGroupElement,
                        IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAME);
            // parse WorkflowGroupElement and add to WFs and WFGroups:
            WorkflowGroupData wfGroupData = wfGroupDataParser
                    .parseWorkflowGroupElement(workflowGroupElement);
            // The group is added before its workflows are parsed, so it appears even if every
            // workflow in it fails or is skipped.
            parsedWorkflowsAndGroups.addWorkflowGroup(wfGroupData);

            // find the workflows in the workflow-group:
            for (Element workflowElement : XmlW3CUtil
                    .getElementsByName(workflowGroupElement,
                            "Workflow")) {
                // The name is read outside the try so the error handler can still report which
                // workflow failed.
                String workflowName =
                    XmlW3CUtil.getElementTextByName(workflowElement,
                            "WorkflowName");

                //parse each Workflow-element to WorkFlowData
                try{
                    // Everything below runs inside a catch of Throwable. One broken workflow, even
                    // one that throws an Error, is reported and the loop moves on to the next.
                    WorkflowData wfData = wfDataParser.parseWorkflowElement(workflowElement, workflowGroupName);

                    // soamap and bpel workflows are left out of the result, together with their
                    // global variables; only bpel sets the flag.
                    if ("soamap".equals(wfData.getWorkflowType()) || "bpel".equals(wfData.getWorkflowType())){
                        if ("bpel".equals(wfData.getWorkflowType()))
                            setContainsBPELWorkFlows(true);
                        continue;
                    }

                    parsedWorkflowsAndGroups.addWorkflow(wfData);
                    // If no group with this workflow's group identifier was registered, one is
                    // built from the enclosing group name, the reader's user and the workflow's
                    // type.
                    if (parsedWorkflowsAndGroups.getWorkflowGroup(wfData.getWorkflowGroupIdentifier())==null){
                        WorkflowGroupData newWfGroupData = new WorkflowGroupData(workflowGroupName, user, wfData.getWorkflowType(), null);
                        parsedWorkflowsAndGroups.addWorkflowGroup(newWfGroupData);
                    }
                    // Global variables are collected in the global variable map
                    for (VariableDefinition varDef : wfData.getVariableDefinitions().getVariableDefinitionsList()) {
                        if (varDef.isGlobalVariable()) {
                            // Each global variable becomes a separate GlobalVariableDefinition in
                            // the container, keyed by its plain name across all groups.
                            GlobalVariableDefinition globalVariableDefinition = new GlobalVariableDefinition(
                                    new GlobalVariableName(varDef.getName()), varDef.getVariableType(),
                                    varDef.getComment());
                            globalVariableDefinition.setHasFixedValue(varDef.isFixedValue());
                            // The casts assume every global variable is a
                            // WorkflowVariableDefinition. Any other type throws
                            // ClassCastException, which the catch below reports for this workflow.
                            globalVariableDefinition
                                    .setDefaultValue(((WorkflowVariableDefinition) varDef).getDefaultValue());
                            globalVariableDefinition.setGlobalVariable(true);
                            globalVariableDefinition.setRestrictedByWFG(((WorkflowVariableDefinition) varDef)
                                    .isRestrictedByWFG());
                            // Without its own group name, the variable takes the group of the
                            // workflow that defines it.
                            if (StringUtil.isNotSet(((WorkflowVariableDefinition) varDef).getWorkFlowGroupName())) {
                                globalVariableDefinition.setWorkFlowGroupName(wfData.getWorkflowGroupName());
                            } else {
                                globalVariableDefinition.setWorkFlowGroupName(((WorkflowVariableDefinition) varDef)
                                        .getWorkFlowGroupName());
                            }
                            // setUsedInModulesNames is called once for each module name.
                            for (String usedInModuleName : ((WorkflowVariableDefinition) varDef)
                                    .getUsedInModulesNames()) {
                                globalVariableDefinition.setUsedInModulesNames(usedInModuleName);
                            }
                            parsedWorkflowsAndGroups.getGlobalVariableDataMap().put(varDef.getName(), globalVariableDefinition);
                        }
                    }
                } catch (Throwable t) {
                    Tracer.error(t);
                    if (workflowParsingErrorHandler != null)
                        workflowParsingErrorHandler.errorOccurred(t, workflowName);
                }
            }
        }

        return parsedWorkflowsAndGroups;
    }

    /**
     * Returns an empty list when no Workflows element exists.
     */
    private static List<Element> getWorkflowGroupElements(Element parentNode) {
        List<Element> wfGroupElementsListToAddTo = new ArrayList<Element>();
        addWorkflowGroupElementsToList(parentNode, wfGroupElementsListToAddTo);
        return wfGroupElementsListToAddTo;
    }

    /**
     * Descends only through element children until an element named Workflows is found (compared
     * ignoring case). Of that element it takes only the direct children named WorkflowGroup,
     * ignoring case. Text nodes are named "#text" and never match.
     */
    private static void addWorkflowGroupElementsToList(Element parentNode,
                List<Element> wfGroupElementsListToAddTo) {
        NodeList parentNodeChildNodesList = parentNode.getChildNodes();
        if (parentNode.getNodeName().equalsIgnoreCase(IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWS)) {
            for (int i = 0; i < parentNodeChildNodesList.getLength(); i ++) {
                Node tmpNode = parentNodeChildNodesList.item(i);
                if (tmpNode.getNodeName().equalsIgnoreCase(IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUP)) {
                    wfGroupElementsListToAddTo.add((Element) tmpNode);
                }
            }
        } else {
            for (int i = 0; i < parentNodeChildNodesList.getLength(); i ++) {
                Node childNode = parentNodeChildNodesList.item(i);
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                addWorkflowGroupElementsToList((Element) childNode, wfGroupElementsListToAddTo);
            }
        }
    }

    /**
     * Reads all Property elements that are child elements of the given
     * element and builds a corresponding Hashtable.
     * @param mapPropertyElement an Element whose child nodes are searched for
     *          Property elements
     * @return a Map with the Property values
     */
    public static Hashtable<String, String> parsePropertySubElementsAsMap(Element mapPropertyElement) {
        // Hashtable rejects null keys and values, so entries with a missing name or value are
        // dropped below instead of being put.
        Hashtable<String, String> mapToReturn = new Hashtable<String, String>();

        // A null or childless element yields an empty map, never null.
        if (mapPropertyElement == null) {
            return mapToReturn;
        } else if (mapPropertyElement.getFirstChild() == null) {
            // no Property elements found
            return mapToReturn;
        }

        NodeList spList = mapPropertyElement.getChildNodes();
        for (int cnt = 0; cnt < spList.getLength(); cnt++) {
            Node spNode = spList.item(cnt);
            // Children not named Property (ignoring case) are skipped. A repeated name keeps the
            // last value.
            if (spNode.getNodeName().equalsIgnoreCase("Property")) {
                // get name attribute
                String pName = null;
                NamedNodeMap pNameMap = spNode.getAttributes();
                Node nameNode = pNameMap.getNamedItem("name");
                if (nameNode != null)
                    pName = nameNode.getNodeValue();
                // get value from text node within the Property element
                String pValue = null;
                // Only the first child's value is used. <Property name="a">x</Property> gives a=x.
                // An empty Property, or one whose first child is an element (node value null), is
                // skipped.
                if (spNode.getFirstChild() != null)
                    pValue = spNode.getFirstChild().getNodeValue();
                if ((pName != null) && (pValue != null))
                    mapToReturn.put(pName, pValue);
            }
        }
        return mapToReturn;
    }

    /**
     * An instance of this class can be used to handle workflow parsing errors
     * at some point when the error occurs.
     */
    public abstract static class WorkflowParsingErrorHandler {
        /**
         * Will be called if an error occurs during parsing a workflow.
         * @param t Occurred exception or error
         * @param workflowName The name of the workflow that we tried to parse
         *         when the error occurred.
         */
        public abstract void errorOccurred(Throwable t, String workflowName);
    }

    /**
     * True once any bpel workflow was skipped by parseIBISWorkflowElement on this instance.
     */
    public boolean isContainsBPELWorkFlows() {
        return containsBPELWorkFlows;
    }

    public void setContainsBPELWorkFlows(boolean containsELWorkFlows) {
        this.containsBPELWorkFlows = containsELWorkFlows;
    }

}
