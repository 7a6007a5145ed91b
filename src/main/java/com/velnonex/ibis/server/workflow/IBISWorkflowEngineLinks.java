package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.keymanager.TWFNameAndPartnerManagementModuleID;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IBISWorkflowEngineLinks
{
  final static IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

  private final IBISWorkflowEngine myEngine;

  public static final String AS2_USE_ASFROM_AS_PARTNER_ID = "Use.ASFrom.AsPartnerId";
  public static final String AS2_ASFROM = "ASFrom";
  public static Hashtable<String, String> myHTTPURLLinksFromPartnerManagement = new Hashtable<>();

  //
  // Map twf (workflowName) -> Set of bpd workflowNames linking to it
  //
  private Hashtable<String, Set<String>> myTWFListForBPDLinks = new Hashtable<>();
  //
  // Map bpd (workflowName) -> Set of linked twf workflowNames
  //
  private final Hashtable<String, Set<String>> myBPDListForTWFLinks = new Hashtable<>();
  //
  // Map bpd (workflowName) -> Vector of linked twf TWFLinkDetails
  //
  private final Hashtable<String, Vector<DiagramTWFLinkDetails>> myBPDListForTWFLinksWithDetails = new Hashtable<>();
  //
  // Map workflowName -> Vector of AdHoc definitions
  //
  private final Hashtable<String, Vector<String>> myAdHocWorkflowList = new Hashtable<>();
  //
  // Map workflowName -> System connector resource name
  private final Hashtable<String, String> mySCSystemResourceNames = new Hashtable<>();
  //
  // Map workflowName -> MapProperty with the resource mapping properties
  private final Hashtable<String, MapProperty> mySCSystemResources = new Hashtable<>();
  //
  // Map workflowName -> StringProperty with the system connector rule
  private final Hashtable<String, StringProperty> mySCRules = new Hashtable<>();
  //
  // Map workflowName -> Vector of linked system diagram names
  //
  private Hashtable<String, Vector<String>> mySCLinksForSystemResourceWF = new Hashtable<>();
  //
  // Map system diagram (workflowName) -> Vector of linked TWFNameAndPartnerManagementModuleID
  private final Hashtable<String, Vector<TWFNameAndPartnerManagementModuleID>> mySystemDiagramsWithTWFPartnerManagementLinks = new Hashtable<>();
  //
  // Map of PartnerManagement HTTP URL link definitions
  private final Hashtable<String, Vector<String>> myPartnerManagementHTTPURLLinks = new Hashtable<>();

  //
  // Map Organigram (OrganigramId) -> Set<RoleAndPerson>
  //
  private final Hashtable<String, Set<RoleAndPerson>> myOrganigramAssignments = new Hashtable<>();

  //
  // Map Organigram (OrganigramId) -> Map<String, Set<String>>
  private final Hashtable<String, Hashtable<String, Set<String>>> myPersonAssignments = new Hashtable<>();

  //
  // Map Organigram (OrganigramId) -> person unit cache
  private final Hashtable<String, Hashtable<String, Hashtable<String, String>>> myOrganigramPersonCache = new Hashtable<>();

  //
  // Map (ProtocolPartnerManagmentName -> RuntimeServletURL)
  private final Map<String, String> protocolPartnerManagementDefinitions = new HashMap<>();

  /**
   * Immutable pair of a role and a person name; the constructor takes the role first.
   */
  private static class RoleAndPerson
  {
    private final String role;
    private final String person;

    private RoleAndPerson(String role, String person) {
      super();
      this.person = person;
      this.role = role;
    }

    private String getPerson() {
      return person;
    }

    private String getRole() {
      return role;
    }
  }
  
  /**
   * The engine resolves workflow names to their WorkflowData for all link lookups.
   */
  public IBISWorkflowEngineLinks(IBISWorkflowEngine workflowEngine)
  {
    myEngine = workflowEngine;
  }

  /**
   * This returns the live map, so changes made by a caller affect later task link lookups.
   */
  public Hashtable<String, Set<String>> getMyTWFListForBPDLinks()
  {
    return myTWFListForBPDLinks;
  }

  /**
   * This replaces the whole map, and later registrations and lookups use the new one.
   */
  public void setMyTWFListForBPDLinks(Hashtable<String, Set<String>> myTWFListForBPDLinks)
  {
    this.myTWFListForBPDLinks = myTWFListForBPDLinks;
  }

  /**
   * This returns the live map rather than a copy.
   */
  public Hashtable<String, Vector<String>> getMySCLinksForSystemResourceWF()
  {
    return mySCLinksForSystemResourceWF;
  }

  /**
   * This replaces the whole map, and later updates use the new one.
   */
  public void setMySCLinksForSystemResourceWF(Hashtable<String, Vector<String>> mySCLinksForTWF)
  {
    this.mySCLinksForSystemResourceWF = mySCLinksForTWF;
  }

  /**
   * True when some registered BPD has a watch point targeting this task id.
   */
  public boolean checkIfBPDLinkForTaskExists(String twfWorkflowName, String taskModuleId)
  {
    return (getBPDObjectForTaskLink(twfWorkflowName, taskModuleId) != null);
  }

  public String getBPDObjectForTaskFormName(String formName)
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("getBPDObjectForTaskFormName(formName=" + formName + ")");
    
    String twfWorkflowName = null;
    String taskModuleId = null;
    String bpdNameAndObjectNameAndId = null;
    // check if the formName is in the form <taskName>(<taskId>)@<twfName>@@@...
    if (formName.contains("@@@"))
    {
      // The first '(' and the first ')' after it delimit the task id. For example,
      // "Approve(M12)@Order@@@x" yields task id "M12" and TWF name "Order".
      int indexStartId = formName.indexOf("(");
      if (indexStartId != -1)
      {
        int indexEndId = formName.indexOf(")", indexStartId + 1);
        if (indexEndId != -1)
        {
          // The search starts two characters after ')' to skip the '@' assumed to follow it; that
          // character is not checked.
          int indexEndWFName = formName.indexOf("@@@", indexEndId + 2);
          if (indexEndWFName != -1)
          {
            taskModuleId = formName.substring(indexStartId + +1, indexEndId);
            // the name may be a shortened TWF name, resolve it to the full name
            twfWorkflowName = formName.substring(indexEndId + 2, indexEndWFName);
            WorkflowData workflowData = myEngine.getWorkflowData(twfWorkflowName);
            // If no workflow is found under the parsed name, the name is used exactly as parsed.
            // The lookup further on then finds a match only if that is already the full name.
            if (workflowData != null)
              twfWorkflowName = workflowData.getWorkflowName();
          }
          else
            if (Tracer.isDebugEnabled()) Tracer.debug("getBPDObjectForTaskFormName: indexEndWFName == -1");
        }
        else
          if (Tracer.isDebugEnabled()) Tracer.debug("getBPDObjectForTaskFormName: indexEndId == -1");
      }
      else
        if (Tracer.isDebugEnabled()) Tracer.debug("getBPDObjectForTaskFormName: indexStartId == -1");
    }
    else
    {
      // Any other form name is resolved through the task generator's workflow variables for that
      // task module.
      IBISPropertyHandler wfVariables = ServerComponentRegistry.getInstance().getTaskGenerator().getWFVariablesForTaskModule(formName);
      if (wfVariables != null)
      {
        twfWorkflowName = wfVariables.getProperty("ISWorkflowName");
        taskModuleId = wfVariables.getProperty("ISModuleId");
      }
      else
        if (Tracer.isDebugEnabled()) Tracer.debug("getBPDObjectForTaskFormName: wfVariables == null");
    }
    
    // Both the TWF name and the task id must be known, otherwise no lookup is made.
    if (twfWorkflowName != null && taskModuleId != null)
      bpdNameAndObjectNameAndId = getBPDObjectForTaskLink(twfWorkflowName, taskModuleId);
    
    // This method never returns null; an empty string means no linked BPD object was found.
    if (bpdNameAndObjectNameAndId == null)
      bpdNameAndObjectNameAndId = "";
    
    if (Tracer.isDebugEnabled())
      Tracer.debug("getBPDObjectForTaskFormName: return=" + bpdNameAndObjectNameAndId);
    
    return bpdNameAndObjectNameAndId;
  }

  private String getBPDObjectForTaskLink(String twfWorkflowName, String taskModuleId)
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("getBPDObjectForTaskLink(twfWorkflowName=" + twfWorkflowName + ", taskModuleId=" + taskModuleId + ")");
    
    // The map is keyed by the TWF name as registered from the BPD links, so an unresolved
    // shortened name finds nothing.
    Set<String> bpdNames = myTWFListForBPDLinks.get(twfWorkflowName);
    if (bpdNames == null)
      return null;
    
    // With several linking BPDs, the first match in the set's iteration order wins. For the
    // HashSet built at registration, that order is not defined.
    for (String bpdName : bpdNames)
    {
      WorkflowData workflowData = myEngine.getWorkflowData(bpdName);
      if (workflowData != null)
      {
        // get for all task links the from/to modules
        Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
        for (int mCnt = 0; mCnt < moduleList.size(); mCnt++)
        {
          WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
          if (!tmpModuleData.getWorkflowLinkList().isEmpty())
          {
            Vector<DefaultWorkflowLink> wfLinkList = tmpModuleData.getWorkflowLinkList();
            for (int cnt = 0; cnt < wfLinkList.size(); cnt++)
            {
              DefaultWorkflowLink link = wfLinkList.elementAt(cnt);
              if (link.getWatchPoints() != null)
              {
                // Only the watch point's target is compared with the task id, ignoring case.
                for (I_WorkflowWatchPoint tmpWP : link.getWatchPoints())
                {
                  // check only the id, name are not unique!
                  if (tmpWP.getTo().equalsIgnoreCase(taskModuleId))
                  {
                    if (Tracer.isDebugEnabled())
                      Tracer.debug("getBPDObjectForTaskLink: task link found in bpdName=" + bpdName + ", for bpdObjectName=" + tmpModuleData.getModuleNameAndId());
                    // The result has the form bpdName + "###" + module name and id of the BPD
                    // module carrying the link.
                    return bpdName + "###" + tmpModuleData.getModuleNameAndId();
                  }
                }
              }
              else
                if (Tracer.isDebugEnabled())
                  Tracer.debug("getBPDObjectForTaskLink: task link not configured in BPD");
            }
          }
        }
      }
      else
        if (Tracer.isDebugEnabled())
          Tracer.debug("getBPDObjectForTaskLink: bpdName=" + bpdName + " not found in WorkflowEngine");
    }
    // Null means no BPD watch point targets this task.
    return null;
  }

  /**
   * Registers the links of the given workflow during initialisation, depending on its workflow type.
   * Nothing is deleted here.
   * @param wfData the workflow whose links are registered
   */
  public void updateLinksForWorkflowsInit(WorkflowData wfData)
  {
    boolean deleteFlagAlwaysFalse = false; //when starting ibis, the delete flag needs to be set to false
    // At startup, BPD links are registered without a change list and with an empty login user.
    // Organigrams only rebuild the person unit cache, and technical workflows only the ad hoc
    // list.
    if (wfData.getWorkflowType().equals("bpd"))
      updateTaskLinkNameForBPD(wfData, deleteFlagAlwaysFalse, null, "");

    if (wfData.getWorkflowType().equals("systemdiagram"))
      updateSystemResourceLinksForSystemConnectors(wfData, deleteFlagAlwaysFalse);

    if (wfData.getWorkflowType().equals("organigram"))
      updateOrganigramPersonUnitCache(wfData, deleteFlagAlwaysFalse);

    if (wfData.getWorkflowType().equals("technical"))
      updateAdHocModuleList(wfData, deleteFlagAlwaysFalse);
  }

  /**
   * Deletes all links of the given workflow, depending on its workflow type.
   *
   * @param wfData the workflow whose links are deleted
   */
  public void deleteLinks(WorkflowData wfData, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser)
  {
    boolean deleteFlagAlwaysTrue = true;
    // Types are compared case-sensitively against distinct literals, so at most one branch runs
    // per call.
    if (wfData.getWorkflowType().equals("bpd"))
      updateTaskLinkNameForBPD(wfData, deleteFlagAlwaysTrue, changedLinkedTwfs, loginUser);

    if (wfData.getWorkflowType().equals("systemdiagram"))
      updateSystemResourceLinksForSystemConnectors(wfData, deleteFlagAlwaysTrue);

    if (wfData.getWorkflowType().equals("organigram"))
    {
      updateOrganigramRolePersonAssignment(wfData, deleteFlagAlwaysTrue, loginUser);
      updateOrganigramPersonUnitCache(wfData, deleteFlagAlwaysTrue);
    }

    if (wfData.getWorkflowType().equals("technical"))
    {
      updateSystemResourceLinksForTWF(wfData, deleteFlagAlwaysTrue);
      updateAdHocModuleList(wfData, deleteFlagAlwaysTrue);
      checkLinkChangesInTWF(wfData, deleteFlagAlwaysTrue, changedLinkedTwfs, loginUser);
    }
  }

  /**
   * Updates all links of the given workflow with delete=false, depending on its workflow type.
   * @param wfData the workflow whose links are updated
   */
  public void updateLinksNoDelete(WorkflowData wfData, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser)
  {
    boolean deleteFlagAlwaysFalse = false;
    if (wfData.getWorkflowType().equals("bpd"))
      updateTaskLinkNameForBPD(wfData, deleteFlagAlwaysFalse, changedLinkedTwfs, loginUser);

    if (wfData.getWorkflowType().equals("systemdiagram"))
      updateSystemResourceLinksForSystemConnectors(wfData, deleteFlagAlwaysFalse);

    if (wfData.getWorkflowType().equals("organigram"))
    {
      updateOrganigramRolePersonAssignment(wfData, deleteFlagAlwaysFalse, loginUser);
      updateOrganigramPersonUnitCache(wfData, deleteFlagAlwaysFalse);
    }

    if (wfData.getWorkflowType().equals("technical"))
    {
      updateSystemResourceLinksForTWF(wfData, deleteFlagAlwaysFalse);
      updateAdHocModuleList(wfData, deleteFlagAlwaysFalse);
      checkLinkChangesInTWF(wfData, deleteFlagAlwaysFalse, changedLinkedTwfs, loginUser);
    }
  }

  /**
   * Synchronized on this instance, so two calls never interleave their remove and re-register
   * steps.
   */
  public synchronized void updateTaskLinkNameForBPD(WorkflowData workflowData, boolean deleteFlag, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser)
  {
    WorkflowName bpdName = workflowData.getWorkflowNameObject();
    if (Tracer.isDebugEnabled()) Tracer.debug("updateTaskLinkNameForBPD(bpdName=" + bpdName.getName() + ", moduleList.size = " + workflowData.getModuleList().size()  + ", deleteFlag=" + deleteFlag + ")");

    // This snapshot is taken before the existing links are removed, so getChangesInLinks compares
    // each new link against the previous registration.
    Vector<DiagramTWFLinkDetails> oldTwfListWithDetails = myBPDListForTWFLinksWithDetails.get(bpdName.getName());
    // No earlier entry means the BPD had no registered TWF links, so every link is compared
    // against an empty list.
    if (oldTwfListWithDetails == null) oldTwfListWithDetails = new Vector<>();

    //
    // First, remove the existing links of this bpdName
    //
    removeBPDFromBPDListForTWFLinks(bpdName);

    // With deleteFlag set, only the removal above takes place.
    if (!deleteFlag)
    {
      //
      // Now parse all modules and workflowLinks and update the task links for this bpdName
      // Add the twfName of the twf to be linked into the map
      //
      try {
        Set<String> twfList = new HashSet<>();
        Vector<DiagramTWFLinkDetails> twfListWithDetails = new Vector<>();
        // moduleId is the id of the BPD module that carries the link.
        for (WorkflowModuleData tmpModuleData : workflowData.getModuleList()) {
          if (!tmpModuleData.getWorkflowLinkList().isEmpty()) {
            String moduleId = tmpModuleData.getModuleId();
            for (DefaultWorkflowLink link : tmpModuleData.getWorkflowLinkList()) {
              WorkflowName twfName = new WorkflowName(link.getWorkflowName());
              String linkWorkflowType = link.getWorkflowType();

              //
              // Only links to a technical workflow are registered with their linkDetails
              //
              if (linkWorkflowType.equalsIgnoreCase("technical")) {
                List<String> objectInputIds = new ArrayList<>();
                List<String> objectOutputIds = new ArrayList<>();
                List<String> twfInputIds = new ArrayList<>();
                List<String> twfOutputIds = new ArrayList<>();
                //
                // collect the out connections of all modules that lead to this moduleId
                //
                for ( WorkflowModuleData tmpModuleData2 : workflowData.getModuleList()) {
                  Enumeration<String> outKeys = tmpModuleData2.getModuleOutIds().keys();
                  while (outKeys.hasMoreElements()) {
                    String objectOutKey = outKeys.nextElement();
                    if (objectOutKey.equalsIgnoreCase(moduleId)) {
                      if (Tracer.isDebugEnabled()) Tracer.debug("updateTaskLinkNameForBPD: found objectInputKey=" + objectOutKey);
                      objectInputIds.add(objectOutKey);
                    }
                  }
                }
                // The output ids are the keys of this module's outgoing transitions.
                Enumeration<String> outKeys = tmpModuleData.getModuleOutIds().keys();
                while (outKeys.hasMoreElements()) {
                  String objectOutKey = outKeys.nextElement();
                  if (Tracer.isDebugEnabled()) Tracer.debug("updateTaskLinkNameForBPD: found objectOutputKey=" + objectOutKey);
                  objectOutputIds.add(objectOutKey);
                }
                //
                // check if technical workflow links exist (watchpoints)
                //
                if (link.getWatchPoints() != null) {
                  for (I_WorkflowWatchPoint watchPoint : link.getWatchPoints()) {
                    // "from" and "to" are module ids inside the linked TWF.
                    String inputId = watchPoint.getFrom();
                    String outputId = watchPoint.getTo();
                    WorkflowData twfWorkflowData = myEngine.getWorkflowData(twfName.getName());
                    if (twfWorkflowData != null) {
                      for (WorkflowModuleData mData : twfWorkflowData.getModuleList()) {
                        // Module ids are matched ignoring case.
                        if (mData.getModuleId().equalsIgnoreCase(inputId)) {
                          Hashtable<String, I_WorkflowTransition> moduleOutputIds = mData.getModuleOutIds();
                          // A watch point pair is dropped when the TWF module with id "from" has
                          // no outgoing transition keyed by "to". If the TWF is not loaded, or no
                          // module has that id, the pair is kept without this check.
                          if (moduleOutputIds.get(outputId) == null) {
                            //
                            // internal model error
                            //
                            inputId = null;
                            if (Tracer.isDebugEnabled())
                              Tracer.debug("updateTaskLinkNameForBPD: internal model error, missing TWF-link from = null, to=" + outputId);
                          }
                        }
                      }
                    } else
                      if (Tracer.isDebugEnabled())
                        Tracer.debug("updateTaskLinkNameForBPD: twfWorkflowData == null, twfName=" + twfName.getName());

                    // twfInputIds and twfOutputIds stay parallel, so index i in both lists is one
                    // from/to pair.
                    if (inputId != null) {
                      twfInputIds.add(inputId);
                      twfOutputIds.add(outputId);
                      if (Tracer.isDebugEnabled())
                        Tracer.debug("updateTaskLinkNameForBPD: found TWF-link from=" + inputId + ", to=" + outputId);
                    }
                  }
                }

                if (Tracer.isDebugEnabled())
                  Tracer.debug("Add new twfLink=" + twfName.getName() + " for moduleName=" + tmpModuleData.getModuleName() + ", moduleId=" + moduleId + ", twfInputIds.size()="+ twfInputIds.size() + ", twfOutputIds.size()="+ twfOutputIds.size());

                // twfList collapses repeated links to the same TWF, while twfListWithDetails keeps
                // one entry per link.
                twfList.add(twfName.getName());
                DiagramTWFLinkDetails linkDetails = new DiagramTWFLinkDetails(tmpModuleData.getModuleName(), moduleId, null, objectInputIds, objectOutputIds, bpdName,
                    workflowData.getWorkflowUId(), workflowData.getWorkflowType(), twfInputIds, twfOutputIds,
                    loginUser, TimestampValidatorUtil.getDateFormatted(new Date()), twfName, link.getUId().toString(), moduleId);
                twfListWithDetails.add(linkDetails);

                // check if this linkDetails are already found in the oldTwfListWithDetails
                getChangesInLinks(linkDetails, oldTwfListWithDetails, changedLinkedTwfs);

                // The reverse map (TWF to BPDs) is updated per link while parsing. The per-BPD
                // maps are written only after the loop.
                Set<String> bpdNames = myTWFListForBPDLinks.get(twfName.getName());
                if (bpdNames == null) bpdNames = new HashSet<>();
                bpdNames.add(bpdName.getName());
                myTWFListForBPDLinks.put(twfName.getName(), bpdNames);
                setMyTWFListForBPDLinks(myTWFListForBPDLinks);
              }
            }
          }
        }
        // A BPD without technical links gets no entry in either per-BPD map.
        if (!twfList.isEmpty()) {
          myBPDListForTWFLinks.put(bpdName.getName(), twfList);
          myBPDListForTWFLinksWithDetails.put(bpdName.getName(), twfListWithDetails);
        }
      } catch (Exception ex) {
        // The exception is logged and not rethrown. Entries already added to myTWFListForBPDLinks
        // stay, while the per-BPD maps get no entry for this BPD.
        Tracer.error("Exception ignored in updateTaskLinkNameForBPD ...", ex);
      }
    }
  }

}
