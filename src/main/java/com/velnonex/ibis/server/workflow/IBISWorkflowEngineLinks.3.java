package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class implements all methods for the engine to manage all routings/links for workflows.
 *
 */
public class IBISWorkflowEngineLinks {
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

    // Key is httpURLForLink and value the systemDiagramName
    public static Hashtable<String, String> myHTTPURLLinksFromPartnerManagement = new Hashtable<String, String>();

    private final IBISWorkflowEngine myEngine;

    // Key: workflowName, value: cached ad hoc entries with process role information
    private final Hashtable<String, Vector<String>> myAdHocWorkflowList = new Hashtable<String, Vector<String>>();

    // Key: technicalModuleName of SystemResource, value: Property with all linked services
    private final Hashtable<String, MapProperty> mySCSystemResources = new Hashtable<String, MapProperty>();
    // Key: technicalModuleName of SystemResource, value: Property with all used business rules
    private final Hashtable<String, StringProperty> mySCRules = new Hashtable<String, StringProperty>();


    /**
     * This method repeats/updates changes in TWF files to all corresponding BWF diagrams in the workflow table.
     *
     *  A link can be one-to-many.
     *  The same TWF file can be linked to different BWF diagrams,
     * a same BWF diagram contains the same TWF files more than once and so on ...
     * @param changedLinkedTwfs -> all TWF files for that changes (add, change or delete)occured
     * @param suParentUserName
     * @param userOrUserGroupName
     * @param context -> model change context used to update the workflows
     * @param onlyMinorModifications => do not send any internal messages.
     * @return all changed workflows in a table(key: workflowname, value: workflowdata)
     */
    public synchronized Hashtable<String, WorkflowData> updateChangedLinkedDiagrams(Vector<DiagramTWFLinkDetails> changedLinkedTwfs,
        String suParentUserName, String userOrUserGroupName, ModelChangeContext context, boolean onlyMinorModifications) {

        // The returned table is keyed by lower-cased workflow name and holds each changed workflow
        // once. It is empty when no link matched.
        Hashtable<String, WorkflowData> changedWorkflowTable = new Hashtable<String, WorkflowData>();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateChangedLinkedDiagrams(userOrUserGroupName=" + userOrUserGroupName
                + context + ", onlyMinorModifications=" + onlyMinorModifications + ")");
        }

        for (DiagramTWFLinkDetails tmpLinkDetails: changedLinkedTwfs) {
            WorkflowName linkDiagramName = tmpLinkDetails.getDiagramName();
            WorkflowName changedDiagramName = tmpLinkDetails.getChangedDiagramName();

            List<String> twfInputIds = tmpLinkDetails.getTwFInputIds();
            List<String> twfOutputIds = tmpLinkDetails.getTwFOutputIds();

            // With no TWF input ids, a single pair is built from the link's own object id and the
            // output marker "0". The whole object is then treated as one module-level link change.
            if (twfInputIds.isEmpty()) {
                twfInputIds =  new ArrayList<String>();
                twfInputIds.add(tmpLinkDetails.getObjectId());

                twfOutputIds =  new ArrayList<String>();
                twfOutputIds.add("0");
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("updateChangedLinkedDiagrams: tmpLinkDetails.getTwFInputIds() == 0 ...");
                }
            }

            String version = null;
            WorkflowName workflowName = tmpLinkDetails.getDiagramName();
            VersionHistory versionHistory
            =IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(workflowName);
            if (versionHistory != null) {
                version = versionHistory.getLastVersion();
            }
            if (version != null) {
                // "head" (in any case) or an empty version counts as no version, so
                // "DiagramVersion" is left out of the entry.
                if (version.equalsIgnoreCase("head") || version.equals("")) {
                    version = null;
                }
            }

            if (Tracer.isDebugEnabled()) {Tracer.debug("updateChangedLinkedDiagrams: update LinkChanges for changedDiagramName="
                + changedDiagramName.getName() + "linkDiagramName="
                + linkDiagramName.getName() + ", version=" + version);
            }
            // The data to update is looked up by the changed diagram's name, while the version
            // above comes from the history of the link diagram. A changed diagram the engine does
            // not know is silently skipped.
            WorkflowData workflowData = myEngine.getWorkflowData(changedDiagramName.getName());
            if (workflowData != null) {
                Vector<WorkflowModuleData> moduleList  = workflowData.getModuleList();
                String responsible =  workflowData.getResponsible();

                for (int cntX = 0; cntX < twfInputIds.size(); cntX++) {
                   String objectInputId = twfInputIds.get(cntX);
                   // Input and output ids are paired by index, so the output list must be at least
                   // as long as the input list. An output id of "0" marks a change to the module
                   // itself rather than to one of its transitions.
                   String objectOutputId = twfOutputIds.get(cntX);
                   if (objectOutputId.equalsIgnoreCase("0")
                       && tmpLinkDetails.getChangedObjectId() != null) {
                       objectInputId = tmpLinkDetails.getChangedObjectId();
                   }
                   if (Tracer.isDebugEnabled()) {Tracer.debug("updateChangedLinkedDiagrams: objectInputId=" + objectInputId
                       + ", objectOutputId=" + objectOutputId + ", changedObjectId="
                       + tmpLinkDetails.getChangedObjectId());
                   }
                   for (WorkflowModuleData tmpModuleData: moduleList) {
                       if (tmpModuleData.getModuleId().equalsIgnoreCase(objectInputId)) {
                           Hashtable<String, I_WorkflowTransition> moduleOutputIds = null;
                           boolean linkMustChanged = false;
                           // A "0" output always matches the module. Any other output id matches
                           // only if the module has a transition with that id, so unknown output
                           // ids are skipped.
                           if (objectOutputId.equalsIgnoreCase("0")) {
                               linkMustChanged = true;
                           } else {
                               moduleOutputIds = tmpModuleData.getModuleOutIds();
                               if (moduleOutputIds.get(objectOutputId) != null) {
                                   linkMustChanged = true;
                               }
                           }
                           if (linkMustChanged) {
                               IBISPropertyHandler ph = null;
                               I_WorkflowTransition transition = null;
                               if (moduleOutputIds != null) {
                                   transition = moduleOutputIds.get(objectOutputId);
                                   if (transition != null) {
                                       ph = transition.getProperties();
                                   }
                               } else {
                                   ph = tmpModuleData.getWFModulePropertyHandler();
                               }
                               if (ph == null) {
                                   ph = new IBISPropertyHandler();
                               }
                               // Each matched pair appends one more "LinkChange" entry to the
                               // existing "LinkChanges" list. Repeated calls keep adding entries;
                               // earlier ones are never replaced or de-duplicated.
                               ListProperty list = (ListProperty)ph.get("LinkChanges");

                               if (list == null) {
                                   list = new ListProperty("LinkChanges");
                               }
                               MapProperty map = new MapProperty("LinkChange");
                               map.setProperty(new StringProperty("ModuleName", tmpLinkDetails.getObjectName()));
                               if (tmpLinkDetails.getObjectOldName() != null) {
                                   map.setProperty(new StringProperty("ModuleOldName", tmpLinkDetails.getObjectOldName()));
                               }
                               map.setProperty(new StringProperty("ModuleId", tmpLinkDetails.getObjectId()));
                               if (tmpLinkDetails.getObjectId2() != null) {
                                   map.setProperty(new StringProperty("ModuleId2", tmpLinkDetails.getObjectId2()));
                               }
                               map.setProperty(new StringProperty("DiagramUID", tmpLinkDetails.getDiagramUID()));
                               map.setProperty(new StringProperty("DiagramType", tmpLinkDetails.getDiagramType()));
                               if (version != null) {
                                   map.setProperty(new StringProperty("DiagramVersion", version));
                               }
                               map.setProperty(new StringProperty("User", tmpLinkDetails.getChangedUserName()));
                               map.setProperty(new StringProperty("Reason", tmpLinkDetails.getChangedReason()));
                               map.setProperty(new StringProperty("Time", tmpLinkDetails.getChangedTime()));
                               list.addProperty(map);
                               ph.setProperty(list);
                               // The transition is null only in the "0" case, because a non-"0" id
                               // matched only when its transition existed. So the handler is
                               // written back to the module only for module-level changes.
                               if (transition == null) {
                                   tmpModuleData.setWFModulePropertyHandler(ph);
                               }
                               workflowData.getUser();
                               workflowData.setCheckinComment("DefaultLinkChangedCheckinComment");

                               // Results are keyed by the lower-cased workflow name. The first
                               // instance stored for a name is the one kept.
                               if (changedWorkflowTable.get(workflowData.getWorkflowName().toLowerCase()) == null) {
                                   if (Tracer.isDebugEnabled())
                                       {Tracer.debug("updateChangedLinkedDiagrams: add to changedWorkflowTable");}
                                   changedWorkflowTable.put(workflowData.getWorkflowName().toLowerCase(), workflowData);
                               }
                               // This runs once for every matching module and output pair, not
                               // once per workflow. A workflow with several matches is therefore
                               // updated several times, each time with all entries added so far.
                               updateWorkflowDataIgnoreExceptions(context, workflowData, suParentUserName);
                               // A link-change message goes out only when the workflow has a
                               // responsible and the change is not marked as minor. Otherwise the
                               // change is only traced.
                               if (responsible != null && !onlyMinorModifications) {
                                   IBISController.sendMessageLinkChange(linkDiagramName, changedDiagramName,
                                       tmpLinkDetails.getDiagramType(), tmpLinkDetails.getObjectName(),
                                       tmpLinkDetails.getChangedUserName(), tmpLinkDetails.getChangedReason(),
                                       tmpLinkDetails.getChangedTime(), responsible);
                               } else {
                                   if (Tracer.isDebugEnabled()) {
                                      Tracer.debug("updateChangedLinkedDiagrams: responsible=" + responsible);
                                   }
                               }
                           }
                       }
                   }
                }
            }
        }
        return changedWorkflowTable;
    }

    /**
     * All Process Roles for AdHoc-mode will be stored hashtables in memory.
     *
     * @param workflowData
     * @param deleteFlag
     */
    public synchronized void updateAdHocModuleList(WorkflowData workflowData, boolean deleteFlag) {

        Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
        String workflowName = workflowData.getWorkflowName();

        // Now clear/remove in any case this workflow from the list ...
        if (myAdHocWorkflowList.get(workflowName) != null) {
            // The old entry is always removed first. A deleted or inactive workflow, or one whose
            // rebuild fails, therefore ends up absent from the cache.
            myAdHocWorkflowList.remove(workflowName);
        }

        /* First ad-hoc mode of this workflow will be collected
         * A workflowData with ad hoc info will be
         * stored in the corresponding hashtable.
         */
        if (!deleteFlag
            && workflowData.getIsActive()) {

            try {
                Vector<String> adHocListPerWorkflow = new Vector<String>();
                for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {
                    WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);

                    IBISPropertyHandler ph = tmpModuleData.getWFModulePropertyHandler();
                    if (ph != null) {
                        String adHocNameStringList = "";
                        // support multiple adhoc name mappings
                        MapProperty adHocNames = (MapProperty) ph.get("AdHocName");
                        if (adHocNames != null) {
                            List<String> adHocNamesList = adHocNames.getPropertyNames();
                            for (String propertyNameTmp: adHocNamesList) {
                                IBISProperty p = adHocNames.get(propertyNameTmp);
                                String propertyValueTmp = p.getStringValue();

                                // Each ad hoc name adds "###name@@@value". For example, names
                                // {de=Freigabe} give "###de@@@Freigabe", which is appended to
                                // every role entry of this module.
                                adHocNameStringList = adHocNameStringList + "###" + propertyNameTmp + "@@@" + propertyValueTmp;

                            }
                        }

                        StringListProperty roleList = (StringListProperty)ph.get("AdHocProcessRoles");

                        if (roleList != null) {
                            for (int cnt = 0; cnt < roleList.size(); cnt++) {
                                String roleName = roleList.get(cnt);
                                // A cache entry has the form role@@@moduleName@@@moduleId plus any
                                // ad hoc names, e.g. "Clerk@@@Approve@@@M12###de@@@Freigabe". A
                                // reader splits the role off at the first "@@@", so a role name
                                // must not contain "@@@".
                                String cacheValue = roleName + "@@@" + tmpModuleData.getModuleName() + "@@@" + tmpModuleData.getModuleId();
                                if (!adHocNameStringList.equals("")) {
                                    cacheValue = cacheValue + adHocNameStringList;
                                }
                                adHocListPerWorkflow.add(cacheValue);
                                if (Tracer.isDebugEnabled()) {Tracer.debug("updateAdHocModuleList: ... found roleName/cacheValue=" + cacheValue); }
                            }
                        }
                    }
                }
                // A workflow without any ad hoc roles gets no entry at all, rather than an empty
                // list.
                if (!adHocListPerWorkflow.isEmpty()) {
                    myAdHocWorkflowList.put(workflowName, adHocListPerWorkflow);
                }
            }
            catch (Exception ex) {
                Tracer.error("Exception ignored in updateAdHocModuleList ...", ex);
            }
        }
    }

    /**
     * First, get all adHoc per workflow,
     * then we select only matching Process Role names.
     * @param roleList
     * @return Vector with all matching Process Role names for the given user
     */
    public Vector<String> getAdHocModuleListForRoles(List<String> roleList) {

        // Returns an empty vector when nothing matches or the cache is empty.
        Vector<String> returnVector = new Vector<String>();

        Enumeration<String> keys = myAdHocWorkflowList.keys();
        while (keys.hasMoreElements()) {
            String workflowName = keys.nextElement();
            Vector<String> adHocListPerWorkflow = myAdHocWorkflowList.get(workflowName);
            for (String cacheValue: adHocListPerWorkflow) {
                // The role is the text before the first "@@@". Entries without "@@@" are skipped,
                // and role names must match exactly, case included.
                int index = cacheValue.indexOf("@@@");
                if (index !=-1) {
                    String roleName = cacheValue.substring(0,index);
                    if (roleList.contains(roleName)) {
                        // The result is the workflow name prefixed to the cached entry, e.g.
                        // "Order@@@Clerk@@@Approve@@@M12".
                        returnVector.add(workflowName + "@@@" + cacheValue);
                    }
                }
            }
        }
        return returnVector;
    }

    /**
     * Helper method to get Module with AMS listener properties.
     * @param lastPartHTTPListenerURL
     * @return corresponding WorkflowModuleData
     */
    public WorkflowModuleData refreshPropertiesFromPartnerManagementConfig(
        String lastPartHTTPListenerURL, String artificialPartnerID,
        IBISPropertyHandler modulePH, IBISPropertyHandler workflowSystemProperties) {

        if (Tracer.isDebugEnabled()) {Tracer.debug("refreshPropertiesFromPartnerManagementConfig(...)");}
        // A URL matches when it ends with the servlet path plus the given last part. For example,
        // "/orders" matches any URL ending in "/IBISHTTPUploadServlet/orders".
        String lastPathPartForMatch = "/IBISHTTPUploadServlet" + lastPartHTTPListenerURL;
        // Hashtable iteration order is unspecified. If several URLs match with listener
        // connectors, which one is returned is not fixed.
        for (String url: myHTTPURLLinksFromPartnerManagement.keySet()) {
            if (url.endsWith(lastPathPartForMatch)) {
                String systemDiagramName = myHTTPURLLinksFromPartnerManagement.get(url);
                if (Tracer.isDebugEnabled()) {Tracer.debug("refreshPropertiesFromPartnerManagementConfig: found " + url + " in systemDiagramName=" + systemDiagramName); }

                WorkflowModuleData mData = getModuleDataFromPartnerManagementAndUpdateProperties(
                    systemDiagramName, url, workflowSystemProperties, modulePH, artificialPartnerID);
                // Only a listener connector is returned. Other matches are skipped and the search
                // goes on, and null is returned when none fits.
                if (mData != null && mData.getIsListenerConnector()) {
                    return mData;
                }
                Tracer.debug("Found module, but is maybe not listener. Skipping...");
            }
        }
        return null;
    }


    /**
     * Updates all workflowlinks to other bwfs;
     * when a workflow is deleted.
     *
     * @param user -> String (Name of the user who committed the changes)
     * @param bpdWorkflowData the deleted workflow
     * @param context -> model change context used to update the workflows
     * @return finally changed workflows in a hastable(key: workflowname, value: workflowdata)
     */
    public synchronized Hashtable<String, WorkflowData> deleteBPDLinks(String suParentUserName, String user, WorkflowData bpdWorkflowData, ModelChangeContext context) {
        // Workflows left without links to the deleted BPD are collected here, keyed by lower-cased
        // name.
        Hashtable<String, WorkflowData> changedWorkflowTable = new Hashtable<String, WorkflowData>();
        String bpdName = bpdWorkflowData.getWorkflowName();
        if (Tracer.isDebugEnabled()) Tracer.debug("deleteBPDLinks(bpdName=" + bpdName + ", user=" + user + " ... )");
        Vector<WorkflowData> userWorkflows = myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(user);
        for (Iterator<WorkflowData> it = userWorkflows.iterator(); it.hasNext(); ) {
            WorkflowData wData = it.next();
            // Technical workflows never hold these links and are skipped. The type check here is
            // case-sensitive.
            if (wData.getWorkflowType().equals("technical")) {
                continue;
            }

            boolean changedSomething = false;
            for (WorkflowModuleData tmpModuleData:wData.getModuleList()) {
                Vector<DefaultWorkflowLink> tmpWorkflowLinkList = tmpModuleData.getWorkflowLinkList();
                if (tmpWorkflowLinkList != null && !tmpWorkflowLinkList.isEmpty()) {
                    for (Iterator<DefaultWorkflowLink> wfLinkListIterator =  tmpWorkflowLinkList.iterator(); wfLinkListIterator.hasNext(); ) {
                        DefaultWorkflowLink link = wfLinkListIterator.next();
                        // The workflow name comparison is case-sensitive.
                        if (link.getWorkflowName().equals(bpdName)) {
                            changedSomething = true;
                            wfLinkListIterator.remove();
                            if (Tracer.isDebugEnabled()) Tracer.debug("deleteBPDLinks: delete workflow link for " + tmpModuleData.getModuleName() + " in WF " +  wData.getWorkflowName());
                            // Only the first link to the deleted workflow is removed from each
                            // module's list. A further link to the same workflow in that module
                            // stays.
                            break;
                        }
                    }
                }
            }
            // Only workflows that actually lost a link are stored, checked in and returned.
            if (changedSomething) {
                wData.setCheckinComment("DefaultRemovedWorkflowCheckinComment");
                if (changedWorkflowTable.get(wData.getWorkflowName().toLowerCase()) == null) {
                    if (Tracer.isDebugEnabled())
                        {Tracer.debug("deleteBPDLinks: add to changedWorkflowTable");}
                    changedWorkflowTable.put(wData.getWorkflowName().toLowerCase(), wData);
                }
                updateWorkflowDataIgnoreExceptions(context, wData, suParentUserName);
            }
        }
        return changedWorkflowTable;
    }

    /**
     * This method will be invoked while model change actions.
     * Needed to change a renamed systemResource or delete the
     * corresponding swimLane link, if no systemResource exist
     * with it's previous name.
     *
     * @param suParentUserName
     * @param user -> String (Name of the user who committed the changes)
     * @param workflowData
     * @param wfDeleteFlag
     * @param context  -> model change context used to update the workflows
     * @return all changed workflows in a table(key: workflowname, value: workflowdata)
     */
    public Hashtable<String, WorkflowData> renameSystemResourceNameInBPDSwimLaneLinks(String suParentUserName, String user, WorkflowData workflowData, boolean wfDeleteFlag, ModelChangeContext context) {
        if (Tracer.isDebugEnabled()) {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks(...)");}
        Hashtable<String, WorkflowData> changedWorkflowTable = new Hashtable<String, WorkflowData>();
        String workflowNameLink = workflowData.getWorkflowName();

        Vector<WorkflowModuleData> moduleListLink = workflowData.getModuleList();
        Vector<WorkflowData> userWorkflows = myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(user);
        for (WorkflowData wData : userWorkflows) {
            // Only BPD workflows carry swimlane or pool links, so all other types are skipped.
            if (!wData.getWorkflowType().equalsIgnoreCase("bpd")) {
                continue;
            }
            boolean changedSomething = false;
            if (Tracer.isDebugEnabled()) {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks: found BPD="
                + wData.getWorkflowName());
            }
            for (WorkflowModuleData tmpModuleData: wData.getModuleList()) {
                String linkModuleName = tmpModuleData.getModuleName();
                IBISPropertyHandler tmpPH = tmpModuleData.getWFModulePropertyHandler();
                if (tmpPH != null) {
                    // check for swimlane/poolink link ...
                    if (tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolHorizontal")
                        || tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolVertical")
                        || tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolLane")) {
                        boolean isSwimlaneLink = true;
                        MapProperty linkProperties = null;
                        // If a module holds both properties, the pool link wins. In that case only
                        // "poollink" is later removed, and the swimlane link stays.
                        if (tmpPH.containsProperty("swimlanelink")) {
                            linkProperties = (MapProperty)tmpPH.get("swimlanelink");
                        }
                        if (tmpPH.containsProperty("poollink")) {
                            linkProperties = (MapProperty)tmpPH.get("poollink");
                            isSwimlaneLink = false;
                        }
                        if (linkProperties != null) {
                            String linkWFName =
                                linkProperties.get("diagram").getStringValue();
                            String linkModuleId =
                                linkProperties.get("moduleid").getStringValue();
                            // The linked diagram name is compared without regard to case.
                            if (linkWFName.equalsIgnoreCase(workflowNameLink)) {
                                if (Tracer.isDebugEnabled()) {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks: check swimLane/pool link for linkModuleName=" + linkModuleName + ", linkModuleId=" + linkModuleId);}
                                // When the system diagram itself is deleted, the link is dropped
                                // without looking at its modules.
                                if (wfDeleteFlag) {
                                    if (Tracer.isDebugEnabled()) {Tracer.debug("SystemDiagram removed, delete swimLane/pool link");}
                                    tmpPH.removeProperty(isSwimlaneLink ? "swimlanelink" : "poollink");
                                    changedSomething = true;
                                } else {
                                    boolean linkModuleExists = false;
                                    // look for all module of the (changed) SystemDiagram ...
                                    for (WorkflowModuleData xModuleData: moduleListLink) {
                                        String xModuleName = xModuleData.getModuleName();
                                        String xModuleId = xModuleData.getModuleId();
                                        // Modules are matched by id, ignoring case, so a renamed
                                        // resource is still found under its old id.
                                        if (xModuleId.equalsIgnoreCase(linkModuleId)) {
                                            linkModuleExists = true;
                                            if (Tracer.isDebugEnabled()) {Tracer.debug("xModuleId=" + xModuleId + ", xModuleName=" + xModuleName);}
                                            if (!xModuleName.equalsIgnoreCase(linkModuleName)) {
                                                // now check, if the SwimLane was linked to the SystemResource label
                                                // to change it automatically!
                                                if (linkProperties.getBooleanPropertyValue("useLinkedLabel", true)) {

                                                    if (Tracer.isDebugEnabled()) {Tracer.debug("Set new name for swimLane/poolink link");}
                                                    tmpModuleData.setModuleName(xModuleName);
                                                    tmpModuleData.setLanguageNames(xModuleData.getLanguageNames());
                                                    changedSomething = true;
                                                }
                                            }
                                        }
                                    }
                                    // No module in the system diagram still has the linked id, so
                                    // the resource was removed and the dangling link is dropped.
                                    if (!linkModuleExists) {
                                        if (Tracer.isDebugEnabled()) {Tracer.debug("SystemResource removed, delete swimLane/poolink link");}
                                        // No module with linkModuleId was found in the SystemDiagram ...
                                        // Thus, it will be removed from BPD ...
                                        tmpPH.removeProperty(isSwimlaneLink ? "swimlanelink" : "poollink");
                                        changedSomething = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only BPDs that were actually modified are checked in and included in the result.
            if (changedSomething) {
                wData.getUser();
                wData.setCheckinComment("DefaultCommitCommentRemoved");
                if (changedWorkflowTable.get(wData.getWorkflowName().toLowerCase()) == null) {
                    if (Tracer.isDebugEnabled())
                        {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks: add to changedWorkflowTable");}
                    changedWorkflowTable.put(wData.getWorkflowName().toLowerCase(), wData);
                }
                updateWorkflowDataIgnoreExceptions(context, wData, suParentUserName);
            }
        }
        return changedWorkflowTable;
    }

    public MapProperty getSCLinkForSystemResource(String technicalSCModuleName) {
        // Keys are looked up lower-cased, so entries must be stored under lower-cased names. The
        // argument must not be null, and an unknown name gives null.
        return mySCSystemResources.get(technicalSCModuleName.toLowerCase());
    }

    public StringProperty getRuleLinkForSystemResource(String technicalSCModuleName) {
        // Same lookup rule as above: the key is lower-cased, and an unknown name yields null.
        return mySCRules.get(technicalSCModuleName.toLowerCase());
    }
}
