/*
 * Answers a REST request with one workflow's process metadata as UTF-8 XML. handle takes the user,
 * an optional "lang" query parameter and the URL-decoded workflow name, and passes them to
 * getWorkflowXMLStringForBPCUser. That method loads the workflow, copies target names onto its
 * outgoing links, checks the user's roles and serializes the workflow with its group. When the
 * portal type is "Business Process Center", getLinkDiagramDetails parses that XML with dom4j and
 * adds forward and back link details taken from every diagram on the server. An empty string from
 * the loader means not found or not visible. Any failure while adding details returns the
 * unenriched XML.
 */
package com.velnonex.ibis.server.rest.process;

import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.xml.sax.InputSource;

/**
 * The ProcessMetadataRestlet provides process meta-data in an xml format for a
 * workflow.
 *
 */
public class ProcessMetadataRestlet extends AbstractVelnonexRestlet implements
        WadlDescribable {

    /**
     * Names the generic property element, both when selecting Properties and Metadata children and
     * when appending new sibling properties for pool links.
     */
    private static final String XML_ELEMENT_PROPERTY = "Property";
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ProcessMetadataRestlet.class);
    /**
     * Absolute XPath to every module of the serialized workflow. Being absolute, it selects from
     * the document root even when evaluated on an inner node.
     */
    private static final String WORKFLOW_MODULE_PATH = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow/WorkflowModule";
    /**
     * XPath to the single workflow name element. Its text identifies the current diagram when
     * matching links from other diagrams.
     */
    private static final String WORKFLOW_NAME_PATH = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow/WorkflowName";
    private static final String WORKFLOW_USER_GROUPS = "WorkflowUserGroups";
    private static final String WORKFLOW_NAME = "WorkflowName";
    private static final String WORKFLOW_LINK_ID = "WorkflowLinkId";
    private static final String WF_LINK = "WorkflowLink";
    private static final String WORKFLOW_TYPE = "WorkflowType";
    private static final String WORKFLOW_GROUP = "WorkflowGroup";
    private static final String TO_MODULE = "ToModule";
    private static final String FROM_MODULE = "FromModule";
    private static final String CONNECTION_LINK = "ConnectionLineLink";
    private static final String POOL_LINK = "poollink";
    private static final String DIAGRAM = "diagram";
    /**
     * Set to "true" on elements describing a link from another diagram into this one, so clients
     * can tell them from the diagram's own outgoing links.
     */
    private static final String IS_BACKLINK = "isBacklink";

    /*
     **************************************************
     * Inherited abstract methods
     **************************************************
     */
    @Override
    public void handle(Request req, Response resp) {
        if (ProcessMetadataRestlet.Tracer.isDebugEnabled()) {
            ProcessMetadataRestlet.Tracer.debug("handle:");
        }

        try {
            String user = null;
            // For the ProcessUserBPC and ProcessUserKeyCloak user systems the caller's name comes
            // from a "user" request header. Every other system uses the authenticated client info.
            if (ServerConfiguration.getProcessUserServerType().equals("ProcessUserBPC") ||
                    ServerConfiguration.getProcessUserServerType().equals("ProcessUserKeyCloak")) {
                user = req.getHeaders().getFirstValue("user");
            } else {
                user = req.getClientInfo().getUser().getName();
            }
            String lang= null;

            Form queryParams = req.getResourceRef().getQueryAsForm();
            // optional language used for translated names of diagrams and groups
            Parameter param;
            // Scans every query parameter. If "lang" appears more than once the last value wins.
            // If it is absent, lang stays null and the later StringUtil.isSet checks pick the
            // untranslated output.
            for (int index=0; index < queryParams.size(); index++) {
                param = queryParams.get(index);
                if (param != null && param.getName() != null && param.getName().equals("lang")) {
                    lang = param.getValue();
                }
            }
            // The workflow name is a route attribute, still URL-encoded. Decoding turns
            // "Order%20Entry" or "Order+Entry" into "Order Entry" before the emptiness check.
            String workflowName = (String) req.getAttributes().get(
                    "workflowName");

            workflowName = URLDecoder.decode(workflowName, "UTF-8");
            if (!StringUtil.isSet(workflowName)) {
                throw new VelnonexException("Invalid/empty workflow name");
            }

            /** get the workflow xml with its group **/
            String workflowPropertiesString = "";
            if (ProcessMetadataRestlet.Tracer.isDebugEnabled()) {
                ProcessMetadataRestlet.Tracer
                        .debug("Get workflow properties");
            }

            // Returns "" both for an unknown workflow and for one the user may not see. The check
            // below turns both into the same exception.
            workflowPropertiesString = getWorkflowXMLStringForBPCUser(req, user,
                    workflowName);
            if (!StringUtil.isSet(workflowPropertiesString)) {
                throw new VelnonexException("Workflow details not found for "
                        + workflowName);
            }

            // The link enrichment runs only when the portal type is exactly this string. Other
            // portals get the writer's XML unchanged.
            if ("Business Process Center".equals(ServerConfiguration.getPortalServerType())) {
                // Additional details related link diagram is added  if server type is BPC
                workflowPropertiesString = getLinkDiagramDetails(workflowPropertiesString, lang);
            }


            if (ProcessMetadataRestlet.Tracer.isDebugEnabled()) {
                ProcessMetadataRestlet.Tracer.debug("Sending response");
            }
            // Encoded as UTF-8 to match the UTF-8 document produced by the writer.
            this.setEncodedResponse(resp, new ByteArrayInputStream(
                    workflowPropertiesString.getBytes("UTF-8")),
                    MediaType.TEXT_XML);
        } catch (VelnonexException | VelnonexExternalException | UnsupportedEncodingException ex) {
            // Only these checked exceptions are logged and mapped by handleException. Unchecked
            // exceptions leave handle unhandled.
            Tracer.error(ex);
            this.handleException(ex, resp);
        }
    }

    /**
     * Returns "" when the workflow is missing or when none of the user's roles is listed on the
     * workflow or its group. Otherwise it returns the full XML document for this single workflow.
     */
    private String getWorkflowXMLStringForBPCUser(Request request, String user, String workflowNameString) throws VelnonexException, VelnonexExternalException {
        ProcessMetadataRestlet.Tracer
                .debugf("getWorkflowXMLStringForBPCUser: Workflow: %s, user=%s",
                        workflowNameString, user);
        // Looked up through the model data facade by the decoded name. The engine lookup used for
        // the links below is a separate path.
        WorkflowData workflowData = ServerComponentRegistry.getInstance()
                .getDataFacade().getModelDataFacade()
                .getWorkflowData(new WorkflowName(workflowNameString));
        if (workflowData == null) {
            ProcessMetadataRestlet.Tracer.debugf(
                    "getWorkflowXMLStringForBPCUser: workflow %s not found",
                    workflowNameString);
            return "";
        }
        /*** get workflowName  for linked diagram ***/
        for (WorkflowModuleData moduleData: workflowData.getModuleList()) {
            // Each outgoing link is resolved through the workflow engine. When the target exists,
            // the link's name becomes the target name and every per-language name is copied onto
            // it, so the writer can emit them. Links to unknown targets keep whatever name they
            // already had.
            for (DefaultWorkflowLink link: moduleData.getWorkflowLinkList()) {
                WorkflowData workflowDataTemp = IBISController.getInstance()
                        .getWorkflowEngine().getWorkflowData(
                                link.getWorkflowName());
                if (workflowDataTemp != null) {
                    link.setName(link.getWorkflowName());
                    Map<String, String> langmap = workflowDataTemp.getLanguageWorkflowNames();
                    for (Map.Entry<String, String> entry: langmap.entrySet()) {
                        link.setLanguageName(entry.getKey(), entry.getValue());
                    }
                }
            }

        }

        // The group is needed twice: its process roles also grant visibility, and the writer
        // places the workflow inside it, matching the WorkflowGroup level of the XPath constants.
        final WorkflowGroupData workflowGroupData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getOrCreateWorkflowGroup(workflowData);

        List<String> allRoleList = getRoleList(request, user);
        // Copied into an ArrayList because isVisibleForUserRole declares that type for the
        // workflow roles.
        ArrayList<String> wfProcessRoles = new ArrayList<String>(workflowData.getProcessRoles());
        List<String> wfGroupProcessRoles = workflowGroupData.getProcessRoles();

        // One shared role between the user and either the workflow or its group is enough.
        // Example: user roles [Sales, Audit] against workflow roles [Audit] gives true.
        boolean isVisibleForUser = this.isVisibleForUserRole(allRoleList, wfProcessRoles, wfGroupProcessRoles);

        if(!isVisibleForUser) {
            ProcessMetadataRestlet.Tracer
                    .debugf("getWorkflowXMLStringForBPCUser: User %s does not have rights to view diagram %s.",
                            user, workflowNameString);
            return  "";
        }

        /** get the saved xml string **/
        IBISWorkflowXMLWriter ibisWorkflowXMLWriter = new IBISWorkflowXMLWriter(
                null);
        // Makes the writer include the owning user or group name element, which the link
        // enrichment later reads back as a workflow's owner.
        ibisWorkflowXMLWriter.setWriteUserOrUserGroupNameElement(true);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Serialized into memory as UTF-8 and decoded back with the same charset, so non-ASCII
        // names survive the round trip.
        IBISFileHandler.writeDefaultXMLUTF8(ibisWorkflowXMLWriter
                        .writeSingleWorkflowAsXMLDocument(workflowData, workflowGroupData),
                baos, true);
        return StringUtil.createStringUTF8(baos.toByteArray());
    }

    private List<String> getRoleList(Request request, String user) throws VelnonexExternalException, VelnonexException {
        List<String> allRoleList;
        // Both branches ask the process user system created for this user. The request variant
        // receives the request, for example so it can read headers. The only caller passes the
        // incoming request.
        if(request != null) {
            allRoleList = ProcessUserSystemFactory.getInstance().newInterface(user).getProcessUserRole(request, user);
        } else {
            allRoleList = ProcessUserSystemFactory.getInstance().newInterface(user).getAllRolesForUser(user);
        }
        return allRoleList;
    }

    private boolean isVisibleForUserRole(List<String> allRoleList, ArrayList<String> wfProcessRoles, List<String> wfGroupProcessRoles) {
        // Starts false, so an empty role list never makes a diagram visible. The loop stops at the
        // first role found in either list.
        boolean isVisibleForUser = false;

        for (String allRole:allRoleList ) {
            if(wfProcessRoles.contains(allRole) || wfGroupProcessRoles.contains(allRole)) {
                isVisibleForUser = true;
                break;
            }
        }
        return isVisibleForUser;
    }

    @Override
    public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
        ResourceInfo resourceInfo = new ResourceInfo();
        // The WADL description carries only this identifier; no methods or parameters are
        // described.
        resourceInfo.setIdentifier("ProcessMetadata");

        return resourceInfo;
    }

    /**
     * Returns workflowDetails after adding Link Diagram details to it
     *
     * @param workflowPropertiesString
     * @return
     */
    private String getLinkDiagramDetails(String workflowPropertiesString, String lang) {
        // Parses the XML, appends link details in place and serializes it again. Because the
        // parsed document is discarded on any exception, a caller gets either the fully enriched
        // XML or the original string, never a half-edited one.
        Tracer.debug("getLinkDiagramDetails : Additional details for Linking workflow ");

        Document doc = null;
        try {
            doc = XmlUtil.getDocument(new InputSource(new StringReader(
                    workflowPropertiesString)));
            // If XmlUtil yields no document, the unenriched XML is sent.
            if (doc == null) return  workflowPropertiesString;

            // Get all diagram for back Linking
            Hashtable<String, WorkflowData> workflowTable = IBISController.getInstance().
                    getWorkflowEngine().addWorkflowPortalObjectListForAllRoles();

            // This name node drives the back-link search. If the path matches nothing, getText
            // throws and the outer catch returns the original XML.
            Node workflowNode = doc.selectSingleNode(ProcessMetadataRestlet.WORKFLOW_NAME_PATH);
            // Loaded through the workflow engine; its name, type and modules describe the current
            // diagram for pool links, watch points and connectors.
            WorkflowData wfData = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(workflowNode.getText());

            //Get and add back Linked diagram information to map
            Map<String, ArrayList<LinkData>> poolLinkTable = getBackLinkedDiagramDetails(doc, lang, workflowNode, workflowTable, wfData);

            //Add Details related to link diagram
            getWorkflowLinkDiagramDetails(doc, lang);
            handlePoolLinks(doc, lang);
            getMetadataLinkDiagramDetails(doc, lang);

            // Pool back links can only be attached per module, so the map collected above is
            // applied here to each module element.
            for (Node node: doc.selectNodes(ProcessMetadataRestlet.WORKFLOW_MODULE_PATH)) {
                // add back link information from map to document
                handlePoolBackLinks(lang, poolLinkTable, node);
                // for each module in technical diagram get link diagram information if present
                if (wfData.getWorkflowType().equalsIgnoreCase("Technical")) {
                    getWorkflowConnectorDetails(lang, wfData, node);
                }
            }
            // The document now holds the writer's output plus all added link elements and
            // attributes.
            return doc.asXML();
        } catch (Exception e) {
            Tracer.debug("getLinkDiagramDetails : Additional details for Linking  failed ", e);
            return workflowPropertiesString;
        }
    }

    /**
     * Adds Name, groupname, user information to document
     *
     * @param doc
     * @param lang
     */
    private void getWorkflowLinkDiagramDetails(Document doc, String lang) {
        // Visits the WorkflowName of every outgoing WorkflowLink. The link element, the name's
        // parent, gains a WorkflowGroup child and, when an owner is set, a WorkflowUserGroups
        // child.
        for (Node node : doc.selectNodes(ProcessMetadataRestlet.WORKFLOW_MODULE_PATH + "/"
                + ProcessMetadataRestlet.WF_LINK + "/"
                + ProcessMetadataRestlet.WORKFLOW_NAME)) {
            // Failures are caught per link, so one bad target does not stop the others.
            try {
                WorkflowData linkedWorkflow = ServerComponentRegistry
                        .getInstance().getDataFacade().getModelDataFacade()
                        .getWorkflowData(new WorkflowName(node.getText()));

                Tracer.debug("getWorkflowLinkDiagramDetails : For workflow "
                        + node.getText());

                if (linkedWorkflow == null) {
                    Tracer.debug("getWorkflowLinkDiagramDetails : Workflow "
                            + node.getText() + " not found ");
                    continue; // skip linked diagram details for linked diagram
                    // not found in repository
                }

                // With a language, the group element gets an attribute named after the language
                // code holding the translated group name. Example: lang "de" gives <WorkflowGroup
                // de="Vertrieb">Sales</WorkflowGroup>.
                if (StringUtil.isSet(lang)) {
                    String workflowGroupDisplayName = linkedWorkflow.getWorkflowGroupName();
                    if (linkedWorkflow.getWorkflowGroupName() != null) {
                        workflowGroupDisplayName = getTranslatedWorkflowGroup(linkedWorkflow.getWorkflowGroupIdentifier(), workflowGroupDisplayName, lang);
                    }
                    node.getParent().addElement(ProcessMetadataRestlet.WORKFLOW_GROUP).addAttribute(lang, workflowGroupDisplayName).setText(linkedWorkflow.getWorkflowGroupName());
                } else {
                    node.getParent().addElement(ProcessMetadataRestlet.WORKFLOW_GROUP)
                            .setText(linkedWorkflow.getWorkflowGroupName());
                }

                // The owner is turned into a comma-separated group list when it is a user, and
                // left as is when it is a group.
                String linkedWorkflowUser = linkedWorkflow.getUser();
                if (null != linkedWorkflowUser) {
                    Tracer.debug("getWorkflowLinkDiagramDetails : For Workflow user "
                            + linkedWorkflowUser);
                    node.getParent()
                            .addElement(ProcessMetadataRestlet.WORKFLOW_USER_GROUPS)
                            .setText(getUserGroups(linkedWorkflowUser));
                }
            } catch (Exception e) {
                Tracer.debug("getWorkflowLinkDiagramDetails : Additional details for Linking  failed for one link", e);
            }
        }
    }

    /**
     * Get Links in format of key(pool module id) and value (arraylist of linkData) contains complete information of the module connected to the key
     *
     * @param doc
     * @param lang
     * @param workflowNode
     * @param workflowCollection
     * @param wfData
     * @return
     */

    private Map<String, ArrayList<LinkData>> getBackLinkedDiagramDetails(Document doc,  String lang, Node workflowNode, Hashtable<String, WorkflowData> workflowCollection,
                                                                         WorkflowData wfData) {
        // Scans every diagram returned by the engine, including the current one, for three kinds
        // of link to the current diagram. WorkflowLinks naming it are written into doc at once.
        // Pool link properties naming it are collected into the returned map. Workflow Connectors
        // in technical diagrams are written into doc. One try covers the whole scan, so an
        // exception stops the remaining diagrams but keeps everything already added or collected.
        Tracer.debug("getBackLinkedDiagramDeatils : Getting Back link information for diagram");

        Map<String, ArrayList<LinkData>> poolLinkTable = new HashMap<String, ArrayList<LinkData>>();
        try {
            // Read all the diagram in server to get back linking information for diagram
            Tracer.debug("Reading all diagram in server");
            for (WorkflowData diagram : workflowCollection.values()) {
                diagram.getModuleList().stream().forEach(module->{
                    if (module.hasWorkflowLinkList()) {
                        // Matching is case-insensitive on the target name. The id of the module in
                        // the linking diagram travels along as the target module id.
                        module.getWorkflowLinkList().stream().filter(workflowLink->workflowNode.getText().equalsIgnoreCase(workflowLink.getWorkflowName()))
                                .forEach(workflowLink-> checkLinkInformationInDiagramLevelOrModuleLevel(workflowLink, doc, wfData, diagram, lang, module.getModuleId()));
                    }
                    if (module.getWFModulePropertyHandler() != null && module.getWFModulePropertyHandler().get(ProcessMetadataRestlet.POOL_LINK) != null) {
                        // check for pool link of diagram
                        Map poollink = (HashMap) module.getWFModulePropertyHandler().get(ProcessMetadataRestlet.POOL_LINK).getValue();
                        StringProperty linkDiagram = (StringProperty) poollink.get(ProcessMetadataRestlet.DIAGRAM);
                        StringProperty moduleId = (StringProperty) poollink.get("moduleid");
                        // A missing "diagram" entry becomes "", which cannot equal the current
                        // diagram's name because that name was checked to be set.
                        String linkDiagramName = linkDiagram != null ? linkDiagram.getValue().toString() : "";

                        if (wfData.getWorkflowNameObject().getName().equalsIgnoreCase(linkDiagramName)) {
                            // Records the linking diagram's type and name and the linking module's
                            // id. The back link is written later by handlePoolBackLinks.
                            LinkData newPoolLinkData = new LinkData(false, diagram.getWorkflowType(), diagram.getWorkflowNameObject().getName(), module.getModuleId());
                            // Keyed by the pool module id in the current diagram, so several
                            // linkers accumulate. Example: module M1 in A and module M7 in B both
                            // pointing at pool P3 give "P3" -> [A/M1, B/M7].
                            poolLinkTable.computeIfAbsent(moduleId.getStringValue(), k -> new ArrayList<LinkData>()).add(newPoolLinkData);
                        }
                    }
                });
                // in technical diagrams check the Workflow Connector modules for links to this diagram
                if (diagram.getWorkflowType().equalsIgnoreCase("technical")) {
                    // Connector back links are written directly; they are not part of the returned
                    // map.
                    getWorkflowConnectorLinkDetails(doc, lang, diagram);
                }
            }
        } catch (Exception e) {
            Tracer.debug("Failed getting Backing information : ", e);
        }
        return poolLinkTable;
    }
    /**
     * if diagram type is a technical diagram add the link details for the Plugin Workflow Connector which type of dataentry(node) in technical diagram
     *
     * @param doc
     * @param lang
     * @param diagram
     * @throws VelnonexException
     */
    private void getWorkflowConnectorLinkDetails(Document doc, String lang, WorkflowData diagram) throws VelnonexException {
        /*** get workflowName  for linked diagram ***/
        WorkflowData technicalWorkFlow = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
                .getWorkflowData(new WorkflowName(diagram.getWorkflowNameObject().getName()));
        // Reloads the technical diagram by name and checks each module whose plugin is "Workflow
        // Connector", ignoring case. The connector's "WorkflowName" module property names its
        // target. Any set target is passed on, and the callee writes nothing unless that target is
        // the current diagram.
        for (WorkflowModuleData module: technicalWorkFlow.getModuleList()) {
            if (module.getPluginName().equalsIgnoreCase("Workflow Connector")) {
                Tracer.debug("Checking for link to diagram in technical workflow - Workflow Connector");
                String linkedDiagram = ServerComponentRegistry.getInstance().getDataFacade()
                        .getModelDataFacade().getModuleProperties(module.getModuleNameObject()).getProperty("WorkflowName");
                if (StringUtil.isSet(linkedDiagram)) {
                    addWorkflowConnectorLinkDetailsToOutput(doc, lang, diagram, module, linkedDiagram);
                }
            }
        }
    }

    /**
     * if Plugin present for connector type get the workflow details of linked workflow and link into the document with modules.
     *
     * @param doc
     * @param lang
     * @param diagram
     * @param module
     * @param linkedDiagram
     * @throws VelnonexException
     */
    private void addWorkflowConnectorLinkDetailsToOutput(Document doc, String lang, WorkflowData diagram,
                                                                                            WorkflowModuleData module, String linkedDiagram) throws VelnonexException {
        WorkflowData linkedWorkflowData = ServerComponentRegistry.getInstance().getDataFacade()
                .getModelDataFacade().getWorkflowData(new WorkflowName(linkedDiagram));

        // The target module id is extracted from the connector's "ModuleNameAndId" property by the
        // WorkflowModuleNameAndId helper.
        String targetModuleId = WorkflowModuleNameAndId.getModuleIdStringFromModuleNameAndId(
                ServerComponentRegistry.getInstance().getDataFacade()
                .getModelDataFacade().getModuleProperties(module.getModuleNameObject()).getProperty("ModuleNameAndId"));
        // add information for link in linked diagram
        for (Node node : doc.selectNodes(ProcessMetadataRestlet.WORKFLOW_NAME_PATH)) {
            // Only acts when the connector targets the diagram held in doc; otherwise doc is left
            // unchanged.
            if (node.getText().equalsIgnoreCase(linkedDiagram)) {
                Node  e = node.getParent();
                // Finds the module whose ModuleId equals the connector's target module and
                // attaches one WorkflowLink back link. The break keeps it to a single module per
                // connector.
                for (Node moduleNode : e.selectNodes(ProcessMetadataRestlet.WORKFLOW_MODULE_PATH)) {
                    Node moduleID = moduleNode.selectSingleNode("ModuleId");
                    if (moduleID.getText().equalsIgnoreCase(targetModuleId)) {
                        Element moduleElement = (Element) moduleNode;
                        Element m = moduleElement.addElement(ProcessMetadataRestlet.WF_LINK);
                        m.addAttribute(IS_BACKLINK, "true");
                        // The written TargetModuleId is the connector module in the linking
                        // diagram, not the matched module, so a client can jump back to the
                        // connector.
                        addLinkDetailsToElement(lang, diagram, m, diagram.getWorkflowNameObject().getName(),
                                diagram.getWorkflowUId(), diagram.getWorkflowType(), module.getModuleId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * if diagram type is a technical diagram add the link details for the Plugin Workflow Connector which type of dataentry(node) in technical diagram
     * @param lang
     * @param wfData
     * @param node
     */

    private void getWorkflowConnectorDetails(String lang, WorkflowData wfData, Node node) {
        // Adds the technicalModuleType attribute to every module of the current technical diagram,
        // using the plugin of the global module named by the ModuleName child. Exceptions are
        // caught per module.
        Tracer.debug("getBackLinkedDiagramDeatils : Getting Back link information for diagram");

        try {
            Element e = (Element) node;
            GlobalModuleData moduleData = ServerComponentRegistry.getInstance().getWorkflowEngine().getModuleData(e.selectSingleNode("ModuleName").getText());
            e.addAttribute("technicalModuleType", moduleData.getPluginName());
            if (moduleData.getPluginName().equalsIgnoreCase("Workflow Connector")) {
                String linkName = ServerComponentRegistry.getInstance().getDataFacade()
                        .getModelDataFacade().getModuleProperties(moduleData.getModuleNameObject()).getProperty("WorkflowName");

                if (StringUtil.isSet(linkName)) {
                    WorkflowData linkedWorkflowData = ServerComponentRegistry.getInstance().getDataFacade()
                            .getModelDataFacade().getWorkflowData(new WorkflowName(linkName));
                    // The connector's own "ModuleNameAndId" property gives the module inside the
                    // target diagram the link leads to.
                    String  targetModuleId = WorkflowModuleNameAndId.getModuleIdStringFromModuleNameAndId(ServerComponentRegistry.getInstance().getDataFacade()
                            .getModelDataFacade().getModuleProperties(moduleData.getModuleNameObject()).getProperty("ModuleNameAndId"));
                    // The WorkflowLink element is added before the target lookup is tested. When
                    // the target diagram is unknown, the module keeps an empty WorkflowLink.
                    Element m = e.addElement(ProcessMetadataRestlet.WF_LINK);
                    if (linkedWorkflowData != null) {
                        // Name, group and owner come from the target diagram. WorkflowLinkId and
                        // WorkflowType come from the current diagram.
                        addLinkDetailsToElement(lang, linkedWorkflowData, m, linkName, wfData.getWorkflowUId(),
                                wfData.getWorkflowType(), targetModuleId);
                    }
                }
            }
        } catch (Exception ex) {
            Tracer.debug("Failed getting WorkflowConnectorDetails information : ", ex);
        }
    }

    /**
     * Adds the back links of pool links from other diagrams to the module node
     *
     * @param lang
     * @param poolLinkTable
     * @param node
     * @throws VelnonexException
     */
    private void handlePoolBackLinks(String lang, Map<String, ArrayList<LinkData>> poolLinkTable, Node node) throws VelnonexException {
        // The first child element of a module is read as its id, the same convention
        // addBackLinkInformationToModuleLevel uses. Exceptions leave this method and reach
        // getLinkDiagramDetails' catch, which returns the unenriched XML.
        Element e = (Element) node;

        if (null != e.elements() && null != e.elements().get(0) && poolLinkTable.containsKey(e.elements().get(0).getText())) {
            // get the linked pool element
            ArrayList<LinkData> linkedPools = poolLinkTable.get(e.elements().get(0).getText());
            // One WorkflowLink back link per linking module collected in the map, each carrying
            // the linking diagram's name, group, type and owner.
            for (LinkData poolLinkData : linkedPools) {
                WorkflowData linkedWorkflow = ServerComponentRegistry
                        .getInstance().getDataFacade().getModelDataFacade()
                        .getWorkflowData(new WorkflowName(poolLinkData.getTargetWorkflowName()));
                Element m = e.addElement(ProcessMetadataRestlet.WF_LINK);
                m.addAttribute(IS_BACKLINK, "true");
                addLinkDetailsToElement(lang, linkedWorkflow, m, poolLinkData.getTargetWorkflowName(), poolLinkData.getTargetModuleId(),
                        poolLinkData.getTargetWorkflowType(), poolLinkData.getTargetModuleId());
            }
        }
    }
    /**
     * Adds a back link element with the details of the linking diagram to the given element
     *
     * @param e
     * @param diagram
     * @param workflowLink
     * @param elementName
     * @param lang
     * @param targetModuleId
     */

    private void addBackLinkInformationToNode(Element e,
                                              WorkflowData diagram,
                                              I_WorkflowLink workflowLink,
                                              String elementName, String lang, String targetModuleId) {
        // Reloads the linking diagram by name and appends a back-link child named elementName,
        // either DataLink or WorkflowLink. Its WorkflowLinkId is the link's own id and its
        // TargetModuleId is the linking module. Exceptions are logged and swallowed.
        Tracer.debug("addBackLinkInformationToNode : Adding Back linking information to Node");

        try {
            WorkflowData linkedWorkflow = ServerComponentRegistry
                    .getInstance().getDataFacade().getModelDataFacade()
                    .getWorkflowData(new WorkflowName(diagram.getWorkflowNameObject().getName()));
            Element m = e.addElement(elementName);
            m.addAttribute(IS_BACKLINK, "true");
            addLinkDetailsToElement(lang, linkedWorkflow, m, diagram.getWorkflowNameObject().getName(),
                    workflowLink.getId(), diagram.getWorkflowType(), targetModuleId);
        } catch (Exception ex) {
            Tracer.debug(ex);
            Tracer.debug("addBackLinkInformationToNode : Additional details for Linking  failed for one link");
        }
    }
    /**
     * Add Details for  Back link for Connection line link to Document which will present in the document
     *
     * @param e
     * @param workflowData
     * @param wp
     */
    private void addBackLinkDetailsOfConnectionLineLink(Element e, WorkflowData workflowData,
                                                        I_WorkflowWatchPoint wp) {
        // Writes the watch point's endpoints, found among the current diagram's modules, as
        // ToModule and FromModule with position data. Because of the else-if, a watch point whose
        // from and to are the same module yields only ToModule.
        for (WorkflowModuleData moduleData: workflowData.getModuleList()) {
            if (moduleData.getModuleId().equalsIgnoreCase(wp.getTo())) {
                Element toElement = e.addElement(ProcessMetadataRestlet.TO_MODULE);
                addStyleSheetParameters(moduleData, toElement);
            } else if (moduleData.getModuleId().equalsIgnoreCase(wp.getFrom())) {
                Element fromElement = e.addElement(ProcessMetadataRestlet.FROM_MODULE);
                addStyleSheetParameters(moduleData, fromElement);
            }
        }
    }

    /**
     * Add Id, position and size details to Element
     *
     * @param moduleData
     * @param element
     */
    private void addStyleSheetParameters(WorkflowModuleData moduleData, Element element) {
        // The module id becomes the endpoint's id attribute and the position goes into a
        // StyleSheet child.
        element.addAttribute("id", moduleData.getModuleId());
        Element stylesheet = element.addElement("StyleSheet");
        stylesheet.addAttribute("xPos", String.valueOf(moduleData.getStyleSheet().getPosition().getX()));
        stylesheet.addAttribute("yPos", String.valueOf(moduleData.getStyleSheet().getPosition().getY()));
        // The size is written only when height or width is positive. Example: 0 by 0 gives
        // positions only; height 0 and width 120 writes both values.
        if (moduleData.getStyleSheet().getDimension().getHeight() > 0 || moduleData.getStyleSheet().getDimension().getWidth() > 0) {
            stylesheet.addAttribute("height", String.valueOf(moduleData.getStyleSheet().getDimension().getHeight()));
            stylesheet.addAttribute("width", String.valueOf(moduleData.getStyleSheet().getDimension().getWidth()));
        }
    }

    /**
     * Add the following to element if present in linkedWorkflow object
     *     WorkflowName
     *     WorkflowGroupName
     *     WorkflowId
     *     WorkflowType
     *     ModuleId
     *     UserOrGroupName
     *
     * @param lang
     * @param linkedWorkflow
     * @param m
     * @param workflowName
     * @param workflowId
     * @param workflowType
     * @param targetModuleId
     * @throws VelnonexException
     */
    private void addLinkDetailsToElement(String lang, WorkflowData linkedWorkflow, Element m,
                                         String workflowName, String workflowId, String workflowType, String targetModuleId) throws VelnonexException {

        // Builds a fixed child sequence: WorkflowName, WorkflowGroup, WorkflowLinkId,
        // WorkflowType, TargetModuleId and an optional WorkflowUserGroups. linkedWorkflow must not
        // be null, since its group name is always read.
        Element workflowNameEle = m.addElement(ProcessMetadataRestlet.WORKFLOW_NAME);
        workflowNameEle.setText(workflowName);
        // The translated name is added as an attribute named by the language code, and only when
        // that language has an entry.
        if (StringUtil.isSet(lang) && linkedWorkflow.getLanguageWorkflowNames() != null && !linkedWorkflow.getLanguageWorkflowNames().isEmpty() && linkedWorkflow.getLanguageWorkflowNames().containsKey(lang)) {
            workflowNameEle.addAttribute(lang, linkedWorkflow.getLanguageWorkflowNames().get(lang));
        }
        Element workflowGroupEle = m.addElement(ProcessMetadataRestlet.WORKFLOW_GROUP);
        workflowGroupEle.setText(linkedWorkflow.getWorkflowGroupName());
        // The group translation falls back to the plain group name when the group has no entry for
        // the language.
        if (StringUtil.isSet(lang) && linkedWorkflow.getWorkflowGroupName() != null) {
            workflowGroupEle.addAttribute(lang, getTranslatedWorkflowGroup(linkedWorkflow.getWorkflowGroupIdentifier(), linkedWorkflow.getWorkflowGroupName(), lang));
        }
        m.addElement(ProcessMetadataRestlet.WORKFLOW_LINK_ID).setText(workflowId);
        m.addElement(ProcessMetadataRestlet.WORKFLOW_TYPE).setText(workflowType);
        m.addElement("TargetModuleId").setText(targetModuleId);
        String linkedWorkflowUser = linkedWorkflow.getUser();
        if (null != linkedWorkflowUser) {
            Tracer.debug("addBackLinkDetailsToElement : For workflow "
                    + linkedWorkflowUser);

            // Same outcome as getUserGroups. A user owner is written as its comma-joined groups; a
            // group owner is written as is.
            if (IBISUserEngine.getInstance().isUser(linkedWorkflowUser)) {
                Tracer.debug("addBackLinkDetailsToElement : Inside  user level for workflow "
                        + linkedWorkflowUser);
                m.addElement(ProcessMetadataRestlet.WORKFLOW_USER_GROUPS)
                        .setText(getUserGroups(linkedWorkflowUser));
            } else {
                Tracer.debug("addBackLinkDetailsToElement : inside group level for workflow "
                        + linkedWorkflowUser);
                m.addElement(ProcessMetadataRestlet.WORKFLOW_USER_GROUPS).setText(
                        linkedWorkflowUser);
            }

        }
    }

    /**
     * Checks if\whether link information present in diagram level or module level and add information into Document
     *
     * @param workflowLink
     * @param doc
     * @param wfData
     * @param diagram
     * @param lang
     * @param targetModuleId
     */
    private void checkLinkInformationInDiagramLevelOrModuleLevel(I_WorkflowLink workflowLink, Document doc, WorkflowData wfData,
                                                                 WorkflowData diagram, String lang, String targetModuleId) {

        // Links without watch points are recorded at diagram level. Links with watch points are
        // first tried at module or connection-line level.
        Tracer.debug("addBackLinkInformationToDocument : Adding Back linking information to Document");

        // Stays true unless a watch point matched a module of the current diagram, in which case
        // the element was already placed by isLinkFoundInDiagram.
        boolean linkFoundInDiagram  = true;
        // check for connection line link for all the diagram
        if (workflowLink.hasWatchPoints()) {
            linkFoundInDiagram = isLinkFoundInDiagram(workflowLink, doc, wfData, diagram, lang, targetModuleId);
        }


        if (linkFoundInDiagram) {
            Tracer.debug("Link to Diagram found in Module Level");
            // Diagram-level back links become a DataLink on the single Workflow element.
            addBackLinkInformationToNode((Element) doc.selectSingleNode("/IBISWorkflow/Workflows/WorkflowGroup/Workflow"),
                    diagram, workflowLink, "DataLink", lang, targetModuleId);
        }
    }

    /**
     * For all the diagram check whether the connection line link present in the module level or diagram level
     *
     * @param workflowLink
     * @param doc
     * @param wfData
     * @param diagram
     * @param lang
     * @param targetModuleId
     * @return
     */
    private boolean isLinkFoundInDiagram(I_WorkflowLink workflowLink, Document doc, WorkflowData wfData, WorkflowData diagram, String lang, String targetModuleId) {
        // For each watch point, looks for the current diagram's module whose id equals the watch
        // point's target. A watch point starting and ending on that module becomes a module-level
        // link; any other becomes a connection-line link. Each match overwrites the flag, so the
        // last matching watch point decides. No match at all leaves true and leads to a DataLink.
        boolean linkFoundInDiagram = true;
        for (I_WorkflowWatchPoint wp: workflowLink.getWatchPoints()
                ) {
            for (WorkflowModuleData moduleData: wfData.getModuleList()
                    ) {
                if (moduleData.getModuleId().equalsIgnoreCase(wp.getTo())) {
                    if (wp.getTo().equalsIgnoreCase(wp.getFrom())) {
                        linkFoundInDiagram = addBackLinkInformationToModuleLevel(doc, moduleData, diagram, workflowLink, lang, targetModuleId);
                    } else {
                        linkFoundInDiagram = addBackLinkInLineInformationToNode(doc, diagram, workflowLink, lang, wfData, wp, targetModuleId);
                    }
                }
            }
        }
        return linkFoundInDiagram;
    }

    /**
     * for each module present in the workflow check whether link information present in the module and add information to document
     *
     * @param doc
     * @param moduleData
     * @param diagram
     * @param workflowLink
     * @param lang
     * @param targetModuleId
     * @return
     */
    private boolean addBackLinkInformationToModuleLevel(Document doc, WorkflowModuleData moduleData, WorkflowData diagram, I_WorkflowLink workflowLink, String lang, String targetModuleId) {
        // Compares each document module's first child text, taken as its id, with the given module
        // id, ignoring case. Every match gets a WorkflowLink back link. Returns false when at
        // least one match was found, so no DataLink is added as well.
        Tracer.debug("addBackLinkInformationToModuleLevel : Adding Back linking information to Document in Module Level");

        boolean linkFoundInDiagram  = true;
        for (Node node : doc.selectNodes(ProcessMetadataRestlet.WORKFLOW_MODULE_PATH)) {
            Element e = (Element) node;
            if (e.elements().get(0).getText().equalsIgnoreCase(moduleData.getModuleId())) {
                Tracer.debug("Link to Diagram found in Module Level");
                addBackLinkInformationToNode(e,
                        diagram, workflowLink, WF_LINK, lang, targetModuleId);
                linkFoundInDiagram = false;
            }
        }
        return linkFoundInDiagram;
    }

    /**
     * Add Back link information for connection line link present in the diagram
     * @param doc
     * @param diagram
     * @param workflowLink
     * @param lang
     * @param workflowData
     * @param wp
     * @param targetmoduleId
     * @return
     */
    private boolean addBackLinkInLineInformationToNode(Document doc, WorkflowData diagram, I_WorkflowLink workflowLink,
                                                       String lang, WorkflowData workflowData, I_WorkflowWatchPoint wp, String targetmoduleId) {
        Tracer.debug("addBackLinkInLineInformationToNode : Adding Back linking information  in connection line to node");

        // Never changes, so the method always returns false, even when the append failed and was
        // swallowed. The caller therefore adds no DataLink after a connection-line attempt.
        boolean linkFoundInDiagram = false;
        try {
            Element e = (Element) doc.selectSingleNode("/IBISWorkflow/Workflows/WorkflowGroup/Workflow");
            // add information for connection line link
            Tracer.debug("Link toConnection Line link found in Module");
            WorkflowData linkedWorkflow = ServerComponentRegistry
                    .getInstance().getDataFacade().getModelDataFacade()
                    .getWorkflowData(new WorkflowName(diagram.getWorkflowNameObject().getName()));
            // The connection-line link hangs off the Workflow element. The endpoint modules are
            // attached beneath it so a client can draw the line.
            Element m = e.addElement(ProcessMetadataRestlet.CONNECTION_LINK);
            m.addAttribute(IS_BACKLINK, "true");
            addLinkDetailsToElement(lang, linkedWorkflow, m, diagram.getWorkflowNameObject().getName(),
                    workflowLink.getId(), diagram.getWorkflowType(), targetmoduleId);
            addBackLinkDetailsOfConnectionLineLink(m, workflowData, wp);
        } catch (Exception ex) {
            Tracer.debug(ex);
            Tracer.debug("addBackLinkInformationToNode : Additional details for Linking  failed for one link");
        }
        return linkFoundInDiagram;
    }


    /**
     * Adds Name, groupname, user information to document of pool link
     *
     * @param doc
     * @param lang
     */

    private void handlePoolLinks(Document doc, String lang) {

        // Looks at Property children of each module's Properties element. One named "poollink"
        // holds sub-properties, and its "diagram" child names the diagram the pool links to.
        // Failures are caught per property.
        String poollink = ProcessMetadataRestlet.POOL_LINK;
        for (Node node : doc.selectNodes(ProcessMetadataRestlet.WORKFLOW_MODULE_PATH + "/"
                + "Properties" + "/"
                + ProcessMetadataRestlet.XML_ELEMENT_PROPERTY)) {
            try {
                String propertyName = ((Element) node).attributeValue("name");
                if (poollink.equals(propertyName)) { // get the linked workflow name
                    // get a list of sub elements of the property element and call the pool link handling method
                    List<Element> elementList= ((Element) node).elements();
                    for (Element propertyElement : elementList) {
                        String name = propertyElement.attributeValue("name");
                        if (ProcessMetadataRestlet.DIAGRAM.equals(name)) {
                            addDetailsForPoolLink(propertyElement, lang);
                        }
                    }
                }
            } catch (Exception e) {
                Tracer.debug("handlePoolLinks : Additional details for Linking  failed for one link", e);
            }
        }
    }

    /**
     * Adds Name, groupname, user information to document of a pool link
     *
     * @param propertyElement
     * @param lang
     * @throws VelnonexException
     */
    private void addDetailsForPoolLink(Element propertyElement, String lang) throws VelnonexException {
        // The diagram property's text names the linked diagram. Empty names and unknown diagrams
        // add nothing.
        String workflowName = propertyElement.getText();
        if (StringUtil.isSet(workflowName)) { //check whether workflowName is set or not
            WorkflowData linkedWorkflow = ServerComponentRegistry
                    .getInstance().getDataFacade().getModelDataFacade()
                    .getWorkflowData(new WorkflowName(workflowName));

            if (null != linkedWorkflow) {

                if (StringUtil.isSet(lang)) {
                    addLanguageRelatedDetailsForWorkflow(propertyElement, linkedWorkflow, lang);
                } else {
                    // The new details become sibling Property elements of the diagram entry,
                    // inside the poollink property. Example: <Property
                    // name="WorkflowGroup">Sales</Property>.
                    propertyElement.getParent()
                            .addElement(ProcessMetadataRestlet.XML_ELEMENT_PROPERTY).addAttribute("name", ProcessMetadataRestlet.WORKFLOW_GROUP)
                            .setText(linkedWorkflow.getWorkflowGroupName());
                }

                String linkedWorkflowUser = linkedWorkflow.getUser();
                Tracer.debug("addDetailsForPoolLink : For workflow "
                        + linkedWorkflow.getWorkflowNameObject().getName());
                if (null != linkedWorkflowUser) {
                    // The owner is added the same way as a WorkflowUserGroups property, as a group
                    // list for a user owner or the group name itself.
                    propertyElement.getParent().addElement(ProcessMetadataRestlet.XML_ELEMENT_PROPERTY).addAttribute("name", ProcessMetadataRestlet.WORKFLOW_USER_GROUPS)
                            .setText(getUserGroups(linkedWorkflowUser));
                }
            } // linked diagram in pool link is updated with details
        }
    }

    /**
     * Adds Name, groupname, user information to document for link toObject info
     *
     * @param document
     * @param lang
     */
    private void getMetadataLinkDiagramDetails(Document document, String lang) {
        // Visits Property elements under each module's Metadata. Only those with
        // type="LinkToObject" are enriched, and failures are caught per element.
        for (Node node : document.selectNodes(ProcessMetadataRestlet.WORKFLOW_MODULE_PATH + "/"
                + "Metadata" + "/"
                + ProcessMetadataRestlet.XML_ELEMENT_PROPERTY)) {
            try {
                Attribute nodeAttribute = ((DefaultElement) node).attribute("type");

                if (nodeAttribute != null) {
                    String propertyType = nodeAttribute.getValue();

                    if (propertyType.equals("LinkToObject")) {
                        getMetadataForLinkToObject((DefaultElement) node, lang);
                    }
                }
            } catch (Exception e) {
                Tracer.debug("getMetadataLinkDiagramDetails : Additional details for Linking  failed for one link", e);
            }
        }
    }

    /**
     * Add Name, groupname, user information to document for a particular link for linktoobject property
     *
     * @param node
     * @param lang
     * @return
     * @throws VelnonexException
     */
    private boolean getMetadataForLinkToObject(DefaultElement node, String lang) throws VelnonexException {
        // The linked diagram's name comes from the modelName attribute. A missing attribute throws
        // and is caught by the caller for this element only.
        String diagramName = node.attribute("modelName").getValue();

        Tracer.debug("getMetadataForLinkToObject : For workflow "
                + diagramName);

        WorkflowData linkedWorkflow = ServerComponentRegistry
                .getInstance().getDataFacade().getModelDataFacade()
                .getWorkflowData(new WorkflowName(diagramName));
        if (linkedWorkflow == null) {
            Tracer.debug("getMetadataForLinkToObject : Workflow "
                    + diagramName + " not found ");
            // Returns true when the target is unknown and false once attributes were added; the
            // only caller ignores the value.
            return true; // skip linked diagram details for linked diagram
            // not found in repository
        }
        // Defaults to the stored name. Example: lang "fr" with language names {fr: "Commande"}
        // gives modelDisplayName="Commande", while a missing fr entry keeps the stored name.
        String workflowDisplayName = diagramName;
        if (StringUtil.isSet(lang) && linkedWorkflow.getLanguageWorkflowNames() != null && !linkedWorkflow.getLanguageWorkflowNames().isEmpty()
                && linkedWorkflow.getLanguageWorkflowNames().containsKey(lang)) {
            workflowDisplayName = linkedWorkflow.getLanguageWorkflowNames().get(lang);
        }
        node.addAttribute("modelDisplayName", workflowDisplayName);

        String workflowGroupName = linkedWorkflow
                .getWorkflowGroupName();
        Tracer.debug("getMetadataForLinkToObject : For workflow Group"
                + workflowGroupName);

        // The untranslated group and its display form are written as separate attributes, so
        // clients get both the key and the label.
        node.addAttribute("WorkflowGroup", workflowGroupName);
        String workflowGroupDisplayName = workflowGroupName;
        if (StringUtil.isSet(lang) && linkedWorkflow.getWorkflowGroupName() != null) {
            workflowGroupDisplayName = getTranslatedWorkflowGroup(linkedWorkflow.getWorkflowGroupIdentifier(),
                    workflowGroupDisplayName, lang);
        }
        node.addAttribute("WorkflowGroupDisplayName", workflowGroupDisplayName);
        node.addAttribute("WorkflowType", linkedWorkflow.getWorkflowType());

        String linkedWorkflowUser = linkedWorkflow.getUser();
        Tracer.debug("getMetadataForLinkToObject : For workflow user"
                + linkedWorkflowUser);

        if (null != linkedWorkflowUser) {

            // Unlike the element-based paths, the owner details are written as an attribute on the
            // LinkToObject property itself.
            node.addAttribute(ProcessMetadataRestlet.WORKFLOW_USER_GROUPS, this
                    .getUserGroups(linkedWorkflowUser));
        }
        return false;
    }

    /**
     * Add language name and associated group name to Element for workflow
     *
     * @param propertyElement
     * @param linkedWorkflow
     * @param lang
     */
    private void addLanguageRelatedDetailsForWorkflow(Element propertyElement, WorkflowData linkedWorkflow, String lang) {
        // Called only when lang is set. The translated diagram name goes onto the diagram property
        // as an attribute named by the language code.
        if (linkedWorkflow.getLanguageWorkflowNames() != null && !linkedWorkflow.getLanguageWorkflowNames().isEmpty() && linkedWorkflow.getLanguageWorkflowNames().containsKey(lang)) {
            String workflowDisplayName = linkedWorkflow.getLanguageWorkflowNames().get(lang);
            propertyElement.addAttribute(lang, workflowDisplayName);
        }
        String workflowGroupDisplayName = linkedWorkflow.getWorkflowGroupName();
        if (linkedWorkflow.getWorkflowGroupName() != null) {
            workflowGroupDisplayName = getTranslatedWorkflowGroup(linkedWorkflow.getWorkflowGroupIdentifier(), workflowGroupDisplayName, lang);
        }
        // One sibling group Property carries both the translated group as a language attribute and
        // the untranslated group name as text.
        propertyElement.getParent().addElement("Property").addAttribute("name", ProcessMetadataRestlet.WORKFLOW_GROUP).addAttribute(lang, workflowGroupDisplayName)
                .setText(linkedWorkflow.getWorkflowGroupName());
    }

    /**
     * Returns the comma separated user groups if the owner is a user, otherwise the owner group itself
     *
     * @param linkedWorkflowUser
     * @return
     * @throws VelnonexException
     */
    private String getUserGroups(String linkedWorkflowUser)
            throws VelnonexException {

        String userGroups;
        // Owners are either user names or group names. Only users are expanded, and anything else
        // is returned unchanged as a group.
        if (IBISUserEngine.getInstance().isUser(linkedWorkflowUser)) {
            Tracer.debug("getUserGroups : Inside  user level for workflow "
                    + linkedWorkflowUser);

            List<String> userGroupsList = new ArrayList<String>();
            IBISUserEntity userEn = new IBISInterfaceHandler()
                    .getUser(linkedWorkflowUser);
            // Additional groups come first and the primary group last, without removing
            // duplicates. Example: additional [QA, Ops] and primary Staff gives "QA,Ops,Staff".
            if (!userEn.getAdditionalUserGroups().isEmpty()) {
                userGroupsList.addAll(userEn.getAdditionalUserGroups());
            }
            userGroupsList.add(userEn.getUserGroup());
            userGroups = String.join(",", userGroupsList);
        } else {
            Tracer.debug("getUserGroups : inside group level for workflow "
                    + linkedWorkflowUser);
            userGroups = linkedWorkflowUser;
        }

        return userGroups;
    }

    /**
     * Returns display group name for multiple languages for a particular workflow group
     *
     * @param workflowGroupIdentifier
     * @param workflowGroupDisplayName
     * @param language
     * @return
     */
    private String getTranslatedWorkflowGroup(String workflowGroupIdentifier, String workflowGroupDisplayName, String language) {
        // Looked up by identifier, not by name, so the display name passed in only serves as the
        // fallback when the group has no entry for the language.
        WorkflowGroupData linkedWorkflowGroup = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getWorkflowGroup(workflowGroupIdentifier);
        if (linkedWorkflowGroup.getLanguageWorkflowGroupNames() != null && !linkedWorkflowGroup.getLanguageWorkflowGroupNames().isEmpty() && linkedWorkflowGroup.getLanguageWorkflowGroupNames().containsKey(language)) {
            workflowGroupDisplayName = linkedWorkflowGroup.getLanguageWorkflowGroupNames().get(language);
        }
        return workflowGroupDisplayName;
    }
}
