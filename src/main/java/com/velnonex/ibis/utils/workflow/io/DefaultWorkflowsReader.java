/*
 * Reads a workflow XML document into an in-memory workflows model. The format parser is chosen by
 * the root element's version attribute, and migrations run afterwards for older formats. Each read
 * method builds a dom4j tree, plus an optional W3C tree of global variables, and passes the root
 * to parse. Parse puts a fresh model in myWorkflows, which the read method then returns. Within
 * each workflow, every module is created first and its document id is recorded in myIdMap against
 * the id the model assigned. A second pass then resolves connections, end loops, parents and debug
 * points through that map, so the passes must run in this order and the map is reset for every
 * workflow. Failures inside one module, workflow or group are logged and skipped; failures outside
 * them surface as VelnonexException.
 */
package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.DrawElementStrokes;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_BaseObject;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ScopeWorkflowModule;
import com.velnonex.ibis.utils.workflow.WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSetsFactory;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinksFactory;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemasFactory;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLsFactory;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.InputSource;

/**
 * Default reader for workflow XML documents
 * 
 */
public class DefaultWorkflowsReader extends AbstractWorkflowsReader {
    /** the static logger */
    private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultWorkflowsReader.class);
    /** the workflows instance */
    private I_Workflows myWorkflows;
    /** id mapping from old -> new */
    private HashMap<String, String> myIdMap;
    /**
     * the current wf version
     */
    public static final String CURRENT_VERSION = "5.3";

    /**
     * Parses the text into a dom4j document and reads it with no global-variable document. Any
     * exception, including a VelnonexException thrown by parse for a wrong root or an unsupported
     * format, is logged and wrapped in a new VelnonexException with the key WorkflowReaderError
     * and the original as cause. The model is held in the myWorkflows field between parse and
     * return.
     */
    public I_Workflows read(StringReader reader) throws VelnonexException {
        try {
            Document doc = XmlUtil.getDocument(reader);
            // Detaching is allowed because the document was built here and no caller holds it, so
            // parsed workflow elements can be dropped from the tree as they are read.
            parse(doc.getRootElement(), null, true);
        } catch (Exception ex) {
            Tracer.error("read(file=...)", ex);
            throw new VelnonexException("WorkflowReaderError", ex);
        }
        return myWorkflows;
    }

    /**
     * The first reader holds the workflow document and is read with dom4j. The second holds global
     * variable definitions and is read as W3C DOM, because parseGlobalVariables hands a W3C
     * element to WorkflowVariableDefinitionsFactory. Only the 5.1 format and the current format
     * pass root2 on; every other format branch in parse ignores it.
     */
    public I_Workflows read(StringReader reader1, StringReader reader2) throws VelnonexException {
        try {
            Document doc1 = XmlUtil.getDocument(reader1);
            org.w3c.dom.Document doc2 = XmlW3CUtil.getDocument(new InputSource(reader2));
            parse(doc1.getRootElement(), doc2.getDocumentElement(), true);
        } catch (Exception ex) {
            Tracer.error("read(file=...)", ex);
            throw new VelnonexException("WorkflowReaderError", ex);
        }
        return myWorkflows;
    }

    /**
     * Logs the file name at debug level, then parses the file like the string variants. Detaching
     * is allowed, so the in-memory tree shrinks while workflows are read, but the file itself is
     * untouched.
     */
    @Override
    public I_Workflows read(File file) throws VelnonexException {
        Tracer.debug("DefaultWorkflowsReader.read:File=" + file.getName());
        try {
            Document doc = XmlUtil.getDocument(new FileInputStream(file));
            parse(doc.getRootElement(), null, true);
        } catch (Exception ex) {
            Tracer.error("read(file=...)", ex);
            throw new VelnonexException("WorkflowReaderError", ex);
        }
        return myWorkflows;
    }

    /**
     * The node belongs to the caller, so canDiscardGivenElement is false and parsed elements stay
     * attached to the caller's tree. The node must be a dom4j Element; any other node type fails
     * the cast, and that failure is wrapped as WorkflowReaderError like any other parse error.
     */
    public I_Workflows read(Node node) throws VelnonexException {
        try {
            parse((Element) node, null, false);
        } catch (Exception ex) {
            Tracer.error("read(node=...)", ex);
            throw new VelnonexException("WorkflowReaderError", ex);
        }
        return myWorkflows;
    }

    /**
     * Parse the whole document and choose the appropriate root-tag
     * @param root1 the root-tag of the workflow document
     * @param root2 the root-tag of the global variables document, may be null
     * @param canDiscardGivenElement if parsing can delete already parsed objects from the DOM tree
     * @throws VelnonexException for any parsing errors
     */
    private void parse(Element root1, org.w3c.dom.Element root2, boolean canDiscardGivenElement) throws VelnonexException {
        // The root element must be named IBISWorkflow. This check runs before myWorkflows is
        // replaced, so a rejected document leaves the field holding the result of the previous
        // read on this instance.
        if (root1 == null || !"IBISWorkflow".equals(root1.getName()))
            throw new VelnonexException("MalformedXMLDocumentException");
        // A new model is created for every parse, so repeated reads through one reader instance
        // never add to an earlier result.
        myWorkflows = new DefaultWorkflows();
        String version = root1.attributeValue("version");
        // The branches are ordered so that the null and empty checks come before
        // version.startsWith, which therefore never sees null. Traces: "5.1" runs parseVersion51,
        // then migrate51, then migrateGroups. The current version runs the same parser with
        // migrateGroups only. "4.0" runs parseVersion4 and then five migrations in the order
        // listed. A missing version, an empty one or "1.0" goes to parseVersion1 with no
        // migration. Any "3." prefix goes to parseVersion1 or parseVersion3. Anything else throws
        // WorkflowXMLFormatNotSupported.
        if (CURRENT_VERSION.equals(version)) {
            parseVersion51(root1, root2, canDiscardGivenElement);
            BPDMigrator.migrateGroups(myWorkflows);
        } else if ("5.1".equals(version)) {
            parseVersion51(root1, root2, canDiscardGivenElement);
            BPDMigrator.migrate51(myWorkflows);
            BPDMigrator.migrateGroups(myWorkflows);
        } else if (version == null || "".equals(version) || "1.0".equals(version)) {
            parseVersion1(root1);
        } else if ("4.0".equals(version)) {
            parseVersion4(root1);
            BPDMigrator.migrate(myWorkflows);
            BPDMigrator.migrateGroups(myWorkflows);
            ScopeUtil.migrate(myWorkflows);
            PartnerManagementMigrator.migrate(myWorkflows);
            SystemDiagramMigrator.migrate(myWorkflows);
        } else if (version.startsWith("3.")) {
            // A 3.x document that holds a Scenarios element uses the scenario layout, so it is
            // read by parseVersion1 instead. Example: version "3.2" with Scenarios goes to
            // parseVersion1; "3.2" without it goes to parseVersion3.
            if (root1.element("Scenarios") != null)
                parseVersion1(root1);
            else
                parseVersion3(root1);
        } else {
            throw new VelnonexException("WorkflowXMLFormatNotSupported");
        }
    }

    /**
     * Add an ID to the ID mapping
     * @param oldId
     * @param newId
     */
    private void registerId(String oldId, String newId) {
        // Records the model id for a document id of the current workflow. "0" is pinned to "0"
        // whatever newId is. For every other id the first registration wins and later ones are
        // ignored. Example: registerId("7","m12") then registerId("7","m13") leaves "7" mapped to
        // "m12". Modules and connections share this map, so a connection whose id equals an
        // earlier module id keeps the module's mapping.
        if ("0".equals(oldId))
            myIdMap.put(oldId, "0");
        if (!myIdMap.containsKey(oldId))
            myIdMap.put(oldId, newId);
    }

    /**
     * Get the new ID for a given old ID
     * @param oldId
     * @return NULL if it could not be found mapped ID
     */
    private String getNewId(String oldId) {
        // Translates a document id into the id the model assigned to it. "0" passes through even
        // if it was never registered. Any other unregistered id gives null, and the debug-point
        // loops use that null to skip the entry. The map must already hold every module of the
        // current workflow, which is why lookups happen only after the first module pass.
        if ("0".equals(oldId))
            return "0";
        if (myIdMap.containsKey(oldId))
            return myIdMap.get(oldId);
        else
            return null;
    }
    
    /**
     * Reads the 5.1 and current formats. Groups are created first from the group elements. Each
     * workflow is then read in two passes: the first creates modules and registers their ids, the
     * second resolves end loops, connections and parents. Debug points, schemas, WSDLs, partner
     * links, correlation sets and test cases follow. When discarding is allowed, each finished
     * workflow element, and then each group element, is detached from the tree.
     */
    private void parseVersion51(Element root1, org.w3c.dom.Element root2, boolean canDiscardGivenElement) throws VelnonexException {
        try {
            // Without a Workflows element the method logs a warning and returns normally, leaving
            // the freshly created model empty. Callers therefore get an empty result, not an
            // exception.
            Element wfsElement = root1.element("Workflows");
            if (wfsElement == null) {
                Tracer.warn("<Workflows> tag does not exist inside document (invalid WF format?). No Workflows read.");
                return;
            }
            WorkflowVariableDefinitions globalVars = null;
            // The global variable document is parsed once per call, before any group is read.
            if(root2 != null) {
            	globalVars = parseGlobalVariables(root2);            	
            }
            // Registering every group first means the lookup inside the workflow loop normally
            // finds the group with its translated names and portal roles already set. A new, bare
            // group is created there only when a workflow's type differs from its group's.
            parseWorkflowGroups51(wfsElement);
            // A live iterator is used, not a copy, because finished group elements are removed
            // through it when discarding is allowed.
            Iterator<Element> groupElementIterator = wfsElement.elementIterator("WorkflowGroup");
            while(groupElementIterator.hasNext()) {
                Element groupElement = groupElementIterator.next();
                // The group name is read once and is later used to look up the group by name and
                // workflow type.
                String wfGroupName = groupElement.elementText("WorkflowGroupName");
                try {
                    Iterator<Element> wfElementIterator  = groupElement.elementIterator("Workflow");
                    while(wfElementIterator.hasNext()) {
                        Element wfElement = wfElementIterator.next();
                        try {
                            // The workflow is added to the model before any of its content is
                            // read. If a later step throws, the exception is caught at the
                            // workflow level, and the partly filled workflow stays in the model.
                            I_Workflow wf = myWorkflows.addWorkflow(new WorkflowUID(wfElement.elementText("WorkflowUId")),
                                    wfElement.elementText("WorkflowName"), wfElement.attributeValue("workflowType"));
                            // protected?
                            if(wfElement.element("EncryptedData") != null) {
                                // A protected workflow is converted to W3C DOM, decrypted in place
                                // by WorkflowSecurityUtil and converted back. From here on
                                // wfElement refers to the decrypted copy, so every following read
                                // sees plain content, and the workflow is flagged as protected.
                                org.w3c.dom.Element encWFElement = XmlW3CUtil.convertFrom(wfElement, true);
                                WorkflowSecurityUtil.decryptWorkflow(encWFElement);
                                wfElement = XmlW3CUtil.convertToDOM4j(encWFElement, true);
                                wf.setProtected(true);
                            }
                            // collect the global variable definitions that apply to this workflow group
                            WorkflowVariableDefinitions globalVariables = new WorkflowVariableDefinitions();
                            if(globalVars != null) {
                            	for (VariableDefinition globalVar : globalVars) {
                            		// workflow group restricted global variable definition?
                            		if(((WorkflowVariableDefinition) globalVar).isRestrictedByWFG()) {
                            			// match workflow group names
                            			if(((WorkflowVariableDefinition) globalVar).getWorkFlowGroupName().toString().equals(wfGroupName))	{
                            				globalVariables.put(globalVar);
                            			}	
                            		} else {
                            			globalVariables.put(globalVar);
                            		}
                            	}
                            }                           
                            // Module and connection ids are resolved per workflow, so the map
                            // starts empty for each workflow and earlier workflows' ids cannot be
                            // matched.
                            myIdMap = new HashMap<String, String>();
                            wf.setName(wfElement.elementText("WorkflowName"));
                            wf.setProcessPackage(wfElement.elementText("ProcessPackage"));
                            wf.setPortalProcessRoles(deserializePortalProcessRoles(wfElement));
                            wf.setResponsibleForDiagram(wfElement.elementText("Responsible"));
                            wf.setComment(wfElement.elementText("Comment"));
                            wf.setEmail(wfElement.elementText("Email"));
                            // Each flag falls back to its given default when the element is
                            // absent. Example: a missing IsActive gives true, and a missing
                            // EmailDisabled gives false.
                            wf.setEmailDisabled(StringUtil.parseAsBoolean(wfElement.elementText("EmailDisabled"), false));
                            wf.setCheckoutUser(wfElement.elementText("CheckoutUser"));
                            wf.setCheckinComment(wfElement.elementText("CheckinComment"));
                            wf.setActive(StringUtil.parseAsBoolean(wfElement.elementText("IsActive"), true));
                            wf.setRunsParallel(StringUtil.parseAsBoolean(wfElement.elementText("RunsParallel"), false));
                            wf.setPriority(wfElement.elementText("Priority"));
                            wf.setTransientMode(StringUtil.parseAsBoolean(wfElement.elementText("IsTransientMode"), false));
                            // This storage flag is one of the few that default to true. The other
                            // transient-mode flags default to false.
                            wf.setTransientModeDataStorageFileSystem(StringUtil.parseAsBoolean(wfElement.elementText("IsTransientModeDataStorageFileSystem"), true));
                            wf.setTransientModeDataStorageTransactionMode(StringUtil.parseAsBoolean(wfElement.elementText("IsTransientModeDataStorageTransactionMode"), false));
                            wf.setTransientModeMonitoringSystemLog(StringUtil.parseAsBoolean(wfElement.elementText("IsTransientModeMonitoringSystemLog"), false));
                            wf.setSchemaCheckOfModuleMessages(StringUtil.parseAsBoolean(wfElement.elementText("SchemaCheckOfModuleMessagesActive"), false));
                            String xPathVersion = wfElement.elementText("XPathVersion");
                            // The XPath version falls back to "1.0" when the element is missing or
                            // not set according to StringUtil.isSet.
                            wf.setXPathVersion(StringUtil.isSet(xPathVersion) ? xPathVersion : "1.0");
                            wf.setInputOutputLogging(StringUtil.parseAsBoolean(wfElement.elementText("InputOutputLogging"), false));
                            wf.setInputOutputNumberMessages(wfElement.elementText("InputOutputNumberMessages"));
                            wf.setInputOutputSynchronizedWithSystemLog(StringUtil.parseAsBoolean(wfElement.elementText("InputOutputLoggingSynchronized"), false));
                            wf.setSystemLogging(StringUtil.parseAsBoolean(wfElement.elementText("SystemLogging"), false));
                            // Numeric defaults used when an element is missing or cannot be parsed
                            // by StringUtil: 10 for MinDaysInSystemLog, 10000 for
                            // MinCountInSystemLog and 0 for ThreadLimit.
                            wf.setMinDaysInSystemLog(StringUtil.parseAsLong(wfElement.elementText("MinDaysInSystemLog"), 10));
                            wf.setMinCountInSystemLog(StringUtil.parseAsLong(wfElement.elementText("MinCountInSystemLog"), 10000));
                            wf.setThreadLimit(StringUtil.parseAsInt(wfElement.elementText("ThreadLimit"), 0));         
                            wf.setPrivileged(StringUtil.parseAsBoolean(wfElement.elementText("Privileged"), false));
                            wf.setMemoryUsageRestricted(StringUtil.parseAsBoolean(wfElement.elementText("MemoryUsageRestricted"), false));
                            // MemoryUsage defaults to 50, and MemoryUsageTimeout defaults to 30 *
                            // 60 = 1800.
                            wf.setMemoryUsage(StringUtil.parseAsInt(wfElement.elementText("MemoryUsage"), 50));
                            wf.setMemoryUsageTimeout(StringUtil.parseAsInt(wfElement.elementText("MemoryUsageTimeout"), 30 * 60));
                            // Status, version and tag come from attributes of the Workflow
                            // element, not from child elements; an absent attribute yields null.
                            wf.setStatus(wfElement.attributeValue("status"));
                            wf.setVersion(wfElement.attributeValue("version"));
                            wf.setTag(wfElement.attributeValue("tag"));
                            wf.setWithProtectedAreas(StringUtil.parseAsBoolean(wfElement.elementText("ProtectedAreas"), false));
    
                            // The group is looked up by name and by the type the model reports for
                            // this workflow. When that type differs from the one the group was
                            // registered with, a second group with the same name and this type is
                            // created. Example: group "Billing" registered as "technical",
                            // workflow of type "business", gives a new group "Billing" of type
                            // "business".
                            I_WorkflowGroup wfGroup = myWorkflows.getWorkflowGroup(wfGroupName, wf.getType());
                            if (wfGroup == null)
                                wfGroup = myWorkflows.addWorkflowGroup(wfGroupName, wf.getType());
                            wfGroup.addWorkflow(wf);
    
                            // Each deserialize helper only acts when its child element is present,
                            // so absent Properties, Metadata, WorkflowNames or Comments elements
                            // leave the workflow's defaults untouched.
                            deserializeProperties(wfElement, wf);
                            deserializeMetadata(wfElement, wf);
                            deserializeNames(wfElement.element("WorkflowNames"), wf);
                            deserializeComments(wfElement.element("Comments"), wf);
                            boolean addSystemVariables = true;                           
                            // Workflow-level variable definitions are built with system variables
                            // added. Scope-local definitions and global definitions are built
                            // without them.
                            WorkflowVariableDefinitions wfVariables = WorkflowVariableDefinitionsFactory.newInstance(wfElement.element("Variables"),addSystemVariables);                          
                            boolean workflowHasAssignments = false, workflowHasSystemPropertyMappings = false;
                            // Module elements are copied to an array and walked from last to
                            // first. The same array drives the second pass, so both passes see the
                            // same module set.
                            Object[] mods = wfElement.elements("WorkflowModule").toArray();
                            int modi = mods.length;
                            // First pass: create every module and register its id before any
                            // connection is read, so that connections can point to modules
                            // appearing anywhere in the document.
                            while (modi-- > 0) {
                                // Each module has its own try. A failing module is logged and the
                                // loop continues; that module's id may then stay unregistered, and
                                // connections that point to it cannot be resolved.
                                try {
                                    Element modElement = (Element) mods[modi];
                                    // The model receives the document id and module type but may
                                    // assign its own id. registerId records the pair so that later
                                    // references in the document can be translated.
                                    I_WorkflowModule wfModule = wf.createModule(modElement.elementText("ModuleId"), modElement.attributeValue("moduleType"));
                                    wfModule.setVersion(modElement.attributeValue("version"));
                                    wfModule.setTag(modElement.attributeValue("tag"));
                                    registerId(modElement.elementText("ModuleId"), wfModule.getId());
                                    wfModule.setName(modElement.elementText("ModuleName"));
                                    String originalModuleName = modElement.elementText("OriginalModuleName");
                                    // The original name is stored only when it is non-empty. The
                                    // module is flagged as existing only when the original name
                                    // equals the current ModuleName. Example: original "Import"
                                    // with name "Import" is flagged; original "Import" with name
                                    // "Import2" is stored but not flagged.
                                    if( null != originalModuleName && ! originalModuleName.isEmpty()) {
                                    	wfModule.setOriginalName(originalModuleName);
                                    	if(originalModuleName.equals(modElement.elementText("ModuleName"))) {
                                    		wfModule.setModuleExists(true);
                                    	}
                                    }                                    
                                    deserializeNames(modElement.element("ModuleNames"), wfModule);
                                    // Modules of type "technical" do not receive the plain Comment
                                    // text here; they still get translated comments further down.
                                    if (!wfModule.getType().equals("technical"))
                                        wfModule.setComment(modElement.elementText("Comment"));
                                    // IsActive is applied only when the element exists; otherwise
                                    // the module keeps the state createModule gave it.
                                    // Boolean.valueOf treats every text except a case-insensitive
                                    // "true" as false.
                                    String isActive = modElement.elementText("IsActive");
                                    if (isActive != null)
                                        wfModule.setActive(Boolean.valueOf(isActive));
                                    deserializeProperties(modElement, wfModule);
                                    deserializeMetadata(modElement, wfModule);
                                    deserializeDrawObject(modElement, wfModule);
                                    deserializeComments(modElement.element("Comments"), wfModule);
                                    // local variable definitions of the scope module
                                    if(wfModule instanceof ScopeWorkflowModule) {
                                        ScopeWorkflowModule scopeWorkflowModule = (ScopeWorkflowModule) wfModule;
                                    	// A Scope module gets its own variable definitions from
                                    	// its Variables element, built without system variables.
                                    	scopeWorkflowModule.setVariableDefinitions(WorkflowVariableDefinitionsFactory.newInstance(modElement.element("Variables"), false));
                                        // create local for-each counter variable definition if one exists
                                    	String forEachCounterVarName = wfModule.getProperties().getProperty("ForEach.VariableName");
                                    	String forEachCounterVarComment = wfModule.getProperties().getProperty("ForEach.VariableComment");                                       
                                    	
                                        // When the scope has a ForEach.VariableName property, a
                                        // counter variable of XSD unsignedInt type is defined,
                                        // using ForEach.VariableComment as its comment. It is
                                        // marked both as a ForEach module variable and as
                                        // transient, and it is put into the scope's definitions
                                        // after those read from the Variables element.
                                        if(StringUtil.isSet(forEachCounterVarName)) {
                                            VariableDefinition forEachCounterVarDef = new WorkflowVariableDefinition(forEachCounterVarName, SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_UNSIGNEDINT), forEachCounterVarComment);
                                            forEachCounterVarDef.setAttribute(new WorkflowVariableDefinition.ModuleVariableAttribute("ForEach"));
                                            forEachCounterVarDef.setAttribute(WorkflowVariableDefinition.TransientAttribute.getInstance());
                                            
                                            scopeWorkflowModule.getVariableDefinitions().put(forEachCounterVarDef);
                                        }
                                    }
                                    // A module may carry both the Assignments element and the
                                    // older SystemProperties element. Having both is logged as an
                                    // error, but both are still read.
                                    Element systemPropertiesElement = modElement.element("SystemProperties");
                                    Element assignmentsElement = modElement.element("Assignments");
                                    if (assignmentsElement != null) {
                                    	if(systemPropertiesElement != null) {
                                    		Tracer.error("Both 'Assignments' AND the old 'SystemProperties' elements present in workflow.xml!");
                                    	}
                                        // Assignments are taken as built by the factory. The 4.0
                                        // reader additionally migrates them against the workflow
                                        // variables.
                                        wfModule.setDataAssignments(AssignmentsFactory.newInstance(assignmentsElement));
                                    }
                                    // may still contain system assignments stored as properties, so we still need to parse them
                                    if (systemPropertiesElement != null) {
                                        // Each Property becomes a system property mapping keyed by
                                        // its name attribute. A Property without a name fails at
                                        // the equals call; it is logged by the inner catch and
                                        // only that property is skipped.
                                        List<Element> propertiesList = systemPropertiesElement.elements("Property");
                                        if (propertiesList != null) {
                                            Iterator<Element> propIter = propertiesList.iterator();
                                            while (propIter.hasNext()) {
                                                Element propElement = propIter.next();
                                                Element elmVariable = propElement.element("Variable");
                                                String propName = propElement.attributeValue("name");
                                                try {
                                                	WorkflowSystemPropertyMapping wspm = null;
                                                    // The namespaces entry turns every child element
                                                    // into a prefix-to-text pair. A missing prefix
                                                    // attribute gives the key "", and a repeated prefix
                                                    // keeps the last text, since HashMap.put replaces
                                                    // earlier values.
                                                    if(propName.equals("is_system_namespacesMap")) {
                                                        // parse system namespaces
                                                        List<Element> nsList = propElement.elements();
                                                        Map<String, String> namespaces = new HashMap<String, String>();
                                                        String prefix = "";
                                                        String values = "";
                                                        Element nsElement = null;
                                                        for (int i=0 ; i < nsList.size(); i++) {
                                                            nsElement = nsList.get(i);
                                                            prefix = nsElement.attributeValue("prefix", "");
                                                            values = nsElement.getText();
                                                            namespaces.put(prefix, values);
                                                        }
                                                        wspm = new WorkflowSystemPropertyMapping(namespaces);
                                                    }
                                                    else {
                                                        // Other properties take the type attribute and the
                                                        // text of the Value child. The Variable text is used
                                                        // only when the Variable child exists and is
                                                        // non-empty; otherwise the variable is null. A
                                                        // missing Value child throws and is logged like a
                                                        // missing name.
                                                        if (elmVariable != null && !"".equals(elmVariable.getText())) {
                                                            wspm = new WorkflowSystemPropertyMapping(
                                                                    propElement.element("Value").attributeValue("type"),
                                                                    propElement.element("Value").getText(), elmVariable.getText());
                                                            // The rem attribute defaults to "false". Only the
                                                            // exact text "true" sets the remove-variable flag.
                                                            if (propElement.element("Value").attributeValue("rem", "false").equals("true"))
                                                                wspm.setRemoveVariable(true);
                                                        }
                                                        else {
                                                            wspm = new WorkflowSystemPropertyMapping(
                                                                    propElement.element("Value").attributeValue("type"),
                                                                    propElement.element("Value").getText(), null);
                                                            if (propElement.element("Value").attributeValue("rem", "false").equals("true"))
                                                                wspm.setRemoveVariable(true);
                                                        }
                                                    }
                                                    // The mapping is stored under the property's name;
                                                    // whether a repeated name replaces an earlier entry
                                                    // depends on putSystemPropertyMapping.
                                                    wfModule.putSystemPropertyMapping(propName, wspm);
                                                } catch (Exception ex) {
                                                    Tracer.error("Can not create WSP mapping: ", ex);
                                                }
                                            }
                                        }
                                    }
                                    // Records whether any module of the workflow has non-empty
                                    // data assignments.
                                    if(!wfModule.getDataAssignments().isEmpty()) {
                                    	workflowHasAssignments = true;
                                    }
                                    // The two flags are combined after the module loop. New data
                                    // assignments count as in use when any module has assignments,
                                    // or when no module has system property mappings. Examples:
                                    // neither kind gives true; only old mappings gives false; both
                                    // kinds give true.
                                    if(wfModule.hasSystemPropertiesMapping()) {
                                    	workflowHasSystemPropertyMappings = true;
                                    }
                                    // Workflow links are walked in reverse. Watch point From and
                                    // To values are stored exactly as written; they are not
                                    // translated through myIdMap.
                                    Object[] links = modElement.elements("WorkflowLink").toArray();
                                    int linki = links.length;
                                    while (linki-- > 0) {
                                        Element linkElement = (Element) links[linki];
                                        I_WorkflowLink wfLink = wfModule.addWorkflowLink(linkElement.elementText("WorkflowLinkId"));
                                        wfLink.setWorkflowName(linkElement.elementText("WorkflowName"));
                                        wfLink.setWorkflowType(linkElement.elementText("WorkflowType"));
                                        wfLink.setComment(linkElement.elementText("Comment"));
                                        deserializeComments(linkElement.element("Comments"), wfLink);
                                        Object[] wps = linkElement.elements("WorkflowWatchPoint").toArray();
                                        int wpi = wps.length;
                                        while (wpi-- > 0) {
                                            Element wpElement = (Element) wps[wpi];
                                            wfLink.addWatchPoint(wpElement.elementText("WorkflowWatchPointId"),
                                            					 wpElement.elementText("From"), 
                                            					 wpElement.elementText("To"));
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A module that fails is logged with its exception, and the
                                    // loop moves on to the next module.
                                    Tracer.error("parseVersion4(...) loading all modules.", ex);
                                }
                            }
                            // signal whether the workflow runs with data assignments
                            wf.setNewDataAssignmentsInUse(workflowHasAssignments || !workflowHasSystemPropertyMappings);
                            
                            // The workflow variable definitions are attached only after all
                            // modules have been read.
                            wf.setVariableDefinitions(wfVariables);
                            // Connections whose target cannot be found yet are queued here as
                            // pairs of source module and element, for one retry after every module
                            // has been handled.
                            List<Object[]> unprocessedWFTs = new ArrayList<Object[]>();
                            // Parent links are also deferred. Parents are looked up with
                            // getDrawObjectById only after all connections of the workflow have
                            // been added.
                            Hashtable<I_WorkflowModule, String> unprocessedParents = new Hashtable<I_WorkflowModule, String>();
                            int modi1 = mods.length;
                            while (modi1-- > 0) {
                                Element modElement = (Element) mods[modi1];
                                // Second pass: the document id is translated through the map
                                // filled in the first pass to find the model's module.
                                I_WorkflowModule wfModule = wf.getModuleById(getNewId(modElement.elementText("ModuleId")));
                                // A given EndLoopId links the module to that module. A Scope
                                // module without one gets a newly created endLoop module with a
                                // null id.
                                String endLoopId = modElement.elementText("EndLoopId");
                                if (endLoopId != null)
                                    wfModule.setEndLoop(wf.getModuleById(getNewId(endLoopId)));
                                else if (wfModule.isType("Scope"))
                                    wfModule.setEndLoop(wf.createModule(null, "endLoop"));
                                // MetaInfo is applied only when present, so an absent element
                                // keeps the module's existing value.
                                String metaInfo = modElement.elementText("MetaInfo");
                                if (metaInfo != null)
                                    wfModule.setMetaInfo(metaInfo);
                                // Connections are walked in reverse. addWorkflowTransition returns
                                // the element when the target is neither a registered module nor a
                                // registered connection; such elements are queued for the retry.
                                Object[] wfts = modElement.elements("Connection").toArray();
                                int wfti = wfts.length;
                                while (wfti-- > 0) {
                                    Element wftElement = (Element) wfts[wfti];
                                    Element unprocessedWFT = addWorkflowTransition(wf, wfModule, wftElement);
                                    if (unprocessedWFT != null) {
                                        unprocessedWFTs.add(new Object[] {wfModule, unprocessedWFT});
                                    }
                                }
                                Element parentElement = modElement.element("ParentModule");
                                if (parentElement != null) {
                                    unprocessedParents.put(wfModule, parentElement.attributeValue("moduleId"));
                                }
                            }
                            // The retry runs once, after all modules have registered their
                            // connections. Its return value is ignored, so a target still unknown
                            // after it is dropped without a log. Example: a connection from A aims
                            // at a connection id that module B registers later; the first attempt
                            // returns the element, and the retry finds the target through
                            // getTransitionById.
                            if (!unprocessedWFTs.isEmpty()) {
                                for (Object[] unprocessedWFT : unprocessedWFTs) {
                                    I_WorkflowModule wfModule = (I_WorkflowModule) (unprocessedWFT[0]);
                                    Element wftElement = (Element) (unprocessedWFT[1]);
                                    addWorkflowTransition(wf, wfModule, wftElement);
                                }
                            }
                            if (!unprocessedParents.isEmpty()) {
                                Iterator<Map.Entry<I_WorkflowModule, String>> it = unprocessedParents.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<I_WorkflowModule, String> entry = it.next();
                                    // The parent id is translated and then looked up among all
                                    // draw objects. If nothing is found, the module's parent is
                                    // simply left unset.
                                    String colId = this.getNewId(entry.getValue());
                                    I_WorkflowDrawObject parentModule = wf.getDrawObjectById(colId);
                                    if (parentModule != null) {
                                        entry.getKey().setParent(parentModule);
                                    }
                                }
                            }
                            // Debug start points name their endpoints in From and To attributes.
                            // Both are translated; if either is unknown the entry is skipped.
                            // Otherwise the first transition between the two modules, if any, is
                            // flagged.
                            Object[] wfPoints = wfElement.elements("StartPoint").toArray();
                            int wfPointi = wfPoints.length;
                            while (wfPointi-- > 0) {
                                try {
                                    Element pointElement = (Element) wfPoints[wfPointi];
                                    String from = getNewId(pointElement.attributeValue("From"));
                                    String to = getNewId(pointElement.attributeValue("To"));
                                    if (from == null || to == null)
                                        continue;
                                    I_WorkflowTransition pointTrans = wf.getFirstTransition(
                                            wf.getModuleById(from), wf.getModuleById(to));
                                    if (pointTrans != null)
                                        pointTrans.setDebugStartPoint(true);
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                            // Watch points and break points are read only when at least one start
                            // point was set; without one they are ignored.
                            if (!wf.getDebugStartPoints().isEmpty()) {
                                wfPoints = wfElement.elements("WatchPoint").toArray();
                                wfPointi = wfPoints.length;
                                while (wfPointi-- > 0) {
                                    try {
                                        Element pointElement = (Element) wfPoints[wfPointi];
                                        String from = getNewId(pointElement.attributeValue("From"));
                                        String to = getNewId(pointElement.attributeValue("To"));
                                        if (from == null || to == null)
                                            continue;
                                        I_WorkflowTransition pointTrans = wf.getFirstTransition(
                                                wf.getModuleById(from), wf.getModuleById(to));
                                        if (pointTrans != null)
                                            pointTrans.setDebugWatchPoint(true);
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                                wfPoints = wfElement.elements("BreakPoint").toArray();
                                wfPointi = wfPoints.length;
                                while (wfPointi-- > 0) {
                                    try {
                                        Element pointElement = (Element) wfPoints[wfPointi];
                                        String from = getNewId(pointElement.attributeValue("From"));
                                        String to = getNewId(pointElement.attributeValue("To"));
                                        // The break point's condition comes from an attribute, and
                                        // its namespace map from a namespacesMap entry under
                                        // Properties. If that entry is missing or not a
                                        // MapProperty, an empty map is passed.
                                        String condition = pointElement.attributeValue("Condition");
                                        if (from == null || to == null)
                                            continue;
                                        I_WorkflowTransition pointTrans = wf.getFirstTransition(
                                                wf.getModuleById(from), wf.getModuleById(to));
                                        if (pointTrans != null) {                                        	
                                        	// restore the namespace map stored with the breakpoint
                                        	Map<String, String> namespaces = new HashMap<String, String>();
                                        	Element propertiesElement = pointElement.element("Properties");
                                        	if(propertiesElement != null) {
                                        		IBISPropertyHandler handler = new IBISPropertyHandler(propertiesElement);
                                            	IBISProperty nsMapProp = handler.get("namespacesMap");
                                            	if(nsMapProp instanceof MapProperty) {
                                            		namespaces = ((MapProperty) nsMapProp).toMap();
                                            	}                                        		
                                        	}                               	
                                            pointTrans.setDebugBreakPoint(true, condition, namespaces);	
                                        }     

                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                            }
                            // The order schemas, WSDLs, partner links is required: the WSDL
                            // factory receives wf.getSchemas() and the partner link factory
                            // receives wf.getWsdls(). Schemas also take the workflow's tag
                            // attribute as their tag name.
                            Element schemasElement = wfElement.element("Schemas");
                            if(schemasElement != null) {
                            	WorkflowSchemas schemas = WorkflowSchemasFactory.newInstance(schemasElement);
                            	schemas.setTagName(wfElement.attributeValue("tag"));
                            	wf.setSchemas(schemas);
                            }
                            Element wsdlsElement = wfElement.element("WSDLs");
                            if(wsdlsElement != null) {
                            	WorkflowWSDLs wsdls = WorkflowWSDLsFactory.newInstance(wsdlsElement, wf.getSchemas());
                            	wf.setWsdls(wsdls);
                            }
                            Element partnerLinksElement = wfElement.element("PartnerLinks");
                            if(partnerLinksElement != null) {
                            	WorkflowPartnerLinks partnerLinks = WorkflowPartnerLinksFactory.newInstance(partnerLinksElement, wf.getWsdls());
                            	wf.setPartnerLinks(partnerLinks);
                            }
                            // Correlation sets are read independently of schemas, WSDLs and
                            // partner links.
                            Element correlationSetsElement = wfElement.element("CorrelationSets");
                            if(correlationSetsElement != null) {
                            	CorrelationSets correlationSets = CorrelationSetsFactory.newInstance(correlationSetsElement);
                            	wf.setCorrelationSets(correlationSets);
                            }
                            Element testCasesElement = wfElement.element("TestCases");
                            if(null != testCasesElement) {
                                // Each TestCase element becomes a TestCaseInfo built with the text
                                // of the workflow's WorkflowName element, and is added to the
                                // workflow's test case list.
                                for(Object testCaseInfoElementObject : testCasesElement.elements("TestCase").toArray()) {
                                    Element testCaseInfoElement = (Element)testCaseInfoElementObject;
                                    TestCaseInfo testCaseInfo = new TestCaseInfo(testCaseInfoElement,wfElement.element("WorkflowName").getText());
                                    wf.getTestCaseInfos().add(testCaseInfo);
                                }
                            } 
                            // The detach happens only after the workflow was read without an
                            // exception. The element is removed both from its parent and through
                            // the iterator, so a workflow that fails stays in the document tree.
                            if (canDiscardGivenElement) {
                                wfElement.detach();
                                wfElementIterator.remove();
                            }
                            
                        } catch (Exception ex) {
                            // A failure anywhere in one workflow is logged at debug level, and the
                            // loop continues with the next Workflow element.
                            Tracer.debug(ex);   
                        }
                    }
                    // The group element is dropped only after all its workflows have been visited.
                    if (canDiscardGivenElement) {
                        groupElement.detach();
                        groupElementIterator.remove();
                    }
                    
                } catch (Exception ex) {
                    // A failure in one group is logged at debug level, and the next group is read.
                    Tracer.debug(ex);
                    
                }
            }
        } catch(Exception ex) {
            // Only errors outside the group loop reach here, such as those from global variables
            // or group registration; they abort the whole import as ErrorImportingWorkflow.
            throw new VelnonexException("ErrorImportingWorkflow", ex);
        }
    }

    /** read global variable definitions */
    private WorkflowVariableDefinitions parseGlobalVariables(org.w3c.dom.Element root) {
        // Global definitions are built without system variables; system variables are added per
        // workflow instead.
        boolean addSystemVariables = false;
        return WorkflowVariableDefinitionsFactory.newInstance(root, addSystemVariables);		
	}

	/**
     * Create the workflow groups of the document
     * @param wfsElement the workflows element
     * @throws VelnonexException
     */
    private void parseWorkflowGroups51(Element wfsElement) throws VelnonexException {
        // The type comes from the group's workflowType attribute. When that is not set, the type
        // of the last contained workflow is used.
        List<Element> workflowGroupElements = wfsElement.elements("WorkflowGroup");
        for(Element groupElement : workflowGroupElements) {
            String workflowType = groupElement.attributeValue("workflowType");
            if(StringUtil.isNotSet(workflowType)) {
                // fallback: guess from last contained workflow
                workflowType = getTypeOfLastContainedWorkflow(groupElement);
            }
            String wfGroupName = groupElement.elementText("WorkflowGroupName");
            // The group is registered under its name and type. Translated names and portal roles
            // are applied right away, so workflows later attached to it inherit a complete group.
            I_WorkflowGroup wfGroup = myWorkflows.addWorkflowGroup(wfGroupName, workflowType);
            wfGroup.setName(wfGroupName);
            deserializeNames(groupElement.element("WorkflowGroupNames"), wfGroup);
            wfGroup.setPortalProcessRoles(deserializePortalProcessRoles(groupElement));
        }
    }
    
    /**
     * Determine the type of the last workflow in a workflow group
     * @param groupElement the workflow group element
     * @return the workflow type, "technical" if none is given
     */
    private String getTypeOfLastContainedWorkflow(Element groupElement) {
        // Returns "technical" when the group has no Workflow element, or when the last one has no
        // workflowType attribute. Example: workflows typed business, technical and none give
        // "technical"; typed technical then business give "business".
        List<Element> workflowElements = groupElement.elements("Workflow");
        if (workflowElements.isEmpty()) {
            Tracer.warn("got workflowgroup without workflows");
            return "technical";
        } else {
            Element lastWorkflowElement = workflowElements.get(workflowElements.size()-1);
            // default to technical if the workflow has no type
            String workflowType = lastWorkflowElement.attributeValue("workflowType");
            return workflowType != null ? workflowType : "technical";
        }
    }

    /**
     * Parse all workflows into the workflow object
     * @param root
     * @throws VelnonexException for any parsing errors
     */
    private void parseVersion4(Element root) throws VelnonexException {
        // Reads the 4.0 format. Its structure matches the 5.1 reader, with these differences:
        // groups are created while they are read, groups and workflows are walked in reverse,
        // nothing is detached, variables and assignments are migrated, parents are resolved
        // immediately, and break points carry no condition.
        try {
            Element wfsElement = root.element("Workflows");
            if (wfsElement == null) {
                Tracer.warn("<Workflows> tag does not exist inside document (invalid WF format?). No Workflows read.");
                return;
            }
            Object[] wfgElements = wfsElement.elements("WorkflowGroup").toArray();
            int wfgElementi = wfgElements.length;
            // Group elements are visited from last to first.
            while (wfgElementi-- > 0) {
                try {
                    Element groupElement = (Element)wfgElements[wfgElementi];
                    // workflow group might contain different workflows, so we need to guess the type from the last one
                    String workflowType = getTypeOfLastContainedWorkflow(groupElement);
                    String wfGroupName = groupElement.elementText("WorkflowGroupName");
                    I_WorkflowGroup wfGroupFromElement = myWorkflows.addWorkflowGroup(wfGroupName, workflowType);
                    wfGroupFromElement.setName(wfGroupName);
                    wfGroupFromElement.setPortalProcessRoles(deserializePortalProcessRoles(groupElement));
                    Object[] wfElements = groupElement.elements("Workflow").toArray();
                    int wfElementi = wfElements.length;
                    while (wfElementi-- > 0) {
                        try {
                            // The id map is reset per workflow, so ids from different workflows
                            // cannot collide.
                            myIdMap = new HashMap<String, String>();
                            Element wfElement = (Element)wfElements[wfElementi];
                            I_Workflow wf = myWorkflows.addWorkflow(new WorkflowUID(wfElement.elementText("WorkflowUId")), wfElement.elementText("WorkflowName"),
                                    wfElement.attributeValue("workflowType"));
                            wf.setName(wfElement.elementText("WorkflowName"));
                            wf.setPortalProcessRoles(deserializePortalProcessRoles(wfElement));
                            wf.setComment(wfElement.elementText("Comment"));
                            wf.setEmail(wfElement.elementText("Email"));
                            wf.setEmailDisabled(StringUtil.parseAsBoolean(wfElement.elementText("EmailDisabled"), false));
                            wf.setCheckoutUser(wfElement.elementText("CheckoutUser"));
                            wf.setCheckinComment(wfElement.elementText("CheckinComment"));
                            // IsActive defaults to true when absent; the remaining flags default
                            // to false.
                            wf.setActive(StringUtil.parseAsBoolean(wfElement.elementText("IsActive"), true));
                            wf.setRunsParallel(StringUtil.parseAsBoolean(wfElement.elementText("RunsParallel"), false));
                            wf.setPriority(wfElement.elementText("Priority"));
                            wf.setTransientMode(StringUtil.parseAsBoolean(wfElement.elementText("IsTransientMode"), false));
                            wf.setSchemaCheckOfModuleMessages(StringUtil.parseAsBoolean(wfElement.elementText("SchemaCheckOfModuleMessagesActive"), false));
                            wf.setInputOutputLogging(StringUtil.parseAsBoolean(wfElement.elementText("InputOutputLogging"), false));
                            wf.setInputOutputNumberMessages(wfElement.elementText("InputOutputNumberMessages"));
                            wf.setInputOutputSynchronizedWithSystemLog(StringUtil.parseAsBoolean(wfElement.elementText("InputOutputLoggingSynchronized"), false));
                            wf.setSystemLogging(StringUtil.parseAsBoolean(wfElement.elementText("SystemLogging"), false));
                            wf.setMinDaysInSystemLog(StringUtil.parseAsLong(wfElement.elementText("MinDaysInSystemLog"), 10));
                            wf.setMinCountInSystemLog(StringUtil.parseAsLong(wfElement.elementText("MinCountInSystemLog"), 10000));
                            wf.setThreadLimit(StringUtil.parseAsInt(wfElement.elementText("ThreadLimit"), 0));
                            wf.setMemoryUsageRestricted(StringUtil.parseAsBoolean(wfElement.elementText("MemoryUsageRestricted"), false));
                            wf.setMemoryUsage(StringUtil.parseAsInt(wfElement.elementText("MemoryUsage"), 50));
                            wf.setMemoryUsageTimeout(StringUtil.parseAsInt(wfElement.elementText("MemoryUsageTimeout"), 30 * 60));
                            wf.setStatus(wfElement.attributeValue("status"));
                            wf.setVersion(wfElement.attributeValue("version"));
                            wf.setTag(wfElement.attributeValue("tag"));
                            I_WorkflowGroup wfGroup = wfGroupFromElement; 
                            // When the workflow's type differs from the group's, a further group
                            // with the same name and the workflow's type is added, and the
                            // workflow goes there.
                            if (!wfGroup.getWorkflowType().equals(wf.getType()))
                                wfGroup = myWorkflows.addWorkflowGroup(wfGroupName, wf.getType());
                            wfGroup.addWorkflow(wf);
                            // process workflow properties
                            deserializeProperties(wfElement, wf);
                            deserializeMetadata(wfElement, wf);
                            deserializeComments(wfElement.element("Comments"), wf);
                            boolean addSystemVariables = true;
                            // As in the 5.1 reader, the workflow's definitions include system
                            // variables.
                            WorkflowVariableDefinitions wfVariables = WorkflowVariableDefinitionsFactory.newInstance(wfElement.element("Variables"), addSystemVariables);
                            // The variable migration runs before the module loop, so
                            // migrateAssignments4 below receives definitions that have already
                            // been migrated.
                            WorkflowMigrationUtil.migrateAnyTypeVarDefs4(wfVariables);
                            boolean workflowHasAssignments = false, workflowHasSystemPropertyMappings = false;
                            Object[] mods = wfElement.elements("WorkflowModule").toArray();
                            int modi = mods.length;
                            while (modi-- > 0) {
                                try {
                                    Element modElement = (Element)mods[modi];
                                    // First pass: module creation and id registration precede
                                    // every lookup in the second pass.
                                    I_WorkflowModule wfModule = wf.createModule(modElement.elementText("ModuleId"), modElement.attributeValue("moduleType"));
                                    wfModule.setVersion(modElement.attributeValue("version"));
                                    wfModule.setTag(modElement.attributeValue("tag"));
                                    registerId(modElement.elementText("ModuleId"), wfModule.getId());
                                    wfModule.setName(modElement.elementText("ModuleName"));
                                    String originalModuleName = modElement.elementText("OriginalModuleName");
                                    if( null != originalModuleName && ! originalModuleName.isEmpty()) {
                                    	wfModule.setOriginalName(originalModuleName);
                                    	if(originalModuleName.equals(modElement.elementText("ModuleName"))) {
                                    		wfModule.setModuleExists(true);
                                    	}
                                    }                                    
                                    if (!wfModule.getType().equals("technical"))
                                        wfModule.setComment(modElement.elementText("Comment"));
                                    String isActive = modElement.elementText("IsActive");
                                    if (isActive != null)
                                        wfModule.setActive(Boolean.valueOf(isActive));
                                    deserializeProperties(modElement, wfModule);
                                    deserializeMetadata(modElement, wfModule);
                                    deserializeDrawObject(modElement, wfModule);
                                    deserializeComments(modElement.element("Comments"), wfModule);
                                    // local variable definitions of the scope module
                                    if(wfModule instanceof ScopeWorkflowModule) {
                                    	ScopeWorkflowModule scopeWorkflowModule = (ScopeWorkflowModule) wfModule;
                                        scopeWorkflowModule.setVariableDefinitions(WorkflowVariableDefinitionsFactory.newInstance(modElement.element("Variables"), false));
                                        // create for-each-counter variable defintion if it exists                                
    									String forEachCounterVarName = wfModule.getProperties().getProperty("ForEach.VariableName");
    									String forEachCounterVarComment = wfModule.getProperties().getProperty("ForEach.VariableComment");
    									
                                        if(StringUtil.isSet(forEachCounterVarName)) {
                                    	    VariableDefinition forEachCounterVarDef = new WorkflowVariableDefinition(forEachCounterVarName, SchemaType.newSchemaBaseType(XsdConstants.QNAME_XSD_UNSIGNEDINT), forEachCounterVarComment);
                                            forEachCounterVarDef.setAttribute(new WorkflowVariableDefinition.ModuleVariableAttribute("ForEach"));
                                            forEachCounterVarDef.setAttribute(WorkflowVariableDefinition.TransientAttribute.getInstance());
                                            scopeWorkflowModule.getVariableDefinitions().put(forEachCounterVarDef);
                                        }
                                    }
                                    Element systemPropertiesElement = modElement.element("SystemProperties");
                                    Element assignmentsElement = modElement.element("Assignments");
                                    if (assignmentsElement != null) {
                                    	if(systemPropertiesElement != null) {
                                    		Tracer.error("Both 'Assignments' AND the old 'SystemProperties' elements present in workflow.xml!");
                                    	}
                                    	I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
                                    	// Each module's assignments are migrated against the
                                    	// workflow variable definitions before they are stored on
                                    	// the module.
                                    	WorkflowMigrationUtil.migrateAssignments4(assignments, wfVariables);
                                        wfModule.setDataAssignments(assignments);
                                    }
                                    // may still contain system assignments stored as properties, so we still need to parse them
                                    if (systemPropertiesElement != null) {
                                        List<Element> propertiesList = systemPropertiesElement.elements("Property");
                                        if (propertiesList != null) {
                                            Iterator<Element> propIter = propertiesList.iterator();
                                            while (propIter.hasNext()) {
                                                Element propElement = propIter.next();
                                                Element elmVariable = propElement.element("Variable");
                                                String propName = propElement.attributeValue("name");
                                                try {
                                                	WorkflowSystemPropertyMapping wspm = null;
                                                    // Namespace entries are read exactly as in the 5.1
                                                    // reader: missing prefixes become "", and a repeated
                                                    // prefix keeps the last text.
                                                    if(propName.equals("is_system_namespacesMap")) {
                                                        // parse system namespaces
                                                        List<Element> nsList = propElement.elements();
                                                        Map<String, String> namespaces = new HashMap<String, String>();
                                                        String prefix = "";
                                                        String values = "";
                                                        Element nsElement = null;
                                                        for (int i=0 ; i < nsList.size(); i++) {
                                                            nsElement = nsList.get(i);
                                                            prefix = nsElement.attributeValue("prefix", "");
                                                            values = nsElement.getText();
                                                            namespaces.put(prefix, values);
                                                        }
                                                        wspm = new WorkflowSystemPropertyMapping(namespaces);
                                                    }
                                                    else {
                                                        if (elmVariable != null && !"".equals(elmVariable.getText())) {
                                                            wspm = new WorkflowSystemPropertyMapping(
                                                                    propElement.element("Value").attributeValue("type"),
                                                                    propElement.element("Value").getText(), elmVariable.getText());
                                                            if (propElement.element("Value").attributeValue("rem", "false").equals("true"))
                                                                wspm.setRemoveVariable(true);
                                                        }
                                                        else {
                                                            wspm = new WorkflowSystemPropertyMapping(
                                                                    propElement.element("Value").attributeValue("type"),
                                                                    propElement.element("Value").getText(), null);
                                                            if (propElement.element("Value").attributeValue("rem", "false").equals("true"))
                                                                wspm.setRemoveVariable(true);
                                                        }
                                                    }
                                                    wfModule.putSystemPropertyMapping(propName, wspm);
                                                } catch (Exception ex) {
                                                    Tracer.error("Can not create WSP mapping: ", ex);
                                                }
                                            }
                                        }
                                    }
                                    // Records whether any module has assignments. This is combined
                                    // with the mapping flag after the loop, with the same rule as
                                    // in the 5.1 reader.
                                    if(!wfModule.getDataAssignments().isEmpty()) {
                                    	workflowHasAssignments = true;
                                    }
                                    if(wfModule.hasSystemPropertiesMapping()) {
                                    	workflowHasSystemPropertyMappings = true;
                                    }
                                    Object[] links = modElement.elements("WorkflowLink").toArray();
                                    int linki = links.length;
                                    while (linki-- > 0) {
                                        Element linkElement = (Element)links[linki];
                                        I_WorkflowLink wfLink = wfModule.addWorkflowLink(linkElement.elementText("WorkflowLinkId"));
                                        wfLink.setWorkflowName(linkElement.elementText("WorkflowName"));
                                        wfLink.setWorkflowType(linkElement.elementText("WorkflowType"));
                                        wfLink.setComment(linkElement.elementText("Comment"));
                                        deserializeComments(linkElement.element("Comments"), wfLink);
                                        Object[] wps = linkElement.elements("WorkflowWatchPoint").toArray();
                                        int wpi = wps.length;
                                        while (wpi-- > 0) {
                                            Element wpElement = (Element)wps[wpi];
                                            wfLink.addWatchPoint(wpElement.elementText("WorkflowWatchPointId"),
                                            					 wpElement.elementText("From"), 
                                            					 wpElement.elementText("To"));
                                        }
                                    }
                                } catch (Exception ex) {
                                    Tracer.error("parseVersion4(...) loading all modules.", ex);
                                }
                            }
                            // signal whether the workflow runs with data assignments
                            wf.setNewDataAssignmentsInUse(workflowHasAssignments || !workflowHasSystemPropertyMappings);
                            
                            // Variable definitions are attached after all modules have been read,
                            // including any migration done in the loop.
                            wf.setVariableDefinitions(wfVariables);
                            List<Object[]> unprocessedWFTs = new ArrayList<Object[]>();
                            int modi1 = mods.length;
                            while (modi1-- > 0) {
                                Element modElement = (Element)mods[modi1];
                                // The model module is found through the translated document id.
                                I_WorkflowModule wfModule = wf.getModuleById(getNewId(modElement.elementText("ModuleId")));
                                String endLoopId = modElement.elementText("EndLoopId");
                                // EndLoopId links the module to that module; a Scope module
                                // without one gets a fresh endLoop module.
                                if (endLoopId != null)
                                    wfModule.setEndLoop(wf.getModuleById(getNewId(endLoopId)));
                                else if (wfModule.isType("Scope"))
                                    wfModule.setEndLoop(wf.createModule(null, "endLoop"));
                                // Unresolvable connection targets are queued and retried once
                                // below.
                                Object[] wfts = modElement.elements("Connection").toArray();
                                int wfti = wfts.length;
                                while (wfti-- > 0) {
                                    Element wftElement = (Element)wfts[wfti];
                                    Element unprocessedWFT = addWorkflowTransition(wf, wfModule, wftElement);
                                    if (unprocessedWFT != null) {
                                        unprocessedWFTs.add(new Object[] {wfModule, unprocessedWFT});
                                    }
                                }
                                Element parentElement = modElement.element("ParentModule");
                                if (parentElement != null) {
                                    // Parents are resolved immediately and only among modules,
                                    // since every module already exists after the first pass.
                                    wfModule.setParent(wf.getModuleById(getNewId(parentElement.attributeValue("moduleId"))));
                                }
                            }
                            if (!unprocessedWFTs.isEmpty()) {
                                for (Object[] unprocessedWFT : unprocessedWFTs) {
                                    I_WorkflowModule wfModule = (I_WorkflowModule) (unprocessedWFT[0]);
                                    Element wftElement = (Element) (unprocessedWFT[1]);
                                    addWorkflowTransition(wf, wfModule, wftElement);
                                }
                            }
                            // Start points take From and To attributes. Unknown ids are skipped,
                            // and the first transition between the two modules is flagged.
                            Object[] wfPoints = wfElement.elements("StartPoint").toArray();
                            int wfPointi = wfPoints.length;
                            while (wfPointi-- > 0) {
                                try {
                                    Element pointElement = (Element)wfPoints[wfPointi];
                                    String from = getNewId(pointElement.attributeValue("From"));
                                    String to = getNewId(pointElement.attributeValue("To"));
                                    if (from == null || to == null)
                                        continue;
                                    I_WorkflowTransition pointTrans = wf.getFirstTransition(wf.getModuleById(from), wf.getModuleById(to));
                                    if (pointTrans != null)
                                        pointTrans.setDebugStartPoint(true);
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                            // Watch points and break points are read only when a start point
                            // exists.
                            if (!wf.getDebugStartPoints().isEmpty()) {
                                wfPoints = wfElement.elements("WatchPoint").toArray();
                                wfPointi = wfPoints.length;
                                while (wfPointi-- > 0) {
                                    try {
                                        Element pointElement = (Element)wfPoints[wfPointi];
                                        String from = getNewId(pointElement.attributeValue("From"));
                                        String to = getNewId(pointElement.attributeValue("To"));
                                        if (from == null || to == null)
                                            continue;
                                        I_WorkflowTransition pointTrans = wf.getFirstTransition(wf.getModuleById(from), wf.getModuleById(to));
                                        if (pointTrans != null)
                                            pointTrans.setDebugWatchPoint(true);
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                                wfPoints = wfElement.elements("BreakPoint").toArray();
                                wfPointi = wfPoints.length;
                                while (wfPointi-- > 0) {
                                    try {
                                        Element pointElement = (Element)wfPoints[wfPointi];
                                        String from = getNewId(pointElement.attributeValue("From"));
                                        String to = getNewId(pointElement.attributeValue("To"));
                                        if (from == null || to == null)
                                            continue;
                                        I_WorkflowTransition pointTrans = wf.getFirstTransition(wf.getModuleById(from), wf.getModuleById(to));
                                        // Break points in this format carry no condition and no
                                        // namespace map.
                                        if (pointTrans != null)
                                            pointTrans.setDebugBreakPoint(true, null);
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                            }
                            // Schemas must be set before WSDLs, and WSDLs before partner links,
                            // because each factory receives the previous result from the workflow.
                            Element schemasElement = wfElement.element("Schemas");
                            if(schemasElement != null) {
                            	WorkflowSchemas schemas = WorkflowSchemasFactory.newInstance(schemasElement);
                            	schemas.setTagName(wfElement.attributeValue("tag"));
                            	wf.setSchemas(schemas);
                            }
                            Element wsdlsElement = wfElement.element("WSDLs");
                            if(wsdlsElement != null) {
                            	WorkflowWSDLs wsdls = WorkflowWSDLsFactory.newInstance(wsdlsElement, wf.getSchemas());
                            	wf.setWsdls(wsdls);
                            }
                            Element partnerLinksElement = wfElement.element("PartnerLinks");
                            if(partnerLinksElement != null) {
                            	WorkflowPartnerLinks partnerLinks = WorkflowPartnerLinksFactory.newInstance(partnerLinksElement, wf.getWsdls());
                            	wf.setPartnerLinks(partnerLinks);
                            }
                            Element correlationSetsElement = wfElement.element("CorrelationSets");
                            if(correlationSetsElement != null) {
                            	CorrelationSets correlationSets = CorrelationSetsFactory.newInstance(correlationSetsElement);
                            	wf.setCorrelationSets(correlationSets);
                            }
                        } catch (Exception ex) {
                            // A failing workflow is logged and skipped; its partly filled model
                            // stays in myWorkflows.
                            Tracer.debug(ex);
                        }
                    }
                } catch (Exception ex) {
                    Tracer.debug(ex);
                }
            }
        } catch(Exception ex) {
            throw new VelnonexException("ErrorImportingWorkflow", ex);
        }
    }

    /**
     * Add a new workflow transition to the model
     * @param wf the workflow to which it is to be added
     * @param wfModule the start-module of the workflow transition
     * @param wftElement the workflow transition xml element
     * @return if it can NOT be added yet (element is returned for later use)
     * @throws VelnonexException
     */
    private Element addWorkflowTransition(I_Workflow wf, I_WorkflowModule wfModule, Element wftElement) throws VelnonexException {
        // Creates one connection from wfModule. An error or standby type is created directly
        // toward the target module and also set on the source module. Any other type targets a
        // registered module first, then a registered connection; if neither exists, the element is
        // returned for a later retry. A null return means the element was handled.
        String type = wftElement.attributeValue("type");
        // The target id is translated once here for normal connections. The error and standby
        // branches translate the same attribute again inline.
        String modOutId = getNewId(wftElement.attributeValue("moduleOutId"));
        I_WorkflowTransition wft = null;
        // Technical error
        if ("technicalError".equals(type)) {
            wft = wf.addErrorTransition(wfModule, wf.getModuleById(getNewId(wftElement.attributeValue("moduleOutId"))));
            // The type is set here and again in the common block below; both use the same
            // attribute value.
            wft.setType("technicalError");
            wft.setWorkflow(wf);
            wfModule.setErrorTransition(wft);
        }
        // StandBy
        else if ("technicalStandBy".equals(type)) {
            wft = wf.addStandbyTransition(wfModule, wf.getModuleById(getNewId(wftElement.attributeValue("moduleOutId"))));
            wft.setType("technicalStandBy");
            wft.setWorkflow(wf);
            wfModule.setStandByTransition(wft);
        }
        // normal connections
        else {
            // connection
            if (wf.getModuleById(modOutId) != null)
                wft = wf.addTransition(wftElement.elementText("ConnectionId"), wfModule, wf.getModuleById(modOutId));
            // to module of superior level
            else if (wf.getTransitionById(modOutId) != null) {
                wft = wf.addTransition(wftElement.elementText("ConnectionId"), wfModule, wf.getTransitionById(modOutId));
            } else {
                // Nothing has been created yet, so the caller can retry this same element once
                // more modules and connections are registered.
                return wftElement;
            }
        }
        // The common setup runs for all three kinds. Registering the connection id lets later
        // connections use it as a target.
        if (wft != null) {
            registerId(wftElement.elementText("ConnectionId"), wft.getId());
            wft.setType(wftElement.attributeValue("type"));
            wft.setName(wftElement.elementText("ConnectionName"));
            deserializeNames(wftElement.element("ConnectionNames"), wft);
            wft.setComment(wftElement.elementText("Comment"));
            deserializeComments(wftElement.element("Comments"), wft);
            // scopeChildId is stored exactly as written; it is not translated through myIdMap.
            wft.setScopeChildId(wftElement.attributeValue("scopeChildId"));
            deserializeDrawObject(wftElement, wft);
            deserializeMetadata(wftElement, wft);
            deserializeProperties(wftElement, wft);
        }
        return null;
    }

    /**
     * Parse all workflows into the workflow object
     * @param root
     * @throws VelnonexException for any parsing errors
     */
    private void parseVersion3(Element root) throws VelnonexException {
        // Reads the 3.x format. Modules and frames are read together, and style values come from
        // individual child elements. Transitions come from ModuleOutId children, and debug points
        // create transitions instead of flagging existing ones. A missing Workflows element is not
        // checked here, and the resulting exception surfaces as ErrorImportingWorkflow.
        try {
            Element wfsElement = root.element("Workflows");
            Iterator<Element> groupIter = wfsElement.elements("WorkflowGroup").iterator();
            while (groupIter.hasNext()) {
                try {
                    Element groupElement = groupIter.next();
                    // workflow group might contain different workflows, so we need to guess the type from the last one
                    String workflowType = getTypeOfLastContainedWorkflow(groupElement);
                    String wfGroupName = groupElement.elementText("WorkflowGroupName");
                    I_WorkflowGroup wfGroupFromElement = myWorkflows.addWorkflowGroup(wfGroupName, workflowType);
                    wfGroupFromElement.setName(wfGroupName);
                    Iterator<Element> wfIter = groupElement.elements("Workflow").iterator();
                    while (wfIter.hasNext()) {
                        try {
                            // The id map is reset per workflow before its modules are registered.
                            myIdMap = new HashMap<String, String>();
                            Element wfElement = wfIter.next();
                            I_Workflow wf = myWorkflows.addWorkflow(new WorkflowUID(wfElement.elementText("WorkflowUId")),
                                    wfElement.elementText("WorkflowName"), wfElement.attributeValue("workflowType"));
                            wf.setName(wfElement.elementText("WorkflowName"));
                            wf.setComment(wfElement.elementText("Comment"));
                            wf.setEmail(wfElement.elementText("Email"));
                            wf.setCheckoutUser(wfElement.elementText("CheckoutUser"));
                            wf.setCheckinComment(wfElement.elementText("CheckinComment"));
                            // Boolean.valueOf turns a missing element into false, so a missing
                            // IsActive means inactive in this format, while the 4.0 and 5.1
                            // readers default it to true.
                            wf.setActive(Boolean.valueOf(wfElement.elementText("IsActive")));
                            wf.setRunsParallel(Boolean.valueOf(wfElement.elementText("RunsParallel")));
                            wf.setPriority(wfElement.elementText("Priority"));
                            wf.setTransientMode(Boolean.valueOf(wfElement.elementText("IsTransientMode")));
                            wf.setVersion(wfElement.attributeValue("version"));
                            I_WorkflowGroup wfGroup = wfGroupFromElement; 
                            if (!wfGroup.getWorkflowType().equals(wf.getType()))
                                wfGroup = myWorkflows.addWorkflowGroup(wfGroupName, wf.getType());
                            wfGroup.addWorkflow(wf);
                            deserializeProperties(wfElement, wf);
    
                            // Modules come first and frames after them in the combined list.
                            // Frames are created as modules too, typed by their type attribute and
                            // identified by Id and Name children.
                            List<Element> modList = wfElement.elements("WorkflowModule");
                            List<Element> frameList = wfElement.elements("WorkflowFrame");
                            Vector<Element> mods = new Vector<Element>();
                            mods.addAll(modList);
                            mods.addAll(frameList);
                            Iterator<Element> modIter = mods.iterator();
                            while (modIter.hasNext()) {
                                try {
                                    Element modElement = modIter.next();
                                    I_WorkflowModule wfModule = null;
                                    if ("WorkflowFrame".equals(modElement.getName())) {
                                        wfModule = wf.createModule(modElement.elementText("Id"), modElement.attributeValue("type"));
                                        registerId(modElement.elementText("Id"), wfModule.getId());
                                        wfModule.setName(modElement.elementText("Name"));
                                        try {
                                            // Each Float child is parsed, and unparseable entries
                                            // are skipped. Example: texts "4", "x", "2" give {4.0,
                                            // 2.0}, which DrawElementStrokes maps to a line type.
                                            Object[] dashs = modElement.selectNodes("DashArray/Float").toArray();
                                            ArrayList<Float> list = new ArrayList<Float>();
                                            int size = dashs.length;
                                            for (int i=0; i<size; i++) {
                                                Element dashElement = (Element)dashs[i];
                                                try {
                                                    list.add(Float.valueOf(dashElement.getText()));
                                                } catch (Exception e) {
                                                }
                                            }
                                            float[] dashArray = new float[list.size()];
                                            for (int i=0; i<list.size(); i++) {
                                                Float aFloat = list.get(i);
                                                dashArray[i] = aFloat.floatValue();
                                            }
                                            wfModule.getStyleSheet().setLineType(DrawElementStrokes.getLineType(dashArray));
                                        } catch (Exception e) {
                                        }
                                        // Each style value has its own try, so a missing or
                                        // malformed element leaves only that value at its default.
                                        try {
                                            wfModule.getStyleSheet().setLayer(Integer.parseInt(modElement.elementText("Layer")));
                                        } catch (Exception e) {
                                        }
                                        try {
                                            wfModule.getStyleSheet().setLabelHorizontalAlignment(Integer.parseInt(modElement.elementText("LabelHorizontalAlignment")));
                                        } catch (Exception e) {
                                        }
                                        try {
                                            wfModule.getStyleSheet().setLabelVerticalAlignment(Integer.parseInt(modElement.elementText("LabelVerticalAlignment")));
                                        } catch (Exception e) {
                                        }
                                        try {
                                            wfModule.getStyleSheet().setLineThickness(Float.parseFloat(modElement.elementText("DashThickness")));
                                        } catch (Exception e) {
                                        }
                                        try {
                                            Element colorElement = modElement.element("BackGroundColor");
                                            // The colour is built from four integer components. A
                                            // missing element, a non-number or a component outside
                                            // 0 to 255 makes the Color constructor or the parsing
                                            // throw, which leaves the background unchanged.
                                            wfModule.getStyleSheet().setBackgroundColor(new Color(
                                                    Integer.parseInt(colorElement.elementText("Red")),
                                                    Integer.parseInt(colorElement.elementText("Green")),
                                                    Integer.parseInt(colorElement.elementText("Blue")),
                                                    Integer.parseInt(colorElement.elementText("Alpha"))));
                                        } catch (Exception e) {
                                        }
                                        try {
                                            Element fontElement = modElement.element("Font");
                                            wfModule.getStyleSheet().setFontSize(Integer.parseInt(fontElement.elementText("Size")));
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        wfModule = wf.createModule(modElement.elementText("ModuleId"), modElement.attributeValue("moduleType"));
                                        registerId(modElement.elementText("ModuleId"), wfModule.getId());
                                        wfModule.setName(modElement.elementText("ModuleName"));
                                    }
                                    wfModule.setVersion(modElement.attributeValue("version"));
                                    // The type compare ignores case here, unlike the exact compare
                                    // in the later formats.
                                    if (!wfModule.getType().equalsIgnoreCase("technical"))
                                        wfModule.setComment(modElement.elementText("Comment"));
                                    // A missing IsActive makes the module inactive, for the same
                                    // reason as at workflow level.
                                    wfModule.setActive(Boolean.valueOf(modElement.elementText("IsActive")));
                                    try {
                                        // Position and size need integer text. If either pair
                                        // fails to parse, the stylesheet defaults stay.
                                        wfModule.getStyleSheet().getPosition().setLocation(
                                                Integer.parseInt(modElement.elementText("XPosition")),
                                                Integer.parseInt(modElement.elementText("YPosition")));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        wfModule.getStyleSheet().getDimension().setSize(
                                                Integer.parseInt(modElement.elementText("ElementWidth")),
                                                Integer.parseInt(modElement.elementText("ElementHeight")));
                                    } catch (Exception e) {
                                    }
                                    
                                    deserializeProperties(modElement, wfModule);
                                    // System properties in this format have no namespace map entry
                                    // and no rem flag; every entry becomes a plain mapping.
                                    Iterator<? extends Node> propIter = modElement.selectNodes("child::SystemProperties/Property").iterator();
                                    while (propIter.hasNext()) {
                                        Element propElement = (Element)propIter.next();
                                        Element elmVariable = propElement.element("Variable");
                                        try {
                                        	WorkflowSystemPropertyMapping wspm = null;
                                            if (elmVariable != null && !"".equals(elmVariable.getText())) {
                                            	wspm = new WorkflowSystemPropertyMapping(
                                                        propElement.element("Value").attributeValue("type"),
                                                        propElement.element("Value").getText(), elmVariable.getText());
    
                                            } else {
                                            	wspm = new WorkflowSystemPropertyMapping(
                                                        propElement.element("Value").attributeValue("type"),
                                                        propElement.element("Value").getText(), null);
                                            }
                                            wfModule.putSystemPropertyMapping(propElement.attributeValue("name"), wspm);
                                        } catch (Exception ex) {
                                            Tracer.error("Can not create WSP mapping: ", ex);
                                        }                                  
                                    }
                                    
                                    // Attribute elements become metadata string properties. When a
                                    // unit attribute is present, it is appended to the name.
                                    // Example: name "Weight" with unit "kg" gives "Weight (kg)".
                                    // An Attribute without a name fails at the StringBuffer
                                    // constructor and is logged.
                                    Iterator<Element> attrIter = modElement.elements("Attribute").iterator();
                                    while (attrIter.hasNext()) {
                                        Element attrElement = attrIter.next();
                                        try {
                                            StringBuffer name = new StringBuffer(attrElement.attributeValue("name"));
                                            if (attrElement.attributeValue("unit") != null) {
                                                name.append(" (");
                                                name.append(attrElement.attributeValue("unit"));
                                                name.append(')');
                                            }
                                            wfModule.getMetadata().setProperty(new StringProperty(name.toString(), attrElement.elementText("Value")));
                                        } catch (Exception ex) {
                                            Tracer.debug("Try to add Attribute failed", ex);
                                        }
                                    }
                                    // An ExternalResource becomes an external document metadata
                                    // property named ExternalResource. Command becomes the
                                    // application profile and Parameters the parameter. The
                                    // urlEncode attribute sets the encode flag; when the
                                    // Parameters element is missing, that step's exception is
                                    // swallowed.
                                    Element resElement = modElement.element("ExternalResource");
                                    if (resElement != null) {
                                        ExternalDocument extDoc = new ExternalDocument();
                                        extDoc.setApplicationProfile(resElement.elementText("Command"));
                                        extDoc.setParameter(resElement.elementText("Parameters"));
                                        try {
                                            extDoc.setEncodeParameter(Boolean.valueOf(resElement.element("Parameters").attributeValue("urlEncode")));
                                        } catch (Exception e) {}
                                        wfModule.getMetadata().setProperty(new ExternalDocumentProperty("ExternalResource", extDoc));
                                    }
                                } catch (Exception ex) {
                                    Tracer.error("parseVersion3(...) loading all modules.", ex);
                                }
                            }
                            // The second pass covers only real modules, not frames, because only
                            // they carry outgoing ModuleOutId elements.
                            modIter = modList.iterator();
                            while (modIter.hasNext()) {
                                Element modElement = modIter.next();
                                I_WorkflowModule wfModule = wf.getModuleById(getNewId(modElement.elementText("ModuleId")));
                                Iterator<Element> modOutIter = modElement.elements("ModuleOutId").iterator();
                                while (modOutIter.hasNext()) {
                                    try {
                                        Element wftElement = modOutIter.next();
                                        String modOutId = getNewId(wftElement.getText());
                                        I_WorkflowTransition wft = null;
                                        if (wf.getModuleById(modOutId) != null) {
                                            // A transition with a null id is created only when the
                                            // translated target is an existing module. Unresolved
                                            // targets are not retried in this format.
                                            wft = wf.addTransition(null, wfModule, wf.getModuleById(modOutId));
                                        }
                                        if (wft != null) {
                                            wft.setName(wftElement.attributeValue("name"));
                                            wft.setComment(wftElement.attributeValue("comment"));
                                            wft.setType(wftElement.attributeValue("type"));
                                            // Juncture points are selected from the Junctures
                                            // element whose moduleOutId attribute equals modOutId.
                                            // The x and y doubles are truncated to int; for
                                            // example x "12.7" becomes 12.
                                            Iterator<? extends Node> jIter = modElement.selectNodes("Junctures[@moduleOutId=\"" + modOutId + "\"]/Juncture").iterator();
                                            while (jIter.hasNext()) {
                                                Element jElement = (Element) jIter.next();
                                                try {
                                                    wft.getStyleSheet().getJunctures().add(new Point(
                                                            (int)Double.parseDouble(jElement.attributeValue("x")),
                                                            (int)Double.parseDouble(jElement.attributeValue("y"))));
                                                } catch (Exception ex) {
                                                    Tracer.debug("parseVersion3: junctures -> exc ignored", ex);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                    try {
                                        // The standby and error transitions are read from their
                                        // own child elements, linked to the source module and
                                        // given the workflow. Junctures are looked up the same way
                                        // as for normal transitions.
                                        Element tmp = modElement.element("StandByModuleOutId");
                                        if (tmp != null) {
                                            String modOutId = getNewId(tmp.getText());
                                            I_WorkflowTransition tmpwft = wf.addStandbyTransition(wfModule, wf.getModuleById(getNewId(tmp.getText())));
                                            tmpwft.setWorkflow(wf);
                                            tmpwft.setName(tmp.attributeValue("name"));
                                            tmpwft.setComment(tmp.attributeValue("comment"));
                                            try {
                                                tmpwft.setType(tmp.attributeValue("type"));
                                            } catch (Exception e) {}
                                            wfModule.setStandByTransition(tmpwft);
                                            Iterator<? extends Node> jIter = modElement.selectNodes("Junctures[@moduleOutId=\"" + modOutId + "\"]/Juncture").iterator();
                                            while (jIter.hasNext()) {
                                                Element jElement = (Element) jIter.next();
                                                try {
                                                    tmpwft.getStyleSheet().getJunctures().add(new Point(
                                                            (int)Double.parseDouble(jElement.attributeValue("x")),
                                                            (int)Double.parseDouble(jElement.attributeValue("y"))));
                                                } catch (Exception ex) {
                                                    Tracer.debug("parseVersion3: junctures -> exc ignored", ex);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Tracer.error("parseVersion3(...) parsing transitions (1).", ex);
                                    }
                                    try {
                                        Element tmp = modElement.element("ErrorModuleOutId");
                                        if (tmp != null) {
                                            String modOutId = getNewId(tmp.getText());
                                            I_WorkflowTransition tmpwft = wf.addErrorTransition(wfModule, wf.getModuleById(getNewId(tmp.getText())));
                                            tmpwft.setWorkflow(wf);
                                            tmpwft.setName(tmp.attributeValue("name"));
                                            tmpwft.setComment(tmp.attributeValue("comment"));
                                            try {
                                                tmpwft.setType(tmp.attributeValue("type"));
                                            } catch (Exception e) {}
                                            wfModule.setErrorTransition(tmpwft);
                                            Iterator<? extends Node> jIter = modElement.selectNodes("Junctures[@moduleOutId=\"" + modOutId + "\"]/Juncture").iterator();
                                            while (jIter.hasNext()) {
                                                Element jElement = (Element) jIter.next();
                                                try {
                                                    tmpwft.getStyleSheet().getJunctures().add(new Point(
                                                            (int)Double.parseDouble(jElement.attributeValue("x")),
                                                            (int)Double.parseDouble(jElement.attributeValue("y"))));
                                                } catch (Exception ex) {
                                                    Tracer.debug("parseVersion3: junctures -> exc ignored", ex);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Tracer.error("parseVersion3(...) parsing transitions (2).", ex);
                                    }
                                }
                            }
                            // Start points in this format use From and To child elements, and they
                            // create a transition between the two modules instead of flagging an
                            // existing one.
                            Iterator<Element> pointIt = wfElement.elements("StartPoint").iterator();
                            while (pointIt.hasNext()) {
                                try {
                                    Element pointElement = pointIt.next();
                                    String from = getNewId(pointElement.elementText("From"));
                                    String to = getNewId(pointElement.elementText("To"));
                                    if (from == null || to == null)
                                        continue;
                                    I_WorkflowTransition pointTrans = wf.addTransition(null, wf.getModuleById(from), wf.getModuleById(to));
                                    if (pointTrans != null)
                                        pointTrans.setDebugStartPoint(true);
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                            // Watch points and break points are read only when at least one start
                            // point was created.
                            if (wf.getDebugStartPoints().size() != 0) {
                                Iterator<Element> pointIt1 = wfElement.elements("WatchPoint").iterator();
                                while (pointIt1.hasNext()) {
                                    try {
                                        Element pointElement = pointIt1.next();
                                        String from = getNewId(pointElement.elementText("From"));
                                        String to = getNewId(pointElement.elementText("To"));
                                        if (from == null || to == null)
                                            continue;
                                        I_WorkflowTransition pointTrans = wf.addTransition(null, wf.getModuleById(from), wf.getModuleById(to));
                                        if (pointTrans != null)
                                            pointTrans.setDebugWatchPoint(true);
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                                Iterator<Element> pointIt2 = wfElement.elements("BreakPoint").iterator();
                                while (pointIt2.hasNext()) {
                                    try {
                                        Element pointElement = pointIt2.next();
                                        String from = getNewId(pointElement.elementText("From"));
                                        String to = getNewId(pointElement.elementText("To"));
                                        if (from == null || to == null)
                                            continue;
                                        I_WorkflowTransition pointTrans = wf.addTransition(null, wf.getModuleById(from), wf.getModuleById(to));
                                        if (pointTrans != null)
                                            pointTrans.setDebugBreakPoint(true, null);
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Tracer.debug(ex);                   
                        }
                    }
                } catch (Exception ex) {
                    Tracer.debug(ex);
                }
            }
        } catch(Exception ex) {
            throw new VelnonexException("ErrorImportingWorkflow", ex);
        }
    }

    /**
     * Parse the workflows as a simple scenario
     *
     * @param root the scenario root tag
     * @throws VelnonexException for any parsing errors
     */
    private void parseVersion1(Element root) throws VelnonexException {
        // Reads the oldest scenario layout. ScenarioGroup elements are found anywhere below the
        // root through the descendant axis. Every group, workflow and module is created as
        // technical, workflows get no UID, and the version is fixed to "head".
        try {
            Iterator<? extends Node> groupIter = root.selectNodes("descendant::ScenarioGroup").iterator();
            while (groupIter.hasNext()) {
                try {
                    Element groupElement = (Element)groupIter.next();
                    I_WorkflowGroup wfGroup = myWorkflows.addWorkflowGroup(groupElement.elementText("ScenarioGroupName"), "technical");
                    wfGroup.setName(groupElement.elementText("ScenarioGroupName"));
                    Iterator<Element> wfIter = groupElement.elements("Scenario").iterator();
                    while (wfIter.hasNext()) {
                        try {
                            myIdMap = new HashMap<String, String>();
                            Element wfElement = wfIter.next();
                            // Scenarios carry no UID, so a null one is passed and the model
                            // decides how the workflow is identified.
                            I_Workflow wf = myWorkflows.addWorkflow(null, wfElement.elementText("ScenarioName"), "technical");
                            wf.setName(wfElement.elementText("ScenarioName"));
                            wf.setComment(wfElement.elementText("Comment"));
                            wf.setEmail(wfElement.elementText("Email"));
                            wf.setCheckoutUser(wfElement.elementText("CheckoutUser"));
                            // A missing IsActive means active here, unlike the 3.x reader where it
                            // means inactive.
                            try {
                                String isActiveText = wfElement.elementText("IsActive");
                                if (isActiveText == null) {
                                    wf.setActive(true);
                                } else {
                                    wf.setActive(Boolean.valueOf(isActiveText));
                                }
                            } catch (Exception ex) {
                                wf.setActive(true);
                            }
                            try {
                                wf.setRunsParallel(Boolean.valueOf(wfElement.elementText("RunsParallel")));
                            } catch (Exception ex) {
                                wf.setRunsParallel(false);
                            }
                            wf.setVersion("head");
                            wfGroup.addWorkflow(wf);
    
                            List<Element> modList = wfElement.elements("ScenarioModule");
                            Iterator<Element> modIter = modList.iterator();
                            while (modIter.hasNext()) {
                                try {
                                    Element modElement = modIter.next();
                                    // Every scenario module is technical; its document id is
                                    // registered for connection lookup.
                                    I_WorkflowModule wfModule = wf.createModule(modElement.elementText("ModuleId"), "technical");
                                    registerId(modElement.elementText("ModuleId"), wfModule.getId());
                                    wfModule.setName(modElement.elementText("ModuleName"));
                                    wfModule.setComment(modElement.elementText("Comment"));
                                    try {
                                        // Positions are parsed as doubles here. If parsing fails,
                                        // the stylesheet position stays at its default.
                                        wfModule.getStyleSheet().getPosition().setLocation(
                                                Double.valueOf(modElement.elementText("XPosition")).doubleValue(),
                                                Double.valueOf(modElement.elementText("YPosition")).doubleValue());
                                    } catch (Exception e) {
                                    }
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                            // Second pass: transitions are created only to targets that resolve to
                            // existing modules; other targets are skipped quietly.
                            Iterator<Element> modIter1 = modList.iterator();
                            while (modIter1.hasNext()) {
                                Element modElement = modIter1.next();
                                I_WorkflowModule wfModule = wf.getModuleById(getNewId(modElement.elementText("ModuleId")));
                                Iterator<Element> modOutIter = modElement.elements("ModuleOutId").iterator();
                                while (modOutIter.hasNext()) {
                                    try {
                                        String modOutId = getNewId(modOutIter.next().getText());
                                        if (wf.getModuleById(modOutId) != null)
                                            wf.addTransition(null, wfModule, wf.getModuleById(modOutId));
                                    } catch (Exception ex) {
                                        Tracer.debug(ex);
                                    }
                                }
                            }
                            // Debug points create a new transition between the resolved modules;
                            // unknown ids are skipped.
                            Iterator<Element> pointIt = wfElement.elements("StartPoint").iterator();
                            while (pointIt.hasNext()) {
                                try {
                                    Element pointElement = pointIt.next();
                                    String from = getNewId(pointElement.elementText("From"));
                                    String to = getNewId(pointElement.elementText("To"));
                                    if (from == null || to == null)
                                        continue;
                                    I_WorkflowTransition pointTrans = wf.addTransition(null, wf.getModuleById(from), wf.getModuleById(to));
                                    if (pointTrans != null)
                                        pointTrans.setDebugStartPoint(true);
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                            // Unlike the newer readers, watch points and break points are read
                            // even when no start point was set.
                            Iterator<Element> pointIt1 = wfElement.elements("WatchPoint").iterator();
                            while (pointIt1.hasNext()) {
                                try {
                                    Element pointElement = pointIt1.next();
                                    String from = getNewId(pointElement.elementText("From"));
                                    String to = getNewId(pointElement.elementText("To"));
                                    if (from == null || to == null)
                                        continue;
                                    I_WorkflowTransition pointTrans = wf.addTransition(null, wf.getModuleById(from), wf.getModuleById(to));
                                    if (pointTrans != null)
                                        pointTrans.setDebugWatchPoint(true);
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                            Iterator<Element> pointIt2 = wfElement.elements("BreakPoint").iterator();
                            while (pointIt2.hasNext()) {
                                try {
                                    Element pointElement = pointIt2.next();
                                    String from = getNewId(pointElement.elementText("From"));
                                    String to = getNewId(pointElement.elementText("To"));
                                    if (from == null || to == null)
                                        continue;
                                    I_WorkflowTransition pointTrans = wf.addTransition(null, wf.getModuleById(from), wf.getModuleById(to));
                                    if (pointTrans != null)
                                        pointTrans.setDebugBreakPoint(true, null);
                                } catch (Exception ex) {
                                    Tracer.debug(ex);
                                }
                            }
                        } catch (Exception ex) {
                            Tracer.debug(ex);
                        }
                    }
                } catch (Exception ex) {
                    Tracer.debug(ex);
                }
            }
        } catch(Exception ex) {
            throw new VelnonexException("ErrorImportingWorkflow", ex);
        }
    }

    /**
     * Deserialize element- and howto-names from an element into the wf-element
     * @param source the element
     * @param target the workflow element
     */
    private static void deserializeNames(Element source, I_BaseObject target) {
        // A missing element leaves the target's translated name texts unchanged. Otherwise the
        // element's properties are turned into a map property and set as the additional-language
        // texts of the name.
        if (source == null)
            return;
        IBISPropertyHandler ph = new IBISPropertyHandler(source);
        target.getTranslatableName().setAdditionalLanguageTexts(ph.toMapProperty());
    }

    /**
     * Deserialize element- and howto-comments from an element into the wf-element
     * @param source the element
     * @param target the workflow element
     */
    private static void deserializeComments(Element source, I_BaseObject target) {
        // Same as for names, but applied to the translatable comment; a missing element changes
        // nothing.
        if (source == null)
            return;
        IBISPropertyHandler ph = new IBISPropertyHandler(source);
        target.getTranslatableComment().setAdditionalLanguageTexts(ph.toMapProperty());
    }

    /**
     * Deserialize properties from an element into the wf-element
     * @param source the element
     * @param target the workflow element
     */
    private static void deserializeProperties(Element source, I_BaseObject target) {
        // Only the Properties child is read. When it is absent, the target's existing properties
        // stay as they are.
        Element propElement = source.element("Properties");
        if (propElement != null) {
            IBISPropertyHandler ph = new IBISPropertyHandler(propElement);
            target.getProperties().setProperties(ph);
        }
    }

    /**
     * Deserialize metadata from an element into the wf-element
     * @param source the element
     * @param target the workflow element
     */
    private static void deserializeMetadata(Element source, I_BaseObject target) {
        // Reads the Metadata child into the target's metadata. When it is absent, the existing
        // metadata is kept.
        Element propElement = source.element("Metadata");
        if (propElement != null) {
            IBISPropertyHandler ph = new IBISPropertyHandler(propElement);
            target.getMetadata().setProperties(ph);
        }
    }

    /**
     * Deserialize a StyleSheet from an element into the wf-element
     * @param source the element
     * @param target the workflow element
     */
    private static void deserializeDrawObject(Element source, I_WorkflowDrawObject target) {
        // When a StyleSheet element exists, the target's stylesheet is replaced as a whole by the
        // one WorkflowUtils builds; otherwise the existing stylesheet stays.
        Element styleElement = source.element("StyleSheet");
        if (styleElement != null)
            target.setStyleSheet(WorkflowUtils.deserializeStyleSheet(styleElement));
    }

    /**
     * Deserialize process roles which are assigned to this process diagram for user management in the portal.
     *
     * @param source the element
     * @return the role names, null if there are none
     */
    private static ArrayList<String> deserializePortalProcessRoles(Element source) {
        // Returns null, not an empty list, when there is no PortalProcessRoles element or it has
        // no RoleName children, because the list is created only on the first role. Example: two
        // RoleName elements give a two-entry list in document order.
        ArrayList<String> result = null;
        Element portalProcessRolesElement = source.element("PortalProcessRoles");
        if (portalProcessRolesElement != null) {
            List<Element> portalProcessRoleElements = portalProcessRolesElement.elements("RoleName");
            if(portalProcessRoleElements != null) {
                for (Element portalProcessRoleElement: portalProcessRoleElements) {
                    if(result == null) {
                        result = new ArrayList<String>();
                    }
                    result.add(portalProcessRoleElement.getText());
                }
            }
        }
        return result;
    }
}
