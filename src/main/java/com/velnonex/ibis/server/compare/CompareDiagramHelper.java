/*
 * Builds the data used to compare workflows and the modules they use between this server and a
 * remote one. getWorkflowInformation selects the workflows visible to a user, optionally narrowed
 * by name, version, tag, type and group. It turns each one into a flat map of string properties
 * plus its exported XML, groups the maps by type and then by group, and serializes the result.
 * getWorkflowComparisonData and getModuleComparisonData fetch the remote side over REST and pair
 * it with the local export in one Data document, with the local text under SourceData and the
 * remote text under TargetData. All engine access goes through the ServerComponentRegistry
 * singleton, and the class keeps no state of its own.
 */
package com.velnonex.ibis.server.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class CompareDiagramHelper {

    /**
     * Used only to log a workflow that could not be turned into a property map in
     * getWorkflowInformation.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(CompareHelper.class);
    /**
     * Element names of the wrapper document built by prepareOutputXML and prepareModuleOutput.
     */
    private static final String SOURCE_DATA = "SourceData";
    private static final String TARGET_DATA = "TargetData";
    /**
     * Name of the request child that holds localworkflow and remoteworkflow, and also sourceTag
     * for diagram comparisons.
     */
    private static final String COMPARISONS = "comparisons";
    
    /**
     * Keys of the per-workflow property map filled by getWorkflowPropertyDetails; they are public,
     * so code outside this class can read entries by the same names.
     */
    public static final String WORKFLOW_NAME = "WorkflowName";
    public static final String WORKFLOW_GROUP = "WorkflowGroup";
    public static final String WORKFLOW_TYPE = "WorkflowType";
    public static final String WORKFLOW_COMMENT = "Comment";
    public static final String WORKFLOW_ACTIVE = "WorkflowActive";
    public static final String WORKFLOW_PARALLEL_EXECUTION = "WorkflowParallelExecution";
    public static final String WORKFLOW_THREAD_LIMIT = "WorkflowThreadLimit";
    public static final String WORKFLOW_PRIORITY = "WorkflowPriority";
    public static final String WORKFLOW_XPATH_VERSION = "WorkflowXpathVersion";
    
    public static final String WORKFLOW_TRANSIENT_MODE = "WorkflowTransient";
    public static final String WORKFLOW_MONITORING_SYSTEM_LOG = "WorkflowMonitoringSystemLog";
    public static final String WORKFLOW_DATA_STORAGE = "WorkflowDataStorage";
    public static final String WORKFLOW_MODULE_MESSAGES = "WorkflowModuleMessages";
    public static final String WORKFLOW_INCORRECT_EMAIL = "WorkflowIncorrectEmail";
    public static final String WORKFLOW_EMAIL_NOTIFICATION = "WorkflowEmailNotification";
    
    public static final String WORKFLOW_IP_OP_MEESAGE_LOGGING = "WorkflowIpOpMessageLogging";
    public static final String WORKFLOW_NUMBER_OF_MESSAGES = "WorkflowNumberOfMessages";
    public static final String WORKFLOW_SYNCHRONIZE_WITH_LOGS = "WorkflowSynchronizaWithSystemLog";
    
    public static final String WORKFLOW_SYSTEM_LOGGING = "WorkflowSystemLogging";
    public static final String WORKFLOW_MINIMAL_STORAGE_TIME = "WorkflowMinimalStorageTime";
    public static final String WORKFLOW_MINIMAL_NUMBER_MESSAGES = "WorkflowMinimalNumberMessages";
    
    public static final String WORKFLOW_MEMORY_RESTRICTION = "WorkflowMemoryRestriction";
    public static final String WORKFLOW_MEMORY_REQUIRED_IN_BYTES = "WorkflowMemoryRequiredInBytes";
    public static final String WORKFLOW_MEMORY_TIMEOUT = "WorkflowMemoryTimeOut";
    
    public static final String WORKFLOW_SCHEMA_LOCATION = "WorkflowSchemaLocation";
    /**
     * This is a prefix, not a full key: each metadata property is stored under the prefix plus its
     * name, so a property named owner becomes WorkflowMetaData_owner.
     */
    public static final String WORKFLOW_META_DATA = "WorkflowMetaData_";

    /**
     * Returns an XStream serialization of a map keyed by workflow type, then group, where each
     * group holds a list of property maps, one per selected workflow. wfName must be non-null, and
     * an empty string for a filter means no filter. tag and version go to getWorkflows for the
     * lookup, and tag is also recorded in each entry as sourceTag.
     */
    public String getWorkflowInformation(String username, String wfType, String wfGroup, String wfName, String version, String tag)
            throws XMLStreamException {

        Vector<WorkflowData> workflows = getWorkflows(username, wfName, version, tag);

        HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowInfo = new HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>();

        // iterate over the workflowdata and sort according to diagram type as
        // workflow type and diagram group
        for (WorkflowData workflowData : workflows) {
            // A failure for one workflow is logged and that workflow is skipped, so one bad entry
            // does not abort the whole listing.
            try {
                String currentWorkflowGroup = workflowData.getWorkflowGroupName();
                String currentWorkflowType = workflowData.getWorkflowType();
                String currentWorkflowName = workflowData.getWorkflowNameObject().toString();

                // An empty filter makes its flag false rather than matching everything; the
                // else-if chain below decides what an empty filter means.
                boolean typeBool = !wfType.isEmpty() && workflowData.getWorkflowType().equals(wfType) ? true : false;
                boolean grpBool = !wfGroup.isEmpty() && workflowData.getWorkflowGroupName().equals(wfGroup) ? true : false;

                // With a name given, getWorkflows has already returned at most that one workflow,
                // so it is kept without any type or group check. Otherwise a type match is
                // required unless both filters are empty. For example, type A with an empty group
                // keeps every type A workflow in any group, while a group with an empty type keeps
                // nothing.
                if (!wfName.isEmpty()) {
                    getWorkflowDetails(workflowInfo, workflowData, currentWorkflowGroup, currentWorkflowType, currentWorkflowName, tag);
                } else if ((typeBool && grpBool) || (typeBool && wfGroup.isEmpty())) {
                    getWorkflowDetails(workflowInfo, workflowData, currentWorkflowGroup, currentWorkflowType, currentWorkflowName, tag);
                } else if (wfGroup.isEmpty() && wfType.isEmpty()) {
                    getWorkflowDetails(workflowInfo, workflowData, currentWorkflowGroup, currentWorkflowType, currentWorkflowName, tag);
                }

            } catch (Exception ex) {
                TRACER.error("getWorkflowData(): Could not get workflow data for workflow  [" + workflowData.getWorkflowNameObject().toString()
                        + "]");
            }
        }

        // If no workflow passes the filters, the serialized map is empty rather than an error.
        return XStreamUtil.getSerializedObjectWithStaxDriver(workflowInfo);
    }

    /**
     * Picks the candidate workflows. Without a name and with a tag other than HEAD (case ignored),
     * each workflow visible to the user is replaced by its tagged state, and any without one
     * (null) is dropped. Without a name and with no tag or HEAD, the user's list is returned as
     * is. With a name, the single result of getWorkflowData is kept only if its user equals
     * username, so the vector holds zero or one element.
     */
    private Vector<WorkflowData> getWorkflows(String username, String wfName, String version, String tag) {
        Vector<WorkflowData> workflows = new Vector<WorkflowData>();
        if (wfName.isEmpty()) {
            if (StringUtil.isSet(tag) && !"HEAD".equalsIgnoreCase(tag)) {
                Vector<WorkflowData> allWorkflows = ServerComponentRegistry.getInstance().getWorkflowEngine()
                        .getWorkflowsForUserOrUserGroup(username);
                for (WorkflowData wfData : allWorkflows) {
                    WorkflowData taggedWorkflowdata = ServerComponentRegistry.getInstance().getWorkflowEngine()
                            .getWorkflowDataForTag(wfData.getWorkflowNameObject().getName(), tag, false);
                    if (null != taggedWorkflowdata) {
                        workflows.add(taggedWorkflowdata);
                    }
                }
            } else {
                workflows = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowsForUserOrUserGroup(username);
            }
        } else {
            WorkflowData workflowdata = getWorkflowData(wfName, version, tag);
            if (workflowdata.getUser().equals(username)) {
                workflows.add(workflowdata);
            }

        }
        return workflows;
    }

    /**
     * Chooses the lookup from which of version and tag are set. When both are set they go to the
     * version engine together, even when the tag is HEAD. A tag alone, other than HEAD, uses the
     * tagged lookup, and a version alone uses the version engine with a null tag. Anything else,
     * including tag HEAD with no version, returns the current workflow.
     */
    private WorkflowData getWorkflowData(String wfName, String version, String tag) {
        WorkflowData workflowdata;
        if (StringUtil.isSet(version) && StringUtil.isSet(tag)) {
            /* if tag and version not null then fetch data with version and tag */
            workflowdata = ServerComponentRegistry.getInstance().getWorkflowEngine().getVersionEngine()
                    .getWorkflowDataForVersionAndTag(new WorkflowName(wfName), version, tag);
        } else if (StringUtil.isSet(tag) && !"HEAD".equalsIgnoreCase(tag)) {
            workflowdata = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowDataForTag(wfName, tag, false);
        } else if (StringUtil.isSet(version)) {
            workflowdata = ServerComponentRegistry.getInstance().getWorkflowEngine().getVersionEngine()
                    .getWorkflowDataForVersionAndTag(new WorkflowName(wfName), version, null);
        } else {
            workflowdata = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(wfName);
        }
        return workflowdata;
    }

    /**
     * Appends one property map for workflowData to the list at workflowInfo[type][group], creating
     * the inner map or list the first time that type or that group is seen.
     */
    private void getWorkflowDetails(HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowInfo, WorkflowData workflowData,
            String currentWorkflowGroup, String currentWorkflowType, String currentWorkflowName, String tag) {
        if (workflowInfo.get(currentWorkflowType) == null) {
            HashMap<String, ArrayList<HashMap<String, String>>> wfTypeDetails = new HashMap<String, ArrayList<HashMap<String, String>>>();
            if (workflowInfo.get(currentWorkflowGroup) == null) {
                ArrayList<HashMap<String, String>> wfInfo = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> wfDetails = new HashMap<String, String>();
                getWorkflowPropertyDetails(workflowData, wfDetails, tag);
                wfInfo.add(wfDetails);
                wfTypeDetails.put(currentWorkflowGroup, wfInfo);
            } else {
                HashMap<String, String> wfDetails = new HashMap<String, String>();
                getWorkflowPropertyDetails(workflowData, wfDetails, tag);
                // wfTypeDetails is still empty here, so this lookup yields null
                wfTypeDetails.get(currentWorkflowGroup).add(wfDetails);
            }

            // A new type map is stored only if it received an entry, so no type key maps to an
            // empty group map.
            if (!wfTypeDetails.isEmpty()) {
                workflowInfo.put(workflowData.getWorkflowType(), wfTypeDetails);
            }
        } else {
            // The type is already present, so either a new list is started for this group or the
            // map is appended to the existing list; within a group, the order follows the order of
            // the workflows vector.
            HashMap<String, ArrayList<HashMap<String, String>>> wfTypeDetailss = workflowInfo.get(currentWorkflowType);
            if (wfTypeDetailss.get(currentWorkflowGroup) == null) {
                ArrayList<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();
                HashMap<String, ArrayList<HashMap<String, String>>> wfTypeDetails = new HashMap<String, ArrayList<HashMap<String, String>>>();
                HashMap<String, String> wfDetails = new HashMap<String, String>();
                getWorkflowPropertyDetails(workflowData, wfDetails, tag);
                details.add(wfDetails);
                wfTypeDetails.put(currentWorkflowGroup, details);
                // The new list is stored in the existing type map, so later workflows of the same
                // type and group take the append branch below.
                workflowInfo.get(currentWorkflowType).put(currentWorkflowGroup, details);
            } else {
                ArrayList<HashMap<String, String>> details = wfTypeDetailss.get(currentWorkflowGroup);
                HashMap<String, String> wfDetails = new HashMap<String, String>();
                getWorkflowPropertyDetails(workflowData, wfDetails, tag);
                details.add(wfDetails);

            }

        }
    }

    /**
     * Fills wfDetails with string values only. Numbers and booleans become text through string
     * concatenation, so a thread limit of 4 becomes "4" and true becomes "true". Putting a key
     * that is already present overwrites it.
     */
    private void getWorkflowPropertyDetails(WorkflowData workflowData, HashMap<String, String> wfDetails, String tag) {
        wfDetails.put(WORKFLOW_NAME, workflowData.getWorkflowNameObject().toString());
        wfDetails.put(WORKFLOW_GROUP, workflowData.getWorkflowGroupName());
        wfDetails.put(WORKFLOW_TYPE, workflowData.getWorkflowType());
        wfDetails.put(WORKFLOW_COMMENT, workflowData.getComment());
        wfDetails.put(WORKFLOW_ACTIVE, workflowData.getIsActive() + "");
        wfDetails.put("sourceTag", tag);
        WorkflowsAndGroupsContainer workflowsAndGroupsToReturn = new WorkflowsAndGroupsContainer();
        String workflowInfo;

        // With a tag other than HEAD, the embedded workflow XML is fetched again from the engine
        // by name; otherwise it is taken from workflowData.
        if (StringUtil.isSet(tag) && !"HEAD".equalsIgnoreCase(tag)) {
            workflowsAndGroupsToReturn.addWorkflow(ServerComponentRegistry.getInstance().getWorkflowEngine()
                    .getWorkflowDataForTag(String.valueOf(workflowData.getWorkflowNameObject()), tag));
        } else {
            workflowsAndGroupsToReturn.addWorkflow(workflowData);
        }

        // The container holds just this one workflow, so the exported XML describes only it; the
        // bytes are decoded as UTF-8 and stored under workflowData.
        workflowInfo = StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroupsToReturn));
        wfDetails.put("workflowData", workflowInfo);
        wfDetails.put(WORKFLOW_PARALLEL_EXECUTION, "" + workflowData.getRunsParallel());
        wfDetails.put(WORKFLOW_THREAD_LIMIT, "" + workflowData.getThreadLimit());
        wfDetails.put(WORKFLOW_PRIORITY, workflowData.getPriority());
        wfDetails.put(WORKFLOW_XPATH_VERSION, workflowData.getXPathVersion());
        wfDetails.put(WORKFLOW_TRANSIENT_MODE, "" + workflowData.getIsTransientMode());
        wfDetails.put(WORKFLOW_MONITORING_SYSTEM_LOG, "" + workflowData.getIsTransientModeMonitoringSystemLog());
        // Stored as a label rather than a boolean: true maps to File System and false to
        // Transaction Mode.
        wfDetails.put(WORKFLOW_DATA_STORAGE,
                workflowData.getIsTransientModeDataStorageFileSystem() ? "File System" : "Transaction Mode");
        wfDetails.put(WORKFLOW_MODULE_MESSAGES, "" + workflowData.getIsSchemaCheckOfModuleMessagesActive());
        wfDetails.put(WORKFLOW_INCORRECT_EMAIL, workflowData.getEmail());
        wfDetails.put(WORKFLOW_EMAIL_NOTIFICATION, workflowData.getIsEmailDisabled() + "");
        wfDetails.put(WORKFLOW_IP_OP_MEESAGE_LOGGING, "" + workflowData.getIsInputOutputLogging());
        wfDetails.put(WORKFLOW_NUMBER_OF_MESSAGES, "" + workflowData.getInputOutputNumberMessages());
        wfDetails.put(WORKFLOW_SYNCHRONIZE_WITH_LOGS, "" + workflowData.getIsInputOutputLoggingSynchronized());
        wfDetails.put(WORKFLOW_SYSTEM_LOGGING, "" + workflowData.getHasSpecialSystemLogging());
        wfDetails.put(WORKFLOW_MINIMAL_STORAGE_TIME, "" + workflowData.getMinCountInSystemLog());
        wfDetails.put(WORKFLOW_MINIMAL_NUMBER_MESSAGES, "" + workflowData.getInputOutputNumberMessages());
        wfDetails.put(WORKFLOW_MEMORY_RESTRICTION, "" + workflowData.getIsMemoryUsageRestricted());
        wfDetails.put(WORKFLOW_MEMORY_REQUIRED_IN_BYTES, "" + workflowData.getMemoryUsage());
        wfDetails.put(WORKFLOW_MEMORY_TIMEOUT, "" + workflowData.getMemoryUsageTimeoutMiliseconds());

        // Only the first schema's location is recorded. With no schema container or an empty list,
        // the key is still present with an empty string, so every entry carries it.
        if ((workflowData.getSchemas() != null) && (workflowData.getSchemas().getSchemas().size() > 0)) {
            wfDetails.put(WORKFLOW_SCHEMA_LOCATION, "" + workflowData.getSchemas().getSchemas().get(0).getLocation());
        } else {
            wfDetails.put(WORKFLOW_SCHEMA_LOCATION, "");
        }

        // Each value is stored through toString, so every property needs a non-null value; if two
        // properties share a name, the later one overwrites the earlier.
        if (workflowData.getWFMetadata() != null) {
            for (IBISProperty property : workflowData.getWFMetadata().getPropertyArray()) {
                wfDetails.put(WORKFLOW_META_DATA + property.getName(), property.getValue().toString());
            }
        }

    }

    /**
     * Parses the request, asks the remote engine for the named diagram, and returns it next to the
     * local export of localworkflow. The request needs a comparisons child with localworkflow,
     * sourceTag and remoteworkflow children, because dom4j's element returns null for a missing
     * child and getText is then called on it. The same request element goes to CompareHelper to
     * build the remote connection data.
     */
    public String getWorkflowComparisonData(String inputXml) throws IOException, XMLStreamException, VelnonexException, UnrecoverableKeyException,
            CertificateException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        final Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
        String localWorkflowname = requestElement.element(COMPARISONS).element("localworkflow").getText();
        String sourceTag = requestElement.element(COMPARISONS).element("sourceTag").getText();
        String remoteWorkflowname = requestElement.element(COMPARISONS).element("remoteworkflow").getText();
        // The remote name is appended to the path as is; for example, remoteworkflow Orders gives
        // /diagrams/diagram/Orders.
        String endpoint = "/diagrams/diagram/" + remoteWorkflowname;

        CompareHelper comparisionHelper = new CompareHelper();

        RemoteConnectionData connectionData = comparisionHelper.getRemoteConnectionData(requestElement, endpoint);
        // The remote call comes before the local lookup, so a failing connection throws before any
        // local data is read.
        CompareResponseData responseData = new IBISRESTClient().callRemoteProcessEngine(connectionData);

        WorkflowsAndGroupsContainer workflowsAndGroupsToReturn = new WorkflowsAndGroupsContainer();

        // A set tag other than HEAD (case ignored) exports the tagged state of the local workflow;
        // otherwise the current state is exported.
        if (StringUtil.isSet(sourceTag) && !"HEAD".equalsIgnoreCase(sourceTag)) {
            workflowsAndGroupsToReturn.addWorkflow(
                    ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowDataForTag(localWorkflowname, sourceTag));
        } else {
            workflowsAndGroupsToReturn
                    .addWorkflow(ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(localWorkflowname));
        }
        ServerComponentRegistry.getInstance().getWorkflowEngine();

        String localWorkflowString = StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroupsToReturn));

        return prepareOutputXML(responseData.getResponseData(), localWorkflowString);

    }

    /**
     * Wraps both exports as text content, not as nested elements. writeCharacters escapes markup
     * characters, so a reader gets each original XML string back as the text of SourceData or
     * TargetData and must parse it again. The result is a Data root with a SourceData child
     * followed by a TargetData child.
     */
    private String prepareOutputXML(String remoteWorkflowData, String localWorkflowString) throws XMLStreamException {

        XMLOutputFactory outputFactory = new WstxOutputFactory();
        StringWriter writer = new StringWriter();
        XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
        // The declared encoding is only a label in the header: the StringWriter holds characters,
        // so whoever turns the returned string into bytes must use UTF-8 for the header to hold.
        xmlWriter.writeStartDocument(StandardCharsets.UTF_8.toString(), "1.0");

        xmlWriter.writeStartElement("Data");

        xmlWriter.writeStartElement(SOURCE_DATA);
        xmlWriter.writeCharacters(localWorkflowString);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(TARGET_DATA);
        xmlWriter.writeCharacters(remoteWorkflowData);
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndDocument();
        // Flushing before toString makes sure any output buffered by the stream writer has reached
        // the StringWriter.
        xmlWriter.flush();
        xmlWriter.close();

        return writer.toString();

    }

    /**
     * Exports the current state of one workflow as UTF-8 decoded XML text, with no choice of tag
     * or version.
     */
    public String getWorkflowData(String workflowName) {

        WorkflowsAndGroupsContainer workflowsAndGroupsToReturn = new WorkflowsAndGroupsContainer();
        workflowsAndGroupsToReturn.addWorkflow(ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(workflowName));

        ServerComponentRegistry.getInstance().getWorkflowEngine();

        return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroupsToReturn));
    }

    /**
     * Works like getWorkflowComparisonData but for the modules a workflow uses. The remote side
     * comes from /diagrams/module/ plus the remote name, and the local side comes from
     * getModuleData. No sourceTag is read, so the local modules always come from the current
     * workflow.
     */
    public String getModuleComparisonData(String inputXml) throws IOException, XMLStreamException, VelnonexException, UnrecoverableKeyException,
            CertificateException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        final Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
        String localWorkflowname = requestElement.element(COMPARISONS).element("localworkflow").getText();
        String remoteWorkflowname = requestElement.element(COMPARISONS).element("remoteworkflow").getText();
        String endpoint = "/diagrams/module/" + remoteWorkflowname;

        CompareHelper comparisionHelper = new CompareHelper();

        RemoteConnectionData connectionData = comparisionHelper.getRemoteConnectionData(requestElement, endpoint);

        CompareResponseData targetModuleData = new IBISRESTClient().callRemoteProcessEngine(connectionData);

        String sourceModuleData = getModuleData(localWorkflowname);

        return prepareModuleOutput(targetModuleData.getResponseData(), sourceModuleData);
    }

    /**
     * Builds the same Data, SourceData and TargetData layout as prepareOutputXML. The parameters
     * take the target first, but the source is still written first, under SourceData.
     */
    private static String prepareModuleOutput(String targetModuleData, String sourceModuleData) throws XMLStreamException {

        XMLOutputFactory outputFactory = new WstxOutputFactory();
        StringWriter writer = new StringWriter();
        XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
        xmlWriter.writeStartDocument(StandardCharsets.UTF_8.toString(), "1.0");

        xmlWriter.writeStartElement("Data");

        xmlWriter.writeStartElement(SOURCE_DATA);
        xmlWriter.writeCharacters(sourceModuleData);
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(TARGET_DATA);
        xmlWriter.writeCharacters(targetModuleData);
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();

        xmlWriter.writeEndDocument();
        xmlWriter.flush();
        xmlWriter.close();

        return writer.toString();

    }

    /**
     * Looks up, for each module placed in the named workflow, the global module it was made from
     * by its original name, and writes all of them as one XML document. Collecting into a HashSet
     * keeps equal GlobalModuleData objects only once, and the set gives no fixed order for the
     * export.
     */
    public String getModuleData(String workflowName) {
        Vector<WorkflowModuleData> listModuleData = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(workflowName)
                .getModuleList();
        Set<GlobalModuleData> allGlobalModuleDataToExport = new HashSet<GlobalModuleData>();
        for (WorkflowModuleData wfd : listModuleData) {
            GlobalModuleData globalModuleData = ServerComponentRegistry.getInstance().getWorkflowEngine()
                    .getModuleData(wfd.getOriginalModuleName());
            allGlobalModuleDataToExport.add(globalModuleData);
        }

        IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();

        return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(allGlobalModuleDataToExport));
    }

}
