/*
 * Builds a side-by-side comparison of workflow diagrams between the local process engine and a
 * remote one, and returns it as an XStream-serialized response. The local data comes from a
 * helper, and the remote data comes from a REST GET on the configured URL. Both payloads
 * deserialize into maps of workflow type, then group, then a list of per-workflow property maps.
 * One result row (a list of CompareResult) is built for each workflow, first from the local side.
 * Remote values are then merged into rows with matching names, or added as remote-only rows.
 * Finally, a diagram-level row is appended to each row found on both sides.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareLibraryResult;
import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNode;
import com.velnonex.ibis.configuration.workflowtool.diff.DiffNodeCreator;
import com.velnonex.ibis.configuration.workflowtool.diff.XMLDiagramDiffNode;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.restlet.data.Method;

/**
 * The inherited getters supply the connection and credential settings used for the remote call.
 * The bean fields select which workflows are fetched on each side.
 */
public class DiagramCompareInfo extends AbstractCompareInfo {

    /** logger */
    static final IBISTracer TRACER = IBISTracer.getTracer(DiagramCompareInfo.class);
	
	/**
	 * Compare type stamped on every CompareResult this class creates, so the consumer can tell
	 * diagram rows from other compare areas.
	 */
	private static final String TYPE 					    = "diagramInfo";
	private static final String DIAGRAM_ACTIVE		        = "IsActive";
	/**
	 * Compare name of the execution-settings parent entry. Its child entries are built by
	 * createExecutionCompareResult.
	 */
	private static final String DIAGRAM_EXECUTION		    = "WorkflowTWFSettings";
	
	/**
	 * Sent both to the local helper and as the remote "name" query parameter.
	 */
	private String workflowName;
	private String workflowVersion;
	private String workflowGroup;
	/**
	 * Only the local lookup uses this. The remote request sends userScope instead.
	 */
	private String workflowUser;

	private String workflowType;
    /**
     * Only the remote request uses this, as the "userscope" query parameter.
     */
    private String userScope;
    /**
     * Only the local lookup uses this. The remote request carries no tag.
     */
    private String tag;
	
	public DiagramCompareInfo(){
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getWorkflowVersion() {
		return workflowVersion;
	}

	public void setWorkflowVersion(String workflowVersion) {
		this.workflowVersion = workflowVersion;
	}

	public String getWorkflowGroup() {
		return workflowGroup;
	}

	public void setWorkflowGroup(String workflowGroup) {
		this.workflowGroup = workflowGroup;
	}

    public String getWorkflowUser() {
        return workflowUser;
    }
	
    public void setWorkflowUser(String workflowUser) {
        this.workflowUser = workflowUser;
    }
    
	public String getWorkflowType() {
		return workflowType;
	}
	
	public void setWorkflowType(String workflowType) {
		this.workflowType = workflowType;
	}

    public String getUserScope()
    {
        return userScope;
    }

    public void setUserScope(String userScope)
    {
        this.userScope = userScope;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Fetches the local side, then the remote side, merges them and wraps the serialized result.
     * Every failure is logged and rethrown as VelnonexException. A VelnonexException raised inside
     * the try block is caught by the generic handler and wrapped a second time.
     */
    @Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
	    CompareDiagramHelper compareHelper = new CompareDiagramHelper();
	    try {
            // Serialized XStream map of the local workflows that match the bean's filters. It may
            // be unset, in which case the local side is treated as empty.
            String sourceWorkflowData = compareHelper.getWorkflowInformation(workflowUser, workflowType, workflowGroup, workflowName, workflowVersion, tag);
            // Blocking REST call to the remote engine. Its response body is expected to be the
            // same XStream map format as the local data.
            CompareResponseData targetWorkflowData = new IBISRESTClient().callRemoteProcessEngine(createConnectionData());

            String compareDiagramOutput = generateCompareMapData(sourceWorkflowData, targetWorkflowData.getResponseData());
            return prepareCompareResponse(compareDiagramOutput);
        } catch (XMLStreamException e) {
            // XML streaming errors get a separate "Invalid data" message so that they can be told
            // apart from connection or merge failures.
            TRACER.error("Invalid data", e);
            throw new VelnonexException("Invalid data", e);
        } catch (Exception e) {
            TRACER.error("Error while getting the data for diagram compare", e);
            throw new VelnonexException("Error while getting the data for diagram compare", e);
        }
	}

    /**
     * The response type is taken from getCompareArea(), so the client can route the body to the
     * diagram compare view.
     */
    private CompareResponse prepareCompareResponse(String compareDiagramOutput) {
        CompareResponse responseObject = new CompareResponse();
        responseObject.setResponseBody(compareDiagramOutput);
        responseObject.setResponseType(getCompareArea());
        return responseObject;
    }

	/**
	 * Builds a GET to the "/diagrams" endpoint under the configured base URL, with the inherited
	 * authentication and keystore settings. The workflow filters are sent as query parameters.
	 */
	private RemoteConnectionData createConnectionData() {
        RemoteConnectionData connectionData = new RemoteConnectionData();
        connectionData.setUrl(this.getUrl() + "/diagrams");
        connectionData.setMethod(Method.GET);
        connectionData.setUserName(this.getUsername());
        connectionData.setPassword(this.getPassword());
        connectionData.setServerAuth(this.isServerAuth());
        connectionData.setClientAuth(this.isClientAuth());
        connectionData.setTrustStore(this.getTrustStore());
        connectionData.setKeyStore(this.getKeyStore());
        connectionData.setKeyStorePassword(this.getKeyStorePassword());
        // Parameters are added even when a field is null. How null values are encoded depends on
        // IBISRESTClient.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("userscope", userScope));
        params.add(new BasicNameValuePair("type", workflowType));
        params.add(new BasicNameValuePair("group", workflowGroup));
        params.add(new BasicNameValuePair("name", workflowName));
        params.add(new BasicNameValuePair("version", workflowVersion));
        connectionData.setParams(params);
        return connectionData;
    }

    /**
     * Merges two serialized maps (type -> group -> list of workflow property maps) into type ->
     * group -> list of result rows. For example, take source technical/G1 = [A, B] and target
     * technical/G1 = [A, C] plus business/G2 = [D]. Rows A and B start local-only. A then gets its
     * remote values. C is added as a remote-only row. business/G2 is copied in with a remote-only
     * row D. Finally, A alone gets a DiagramCompare row.
     */
    public String generateCompareMapData(String workflowSourceData,
            String workflowTargetData) throws VelnonexException {

        // These empty defaults stand in for a side whose data string is not set, so the later
        // loops simply iterate nothing.
        HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowSourceInfo = new HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>();
        HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowTargetInfo = new HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>();

        if (StringUtil.isSet(workflowSourceData)) {
            // Unchecked cast. The payload must deserialize to exactly this nested HashMap shape,
            // or a ClassCastException surfaces here or later during iteration.
            workflowSourceInfo = (HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(workflowSourceData);
        }
        if (StringUtil.isSet(workflowTargetData)) {
            workflowTargetInfo = (HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>>) XStreamUtil.getDeserializedObjectWithStaxDriver(workflowTargetData);
        }

        // The local side seeds the result. Each local workflow becomes a row with local values set
        // and remote values left empty.
        HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> comparableResult = generateCompareListObjectAndAddToComparableResults(workflowSourceInfo);


        // Every target group either merges into an existing local group or is added wholesale.
        // This depends on whether the local side has the same type key and group key.
        for (Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> wfType : workflowTargetInfo.entrySet()) {

            for (Map.Entry<String, ArrayList<HashMap<String, String>>> wfGrp : wfType.getValue().entrySet()) {

                if (workflowSourceInfo.size()>0 && workflowSourceInfo.get(wfType.getKey()) != null && workflowSourceInfo.get(wfType.getKey()).get(wfGrp.getKey()) != null){
                    getCombineDiagramSourceAndTarget(workflowTargetInfo, comparableResult, wfType, wfGrp);
                }
                else {
                    // No local counterpart for this type and group, so every target workflow
                    // becomes a remote-only row.
                    getTargetDiagramInfo(wfType.getKey(), wfGrp.getKey(), wfGrp.getValue(), comparableResult);
                }
            }

        }

        // This must run after all remote values are merged, because it only adds a DiagramCompare
        // row where row index 0 has both a local and a remote name.
        settingFinalCompareResult(workflowSourceInfo, workflowTargetInfo, comparableResult);

        // The result map is serialized with the same XStream StAX driver used to read the inputs.
        return XStreamUtil.getSerializedObjectWithStaxDriver(comparableResult);
    }

    /**
     * Mirrors the source map's type and group keys one to one. Each workflow property map becomes
     * a local-only row via generateCompareListObject(info, true). An empty source map gives an
     * empty result.
     */
    private HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> generateCompareListObjectAndAddToComparableResults(
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowSourceInfo) {
        HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> comparableResult;
        comparableResult = new HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>>();
        
        for (Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> wfType : workflowSourceInfo.entrySet()) {
            
            HashMap<String, ArrayList<ArrayList<CompareResult>>> listOfGroups = new HashMap<String, ArrayList<ArrayList<CompareResult>>>();
            for (Map.Entry<String, ArrayList<HashMap<String, String>>> wfGrp : workflowSourceInfo.get(wfType.getKey()).entrySet()) {
                
                ArrayList<HashMap<String, String>> workflowInfoList = workflowSourceInfo.get(wfType.getKey()).get(wfGrp.getKey());

                ArrayList<ArrayList<CompareResult>> listOfSourceWorkflows = new ArrayList<ArrayList<CompareResult>>();
                
                for (HashMap<String, String> workflowInfo : workflowInfoList) {

                    ArrayList<CompareResult> listCompareResult = generateCompareListObject(workflowInfo, true);
                    listOfSourceWorkflows.add(listCompareResult);
                
                }
                // Within a group, the order of rows follows the order of the source list.
                listOfGroups.put(wfGrp.getKey(), listOfSourceWorkflows);
            }
            comparableResult.put(wfType.getKey(), listOfGroups);
        }
        return comparableResult;
    }

    /**
     * Appends a "DiagramCompare" entry to each row whose WFName entry, at index 0, holds both a
     * local and a remote name, meaning the workflow exists on both sides. It looks the workflow
     * data up again by type and group, so both input maps must still contain those keys.
     */
    private void settingFinalCompareResult(
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowSourceInfo,
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowTargetInfo,
            HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> comparableResult) throws VelnonexException {

        for (Map.Entry<String,HashMap<String,ArrayList<ArrayList<CompareResult>>>> wfType : comparableResult.entrySet()){
            for (Map.Entry<String, ArrayList<ArrayList<CompareResult>>> grp : wfType.getValue().entrySet()){
                for (ArrayList<CompareResult> workflows : grp.getValue()){
                    // Index 0 is always the WFName entry, because generateCompareListObject adds
                    // it first.
                    CompareResult compareResult = workflows.get(0);
                    // Remote-only rows have an empty local name, and local-only rows have an empty
                    // remote name, so both are skipped here.
                    if (!compareResult.getLocalResult().isEmpty() && !compareResult.getRemoteResult().isEmpty()){
                        String workflowTypeName = wfType.getKey();
                        String groupName = grp.getKey();

                        CompareResult diagramCompareRow = new CompareResult();
                        diagramCompareRow.setCompareName("DiagramCompare");
                        diagramCompareRow.setLocalResult(compareResult.getLocalResult());
                        // The remote name is only ever set when it equals the local name (see
                        // compareAndAddToFinalList), so using the local name here gives the same
                        // value.
                        diagramCompareRow.setRemoteResult(compareResult.getLocalResult());
                        // The similarity flag comes from a structural diff of the two diagrams
                        // rather than from string equality of the name cells.
                        diagramCompareRow.setSimilar(isWorkflowSame(diagramCompareRow, workflowSourceInfo, workflowTargetInfo, workflowTypeName, groupName));
                        diagramCompareRow.setSourceTag(workflows.get(0).getSourceTag());
                        workflows.add(diagramCompareRow);
                    }
                }
            }
        }

    }

    /**
     * Treats two workflows as the same when the cost-based diff between them holds only Changed
     * nodes, and the changed fragments touch nothing but the WorkflowUId or CheckinComment
     * elements. Any added, removed or other-typed node, or any other changed element, gives false.
     * An empty diff list gives true.
     */
    private boolean isWorkflowSame(CompareResult diagramCompareRow,
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowLocalInfo,
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowServerInfo,
            String workflowTypeName, String groupName) throws VelnonexException{
        // Element-name fragment that is matched both when reading the UID and when filtering the
        // changed elements below.
        String workflowUid = "WorkflowUId";
        String localWorkflow = null;
        String remoteWorkflow = null;
        // The workflow XML is located by matching "WorkflowName" against the row's name. The
        // "workflowData" entry holds the full diagram XML.
        ArrayList<HashMap<String, String>> listOfWorkflowsInLocal = workflowLocalInfo.get(workflowTypeName).get(groupName);
        for (HashMap<String, String> workflow: listOfWorkflowsInLocal){
            if (workflow.get("WorkflowName").equals(diagramCompareRow.getLocalResult())){
                localWorkflow = workflow.get("workflowData");
                break;
            }
        }
        ArrayList<HashMap<String, String>> listOfWorkflowsInRemote = workflowServerInfo.get(workflowTypeName).get(groupName);
        for (HashMap<String, String> workflow: listOfWorkflowsInRemote){
            if (workflow.get("WorkflowName").equals(diagramCompareRow.getRemoteResult())){
                remoteWorkflow = workflow.get("workflowData");
                break;
            }
        }
        assert localWorkflow != null;
        // Only the first Workflows/WorkflowGroup/Workflow path is read to get the UID. If any of
        // these elements is absent, next() throws NoSuchElementException.
        Document sourceDoc = XmlUtil.getDocument(new StringReader(localWorkflow));
        String srcUID = sourceDoc.getRootElement().elementIterator("Workflows").next().
                elementIterator("WorkflowGroup").next().elementIterator("Workflow").next().elementText(workflowUid);
        assert remoteWorkflow != null;
        // Each side keeps its own UID, so the two workflows can differ in UID and still be found
        // in their own documents.
        Document targetDoc = XmlUtil.getDocument(new StringReader(remoteWorkflow));
        String tarUID = targetDoc.getRootElement().elementIterator("Workflows").next().
                elementIterator("WorkflowGroup").next().elementIterator("Workflow").next().elementText(workflowUid);

        // One reader instance parses both XML strings, and each read returns its own workflow set.
        DefaultWorkflowsReader myWorkflows = new DefaultWorkflowsReader();
        I_Workflows sourceWorkflows = myWorkflows.read(new StringReader(localWorkflow));
        I_Workflow sourceWorkflow = sourceWorkflows.getWorkflowByUID(new WorkflowUID(srcUID));
        I_Workflows targetWorkflows = myWorkflows.read(new StringReader(remoteWorkflow));
        I_Workflow targetWorkflow = targetWorkflows.getWorkflowByUID(new WorkflowUID(tarUID));

        // The cost-based diff produces node-level differences between the source and target
        // workflows.
        List<DiffNode> diffNodeList = new DiffNodeCreator().createWorkflowDiffNodeList(sourceWorkflow, targetWorkflow, DiffNode.DiffAlgorithmMode.CostBased);
        for (DiffNode diffNode: diffNodeList) {
            if (diffNode.getDiffType() == DiffNode.DiffType.Changed) {
                Document document = ((XMLDiagramDiffNode) diffNode).getMasterXMLFragment().getDocument();
                List<Element> elements = document.getRootElement().elements();
                for (Element element: elements) {
                   // A changed fragment is ignored only if every child element's qualified name
                   // contains WorkflowUId or CheckinComment. The first child that matches neither
                   // ends the check with false.
                   if (!element.getQualifiedName().contains(workflowUid) && !element.getQualifiedName().contains("CheckinComment")) {
                       return false;
                   }
                }
            } else {
                // Any node type other than Changed means a structural difference, so the diagrams
                // differ.
                return false;
            }
        }
        return true;
    }

    /**
     * Builds remote-only rows for a target group that has no local counterpart. They go under the
     * existing type map when one is present; otherwise, a new type map is created.
     */
    private void getTargetDiagramInfo(String workflowType, String workflowGroup,
            ArrayList<HashMap<String, String>> targetWorkflowList,
            HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> comparableResult)
            {
        HashMap<String, ArrayList<ArrayList<CompareResult>>> listOfGroups = new HashMap<String, ArrayList<ArrayList<CompareResult>>>();
        ArrayList<ArrayList<CompareResult>> listOfWorkflows = new ArrayList<ArrayList<CompareResult>>();

        for (HashMap<String, String> workflowInfo : targetWorkflowList) {
            ArrayList<CompareResult> listCompareResult = generateCompareListObject(workflowInfo, false);
            listOfWorkflows.add(listCompareResult);
        }

        listOfGroups.put(workflowGroup, listOfWorkflows);
        // When the type is already present from the local side, only this group key is added, so
        // the local groups of that type are kept.
        if (comparableResult.get(workflowType) != null){
            for (Map.Entry<String, ArrayList<ArrayList<CompareResult>>> type : listOfGroups.entrySet()){
                comparableResult.get(workflowType).put(type.getKey(), listOfGroups.get(type.getKey()));
            }
        } else {
            comparableResult.put(workflowType, listOfGroups);
        }

    }

    /**
     * Merges one target group into a local group with the same type and group keys. The caller
     * guarantees that both the type and group keys exist in comparableResult. Each target workflow
     * is first matched against the existing rows, and then added as a remote-only row if no row
     * with its name exists.
     */
    private void getCombineDiagramSourceAndTarget(
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowTargetInfo,
            HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> comparableResult,
            Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> wfType,
            Map.Entry<String, ArrayList<HashMap<String, String>>> wfGrp) {
        
        
        // Target workflows for this type and group, from the target map, which is the same list
        // held by the wfGrp entry.
        ArrayList<HashMap<String, String>> targetWorkflowInfoList = workflowTargetInfo.get(wfType.getKey()).get(wfGrp.getKey());
        
        for (HashMap<String, String> targetWorkflowInfo : targetWorkflowInfoList) {

            // A local group that deserialized with an empty list takes the else branch. There the
            // first target workflow replaces the group with a new one-row list. Later iterations
            // then see a non-empty list.
            if (!comparableResult.get(wfType.getKey()).get(wfGrp.getKey()).isEmpty()) {
                ArrayList<ArrayList<CompareResult>> listOfWorkflows = comparableResult.get(wfType.getKey()).get(wfGrp.getKey());

                if (!listOfWorkflows.isEmpty()) {
                    // This re-scans all rows against the whole target group on every pass. The
                    // remote cells are overwritten with the same values, so the outcome does not
                    // depend on how many passes run.
                    compareAndAddToFinalList(workflowTargetInfo, wfType, wfGrp, listOfWorkflows);
                }
            } else {

                // First remote-only row of a group that was empty on the local side.
                ArrayList<CompareResult> listCompareResult = generateCompareListObject(targetWorkflowInfo, false);
                ArrayList<ArrayList<CompareResult>> infos = new  ArrayList<ArrayList<CompareResult>>();
                infos.add(listCompareResult);

                comparableResult.get(wfType.getKey()).put(wfGrp.getKey(), infos);
                continue;
            
            }
            // Adds the target as a remote-only row unless a row already exists for its name.
            addTargetWorkflowsIfNotSame(comparableResult, wfType, wfGrp, targetWorkflowInfo);
        }

    }

    /**
     * Adds a remote-only row for the target workflow unless some row's WFName entry has a local
     * value equal to the target's name. Remote-only rows hold an empty local name, so they never
     * count as a match unless the target name is itself empty.
     */
    private void addTargetWorkflowsIfNotSame(
            HashMap<String, HashMap<String, ArrayList<ArrayList<CompareResult>>>> comparableResult,
            Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> wfType,
            Map.Entry<String, ArrayList<HashMap<String, String>>> wfGrp, HashMap<String, String> targetWorkflowInfo) {
    
       String wfNAme = targetWorkflowInfo.get("WorkflowName");
       if (comparableResult.get(wfType.getKey()) != null && comparableResult.get(wfType.getKey()).get(wfGrp.getKey()) !=null){
           boolean found = false;
           // The break only leaves the inner loop. The outer loop keeps scanning, which does not
           // change the result once found is true.
           for (ArrayList<CompareResult> list : comparableResult.get(wfType.getKey()).get(wfGrp.getKey())){
               for (CompareResult cr : list){
                   // Only entries named "WFName" take part, so a matching value in, say, a Comment
                   // entry is ignored.
                   if (cr.getCompareName().equals("WFName") && cr.getLocalResult().equals(wfNAme)){
                       found = true;
                       break;
                   }
               }
           }
           if (!found){
               ArrayList<CompareResult> listCompareResult = generateCompareListObject(targetWorkflowInfo, false);

               comparableResult.get(wfType.getKey()).get(wfGrp.getKey()).add(listCompareResult);
           }
       }
    }

    /**
     * For each existing row, finds the first target workflow in the same group whose name equals
     * the row's local name. The remote name is written into entry 0, and then the remaining remote
     * cells are filled in. Rows with no match keep their empty remote values.
     */
    private void compareAndAddToFinalList(
            HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> workflowTargetInfo,
            Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> wfType,
            Map.Entry<String, ArrayList<HashMap<String, String>>> wfGrp,
            ArrayList<ArrayList<CompareResult>> finalListOfWorkflows) {

        
        String wFType = wfType.getKey();
        String groupName = wfGrp.getKey();

        for (ArrayList<CompareResult> listOfCompareResult : finalListOfWorkflows){
            
            // Entry 0 is the WFName entry. Its local value is the key used to match target
            // workflows.
            CompareResult compareResult = listOfCompareResult.get(0);
            // Reset for every row. After a match it becomes 1, which is the index of the
            // WFTypeName entry that is filled next.
            int j = 0;
            
            for (HashMap<String, String> singleServerWorkflowDetails : workflowTargetInfo.get(wFType).get(groupName)){
                
                if (singleServerWorkflowDetails.get("WorkflowName").equals(compareResult.getLocalResult())){
                    
                    // Setting the remote name is what later lets settingFinalCompareResult
                    // recognise the row as present on both sides.
                    compareResult.setRemoteResult(singleServerWorkflowDetails.get("WorkflowName"));
                    j++;

                    // The type key of the group, not the target's own "WorkflowType" value,
                    // decides which optional entries are filled.
                    setValuesInComparableListForEachWorkflow(wFType, listOfCompareResult, j,
                            singleServerWorkflowDetails);
                    break;
                
                }
                
            }
        
        }

    }

    /**
     * Builds one row with a fixed layout. Index 0 is WFName, 1 WFTypeName, 2 WFGroupName, 3
     * Comment and 4 IsActive. A "technical" workflow adds 5 for execution and 6 for logging and
     * memory. A "constraintsdiagram" workflow adds 5 for the schema file. Other types stop at 5
     * entries. The merge code writes remote values by these indexes, so the order must not change.
     */
    private ArrayList<CompareResult> generateCompareListObject(
            HashMap<String, String> workflowInfo, boolean local) {
        ArrayList<CompareResult> listCompareResult = new ArrayList<CompareResult>();
        

            // With local true, the value fills the local side and the remote side is "". With
            // local false, the placement is reversed.
            CompareResult compareResultName = createCompareResult(workflowInfo, local,
                    "WFName", "WorkflowName");
            listCompareResult.add(compareResultName);

            CompareResult compareResultType = createCompareResult(workflowInfo, local,
                    "WFTypeName", "WorkflowType");
            listCompareResult.add(compareResultType);

            CompareResult compareResultGrp = createCompareResult(workflowInfo, local,
                    "WFGroupName", "WorkflowGroup");
            listCompareResult.add(compareResultGrp);

            CompareResult compareResultComment = createCompareResult(workflowInfo, local,
                    "Comment", "Comment");
            listCompareResult.add(compareResultComment);

            CompareResult compareResultActive = createCompareResult(workflowInfo, local,
                    "IsActive", "WorkflowActive");
            listCompareResult.add(compareResultActive);

            // The workflow's "WorkflowType" value must be present, or equals is called on null.
            // The two technical checks are kept in this order so that execution sits at index 5
            // and logging/memory at index 6.
            if (workflowInfo.get("WorkflowType").equals("technical")) {
                CompareResult compareResultExecution = createExecutionCompareResult(workflowInfo, local);
                listCompareResult.add(compareResultExecution);
            }

            if (workflowInfo.get("WorkflowType").equals("technical")) {
                CompareResult compareResultExecution = createLogginAndMemoryCompareResult(workflowInfo, local);
                listCompareResult.add(compareResultExecution);
            }

            // A constraintsdiagram row gets exactly one extra entry, the linked schema file, at
            // index 5.
            if (workflowInfo.get("WorkflowType").equals("constraintsdiagram")) {
                CompareResult compareResultExecution = createBODCompareResult(workflowInfo, local);
                listCompareResult.add(compareResultExecution);
            }
        return listCompareResult;
    }

    /**
     * Entry for the linked schema location. Unlike getCompareResult, it compares only when both
     * sides are non-null, so a missing "WorkflowSchemaLocation" leaves the similar flag unset
     * instead of failing.
     */
    private CompareResult createBODCompareResult(
            HashMap<String, String> workflowInfo, boolean local) {
        CompareResult compareResultName = new CompareResult();
        compareResultName.setCompareType(TYPE);
        compareResultName.setCompareName("CompareProcessEngine.LinkedSchemaFile");
        if (local){
            compareResultName.setLocalResult(workflowInfo.get("WorkflowSchemaLocation"));
            compareResultName.setRemoteResult("");
        } else {
            compareResultName.setLocalResult("");
            compareResultName.setRemoteResult(workflowInfo.get("WorkflowSchemaLocation"));
        }
        // One side is always "", so similar is true here only if the stored location is also
        // empty.
        if (compareResultName.getLocalResult() != null && compareResultName.getRemoteResult() != null) {
            compareResultName.setSimilar(compareResultName.getLocalResult().equals(compareResultName.getRemoteResult()));
        }
        return compareResultName;
    }

    /**
     * Parent entry for logging and memory settings. Its cells show a placeholder, and the real
     * values live in nine child entries, each built by getCompareResult.
     */
    private CompareResult createLogginAndMemoryCompareResult(
            HashMap<String, String> workflowInfo, boolean local) {
        CompareResult compareResultName = new CompareResult();
        compareResultName.setCompareType(TYPE);
        compareResultName.setCompareName("TWFLoggingAndMemorySettingsWizardPanel.Title");
        // The placeholder goes on one side only. The other side receives it in
        // setValuesForMemoryLogging once a remote match is found.
        setClickToGetDetailsInCompareResultObject(local, compareResultName);
        // At creation one side is "" and the other is the placeholder, so this flag starts as
        // false.
        compareResultName.setSimilar(compareResultName.getLocalResult().equals(compareResultName.getRemoteResult()));
        ArrayList<CompareResult> listCompareResult = new ArrayList<CompareResult>();
        
        CompareResult ipLogging = getCompareResult(workflowInfo, local,
                "WorkflowInputOutputLoggingGroupText", "WorkflowIpOpMessageLogging");
        
        CompareResult noMessages = getCompareResult(workflowInfo, local,
                "WorkflowNumberInOutMesg", "WorkflowNumberOfMessages");
        
        CompareResult syncLogs = getCompareResult(workflowInfo, local,
                "WorkflowInOutSync", "WorkflowSynchronizaWithSystemLog");
        
        CompareResult sysLogging = getCompareResult(workflowInfo, local,
                "WorkflowSystemLoggingGroupText", "WorkflowSystemLogging");
        
        CompareResult minStorage = getCompareResult(workflowInfo, local,
                "WorkflowSystemLoggingMinTime", "WorkflowMinimalStorageTime");
        
        CompareResult minMessages = getCompareResult(workflowInfo, local,
                "WorkflowSystemLoggingMinCount", "WorkflowMinimalNumberMessages");
        
        CompareResult memRestriction = getCompareResult(workflowInfo, local,
                "WorkflowMemoryUsageRestriction", "WorkflowMemoryRestriction");
        
        CompareResult memRequiredBytes = getCompareResult(workflowInfo, local,
                "WorkflowMemoryUsage", "WorkflowMemoryRequiredInBytes");
        
        CompareResult memTimeout = getCompareResult(workflowInfo, local,
                "WorkflowMemoryUsageTimeout", "WorkflowMemoryTimeOut");

        // Children are added in reverse order of creation. Index 0 is the memory timeout and index
        // 8 is input/output logging, matching the hard-coded indexes in setValuesForMemoryLogging.
        listCompareResult.add(memTimeout);
        listCompareResult.add(memRequiredBytes);
        listCompareResult.add(memRestriction);
        listCompareResult.add(minMessages);
        listCompareResult.add(minStorage);
        listCompareResult.add(sysLogging);
        listCompareResult.add(syncLogs);
        listCompareResult.add(noMessages);
        listCompareResult.add(ipLogging);

        compareResultName.setCompareResults(listCompareResult);
        return compareResultName;
    }

    /**
     * Puts the "ClickForMoreDetails" placeholder on the side being built and "" on the other side,
     * marking the entry as a parent whose details are in its child entries.
     */
    private static void setClickToGetDetailsInCompareResultObject(boolean local,
            CompareResult compareResultName) {
        if (local){
            compareResultName.setLocalResult("ClickForMoreDetails");
            compareResultName.setRemoteResult("");
        } else {
            compareResultName.setLocalResult("");
            compareResultName.setRemoteResult("ClickForMoreDetails");
        }
    }

    /**
     * Parent entry for execution settings, holding ten child entries. Only its placeholder cells
     * are compared directly.
     */
    private CompareResult createExecutionCompareResult(
            HashMap<String, String> workflowInfo, boolean local) {
        CompareResult compareResultName = new CompareResult();
        compareResultName.setCompareType(TYPE);
        compareResultName.setCompareName(DIAGRAM_EXECUTION);
        setClickToGetDetailsInCompareResultObject(local, compareResultName);
        // This starts false, because exactly one side holds the placeholder.
        compareResultName.setSimilar(compareResultName.getLocalResult().equals(compareResultName.getRemoteResult()));
        ArrayList<CompareResult> listCompareResult = new ArrayList<CompareResult>();
        
        CompareResult parallelExecution = getCompareResult(workflowInfo, local,
                "RunsParallel", "WorkflowParallelExecution");
        
        CompareResult workflowThreadLimit = getCompareResult(workflowInfo, local,
                "WorkflowThreadLimit", "WorkflowThreadLimit");
        
        CompareResult workflowPriority = getCompareResult(workflowInfo, local,
                "WorkflowPriority", "WorkflowPriority");
        
        CompareResult workflowXpathVersion = getCompareResult(workflowInfo, local,
                "WorkflowXPathVersion", "WorkflowXpathVersion");
        
        CompareResult workflowTransientMode = getCompareResult(workflowInfo, local,
                "WorkflowTransientMode", "WorkflowTransient");
        
        CompareResult workflowSystemLog = getCompareResult(workflowInfo, local,
                "WorkflowTransientMode.MonitoringSystemLog", "WorkflowMonitoringSystemLog");
        
        CompareResult workflowDataStorage = getCompareResult(workflowInfo, local,
                "WorkflowTransientMode.DataStorage", "WorkflowDataStorage");
        
        CompareResult workflowModuleMessage = getCompareResult(workflowInfo, local,
                "ModulesSchemaCheckMode", "WorkflowModuleMessages");
        
        CompareResult workflowIncorrectEmail = getCompareResult(workflowInfo, local,
                "WFEmailInformationPanel.EMail", "WorkflowIncorrectEmail");
        
        CompareResult workflowEmailNotification = getCompareResult(workflowInfo, local,
                "WFEmailInformationPanel.EMailDisable", "WorkflowEmailNotification");
        
        // Reverse order again. Index 0 is e-mail notification and index 9 is parallel execution,
        // as setValuesForExecution expects.
        listCompareResult.add(workflowEmailNotification);
        listCompareResult.add(workflowIncorrectEmail);
        listCompareResult.add(workflowModuleMessage);
        listCompareResult.add(workflowDataStorage);
        listCompareResult.add(workflowSystemLog);
        listCompareResult.add(workflowTransientMode);
        listCompareResult.add(workflowXpathVersion);
        listCompareResult.add(workflowPriority);
        listCompareResult.add(workflowThreadLimit);
        listCompareResult.add(parallelExecution);

        compareResultName.setCompareResults(listCompareResult);
        return compareResultName;
    }

    /**
     * Creates one leaf entry under the given compare name. The cell takes the value stored under
     * the given workflowInfo key, on the side selected by local. Only local entries carry the
     * "sourceTag". If the key is absent, the value is null and the equals call below throws.
     */
    private CompareResult getCompareResult(HashMap<String, String> workflowInfo,
            boolean local, String diagramParallelExecution, String workflowParallelExecution) {
        // A CompareLibraryResult is created, and callers use it through the CompareResult type.
        CompareResult parallelExecution = new CompareLibraryResult();
        parallelExecution.setCompareType(TYPE);
        parallelExecution.setCompareName(diagramParallelExecution);
        if (local){
            parallelExecution.setLocalResult(workflowInfo.get(workflowParallelExecution));
            parallelExecution.setSourceTag(workflowInfo.get("sourceTag"));
            parallelExecution.setRemoteResult("");
        } else {
            parallelExecution.setLocalResult("");
            parallelExecution.setRemoteResult(workflowInfo.get(workflowParallelExecution));
        }
        // One side is always "" here, so similar starts true only when the stored value is an
        // empty string.
        parallelExecution.setSimilar(parallelExecution.getLocalResult().equals(parallelExecution.getRemoteResult()));
        return parallelExecution;
    }

    /**
     * Plain delegate to getCompareResult for the top-level row entries.
     */
    private CompareResult createCompareResult(
            HashMap<String, String> workflowInfo, boolean local,
            String dName, String wName) {
        return getCompareResult(workflowInfo, local, dName,
                wName);
    }

    /**
     * Writes the target's remote values into a local row at fixed positions, with j starting at 1.
     * For example, in a technical row of size 7, indexes 1 to 4 take the type, group, comment and
     * active values. j then reaches 5 for execution, and is incremented to 6 for logging and
     * memory. A plain 5-entry row stops after index 4.
     */
    private static void setValuesInComparableListForEachWorkflow(String workflowType,
            ArrayList<CompareResult> listOfCompareResult, int j,
            HashMap<String, String> singleTargetWorkflowDetails) {
        // Post-increment uses the current index and then advances, so these four lines fill
        // indexes 1, 2, 3 and 4 in order.
        listOfCompareResult.get(j++).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowType"));
        
        listOfCompareResult.get(j++).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowGroup"));
        
        listOfCompareResult.get(j++).setRemoteResult(singleTargetWorkflowDetails.get("Comment"));
        
        listOfCompareResult.get(j++).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowActive"));
        
        // The size guard skips rows that have no optional entries. The type key must agree with
        // how the row was built, or the wrong entry is filled.
        if (workflowType.equals("constraintsdiagram") && listOfCompareResult.size()>5){
            listOfCompareResult.get(j++).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowSchemaLocation"));
        }
        
        // Any type other than constraintsdiagram with more than 5 entries is treated as technical,
        // with entries at 5 and 6.
        if (!workflowType.equals("constraintsdiagram") && listOfCompareResult.size()>5){
            
            setValuesForExecution(listOfCompareResult, j, singleTargetWorkflowDetails);
            
            // j is a local copy, so the increment made inside setValuesForExecution does not carry
            // back here.
            j++;
            setValuesForMemoryLogging(listOfCompareResult, j, singleTargetWorkflowDetails);
        
        }
    }

    /**
     * Puts the placeholder on the remote side of the execution parent, then fills its ten children
     * by index. The indexes mirror the reverse insertion order in createExecutionCompareResult.
     */
    private static void setValuesForExecution(
            ArrayList<CompareResult> listOfCompareResult, int j,
            HashMap<String, String> singleTargetWorkflowDetails) {
        listOfCompareResult.get(j).setRemoteResult("ClickForMoreDetails");
        List<CompareResult> listOfCompareResultExecution = listOfCompareResult.get(j).getCompareResults();
        
        // Index 9 is the first child created (parallel execution), and index 0 is the last (e-mail
        // notification).
        listOfCompareResultExecution.get(9).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowParallelExecution"));
        listOfCompareResultExecution.get(8).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowThreadLimit"));
        listOfCompareResultExecution.get(7).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowPriority"));
        listOfCompareResultExecution.get(6).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowXpathVersion"));
        listOfCompareResultExecution.get(5).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowTransient"));
        listOfCompareResultExecution.get(4).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowMonitoringSystemLog"));
        listOfCompareResultExecution.get(3).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowDataStorage"));
        listOfCompareResultExecution.get(2).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowModuleMessages"));
        listOfCompareResultExecution.get(1).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowIncorrectEmail"));
        listOfCompareResultExecution.get(0).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowEmailNotification"));
    }

    /**
     * Same pattern as setValuesForExecution, applied to the nine logging and memory children,
     * whose indexes mirror createLogginAndMemoryCompareResult.
     */
    private static void setValuesForMemoryLogging(
            ArrayList<CompareResult> listOfCompareResult, int j,
            HashMap<String, String> singleTargetWorkflowDetails) {
        listOfCompareResult.get(j).setRemoteResult("ClickForMoreDetails");
        List<CompareResult> listOfCompareResultExecution = listOfCompareResult.get(j).getCompareResults();
        
        // Index 8 is input/output logging, created first, and index 0 is the memory timeout,
        // created last.
        listOfCompareResultExecution.get(8).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowIpOpMessageLogging"));
        listOfCompareResultExecution.get(7).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowNumberOfMessages"));
        listOfCompareResultExecution.get(6).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowSynchronizaWithSystemLog"));
        listOfCompareResultExecution.get(5).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowSystemLogging"));
        listOfCompareResultExecution.get(4).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowMinimalStorageTime"));
        listOfCompareResultExecution.get(3).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowMinimalNumberMessages"));
        listOfCompareResultExecution.get(2).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowMemoryRestriction"));
        listOfCompareResultExecution.get(1).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowMemoryRequiredInBytes"));
        listOfCompareResultExecution.get(0).setRemoteResult(singleTargetWorkflowDetails.get("WorkflowMemoryTimeOut"));
    }
}
