/*
 * Keeps in-memory indexes of the links between workflow diagrams and rebuilds them whenever a
 * workflow is loaded, saved or deleted. updateLinksForWorkflowsInit, updateLinksNoDelete and
 * deleteLinks dispatch on the workflow type to update methods that drop what was recorded for that
 * workflow and then, unless deleting, read its modules again. BPD and technical workflow refreshes
 * also collect DiagramTWFLinkDetails change records, which updateChangedLinkedDiagrams writes as
 * LinkChanges entries into the linked diagrams before saving them. At run time the system diagram
 * caches let processPMLink and refreshPropertiesFromPartnerManagementConfig resolve a partner and
 * copy its settings into workflow variables. Many methods synchronize on this instance, while the
 * URL table is static.
 */
package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerField;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.DefinedPartnerFields;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.diagrams.organigram.OrganigramConverter;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.keymanager.KeyManagerUtil;
import com.velnonex.ibis.utils.keymanager.PartnerManagementData;
import com.velnonex.ibis.utils.keymanager.PartnerManagementModuleKey;
import com.velnonex.ibis.utils.keymanager.TWFNameAndPartnerManagementModuleID;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_WorkflowWatchPoint;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Tracks and prunes links between workflow diagrams. The public methods are synchronized so the
 * three hashtables change together.
 *
 * This class implements all methods for the engine to manage all routings/links for workflows.
 *
 * Holds the links from system diagrams to technical workflows and their partner management
 * modules, plus the protocol-to-plugin name map used to match inbound partners.
 *
 * Reads and writes partner management settings kept on system diagram clouds and in technical
 * workflows, on behalf of the wrapped engine.
 *
 * Resolves an inbound HTTP URL to the partner-management TWF module of a communication cloud, and
 * edits the partner lists of those clouds.
 */
public class IBISWorkflowEngineLinks
{
	// Get a tracer instance
	/** The tracer */
  final static IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineLinks.class);

	/** Workflow engine instance */
    /**
     * the wrapped engine instance
     */
	// Remember the engine
  private final IBISWorkflowEngine myEngine;

  /**
   * Name of a boolean entry in a partner's ProtocolSettings. When it is true, pmIdMatchesAS2Module
   * compares the incoming artificial partner id with the ASFrom value instead of the partner's Id
   * field. detectAs2IdBasedPmMapping spells out the same text literally rather than using this
   * constant.
   */
  public static final String AS2_USE_ASFROM_AS_PARTNER_ID = "Use.ASFrom.AsPartnerId";
  /**
   * Key of the ProtocolSettings entry that holds the AS2 sender id. pmIdMatchesAS2Module reads it
   * when AS2 id based mapping is on, and treats a missing entry as no match.
   */
  public static final String AS2_ASFROM = "ASFrom";
    // Key is httpURLForLink and value the systemDiagramName
	//HTTP Urls from Partner Management
  public static Hashtable<String, String> myHTTPURLLinksFromPartnerManagement = new Hashtable<>();

	/**
	 * Reverse index of myBPDListForTWFLinks: maps a twf name to the names of the bpds linking to
	 * it.
	 */
  //
  // Map twf (workflowName) -> Set of bpd workflowNames linking to it
  //
  private Hashtable<String, Set<String>> myTWFListForBPDLinks = new Hashtable<>();
	/** contains a mapping of bpd & linked twf names - based on bpd name as key<br>
	 *  used for change detection */
  //
  // Map bpd (workflowName) -> Set of linked twf workflowNames
  //
  private final Hashtable<String, Set<String>> myBPDListForTWFLinks = new Hashtable<>();
	/** contains a mapping of bpd & linked twfs<details> - based on bpd name as key<br>
	 *  used for change detection */
  //
  // Map bpd (workflowName) -> Vector of linked twf TWFLinkDetails
  //
  private final Hashtable<String, Vector<DiagramTWFLinkDetails>> myBPDListForTWFLinksWithDetails = new Hashtable<>();
    // Key: workflowName, value: cached ad hoc entries with process role information
  //
  // Map workflowName -> Vector of AdHoc definitions
  //
  private final Hashtable<String, Vector<String>> myAdHocWorkflowList = new Hashtable<>();
	//System resource name per linked system connector
   // key is the linked system connector name, value is the name of the system resource module
	  /**
	   * Looked up with lowercased connector names.
	   */
  //
  // Map workflowName -> System connector resource name
  private final Hashtable<String, String> mySCSystemResourceNames = new Hashtable<>();
    // Key: technicalModuleName of SystemResource, value: Property with all linked services
	//Resource settings per linked system connector
   // key is the linked system connector name, value is the resource settings of the system resource module
	  // SC -> system resource properties
  //
  // Map workflowName -> MapProperty with the resource mapping properties
  private final Hashtable<String, MapProperty> mySCSystemResources = new Hashtable<>();
    // Key: technicalModuleName of SystemResource, value: Property with all used business rules
	//Lookup settings per linked system connector
  //
  // Map workflowName -> StringProperty with the system connector rule
  private final Hashtable<String, StringProperty> mySCRules = new Hashtable<>();
	//Linked system connectors per system diagram
   // key is the system resource workflow name, value is the list of linked system connector names
	  /**
	   * Workflow names are compared ignoring case when searching for links in other diagrams.
	   */
  //
  // Map workflowName -> Vector of linked system diagram names
  //
  private Hashtable<String, Vector<String>> mySCLinksForSystemResourceWF = new Hashtable<>();
	//Technical workflows and partner management modules linked from each system diagram
	//(<system diagram name>,<technical workflow name and partner management module id>)
  /**
   * hashtable with all TWF names and partner management module ids per system diagram name
   */
  //
  // Map system diagram (workflowName) -> Vector of linked TWFNameAndPartnerManagementModuleID
  private final Hashtable<String, Vector<TWFNameAndPartnerManagementModuleID>> mySystemDiagramsWithTWFPartnerManagementLinks = new Hashtable<>();
	//HTTP Urls from Partner Management per system diagram
   /**
    * Key is the system resource workflow name, value is the HTTP server URLs read from its
    * ServerName settings.
    */
  //
  // Map of PartnerManagement HTTP URL link definitions
  private final Hashtable<String, Vector<String>> myPartnerManagementHTTPURLLinks = new Hashtable<>();

  /* <organigramName, <role/person pairs>> */
  //
  // Map Organigram (OrganigramId) -> Set<RoleAndPerson>
  //
  private final Hashtable<String, Set<RoleAndPerson>> myOrganigramAssignments = new Hashtable<>();

  /* < person, << role,<organigramName>>>> - find for a person relevant assignments */
  //
  // Map Organigram (OrganigramId) -> Map<String, Set<String>>
  private final Hashtable<String, Hashtable<String, Set<String>>> myPersonAssignments = new Hashtable<>();

  /* Hashtable<organigramName, Hashtable<portalUser, Hashtable<orgUnit, type>> */
  //
  // Map Organigram (OrganigramId) -> person unit cache
  private final Hashtable<String, Hashtable<String, Hashtable<String, String>>> myOrganigramPersonCache = new Hashtable<>();

  /**
   * mapping table for protocol partner management definition names to plugin names
   *
	 * Cache from protocol name to connector plugin name, filled lazily by
	 * initializeProtocolPartnerManagementDefinition. It is only read and written from synchronized
	 * methods.
	 *
	   * Filled by initializeProtocolPartnerManagementDefinition.
	   */
  //
  // Map (ProtocolPartnerManagmentName -> RuntimeServletURL)
  private final Map<String, String> protocolPartnerManagementDefinitions = new HashMap<>();

  /**
   * Record assigning person to a role.<br/>
   * Only used internal in this class.
   *
   * Immutable pair of a role and a person name; the constructor takes the role first.
   */
  private static class RoleAndPerson
  {
    /**
     * RoleAndPerson defines no equals or hashCode, so the HashSet in myOrganigramAssignments tells
     * entries apart by object identity and not by their role and person values.
     */
    private final String role;
    private final String person;

    private RoleAndPerson(String role, String person) {
      super();
      this.person = person;
      this.role = role;
    }

    /**
     * @return the person
     */
    private String getPerson() {
      return person;
    }

    /**
     * @return the role
     */
    private String getRole() {
      return role;
    }
  }
  
  /**
   * The engine given here is used for every lookup of workflow data by name, of module data and of
   * active module tags, so it has to be fully set up before links are registered.
   */
  public IBISWorkflowEngineLinks(IBISWorkflowEngine workflowEngine)
  {
    myEngine = workflowEngine;
  }

  /**
   * Returns the live reverse index (TWF name to the names of the BPDs linking to it), not a copy.
   * Changes the caller makes show up at once in getBPDObjectForTaskLink and checkLinkChangesInTWF.
   */
  public Hashtable<String, Set<String>> getMyTWFListForBPDLinks()
  {
    return myTWFListForBPDLinks;
  }

  /**
   * Replaces the reverse index reference outright. updateTaskLinkNameForBPD passes the table it is
   * already using, so there the call leaves the contents unchanged.
   */
  public void setMyTWFListForBPDLinks(Hashtable<String, Set<String>> myTWFListForBPDLinks)
  {
    this.myTWFListForBPDLinks = myTWFListForBPDLinks;
  }

  /**
   * Returns the live table that maps each system diagram name to the lowercased names of the
   * system connectors its modules link. Callers share it with
   * removeSystemResourceLinksForSystemConnectors and getFirstSystemResourceLinkForSystemConnector.
   */
  public Hashtable<String, Vector<String>> getMySCLinksForSystemResourceWF()
  {
    return mySCLinksForSystemResourceWF;
  }

  /**
   * Swaps in a new system-diagram-to-connector table. The internal callers pass the same instance
   * back after a put, so the reference does not change there.
   */
  public void setMySCLinksForSystemResourceWF(Hashtable<String, Vector<String>> mySCLinksForTWF)
  {
    this.mySCLinksForSystemResourceWF = mySCLinksForTWF;
  }

  /**
   * True when some BPD that links this TWF has a workflow link watch point whose target equals
   * taskModuleId, ignoring case. The search is the same one getBPDObjectForTaskLink runs.
   */
  public boolean checkIfBPDLinkForTaskExists(String twfWorkflowName, String taskModuleId)
  {
    return (getBPDObjectForTaskLink(twfWorkflowName, taskModuleId) != null);
  }

  /**
   * Resolves a task form name to "bpdName###moduleNameAndId" for the BPD object linked to that
   * task, and returns an empty string, not null, when no link is found. Names containing "@@@" are
   * parsed directly. Any other name is looked up in the task generator's workflow variables. Both
   * routes end in getBPDObjectForTaskLink with a TWF name and a task module id.
   */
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
      // Worked example: "Approve(17)@Orders@@@x" gives indexStartId 7 and indexEndId 10. The
      // search for "@@@" starts at 12 and finds 18. The task id is characters 8 to 9, "17", and
      // the TWF name is characters 12 to 17, "Orders".
      int indexStartId = formName.indexOf("(");
      if (indexStartId != -1)
      {
        // The closing bracket is searched only after the opening one, so a ")" earlier in the name
        // cannot end the id.
        int indexEndId = formName.indexOf(")", indexStartId + 1);
        if (indexEndId != -1)
        {
          // The search starts two places past ")" because a single "@" separates the id from the
          // TWF name. A name without that separator shifts the extracted TWF name.
          int indexEndWFName = formName.indexOf("@@@", indexEndId + 2);
          if (indexEndWFName != -1)
          {
            // "+ +1" is a unary plus, so the id starts one character after "(" and stops before
            // ")".
            taskModuleId = formName.substring(indexStartId + +1, indexEndId);
            // the name may be a shortened TWF name, resolve it to the full name
            twfWorkflowName = formName.substring(indexEndId + 2, indexEndWFName);
            // When the engine does not know the extracted name, the text between "@" and "@@@" is
            // used unchanged as the TWF name.
            WorkflowData workflowData = myEngine.getWorkflowData(twfWorkflowName);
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
      // For plain form names the workflow variables recorded for the task module give the TWF name
      // under ISWorkflowName and the module id under ISModuleId.
      IBISPropertyHandler wfVariables = ServerComponentRegistry.getInstance().getTaskGenerator().getWFVariablesForTaskModule(formName);
      if (wfVariables != null)
      {
        twfWorkflowName = wfVariables.getProperty("ISWorkflowName");
        taskModuleId = wfVariables.getProperty("ISModuleId");
      }
      else
        if (Tracer.isDebugEnabled()) Tracer.debug("getBPDObjectForTaskFormName: wfVariables == null");
    }
    
    // Both parts are needed. If either could not be parsed or found, the search is skipped and the
    // result becomes "".
    if (twfWorkflowName != null && taskModuleId != null)
      bpdNameAndObjectNameAndId = getBPDObjectForTaskLink(twfWorkflowName, taskModuleId);
    
    // Normalising to "" gives callers a non-null string whether parsing failed or no BPD links the
    // task.
    if (bpdNameAndObjectNameAndId == null)
      bpdNameAndObjectNameAndId = "";
    
    if (Tracer.isDebugEnabled())
      Tracer.debug("getBPDObjectForTaskFormName: return=" + bpdNameAndObjectNameAndId);
    
    return bpdNameAndObjectNameAndId;
  }

  /**
   * Scans every BPD that the reverse index lists for this TWF. In each BPD it checks each module's
   * workflow links and their watch points, and it returns "bpdName###moduleNameAndId" for the
   * first watch point whose target equals taskModuleId, ignoring case. The BPDs are visited in
   * HashSet order, so when several match, which one is returned depends on that order. Returns
   * null when none matches.
   */
  private String getBPDObjectForTaskLink(String twfWorkflowName, String taskModuleId)
  {
    if (Tracer.isDebugEnabled())
      Tracer.debug("getBPDObjectForTaskLink(twfWorkflowName=" + twfWorkflowName + ", taskModuleId=" + taskModuleId + ")");
    
    // No reverse entry means no BPD links this TWF, because removeBPDFromBPDListForTWFLinks drops
    // sets that become empty.
    Set<String> bpdNames = myTWFListForBPDLinks.get(twfWorkflowName);
    if (bpdNames == null)
      return null;
    
    for (String bpdName : bpdNames)
    {
      // A BPD still listed in the index but no longer known to the engine is skipped, and the
      // search goes on with the next one.
      WorkflowData workflowData = myEngine.getWorkflowData(bpdName);
      if (workflowData != null)
      {
        // get for all task links the from/to modules
        Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
        for (int mCnt = 0; mCnt < moduleList.size(); mCnt++)
        {
          WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
          // Only modules that carry workflow links can refer to a task of the TWF.
          if (!tmpModuleData.getWorkflowLinkList().isEmpty())
          {
            Vector<DefaultWorkflowLink> wfLinkList = tmpModuleData.getWorkflowLinkList();
            for (int cnt = 0; cnt < wfLinkList.size(); cnt++)
            {
              DefaultWorkflowLink link = wfLinkList.elementAt(cnt);
              // A link without watch points maps no TWF module, so it cannot point at the task.
              if (link.getWatchPoints() != null)
              {
                for (I_WorkflowWatchPoint tmpWP : link.getWatchPoints())
                {
                  // check only the id, name are not unique!
                  if (tmpWP.getTo().equalsIgnoreCase(taskModuleId))
                  {
                    if (Tracer.isDebugEnabled())
                      Tracer.debug("getBPDObjectForTaskLink: task link found in bpdName=" + bpdName + ", for bpdObjectName=" + tmpModuleData.getModuleNameAndId());
                    // The "###" separator lets callers split the BPD name from the module's
                    // combined name and id.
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
    return null;
  }

  /**
   * Registers the links of the given workflow during initialisation, depending on its workflow type.
   * Nothing is deleted here.
   * @param wfData the workflow whose links are registered
   */
  public void updateLinksForWorkflowsInit(WorkflowData wfData)
  {
    // With the delete flag off and no change list, the BPD branch only registers links. Passing
    // null works because no details are cached for the BPD yet, so getChangesInLinks finds no old
    // entry and adds nothing.
    boolean deleteFlagAlwaysFalse = false; //when starting ibis, the delete flag needs to be set to false
    // Workflow types are compared case-sensitively here, while several other methods compare them
    // ignoring case.
    if (wfData.getWorkflowType().equals("bpd"))
      updateTaskLinkNameForBPD(wfData, deleteFlagAlwaysFalse, null, "");

    // Rebuilds connector, partner management and HTTP URL links of the system diagram and
    // refreshes the key manager entries when running as coordinator.
    if (wfData.getWorkflowType().equals("systemdiagram"))
      updateSystemResourceLinksForSystemConnectors(wfData, deleteFlagAlwaysFalse);

    // At start only the person-to-unit cache is built. Role/person assignments, which can rewrite
    // users' process roles, are refreshed only by the update and delete paths.
    if (wfData.getWorkflowType().equals("organigram"))
      updateOrganigramPersonUnitCache(wfData, deleteFlagAlwaysFalse);

    // For technical workflows only the ad hoc role list is built at start. System resource links
    // are picked up when the system diagrams themselves are initialised, and no change detection
    // runs.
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
    // Every branch runs with delete true, so the per-type methods only remove what they recorded
    // for this workflow. For BPDs the old details are dropped and no change records are produced.
    boolean deleteFlagAlwaysTrue = true;
    if (wfData.getWorkflowType().equals("bpd"))
      updateTaskLinkNameForBPD(wfData, deleteFlagAlwaysTrue, changedLinkedTwfs, loginUser);

    if (wfData.getWorkflowType().equals("systemdiagram"))
      updateSystemResourceLinksForSystemConnectors(wfData, deleteFlagAlwaysTrue);

    if (wfData.getWorkflowType().equals("organigram"))
    {
      // The role/person assignments are removed before the unit cache. In delete mode every old
      // pair counts as dropped, so the role is taken out of the process roles of users no other
      // organigram assigns it to.
      updateOrganigramRolePersonAssignment(wfData, deleteFlagAlwaysTrue, loginUser);
      updateOrganigramPersonUnitCache(wfData, deleteFlagAlwaysTrue);
    }

    if (wfData.getWorkflowType().equals("technical"))
    {
      // Rebuilds, in delete mode, every system diagram whose partner management links name this
      // TWF. That clears those diagrams' connector, partner management and URL entries and removes
      // their key manager partner data.
      updateSystemResourceLinksForTWF(wfData, deleteFlagAlwaysTrue);
      updateAdHocModuleList(wfData, deleteFlagAlwaysTrue);
      // checkLinkChangesInTWF uses the flag only in its trace output, so deletion runs the same
      // comparison of BPD watch points against the TWF's current module list.
      checkLinkChangesInTWF(wfData, deleteFlagAlwaysTrue, changedLinkedTwfs, loginUser);
    }
  }

  /**
   * Updates all links of the given workflow with delete=false, depending on its workflow type.
   * @param wfData the workflow whose links are updated
   */
  public void updateLinksNoDelete(WorkflowData wfData, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser)
  {
    // Same dispatch as deleteLinks with delete false, so every per-type method drops and then
    // re-reads the workflow's links, and the BPD and TWF branches add change records to
    // changedLinkedTwfs.
    boolean deleteFlagAlwaysFalse = false;
    if (wfData.getWorkflowType().equals("bpd"))
      updateTaskLinkNameForBPD(wfData, deleteFlagAlwaysFalse, changedLinkedTwfs, loginUser);

    if (wfData.getWorkflowType().equals("systemdiagram"))
      updateSystemResourceLinksForSystemConnectors(wfData, deleteFlagAlwaysFalse);

    if (wfData.getWorkflowType().equals("organigram"))
    {
      // The assignments are refreshed before the unit cache. This can add the organigram's roles
      // to users' process roles and save those users.
      updateOrganigramRolePersonAssignment(wfData, deleteFlagAlwaysFalse, loginUser);
      updateOrganigramPersonUnitCache(wfData, deleteFlagAlwaysFalse);
    }

    if (wfData.getWorkflowType().equals("technical"))
    {
      // System diagrams that reference this TWF are rebuilt too, because the inbound or outbound
      // type they pass to the key manager is read from the TWF's partner management loop module.
      updateSystemResourceLinksForTWF(wfData, deleteFlagAlwaysFalse);
      updateAdHocModuleList(wfData, deleteFlagAlwaysFalse);
      // Reports BPD links whose watch point pairs no longer match the TWF's transitions and strips
      // those watch points from the BPDs.
      checkLinkChangesInTWF(wfData, deleteFlagAlwaysFalse, changedLinkedTwfs, loginUser);
    }
  }

  /**
   * Refreshes the forward, detail and reverse link tables for one BPD. It keeps the old details
   * for comparison, removes all entries of the BPD, and then, unless deleting, registers every
   * link to a technical workflow. For each link it records the BPD module's predecessor and
   * successor ids and the watch point pairs that still exist in the TWF. getChangesInLinks
   * compares the new details with the old ones and appends differences to changedLinkedTwfs.
   */
  public synchronized void updateTaskLinkNameForBPD(WorkflowData workflowData, boolean deleteFlag, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser)
  {
    WorkflowName bpdName = workflowData.getWorkflowNameObject();
    if (Tracer.isDebugEnabled()) Tracer.debug("updateTaskLinkNameForBPD(bpdName=" + bpdName.getName() + ", moduleList.size = " + workflowData.getModuleList().size()  + ", deleteFlag=" + deleteFlag + ")");

    // The snapshot must be taken before the removal below, which deletes the details entry that
    // getChangesInLinks compares against.
    Vector<DiagramTWFLinkDetails> oldTwfListWithDetails = myBPDListForTWFLinksWithDetails.get(bpdName.getName());
    if (oldTwfListWithDetails == null) oldTwfListWithDetails = new Vector<>();

    //
    // First, remove the existing links of this bpdName
    //
    removeBPDFromBPDListForTWFLinks(bpdName);

    // In delete mode the removal above is all that happens, and no change records are produced.
    if (!deleteFlag)
    {
      //
      // Now parse all modules and workflowLinks and update the task links for this bpdName
      // Add the twfName of the twf to be linked into the map
      //
      try {
        // The set holds each linked TWF name once for the forward table, while the vector keeps
        // one details entry per link.
        Set<String> twfList = new HashSet<>();
        Vector<DiagramTWFLinkDetails> twfListWithDetails = new Vector<>();
        for (WorkflowModuleData tmpModuleData : workflowData.getModuleList()) {
          if (!tmpModuleData.getWorkflowLinkList().isEmpty()) {
            // The BPD module's id is recorded as the object id that getChangesInLinks matches old
            // and new entries on.
            String moduleId = tmpModuleData.getModuleId();
            for (DefaultWorkflowLink link : tmpModuleData.getWorkflowLinkList()) {
              WorkflowName twfName = new WorkflowName(link.getWorkflowName());
              String linkWorkflowType = link.getWorkflowType();

              //
              // Only links to a technical workflow are registered with their linkDetails
              //
              if (linkWorkflowType.equalsIgnoreCase("technical")) {
                // These four lists travel in the details entry. The object lists describe the BPD
                // module's neighbours, and the twf lists hold index-aligned watch point pairs in
                // the TWF.
                List<String> objectInputIds = new ArrayList<>();
                List<String> objectOutputIds = new ArrayList<>();
                List<String> twfInputIds = new ArrayList<>();
                List<String> twfOutputIds = new ArrayList<>();
                //
                // collect the out connections of all modules that lead to this moduleId
                //
                for ( WorkflowModuleData tmpModuleData2 : workflowData.getModuleList()) {
                  // A module is a predecessor when one of its out-transition keys equals this
                  // module id. Example: with A→B and C→B, scanning for B gives objectInputIds [A,
                  // C].
                  Enumeration<String> outKeys = tmpModuleData2.getModuleOutIds().keys();
                  while (outKeys.hasMoreElements()) {
                    String objectOutKey = outKeys.nextElement();
                    if (objectOutKey.equalsIgnoreCase(moduleId)) {
                      if (Tracer.isDebugEnabled()) Tracer.debug("updateTaskLinkNameForBPD: found objectInputKey=" + objectOutKey);
                      objectInputIds.add(tmpModuleData2.getModuleId());
                    }
                  }
                }
                // The out-transition keys of the linked module itself become its successor ids, in
                // Hashtable key order.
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
                  // Each watch point is a from/to pair of TWF module ids that the BPD link maps
                  // onto.
                  for (I_WorkflowWatchPoint watchPoint : link.getWatchPoints()) {
                    String inputId = watchPoint.getFrom();
                    String outputId = watchPoint.getTo();
                    // The TWF is fetched once per watch point. If it is missing, the pair is kept
                    // without being checked.
                    WorkflowData twfWorkflowData = myEngine.getWorkflowData(twfName.getName());
                    if (twfWorkflowData != null) {
                      for (WorkflowModuleData mData : twfWorkflowData.getModuleList()) {
                        // A pair is dropped only when its from-module exists in the TWF but has no
                        // transition to the to-module. A pair whose from-module is not in the TWF
                        // at all is kept.
                        if (mData.getModuleId().equalsIgnoreCase(inputId)) {
                          Hashtable<String, I_WorkflowTransition> moduleOutputIds = mData.getModuleOutIds();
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

                    // Input and output ids are appended together, so position n in both lists is
                    // one pair. checkLinkChangesInTWF and updateChangedLinkedDiagrams read them
                    // with one shared index.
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

                // Only links whose workflow type is technical reach this point, so the forward
                // table lists TWFs only.
                twfList.add(twfName.getName());
                // The BPD is stored as the diagram and the TWF as the changed diagram, which lets
                // checkLinkChangesInTWF find this entry by TWF name. The entry is stamped with
                // loginUser and the current formatted time.
                DiagramTWFLinkDetails linkDetails = new DiagramTWFLinkDetails(tmpModuleData.getModuleName(), moduleId, null, objectInputIds, objectOutputIds, bpdName,
                    workflowData.getWorkflowUId(), workflowData.getWorkflowType(), twfInputIds, twfOutputIds,
                    loginUser, TimestampValidatorUtil.getDateFormatted(new Date()), twfName, link.getUId().toString(), moduleId);
                // Kept even if unchanged, because the whole vector becomes the new cached state
                // for the next comparison.
                twfListWithDetails.add(linkDetails);

                // check if this linkDetails are already found in the oldTwfListWithDetails
                getChangesInLinks(linkDetails, oldTwfListWithDetails, changedLinkedTwfs);

                // Adds the BPD to the TWF's reverse set, creating the set on first use.
                // removeBPDFromBPDListForTWFLinks undoes this on the next refresh.
                Set<String> bpdNames = myTWFListForBPDLinks.get(twfName.getName());
                if (bpdNames == null) bpdNames = new HashSet<>();
                bpdNames.add(bpdName.getName());
                myTWFListForBPDLinks.put(twfName.getName(), bpdNames);
                setMyTWFListForBPDLinks(myTWFListForBPDLinks);
              }
            }
          }
        }
        // A BPD without technical links gets no forward or details entry.
        // removeBPDFromBPDListForTWFLinks checks containsKey, so it then has nothing to undo.
        if (!twfList.isEmpty()) {
          myBPDListForTWFLinks.put(bpdName.getName(), twfList);
          myBPDListForTWFLinksWithDetails.put(bpdName.getName(), twfListWithDetails);
        }
      } catch (Exception ex) {
        // Errors are only logged, so callers such as updateLinksNoDelete carry on as if the
        // refresh succeeded.
        Tracer.error("Exception ignored in updateTaskLinkNameForBPD ...", ex);
      }
    }
  }

	/**
	 * Removes links of other workflows that point to no longer existing modules of the given workflow.
	 * @return A set of all workflows whose links to the given workflow were broken and removed.
	 * @param workflowData
	 * @param loginUser
	 */
	public synchronized Set<WorkflowData> getAffectedSourceWF(WorkflowData workflowData, String loginUser) {
		// Strips, from other diagrams, the workflow link watch points that target modules no
		// longer present in this workflow, and drops links left with none. The candidate source
		// diagrams depend on this workflow's type and are taken from the workflows visible to
		// loginUser. The source WorkflowData objects are changed in memory only and are returned
		// for the caller to save.
		final WorkflowName 		currentPMName     	= workflowData.getWorkflowNameObject();
		final Set<String>  		pmNames 			= new HashSet <String>();
		final Set<WorkflowData> affactedWFList		= new HashSet <WorkflowData>();		
		
		if (null == pmNames) { return null; }
		
		// A changed process map is checked against every other process map the user can see.
		if (workflowData.getWorkflowType().equalsIgnoreCase("processmap")) {		
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("processmap")) {
					if(!wData.getWorkflowNameObject().getName().equals(currentPMName.getName())){
						pmNames.add(wData.getWorkflowNameObject().getName());
					}
				}
			}
		}
		
		// && binds tighter than ||, so the test reads (process map and not itself) or (BPD and not
		// itself). Both kinds can link to a BPD.
		if (workflowData.getWorkflowType().equalsIgnoreCase("bpd")) {		
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if((wData.getWorkflowType().equalsIgnoreCase("processmap")) && (!wData.getWorkflowNameObject().getName().equals(currentPMName.getName())) || (wData.getWorkflowType().equalsIgnoreCase("bpd")) && (!wData.getWorkflowNameObject().getName().equals(currentPMName.getName()))){
						pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}
		}
		
		// An organigram can be linked from BPDs, process maps, system diagrams and other
		// organigrams. Only the organigram itself is excluded.
		if (workflowData.getWorkflowType().equalsIgnoreCase("organigram")) {		
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if((wData.getWorkflowType().equalsIgnoreCase("bpd")) || (wData.getWorkflowType().equalsIgnoreCase("processmap")) || ((wData.getWorkflowType().equalsIgnoreCase("organigram")) && (!wData.getWorkflowNameObject().getName().equals(currentPMName.getName()))) || (wData.getWorkflowType().equalsIgnoreCase("systemdiagram"))){
						pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}
		}

		
		
		
		// Constraint diagrams and system diagrams are checked against BPDs only, plus SOA maps in
		// the block below.
		if (workflowData.getWorkflowType().equalsIgnoreCase("constraintsdiagram")) {	
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("bpd")){
					pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}				
		}
		
		if (workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram")) {	
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("bpd")){
					pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}				
		}
		
		
		// SOA maps are added for BPD, constraint diagram, organigram and system diagram changes,
		// but not for process maps.
		if(((workflowData.getWorkflowType().equalsIgnoreCase("bpd") || (workflowData.getWorkflowType().equalsIgnoreCase("constraintsdiagram")) || (workflowData.getWorkflowType().equalsIgnoreCase("organigram")) || (workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram"))))){
			for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
				if(wData.getWorkflowType().equalsIgnoreCase("soamap")){
					pmNames.add(wData.getWorkflowNameObject().getName());
				}
			}				
		}
		

		
		
		// The module list of the changed workflow is the reference for which watch point targets
		// still exist.
		Vector<WorkflowModuleData> listOfModules = workflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLinkChanges(wfName=" + currentPMName.getName() + ", moduleList.size = " + listOfModules.size() + ")");
		}
		
		for (String sourcePMName : pmNames) {
			
			// Each candidate is read through the registry's engine. The loop below edits that
			// instance's module links in place.
			WorkflowData sourceWorkflowData = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(sourcePMName);
			Vector<WorkflowModuleData> moduleDetails = sourceWorkflowData.getModuleList(); 
			
			for (WorkflowModuleData moduleData : moduleDetails) {
				// The link vector is the module's own list, so the removeAll below changes the
				// source diagram directly.
				Vector<DefaultWorkflowLink> linkList = moduleData.getWorkflowLinkList();
				Vector<DefaultWorkflowLink> brokenLinks = new Vector<DefaultWorkflowLink>();
				for (DefaultWorkflowLink dfwl : linkList) {
					// Only links naming this workflow exactly, case-sensitive, are examined.
					if (dfwl.getWorkflowName().equals(currentPMName.getName())) {
						Collection<I_WorkflowWatchPoint>workflowLinkWatchPointList = dfwl.getWatchPoints();
						//create new List for WorkflowWatchPoint Entry
						Collection<I_WorkflowWatchPoint> newWorkFlowWatchPoints = new ArrayList<I_WorkflowWatchPoint>();
						if (workflowLinkWatchPointList != null) {
							for (I_WorkflowWatchPoint wpt : workflowLinkWatchPointList) {
								// Only the watch point's target is checked, by exact id
								// comparison. Its from side is not validated here.
								String moduleID =wpt.getTo();
								boolean checkAvailibility = false;
								for (WorkflowModuleData wfmd : listOfModules){
									if (wfmd.getModuleId().equals(moduleID)){
										checkAvailibility = true;
									}
								}
								if (checkAvailibility) {
									newWorkFlowWatchPoints.add(wpt);
								}
							}
							// retainAll edits the link's own watch point collection. Example:
							// points to modules 4 and 9 with 9 deleted leave only the point to 4.
							// If both were deleted the collection becomes empty and the link is
							// marked broken.
							workflowLinkWatchPointList.retainAll(newWorkFlowWatchPoints);
							if (workflowLinkWatchPointList.size() == 0) {
								brokenLinks.add(dfwl);
								affactedWFList.add(sourceWorkflowData);
							}
						}
					}
				}
				// Broken links are removed after the loop, because removing from a Vector while
				// iterating it with for-each throws ConcurrentModificationException.
				linkList.removeAll(brokenLinks);
			}
		}
		// The returned diagrams are not saved here; the caller must persist them.
		return affactedWFList;
	}

	/**
	 * @param workflowData
	 * @param loginUser
	 */
	public synchronized Set<WorkflowData> checkLinkChangesInBPDFromEL(WorkflowData workflowData, String loginUser) {		
		// Does the same pruning as getAffectedSourceWF for a technical workflow linked from SOA
		// maps, but keeps a watch point only if its from-module exists, ignoring case, and still
		// has a transition to its target. For other workflow types no sources are collected and
		// the empty set is returned.
		final WorkflowName 		currentWorkflowName     	= workflowData.getWorkflowNameObject();
		final Set<String>  		sourceWorkFlowNames 			= new HashSet <String>();
		final Set<WorkflowData> affactedWFList		= new HashSet <WorkflowData>();		
		
		if (null == sourceWorkFlowNames) { return null; }
		
		// Only SOA maps visible to loginUser are treated as sources of links into a technical
		// workflow.
		if(workflowData.getWorkflowType().equalsIgnoreCase("technical")){
				for(WorkflowData wData : myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(loginUser)) {
					if(wData.getWorkflowType().equalsIgnoreCase("soamap")){
						sourceWorkFlowNames.add(wData.getWorkflowNameObject().getName());
					}
				}								
		}
		Vector<WorkflowModuleData> listOfModules = workflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLinkChanges(wfName=" + currentWorkflowName.getName() + ", moduleList.size = " + listOfModules.size() + ")");
		}
		for (String sourceWorkflowName : sourceWorkFlowNames) {
			WorkflowData sourceWorkflowData = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(sourceWorkflowName);
			Vector<WorkflowModuleData> moduleDetails = sourceWorkflowData.getModuleList(); 
			for (WorkflowModuleData moduleData : moduleDetails) {
				Vector<DefaultWorkflowLink> linkList = moduleData.getWorkflowLinkList();
				Vector<DefaultWorkflowLink> brokenLinks = new Vector<DefaultWorkflowLink>();
				for (DefaultWorkflowLink dfwl : linkList) {
					if (dfwl.getWorkflowName().equals(currentWorkflowName.getName())) {
						Collection<I_WorkflowWatchPoint>workflowLinkWatchPointList = dfwl.getWatchPoints();
						//create new List for WorkflowWatchPoint Entry
						Collection<I_WorkflowWatchPoint> newWorkFlowWatchPoints = new ArrayList<I_WorkflowWatchPoint>();
						if (workflowLinkWatchPointList != null) {
							for (I_WorkflowWatchPoint wpt : workflowLinkWatchPointList) {
								String moduleID =wpt.getTo();
								String frommoduleID =wpt.getFrom();
								
								ArrayList<String> moduleIDS = new ArrayList<String>();
								boolean checkAvailibility = false;
								for (WorkflowModuleData wfmd : listOfModules){
									moduleIDS.add(wfmd.getModuleId());
									// The from-module is matched ignoring case, and the target is
									// then looked up as a key of its out-transition table.
									if (wfmd.getModuleId().equalsIgnoreCase(frommoduleID)){
										Hashtable<String, I_WorkflowTransition> moduleOutputIds = wfmd.getModuleOutIds();
										if (moduleOutputIds.get(moduleID)!=null){
											checkAvailibility = true;
										}										
									}
								}									
								if (checkAvailibility) {
									newWorkFlowWatchPoints.add(wpt);
								}
							}
							// Watch points whose transition vanished are dropped in place. A link
							// left empty is removed after the module's loop and its diagram
							// reported.
							workflowLinkWatchPointList.retainAll(newWorkFlowWatchPoints);
							if (workflowLinkWatchPointList.size() == 0) {
								brokenLinks.add(dfwl);
								affactedWFList.add(sourceWorkflowData);
							}
						}
					}
						
					
				}
				linkList.removeAll(brokenLinks);
			}
		}
		return affactedWFList;
	}

	/**
	 * Undoes a BPD's registration in the reverse index, the forward table and the details table.
	 * It relies on every TWF in the forward set having a reverse entry, which
	 * updateTaskLinkNameForBPD keeps by writing both. Reverse sets that become empty are removed,
	 * so later lookups see null instead of an empty set.
	 */
	private void removeBPDFromBPDListForTWFLinks(WorkflowName bpdName) {
		if (myBPDListForTWFLinks.containsKey(bpdName.getName())) {
			Set<String> twfNames = myBPDListForTWFLinks.get(bpdName.getName());
			for (String twfName : twfNames) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Delete twfLink=" + twfName);
				}

				Set<String> bpdNames = myTWFListForBPDLinks.get(twfName);
				bpdNames.remove(bpdName.getName());
				if (bpdNames.isEmpty()) {
					myTWFListForBPDLinks.remove(twfName);
				} else {
					myTWFListForBPDLinks.put(twfName, bpdNames);
				}
			}

			// The forward and details entries are removed only after the reverse index has been
			// cleaned from them.
			myBPDListForTWFLinks.remove(bpdName.getName());
			myBPDListForTWFLinksWithDetails.remove(bpdName.getName());
		}
	}

	/**
	 * For every BPD that links this TWF, re-checks each recorded watch point pair against the
	 * TWF's current modules. If the from-module still exists but lost its transition to the
	 * target, or the from-module is gone and the target has no transition back to it,
	 * deleteSourceLinksFromBPD records a change and strips the BPD's watch points starting at that
	 * id. Example: pair (3, 5) and module 3 no longer leading to 5 gives one record and removes
	 * the BPD watch points from 3.
	 */
	public synchronized void checkLinkChangesInTWF(WorkflowData workflowData, boolean deleteFlag, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, String loginUser) {
		WorkflowName twfName = workflowData.getWorkflowNameObject();
		Set<String> bpdNames = myTWFListForBPDLinks.get(twfName.getName());

		// No reverse entry means no BPD links this TWF, so there is nothing to compare.
		if (null == bpdNames) { return; }

		Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkLinkChangesInTWF(twfName=" + twfName.getName() + ", moduleList.size = " + moduleList.size() + 
					", deleteFlag=" + deleteFlag + ")");
		}
		for (String bpdName : bpdNames) {
			// A BPD in the reverse index may have no details entry, for instance after its own
			// refresh failed, and is then skipped.
			Vector<DiagramTWFLinkDetails> twfListWithDetails = myBPDListForTWFLinksWithDetails.get(bpdName);			
			if (twfListWithDetails == null) {
				continue;
			}

			for (DiagramTWFLinkDetails tmpLinkDetails : twfListWithDetails) {
				// Only details recorded for links into this TWF are compared; details of the BPD's
				// other TWF links are ignored.
				if (tmpLinkDetails.getChangedDiagramName().getName().equalsIgnoreCase(twfName.getName())) {
					
					// The two lists are index-aligned, so entry cnt2 of each forms one watch point
					// pair.
					List<String> twfInputIds = tmpLinkDetails.getTwFInputIds();
					List<String> twfOutputIds = tmpLinkDetails.getTwFOutputIds();
					for (int cnt2 = 0; cnt2 < twfInputIds.size(); cnt2++){
						String inputId = twfInputIds.get(cnt2);
						String outputId = twfOutputIds.get(cnt2);
						// Collects all module ids of the TWF so the test below can tell whether
						// the pair's from-module still exists.
						ArrayList<String> moduleIDS = new ArrayList<String>();
						for (WorkflowModuleData mData : moduleList){
							moduleIDS.add(mData.getModuleId());
							if (mData.getModuleId().equalsIgnoreCase(inputId)) {
									Hashtable<String, I_WorkflowTransition> moduleOutputIds = mData.getModuleOutIds();									
										// A from-module without an out-transition table is not
										// treated as changed.
										if((moduleOutputIds!=null) && (moduleOutputIds.get(outputId)==null)){											
											deleteSourceLinksFromBPD(mData, outputId, inputId, workflowData, bpdName, tmpLinkDetails, twfName, loginUser, changedLinkedTwfs, true);											
									}
							}
						}
						// contains compares exactly. When the from-module is gone, the target
						// module is checked for a transition back to the old from id instead.
						if (!moduleIDS.contains(inputId)) {
							for (WorkflowModuleData mData : moduleList) {
								moduleIDS.add(mData.getModuleId());
								if (mData.getModuleId().equalsIgnoreCase(outputId)) {
									Hashtable<String, I_WorkflowTransition> moduleOutputIds = mData.getModuleOutIds();
									if ((moduleOutputIds != null)
											&& (moduleOutputIds.get(inputId) == null)) {
										// false marks the case where the from-module no longer
										// exists.
										deleteSourceLinksFromBPD(mData,	outputId, inputId, workflowData, bpdName, tmpLinkDetails, twfName, loginUser, changedLinkedTwfs, false);
									}
								}
							}
						}
					}	
				}
				
			}		
		}
	}

	/**
	 * Records one TWF-side change with reason TWFElementOrderChanged and removes, from the BPD
	 * module named in tmpLinkDetails, every watch point whose from id equals inputId, across all
	 * its links. Links left with an empty watch point collection are dropped. Either value of
	 * condition builds the same record here.
	 */
	private void deleteSourceLinksFromBPD(WorkflowModuleData mData, String outputId, String inputId, WorkflowData workflowData, String bpdName, DiagramTWFLinkDetails tmpLinkDetails, WorkflowName twfName, String loginUser, Vector<DiagramTWFLinkDetails> changedLinkedTwfs, boolean condition) {
		DiagramTWFLinkDetails linkDetails = null;
		if (condition){
			// Roles are swapped against the cached entry: the TWF is stored as the diagram and the
			// BPD as the changed diagram, with the BPD module id as changed object id and no
			// pairs. updateChangedLinkedDiagrams therefore writes the entry into that BPD module's
			// properties.
			linkDetails = new DiagramTWFLinkDetails(mData.getModuleName(), mData.getModuleId(), outputId, new ArrayList<String>(),
					new ArrayList<String>(), twfName, workflowData.getWorkflowUId(), workflowData
							.getWorkflowType(), new ArrayList<String>(),
					new ArrayList<String>(), loginUser, TimestampValidatorUtil
							.getDateFormatted(new Date()), new WorkflowName(
							bpdName), tmpLinkDetails
							.getChangedDiagramUID(), tmpLinkDetails
							.getChangedObjectId());
		}else{
			linkDetails = new DiagramTWFLinkDetails(mData.getModuleName(), mData.getModuleId(), outputId, new ArrayList<String>(),
					new ArrayList<String>(), twfName, workflowData.getWorkflowUId(), workflowData
							.getWorkflowType(), new ArrayList<String>(),
					new ArrayList<String>(), loginUser, TimestampValidatorUtil
							.getDateFormatted(new Date()), new WorkflowName(
							bpdName), tmpLinkDetails
							.getChangedDiagramUID(), tmpLinkDetails
							.getChangedObjectId());
		}
		linkDetails.setChangedReason("TWFElementOrderChanged");
		// Appended to the caller's list, so changedLinkedTwfs must be non-null whenever this path
		// is reached.
		changedLinkedTwfs.add(linkDetails);		
		
		//delete source link from BPD side
		Vector<DefaultWorkflowLink> workFlowLink = ServerComponentRegistry
				.getInstance().getWorkflowEngine().getWorkflowData(tmpLinkDetails.getDiagramName().getName()).getModuleById(tmpLinkDetails.getObjectId())
				.getWorkflowLinkList();
			// The link list belongs to the BPD module stored in the engine, so these edits change
			// the BPD in memory without saving it.
			for (DefaultWorkflowLink workflowLink : workFlowLink){
				Collection<I_WorkflowWatchPoint> workflowLinkWatchPoints = workflowLink.getWatchPoints();
				//create new list for all workflow link watchpoint for deleting wpt correct source-module
				Collection<I_WorkflowWatchPoint> newWorkFlowWatchPoint = new ArrayList<I_WorkflowWatchPoint>();
				if (workflowLinkWatchPoints != null){
					for (I_WorkflowWatchPoint wpt : workflowLinkWatchPoints) {						
						// Exact comparison with the recorded from id. Every watch point starting
						// there is removed, whatever its target.
						if(inputId.equals(wpt.getFrom())){
							newWorkFlowWatchPoint.add(wpt);
						}						
					}
					// removeAll works on the link's own collection, so the removal takes effect
					// directly.
					workflowLinkWatchPoints.removeAll(newWorkFlowWatchPoint);
				}
			}
			// Empty links are collected first and removed after the scan, so the vector is not
			// changed while it is being iterated.
			Vector<DefaultWorkflowLink> deleteWorkFlowLinks = new Vector<DefaultWorkflowLink>();
			if(workFlowLink != null){
					for(DefaultWorkflowLink dfwl : workFlowLink){
						if (dfwl.getWatchPoints() != null){
							// A link whose watch points are null is kept. Only links with an
							// existing but empty collection are dropped.
							if (dfwl.getWatchPoints().size() == 0){
								deleteWorkFlowLinks.add(dfwl);
							}
						}
					}
					workFlowLink.removeAll(deleteWorkFlowLinks);						
				}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("checkLinkChangesInTWF: ElementOrderChanged ---> TWF "
						+ "inputId=" + inputId
						+ ", outputId=" + outputId);
			}
	}

	/**
	 * Compares a newly built details entry with the cached ones for the same BPD module id. Checks
	 * run in order, and the first hit decides the reason: a renamed module gives
	 * ElementNameChanged with the old name, different predecessor or successor counts give
	 * ElementOrderChanged, and otherwise a new predecessor or successor id missing from the old
	 * list also gives ElementOrderChanged. Example: old inputs [A], new [C] have equal sizes, but
	 * C is missing, so ElementOrderChanged. Modules without an old entry produce no record.
	 */
	private void getChangesInLinks(DiagramTWFLinkDetails linkDetails, Vector<DiagramTWFLinkDetails> oldTwfListWithDetails, Vector<DiagramTWFLinkDetails> changedLinkedTwfs) {
		String objectId = linkDetails.getObjectId();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getChangesInLinks(objectId="+objectId+" ...)");
		}
		boolean changeFound = false;
		// A null old list is not expected here. updateTaskLinkNameForBPD substitutes an empty
		// vector when nothing was cached.
		for (DiagramTWFLinkDetails tmpLinkDetails : oldTwfListWithDetails) {
			if (tmpLinkDetails.getObjectId().equalsIgnoreCase(objectId)) {
				// Names are compared ignoring case, so a rename that only changes capitalisation
				// is not reported.
				if (!linkDetails.getObjectName().equalsIgnoreCase(tmpLinkDetails.getObjectName())) {
					linkDetails.setChangedReason("ElementNameChanged");
					linkDetails.setObjectOldName(tmpLinkDetails.getObjectName());
					changedLinkedTwfs.add(linkDetails);
					changeFound = true;
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getChangesInLinks: ElementNameChanged ---> "
								+ "newElementName=" + linkDetails.getObjectName() + ", oldElementName=" + tmpLinkDetails.getObjectName());
					}
				}

				// changeFound keeps later checks from adding a second reason for the same entry.
				if (!changeFound && (linkDetails.getObjectInputIds().size()!=tmpLinkDetails.getObjectInputIds().size() ||	linkDetails.getObjectOutputIds().size()!=tmpLinkDetails.getObjectOutputIds().size())) {
					linkDetails.setChangedReason("ElementOrderChanged");
					changedLinkedTwfs.add(linkDetails);
					changeFound = true;
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getChangesInLinks: ElementOrderChanged ---> size different");
					}
				}

				// contains ignores position, so the same ids in a different order are not
				// reported.
				if (!changeFound && !linkDetails.getObjectInputIds().isEmpty()) {
					for (String tmpId : linkDetails.getObjectInputIds()) {
						if (!tmpLinkDetails.getObjectInputIds().contains(tmpId)) {
							linkDetails.setChangedReason("ElementOrderChanged");
							changedLinkedTwfs.add(linkDetails);
							changeFound = true;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("getChangesInLinks: ElementOrderChanged ---> input changed");
							}
						}
					}
				}

				if (!changeFound && !linkDetails.getObjectOutputIds().isEmpty()) {
					for (String tmpId : linkDetails.getObjectOutputIds()) {
						if (!tmpLinkDetails.getObjectOutputIds().contains(tmpId)) {
							linkDetails.setChangedReason("ElementOrderChanged");
							changedLinkedTwfs.add(linkDetails);
							changeFound = true;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("getChangesInLinks: ElementOrderChanged ---> output changed");
							}
						}
					}
				}
			}
		}
	}	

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

        // Keys are lowercased workflow names, so a diagram touched by several records appears once
        // in the result.
        Hashtable<String, WorkflowData> changedWorkflowTable = new Hashtable<String, WorkflowData>();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateChangedLinkedDiagrams(userOrUserGroupName=" + userOrUserGroupName
                + context + ", onlyMinorModifications=" + onlyMinorModifications + ")");
        }

        // Each record names the diagram holding the link and the changed diagram whose module or
        // transition receives the LinkChanges entry.
        for (DiagramTWFLinkDetails tmpLinkDetails: changedLinkedTwfs) {
            WorkflowName linkDiagramName = tmpLinkDetails.getDiagramName();
            WorkflowName changedDiagramName = tmpLinkDetails.getChangedDiagramName();

            List<String> twfInputIds = tmpLinkDetails.getTwFInputIds();
            List<String> twfOutputIds = tmpLinkDetails.getTwFOutputIds();

            // Without watch point pairs the object id is used with the pseudo target "0", which
            // below means "annotate the module itself" instead of a transition.
            if (twfInputIds.isEmpty()) {
                twfInputIds =  new ArrayList<String>();
                twfInputIds.add(tmpLinkDetails.getObjectId());

                twfOutputIds =  new ArrayList<String>();
                twfOutputIds.add("0");
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("updateChangedLinkedDiagrams: tmpLinkDetails.getTwFInputIds() == 0 ...");
                }
            }

            // The version noted in the entry is the last version of the linking diagram. "head" or
            // "" count as no version, and then no DiagramVersion entry is written.
            String version = null;
            WorkflowName workflowName = tmpLinkDetails.getDiagramName();
            VersionHistory versionHistory
            =IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(workflowName);
            if (versionHistory != null) {
                version = versionHistory.getLastVersion();
            }
            if (version != null) {
                if (version.equalsIgnoreCase("head") || version.equals("")) {
                    version = null;
                }
            }

            if (Tracer.isDebugEnabled()) {Tracer.debug("updateChangedLinkedDiagrams: update LinkChanges for changedDiagramName="
                + changedDiagramName.getName() + "linkDiagramName="
                + linkDiagramName.getName() + ", version=" + version);
            }
            // The changed diagram is loaded and annotated. If it no longer exists, the record is
            // skipped.
            WorkflowData workflowData = myEngine.getWorkflowData(changedDiagramName.getName());
            if (workflowData != null) {
                Vector<WorkflowModuleData> moduleList  = workflowData.getModuleList();
                // The responsible person is the recipient of the notification message further
                // below.
                String responsible =  workflowData.getResponsible();

                for (int cntX = 0; cntX < twfInputIds.size(); cntX++) {
                   String objectInputId = twfInputIds.get(cntX);
                   String objectOutputId = twfOutputIds.get(cntX);
                   // For the pseudo target "0" the changed object id, when present, replaces the
                   // input id. That is how deleteSourceLinksFromBPD records address the BPD
                   // module.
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
                           // Pseudo target "0" always marks the module. Otherwise the module is
                           // marked only if it still has a transition to objectOutputId.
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
                               // With a real target the entry goes into the transition's
                               // properties. For "0" it goes into the module's own property
                               // handler.
                               if (moduleOutputIds != null) {
                                   transition = moduleOutputIds.get(objectOutputId);
                                   if (transition != null) {
                                       ph = transition.getProperties();
                                   }
                               } else {
                                   ph = tmpModuleData.getWFModulePropertyHandler();
                               }
                               // A fresh handler is created when none exists. Only module handlers
                               // are stored back below; for a transition, the list is written into
                               // the handler getProperties returned.
                               if (ph == null) {
                                   ph = new IBISPropertyHandler();
                               }
                               // An existing LinkChanges list is extended, so repeated changes
                               // pile up as separate LinkChange maps until something clears them.
                               ListProperty list = (ListProperty)ph.get("LinkChanges");

                               if (list == null) {
                                   list = new ListProperty("LinkChanges");
                               }
                               // One LinkChange map per record. It holds the linking module's
                               // name, the old name when renamed, ids, diagram UID and type, the
                               // optional version, the user, the reason and the time.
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
                               // A module handler may be new, so it is set on the module.
                               // transition is null exactly in the module case and in the case
                               // where the target was missing.
                               if (transition == null) {
                                   tmpModuleData.setWFModulePropertyHandler(ph);
                               }
                               workflowData.getUser();
                               // The check-in comment is a fixed key, presumably resolved to text
                               // elsewhere, used for the save below.
                               workflowData.setCheckinComment("DefaultLinkChangedCheckinComment");

                               // The workflow is added to the result only once, while the save
                               // below runs for every annotated module.
                               if (changedWorkflowTable.get(workflowData.getWorkflowName().toLowerCase()) == null) {
                                   if (Tracer.isDebugEnabled())
                                       {Tracer.debug("updateChangedLinkedDiagrams: add to changedWorkflowTable");}
                                   changedWorkflowTable.put(workflowData.getWorkflowName().toLowerCase(), workflowData);
                               }
                               // Saves right away; failures are logged by
                               // updateWorkflowDataIgnoreExceptions and do not stop the remaining
                               // records.
                               updateWorkflowDataIgnoreExceptions(context, workflowData, suParentUserName);
                               // No message is sent for minor modifications or when the diagram
                               // has no responsible person; the annotation and save still happen.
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
        // The returned workflows are already saved, so callers can use the table to refresh
        // clients or caches.
        return changedWorkflowTable;
    }

    /**
     * All Process Roles for AdHoc-mode will be stored hashtables in memory.
     *
     * @param workflowData
     * @param deleteFlag
     */
    public synchronized void updateAdHocModuleList(WorkflowData workflowData, boolean deleteFlag) {

        // Rebuilds the cached ad hoc entries of one workflow. Each role in a module's
        // AdHocProcessRoles gives one string, role@@@moduleName@@@moduleId, followed by
        // ###name@@@value for every AdHocName entry. Example: role Clerk on module Review with id
        // 5 and AdHocName {en: Check} gives "Clerk@@@Review@@@5###en@@@Check".
        Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
        String workflowName = workflowData.getWorkflowName();

        // Now clear/remove in any case this workflow from the list ...
        if (myAdHocWorkflowList.get(workflowName) != null) {
            // The entry is dropped first in every case, so deleted or deactivated workflows
            // disappear from getAdHocModuleListForRoles.
            myAdHocWorkflowList.remove(workflowName);
        }

        /* First ad-hoc mode of this workflow will be collected
         * A workflowData with ad hoc info will be
         * stored in the corresponding hashtable.
         */
        if (!deleteFlag
            && workflowData.getIsActive()) {

            // Only active workflows are re-read. An inactive one simply stays absent after the
            // removal above.
            try {
                Vector<String> adHocListPerWorkflow = new Vector<String>();
                for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {
                    WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);

                    IBISPropertyHandler ph = tmpModuleData.getWFModulePropertyHandler();
                    if (ph != null) {
                        // The AdHocName suffix is built once per module and appended to every role
                        // entry of that module.
                        String adHocNameStringList = "";
                        // support multiple adhoc name mappings
                        MapProperty adHocNames = (MapProperty) ph.get("AdHocName");
                        if (adHocNames != null) {
                            List<String> adHocNamesList = adHocNames.getPropertyNames();
                            for (String propertyNameTmp: adHocNamesList) {
                                IBISProperty p = adHocNames.get(propertyNameTmp);
                                String propertyValueTmp = p.getStringValue();

                                // Each name mapping starts with "###" and separates key and value
                                // with "@@@", so readers can split first on "###" and then on
                                // "@@@".
                                adHocNameStringList = adHocNameStringList + "###" + propertyNameTmp + "@@@" + propertyValueTmp;

                            }
                        }

                        // Modules without AdHocProcessRoles produce no entry, even if they carry
                        // AdHocName mappings.
                        StringListProperty roleList = (StringListProperty)ph.get("AdHocProcessRoles");

                        if (roleList != null) {
                            for (int cnt = 0; cnt < roleList.size(); cnt++) {
                                String roleName = roleList.get(cnt);
                                String cacheValue = roleName + "@@@" + tmpModuleData.getModuleName() + "@@@" + tmpModuleData.getModuleId();
                                // Modules with no name mappings keep the plain three-part form.
                                if (!adHocNameStringList.equals("")) {
                                    cacheValue = cacheValue + adHocNameStringList;
                                }
                                adHocListPerWorkflow.add(cacheValue);
                                if (Tracer.isDebugEnabled()) {Tracer.debug("updateAdHocModuleList: ... found roleName/cacheValue=" + cacheValue); }
                            }
                        }
                    }
                }
                // A workflow without ad hoc roles gets no entry, so readers never see an empty
                // vector.
                if (!adHocListPerWorkflow.isEmpty()) {
                    myAdHocWorkflowList.put(workflowName, adHocListPerWorkflow);
                }
            }
            catch (Exception ex) {
                // Because the put comes after the loop, an exception discards the partially built
                // list, and the workflow then has no ad hoc entries.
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

        // The role is the text before the first "@@@" of a cached entry, and it must appear in
        // roleList exactly, case-sensitive. Matches come back prefixed with the workflow name,
        // e.g. "Orders@@@Clerk@@@Review@@@5".
        Vector<String> returnVector = new Vector<String>();

        // Not synchronized: it reads the shared Hashtable while updateAdHocModuleList may replace
        // entries, which Hashtable's own locking tolerates per call.
        Enumeration<String> keys = myAdHocWorkflowList.keys();
        while (keys.hasMoreElements()) {
            String workflowName = keys.nextElement();
            Vector<String> adHocListPerWorkflow = myAdHocWorkflowList.get(workflowName);
            for (String cacheValue: adHocListPerWorkflow) {
                int index = cacheValue.indexOf("@@@");
                if (index !=-1) {
                    String roleName = cacheValue.substring(0,index);
                    if (roleList.contains(roleName)) {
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

        // Finds the system diagram whose partner management configuration owns an inbound HTTP
        // listener URL and returns the listener connector module of the linked TWF. The module's
        // settings and the partner variables are copied into modulePH and workflowSystemProperties
        // along the way. Candidate URLs come from the static URL table filled by
        // updatePMHttpUrlLinksFromProtocolSettings.
        if (Tracer.isDebugEnabled()) {Tracer.debug("refreshPropertiesFromPartnerManagementConfig(...)");}
        // The incoming path is matched as a suffix behind the upload servlet. Example: "/orders"
        // matches any registered URL ending in "/IBISHTTPUploadServlet/orders", whatever its host
        // part.
        String lastPathPartForMatch = "/IBISHTTPUploadServlet" + lastPartHTTPListenerURL;
        for (String url: myHTTPURLLinksFromPartnerManagement.keySet()) {
            if (url.endsWith(lastPathPartForMatch)) {
                String systemDiagramName = myHTTPURLLinksFromPartnerManagement.get(url);
                if (Tracer.isDebugEnabled()) {Tracer.debug("refreshPropertiesFromPartnerManagementConfig: found " + url + " in systemDiagramName=" + systemDiagramName); }

                // The full matching URL is handed on, where it must equal a partner's ServerName
                // ignoring case.
                WorkflowModuleData mData = getModuleDataFromPartnerManagementAndUpdateProperties(
                    systemDiagramName, url, workflowSystemProperties, modulePH, artificialPartnerID);
                // A match is returned only if the found module is a listener connector; otherwise
                // the next registered URL is tried.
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
        // Removes, from every non-technical workflow the user can see, the workflow links that
        // point to the deleted workflow by exact name, and saves each changed workflow. The result
        // maps lowercased names to the saved workflows.
        Hashtable<String, WorkflowData> changedWorkflowTable = new Hashtable<String, WorkflowData>();
        String bpdName = bpdWorkflowData.getWorkflowName();
        if (Tracer.isDebugEnabled()) Tracer.debug("deleteBPDLinks(bpdName=" + bpdName + ", user=" + user + " ... )");
        Vector<WorkflowData> userWorkflows = myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(user);
        for (Iterator<WorkflowData> it = userWorkflows.iterator(); it.hasNext(); ) {
            WorkflowData wData = it.next();
            // Technical workflows are skipped, since their links to the deleted workflow are not
            // kept as module workflow links.
            if (wData.getWorkflowType().equals("technical")) {
                continue;
            }

            boolean changedSomething = false;
            for (WorkflowModuleData tmpModuleData:wData.getModuleList()) {
                Vector<DefaultWorkflowLink> tmpWorkflowLinkList = tmpModuleData.getWorkflowLinkList();
                if (tmpWorkflowLinkList != null && !tmpWorkflowLinkList.isEmpty()) {
                    for (Iterator<DefaultWorkflowLink> wfLinkListIterator =  tmpWorkflowLinkList.iterator(); wfLinkListIterator.hasNext(); ) {
                        DefaultWorkflowLink link = wfLinkListIterator.next();
                        if (link.getWorkflowName().equals(bpdName)) {
                            changedSomething = true;
                            // The iterator's own remove avoids ConcurrentModificationException
                            // while walking the link list.
                            wfLinkListIterator.remove();
                            if (Tracer.isDebugEnabled()) Tracer.debug("deleteBPDLinks: delete workflow link for " + tmpModuleData.getModuleName() + " in WF " +  wData.getWorkflowName());
                            // After one removal the module's remaining links are not examined, so
                            // a module holding two links to the same workflow loses only the
                            // first.
                            break;
                        }
                    }
                }
            }
            if (changedSomething) {
                // The comment key is set before the save so the change history carries the removal
                // reason.
                wData.setCheckinComment("DefaultRemovedWorkflowCheckinComment");
                if (changedWorkflowTable.get(wData.getWorkflowName().toLowerCase()) == null) {
                    if (Tracer.isDebugEnabled())
                        {Tracer.debug("deleteBPDLinks: add to changedWorkflowTable");}
                    changedWorkflowTable.put(wData.getWorkflowName().toLowerCase(), wData);
                }
                // Each changed workflow is saved at once. Failures are logged and the loop goes on
                // with the next workflow.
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
        // After a system diagram changes, walks the pool and lane modules of every visible BPD
        // whose swimlanelink or poollink points to that diagram, ignoring case. The link is
        // removed when the diagram is deleted or the linked module id is gone. Otherwise a changed
        // module name is copied over when useLinkedLabel allows it. Each changed BPD is saved. The
        // method is not synchronized.
        if (Tracer.isDebugEnabled()) {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks(...)");}
        Hashtable<String, WorkflowData> changedWorkflowTable = new Hashtable<String, WorkflowData>();
        String workflowNameLink = workflowData.getWorkflowName();

        Vector<WorkflowModuleData> moduleListLink = workflowData.getModuleList();
        Vector<WorkflowData> userWorkflows = myEngine.getWorkflowsForUserAndContainedGroupsAndUsers(user);
        for (WorkflowData wData : userWorkflows) {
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
                        // When a module carries both entries, poollink wins because it is read
                        // last and switches the removal key to poollink.
                        boolean isSwimlaneLink = true;
                        MapProperty linkProperties = null;
                        if (tmpPH.containsProperty("swimlanelink")) {
                            linkProperties = (MapProperty)tmpPH.get("swimlanelink");
                        }
                        if (tmpPH.containsProperty("poollink")) {
                            linkProperties = (MapProperty)tmpPH.get("poollink");
                            isSwimlaneLink = false;
                        }
                        if (linkProperties != null) {
                            // The link map is expected to contain both diagram and moduleid
                            // entries.
                            String linkWFName =
                                linkProperties.get("diagram").getStringValue();
                            String linkModuleId =
                                linkProperties.get("moduleid").getStringValue();
                            // Only links to the changed system diagram are examined; links to
                            // other diagrams stay untouched.
                            if (linkWFName.equalsIgnoreCase(workflowNameLink)) {
                                if (Tracer.isDebugEnabled()) {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks: check swimLane/pool link for linkModuleName=" + linkModuleName + ", linkModuleId=" + linkModuleId);}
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
                                        // Modules are matched by id, so a renamed system resource
                                        // keeps its link and only the label follows.
                                        if (xModuleId.equalsIgnoreCase(linkModuleId)) {
                                            linkModuleExists = true;
                                            if (Tracer.isDebugEnabled()) {Tracer.debug("xModuleId=" + xModuleId + ", xModuleName=" + xModuleName);}
                                            if (!xModuleName.equalsIgnoreCase(linkModuleName)) {
                                                // now check, if the SwimLane was linked to the SystemResource label
                                                // to change it automatically!
                                                if (linkProperties.getBooleanPropertyValue("useLinkedLabel", true)) {

                                                    if (Tracer.isDebugEnabled()) {Tracer.debug("Set new name for swimLane/poolink link");}
                                                    // Language-specific names are copied too, so every
                                                    // localised label matches the system resource.
                                                    tmpModuleData.setModuleName(xModuleName);
                                                    tmpModuleData.setLanguageNames(xModuleData.getLanguageNames());
                                                    changedSomething = true;
                                                }
                                            }
                                        }
                                    }
                                    // No module with the linked id remains, so the link entry is
                                    // removed instead of being renamed.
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

            if (changedSomething) {
                wData.getUser();
                wData.setCheckinComment("DefaultCommitCommentRemoved");
                // Each BPD appears once in the result under its lowercased name.
                if (changedWorkflowTable.get(wData.getWorkflowName().toLowerCase()) == null) {
                    if (Tracer.isDebugEnabled())
                        {Tracer.debug("renameSystemResourceNameInBWFSwimLaneLinks: add to changedWorkflowTable");}
                    changedWorkflowTable.put(wData.getWorkflowName().toLowerCase(), wData);
                }
                // The BPD is saved immediately with the fixed removal comment key; errors are
                // logged only.
                updateWorkflowDataIgnoreExceptions(context, wData, suParentUserName);
            }
        }
        return changedWorkflowTable;
    }

    /**
     * Keys are lowercased connector names as stored by
     * updateSDExternalSystemOrVRSuiteModulesNoDelete, so lookups ignore case. Returns null for a
     * connector that no system diagram links with resource settings.
     */
    public MapProperty getSCLinkForSystemResource(String technicalSCModuleName) {
        return mySCSystemResources.get(technicalSCModuleName.toLowerCase());
    }

    /**
     * Returns the filtered LookupSettings stored for Complex Lookup Table resources, or null for
     * other resource types and for unlinked connectors.
     */
    public StringProperty getRuleLinkForSystemResource(String technicalSCModuleName) {
        return mySCRules.get(technicalSCModuleName.toLowerCase());
    }

	/**
	 * Rebuilds each system diagram whose partner management links list this TWF, ignoring case, so
	 * key manager entries and URLs follow changes in the TWF. A diagram listing the TWF several
	 * times is rebuilt once.
	 */
	private void updateSystemResourceLinksForTWF(WorkflowData technicalWorkflowData, boolean deleteFlag) {
		// A null workflow gives "", which matches only a link with an empty TWF name.
		String technicalWorkflowName = (technicalWorkflowData != null) ? technicalWorkflowData.getWorkflowName() : "";
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateSystemResourceLinksForTWF(technicalWorkflowName=" + technicalWorkflowName + " ...)");
		}
		
		//remove duplications of system diagrams
		Set<WorkflowData> alreadyRefreshedSystemDiagrams = new HashSet<WorkflowData>();
		//1) Update the link with technical workflow and system resource workflow (=mySystemDiagramsWithTWFPartnerManagementLinks)
		Enumeration<String> systemDiagramKeys = mySystemDiagramsWithTWFPartnerManagementLinks.keys();
		while (systemDiagramKeys.hasMoreElements()) {
			// The rebuild replaces the value of the current key but not the vector already being
			// iterated.
			String systemDiagramName = systemDiagramKeys.nextElement();
			Vector<TWFNameAndPartnerManagementModuleID> linkPMList = mySystemDiagramsWithTWFPartnerManagementLinks.get(systemDiagramName);
			for (TWFNameAndPartnerManagementModuleID twfNameAndPMModuleId : linkPMList) {
				String twfName = twfNameAndPMModuleId.getTwfName();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForTWF: systemDiagramName=" + systemDiagramName + ", twfName=" + twfName);
				}
				if (twfName.equalsIgnoreCase(technicalWorkflowName)) {
					//2) Get the system resource and build the link for it
					WorkflowData systemDiagram = myEngine.getWorkflowData(systemDiagramName);
					//Ignore empty or duplications of system diagrams
					if ( (systemDiagram != null) && (!alreadyRefreshedSystemDiagrams.contains(systemDiagram)) ) {										
						// The rebuild clears and re-registers the whole diagram, not just the
						// entries for this TWF.
						updateSystemResourceLinksForSystemConnectors(systemDiagram,deleteFlag);
						// Remembered by WorkflowData identity to avoid repeating the rebuild for
						// another link of the same diagram.
						alreadyRefreshedSystemDiagrams.add(systemDiagram);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds everything recorded for one system diagram. It clears the connector caches, partner
	 * management links and HTTP URLs, removes the diagram's partner data from the key manager on
	 * the coordinator, and then walks all modules. Communication clouds re-register partner
	 * management data, and external system or VR suite modules re-register connector links when
	 * not deleting. The new lists are stored only when not deleting and not empty.
	 */
	public synchronized void updateSystemResourceLinksForSystemConnectors(WorkflowData systemDiagramWorkflowData, boolean deleteFlag) {
		String systemResourceWorkflowName = systemDiagramWorkflowData.getWorkflowName();
		Vector<WorkflowModuleData> moduleList = systemDiagramWorkflowData.getModuleList();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateSystemResourceLinksForSystemConnectors(systemResourceWorkflowName=" + systemResourceWorkflowName + ", moduleList.size = " + moduleList.size() + ", deleteFlag=" + deleteFlag + " ...)");
		}
		// Clearing first ensures renamed or removed modules leave no stale connector, URL or
		// partner management entries behind.
		removeSystemDiagramRelatedData(systemResourceWorkflowName);
		// Only the coordinator with a key manager keeps partner data, so other nodes skip the key
		// manager steps here and in the cloud handling.
		if (isKeyManagerOnCoordinatorInitialized()) {
			//delete all partner management information from systemResource to technical workflow
			try {
				IBISController.getInstance().getKeyManager().removePartnerManagementForSystemDiagram(systemResourceWorkflowName);
			} catch (VelnonexException ex) {
				Tracer.error("Exception ignored in updateSystemResourceLinksForSystemConnectors ...", ex);					
			}
		}
		try {
			Vector<String> linkModuleList = new Vector<String>();
			Vector<TWFNameAndPartnerManagementModuleID> linkPMList = new Vector<TWFNameAndPartnerManagementModuleID>();
			for (WorkflowModuleData tmpModuleData : moduleList) {
				// Modules are handled in diagram order, and both lists are filled by the
				// per-module helpers.
				updateSystemResourceLinksForSystemConnector(tmpModuleData, systemDiagramWorkflowData, systemResourceWorkflowName, linkModuleList, linkPMList, deleteFlag);
			}  //end iterator moduleList
			// In delete mode the collected lists are discarded, so the diagram has no entries
			// afterwards.
			if (!deleteFlag) {
				if (!linkModuleList.isEmpty()) {
					//overwrite old links
					mySCLinksForSystemResourceWF.put(systemResourceWorkflowName, linkModuleList);
					// Passes the same table back to the setter, so the reference stays unchanged.
					setMySCLinksForSystemResourceWF(mySCLinksForSystemResourceWF);
				} 
				if (!linkPMList.isEmpty()) {
					//overwrite old links
					mySystemDiagramsWithTWFPartnerManagementLinks.put(systemResourceWorkflowName, linkPMList);
				}
			}
		} catch (Exception ex) {
			// Errors are logged only. Entries stored by helpers before the error, such as
			// connector caches and URLs, remain while the lists above are not stored.
			Tracer.error("Exception ignored in updateSystemResourceLinksForSystemConnectors ...", ex);
		}
	}

	/**
	 * Both conditions are needed: the node must be the coordinator and the key manager must exist
	 * before it is asked to update or remove partner data.
	 */
	private boolean isKeyManagerOnCoordinatorInitialized() {
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator() && IBISController.getInstance().keyManagerExists();
	}

	/**
	 * Removes the connector caches for every connector the diagram listed, the diagram's partner
	 * management link list and its HTTP URLs from both URL tables. Connector entries are keyed by
	 * connector name only, so they are removed even if another system diagram also lists that
	 * connector.
	 */
	private void removeSystemDiagramRelatedData(String systemResourceWorkflowName) {
		if (mySCLinksForSystemResourceWF.get(systemResourceWorkflowName) != null) {
			for (String linkedSCName : mySCLinksForSystemResourceWF.get(systemResourceWorkflowName)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForSystemConnectors: delete linkedSCName=" + linkedSCName);
				}
				mySCSystemResources.remove(linkedSCName);
				mySCSystemResourceNames.remove(linkedSCName);
				if (mySCRules.get(linkedSCName) != null) {
					mySCRules.remove(linkedSCName);
				}
			}
			mySCLinksForSystemResourceWF.remove(systemResourceWorkflowName);
		}
		if (mySystemDiagramsWithTWFPartnerManagementLinks.get(systemResourceWorkflowName) != null) {
			mySystemDiagramsWithTWFPartnerManagementLinks.remove(systemResourceWorkflowName);
		}
		//Remove old HTTP URL links for partner management of this system diagram
		if (myPartnerManagementHTTPURLLinks.get(systemResourceWorkflowName) != null) {
			// The per-diagram list is how URLs are found for removal from the static table,
			// because that table is keyed by URL.
			for (String httpURL : myPartnerManagementHTTPURLLinks.get(systemResourceWorkflowName)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForSystemConnectors: delete httpURL for partner management=" + httpURL);
				}
				myHTTPURLLinksFromPartnerManagement.remove(httpURL);		
			}
			myPartnerManagementHTTPURLLinks.remove(systemResourceWorkflowName);
		}		 				
	}

	/**
	 * Communication clouds are processed in both modes so the key manager entries can be removed.
	 * Connector links are registered only when not deleting.
	 */
	private void updateSystemResourceLinksForSystemConnector(WorkflowModuleData moduleData, 
															 WorkflowData systemDiagramWorkflowData, 
															 String systemResourceWorkflowName, Vector<String> linkModuleList, 
															 Vector<TWFNameAndPartnerManagementModuleID> linkPMList, 
															 boolean deleteFlag) throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("updateSystemResourceLinksForSystemConnectors: moduleName=" + moduleData.getModuleName() + ", moduleType=" + moduleData.getWorkflowModuleType());
		}
		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdCommunicationCloud")) {
			updateSystemResourceLinksForSDCommunicationCloudModule(moduleData, systemDiagramWorkflowData, systemResourceWorkflowName, linkPMList, deleteFlag);
		}
		if (!deleteFlag) {
			updateSDExternalSystemOrVRSuiteModulesNoDelete(moduleData, linkModuleList);
		}
	}

	/**
	 * For each connector named in the module's ResourcesLinked list, this records the lowercased
	 * name for the diagram, caches the module's ResourceSettings and module name, and, for Complex
	 * Lookup Table resources, caches LookupSettings reduced to the rules listed for that
	 * connector. Modules of other types and modules without a property handler add nothing.
	 */
	private void updateSDExternalSystemOrVRSuiteModulesNoDelete(WorkflowModuleData moduleData, Vector<String> linkModuleList) {
		if (!isSystemDiagramExternalSystemOrVRSuiteModuleType(moduleData.getWorkflowModuleType())) {
			return;
		}
		IBISPropertyHandler wfModulePH = moduleData.getWFModulePropertyHandler();
		if (wfModulePH == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("wfModulePH == null");
			}
			return;
		}
		MapProperty resourceSettingsProperty = (MapProperty) wfModulePH.get("ResourceSettings");
		ListProperty resourcesLinkedProperty = (ListProperty) wfModulePH.get("ResourcesLinked");
		MapProperty rulesProperty = (MapProperty) wfModulePH.get("Rules");
		if (resourcesLinkedProperty != null) {
			for (int cnt = 0; cnt < resourcesLinkedProperty.size(); cnt++) {
				IBISProperty property = resourcesLinkedProperty.get(cnt);
				String linkedSCName = property.getStringValue();
				if (linkedSCName != null) {
					// Lowercasing makes every cache key case-insensitive; the getters lowercase
					// their argument the same way.
					linkedSCName = linkedSCName.toLowerCase();
					if (Tracer.isDebugEnabled()) {
						Tracer.debug(cnt + ".) found linkedSCName=" + linkedSCName);
					}
					// Duplicates are possible when several modules link the same connector; the
					// list is only used for membership checks.
					linkModuleList.add(linkedSCName);
					// Every connector linked from this module gets the same resource settings
					// object; none is stored when it is missing.
					if (resourceSettingsProperty != null)
						mySCSystemResources.put(linkedSCName, resourceSettingsProperty);
					// A later module linking the same connector overwrites the recorded resource
					// name and settings.
					mySCSystemResourceNames.put(linkedSCName, moduleData.getModuleName());
					// ResourceType is compared ignoring case, and the rules step runs only for
					// Complex Lookup Table resources.
					if (wfModulePH.getProperty("ResourceType").equalsIgnoreCase("Complex Lookup Table")) {
						// The Rules map is keyed by the connector name as written in
						// ResourcesLinked, not lowercased, and lists the rule names this resource
						// uses.
						ArrayList list = setRuleList(((ListProperty) rulesProperty.get(property.getStringValue())).getListValue());
						// The lookup table model is built from the connector module's stored
						// properties, loaded under the lowercased name.
						ComplexLookupTableModel model = new ComplexLookupTableModel(IBISWorkflowEngine.getAACModelDataFacade().getModuleProperties(new ModuleName(linkedSCName)));
						List<ProcessingRule> rulelist = model.getProcessingRuleList();
						List<ProcessingRule> newRuleList = new ArrayList<ProcessingRule>();
						// Keeps the model's rules whose names appear in the list, in the model's
						// order. Example: model rules r1, r2, r3 with list [r1, r3] keep r1 and
						// r3.
						for (ProcessingRule rule : rulelist) {
							if (list.contains(rule.getName())) {
								newRuleList.add(rule);
							}
						}
						model.setProcessingRuleList(newRuleList);
						// The reduced rule set is serialised back through the model, and its
						// LookupSettings entry is cached for getRuleLinkForSystemResource.
						mySCRules.put(linkedSCName, (StringProperty) model.toPropertyHandler().get("LookupSettings"));

					}
				} //end if	
				else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("linkedSCName == null");
					}
				} //end else
			} //end for all settings
		}//end resourcesLinkedProperty != null
		//Debugging aspects
		if (Tracer.isDebugEnabled() && (resourceSettingsProperty != null) ) {
			// Dumps the resource settings only at debug level; password values are masked before
			// they are written.
			List<String> settingsList = resourceSettingsProperty.getPropertyNames();
			for (int cnt = 0; cnt < settingsList.size(); cnt++) {
				String propertyName = settingsList.get(cnt);
				IBISProperty property = resourceSettingsProperty.get(propertyName);
				String propertyValue = property.getStringValue();
				//mask password
				if (property instanceof PasswordProperty) {
					propertyValue = StringUtil.getPasswordFormatForTrace(propertyValue);
				}
				Tracer.debug(cnt + ".)found propertyName=" + propertyName + ", propertyValue=" + propertyValue);
			}
		}	
	}

	/**
	 * Turns a list of properties into their raw values. The result is used with contains against
	 * rule names, so the values must be strings equal to those names.
	 */
	private ArrayList setRuleList(LinkedList<IBISProperty> listValue) {
		ArrayList list = new ArrayList();
		for(int i = 0; i<listValue.size();i++){
			list.add(listValue.get(i).getValue());
		}
		return list;
	}

	/**
	 * Reads the PartnerManagementSettings of one communication cloud. In the ReferencableTWFs
	 * layout, TWF links carry ids, and each partner's Fields and ReferencedTWFs entries refer to
	 * them; each resolved partner updates or removes a key manager entry. In the TWFLink layout, a
	 * single TWF link has partners with Id and Protocol attributes. Both layouts register HTTP
	 * URLs for HTTP-type plugins. Both blocks run when both are present.
	 */
	private void updateSystemResourceLinksForSDCommunicationCloudModule(WorkflowModuleData tmpModuleData, WorkflowData systemDiagramWorkflowData, String systemResourceWorkflowName, Vector<TWFNameAndPartnerManagementModuleID> linkPMList, boolean deleteFlag) throws Exception {
		String moduleName = tmpModuleData.getModuleName();
		IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
		if (wfModulePH == null) {
			return;
		}
		// A cloud without partner management settings contributes nothing.
		MapProperty pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
		if (pMProperties == null) {
			return;
		}

		ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");				
		if (referencableTWFs != null) {
			//keyed by the id of the referencable TWF
			Hashtable<String, TWFNameAndPartnerManagementModuleID> referencableTWFsList = new Hashtable<String, TWFNameAndPartnerManagementModuleID>(); 
			for (IBISProperty property: referencableTWFs.getListValue()) {
				// The id attribute is the key that partners' referencableTWFId attributes point
				// to; the property name is the TWF name.
				String twfKeyId = property.getAttribute("id");
				String twfName = property.getName();
				String pMModuleId = property.getAttribute("moduleId");
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);
				}
				final TWFNameAndPartnerManagementModuleID twfNameAndPMModuleId = new TWFNameAndPartnerManagementModuleID(twfName, pMModuleId);
				// Each referencable TWF is added even in delete mode. The caller stores the list
				// only when not deleting.
				linkPMList.add(twfNameAndPMModuleId);
				referencableTWFsList.put(twfKeyId, twfNameAndPMModuleId);
			}
			ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
			if (partnersProperty != null) {
				for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
					IBISProperty mp = partnersProperty.get(ppCounter);
					if ( (mp != null) && ("Partner".equals(mp.getName())) ) {
						MapProperty partnerMap = (MapProperty) mp;
						MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
						if ((fieldsMap == null) && (Tracer.isDebugEnabled())) {
							Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: fieldsMap == null");
						}
						// Partners without Fields get null id and name and therefore never reach
						// the key manager step below.
						String foundId = (fieldsMap != null) ? fieldsMap.getStringPropertyValue("Id", null) : null;
						String foundName = (fieldsMap != null) ? fieldsMap.getStringPropertyValue("Name", null) : null;

						ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
						if (referenceTWFs != null) {
							for (int rtwfCounter = 0;rtwfCounter < referenceTWFs.size(); rtwfCounter++) {
								IBISProperty rtwf = referenceTWFs.get(rtwfCounter);
								if ( (rtwf != null) && ("ReferencedTWF".equals(rtwf.getName())) ) {
									MapProperty referencedTWF = (MapProperty) rtwf;
									String foundProtocol = referencedTWF.getAttribute("protocol");
									if (Tracer.isDebugEnabled()) {
										Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: foundProtocol=" + foundProtocol);
									}
									// The protocol table is loaded lazily. A protocol missing from
									// the configuration triggers a reload each time it is met.
									if (protocolPartnerManagementDefinitions.get(foundProtocol) == null) {
										initializeProtocolPartnerManagementDefinition();
									}
									String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
									// "" keeps the plugin name comparisons below safe for
									// protocols without a plugin mapping.
									if (foundPluginName == null) {
										foundPluginName = "";
									}	

									// Only these three plugins carry an HTTP ServerName that
									// inbound URLs are resolved against; in delete mode no URLs
									// are registered.
									if (!deleteFlag && ( (foundPluginName.equalsIgnoreCase("HTTP Connector")) || (foundPluginName.equalsIgnoreCase("AS2 Connector")) || (foundPluginName.equalsIgnoreCase("RosettaNet HTTPS Connector"))) ) {
										// The ReferencedTWF map is passed because its
										// ProtocolSettings child holds the ServerName.
										updatePMHttpUrlLinksFromProtocolSettings(systemResourceWorkflowName, foundId, referencedTWF, foundProtocol, foundPluginName);
									}
									String twfRefId = referencedTWF.getAttribute("referencableTWFId");
									// The key manager entry needs the partner id, the partner name
									// and the TWF reference.
									if ((foundId != null) && (foundName != null) && (twfRefId != null)) {
										// An unknown reference id leaves the TWF name and module
										// id null for the key and the inbound check.
										TWFNameAndPartnerManagementModuleID twfNameAndPMModuleId = referencableTWFsList.get(twfRefId);
										String twfName = (twfNameAndPMModuleId != null) ? twfNameAndPMModuleId.getTwfName(): null;										
										String pMModuleId = (twfNameAndPMModuleId != null) ? twfNameAndPMModuleId.getPMModuleId(): null;										
										// Copies the ProtocolSettings entries into a fresh handler
										// so the key manager receives them detached from the map
										// structure.
										IBISPropertyHandler ph = new IBISPropertyHandler();
										MapProperty protocolSettings = (MapProperty) referencedTWF.get("ProtocolSettings");
										if (protocolSettings != null) {
											for (IBISProperty p : protocolSettings.getPropertyArray()) {
												ph.setProperty(p);
											}
										}
										//We have all information for update the key manager
										if (Tracer.isDebugEnabled()) {
											Tracer.debug("updateSystemResourceLinksForSDCommunicationCloudModule: update KeyManager ...");
										}
										// The active tag of the cloud module, looked up by
										// lowercased module name, is stored with the partner data.
										String tag = myEngine.getActiveModuleTag(tmpModuleData.getModuleName().toLowerCase());
										PartnerManagementModuleKey partnerManagementModuleKey = new PartnerManagementModuleKey(moduleName, foundId, systemResourceWorkflowName, twfName);
										PartnerManagementData pmData = new PartnerManagementData(partnerManagementModuleKey, foundName, foundPluginName, ph, tmpModuleData, systemDiagramWorkflowData, tag);
										// Inbound and outbound are complementary: a module that is
										// not found or not typed inbound counts as outbound.
										final boolean isInboundType = isPartnerManagementInboundTypeInTWF(myEngine.getWorkflowData(twfName), pMModuleId);
										pmData.setInboundType(isInboundType);	
										pmData.setOutboundType(!isInboundType);	
										if (isKeyManagerOnCoordinatorInitialized()) {
											if (!deleteFlag) {
												IBISController.getInstance().getKeyManager().updatePartnerManagement(pmData);
											} else {
												IBISController.getInstance().getKeyManager().removePartnerManagement(pmData);
											}
										} //end isKeyManagerOnCoordinatorInitialized
									} //end foundId != null && foundName != null && twfRefId != null
								} //end rtwf != null && ReferencedTWF
							} //end iteration over ListProperty referenceTWFs
						}//end referenceTWFs != null						
					}//end mp != null && Partner
				} //end for
			} //end partnersProperty != null
		} //end referencableTWFs != null				
				
		//Handle modules with a single TWF link
		MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink"); 
		// The single TWF link is registered only when not deleting and needs both Name and
		// ModuleId entries.
		if (!deleteFlag && (twfLinkProperties != null)) {
			String twfName = twfLinkProperties.get("Name").getStringValue();
			String pMModuleId = twfLinkProperties.get("ModuleId").getStringValue();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("updateSystemResourceLinksForSystemConnectors: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);
			}
			linkPMList.add(new TWFNameAndPartnerManagementModuleID(twfName, pMModuleId));
			ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
			if (partnersProperty == null) {
				// Returning is fine here because the partner loop is the last step for this cloud.
				return;
			}
			for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
				IBISProperty partnerProp = partnersProperty.get(ppCounter);
				if ( (partnerProp != null) && ("Partner".equals(partnerProp.getName())) ) {
					MapProperty partnerMap = (MapProperty) partnerProp;
					// In this layout Id and Protocol are attributes of the Partner map itself, not
					// entries of a Fields map.
					String foundId = partnerMap.getAttribute("Id");
					String foundProtocol = partnerMap.getAttribute("Protocol");
					if (protocolPartnerManagementDefinitions.get(foundProtocol) == null) {
						initializeProtocolPartnerManagementDefinition();
					}
					String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
					if (foundPluginName == null) {
						foundPluginName = "";
					}	
					if ( foundPluginName.equalsIgnoreCase("HTTP Connector") || foundPluginName.equalsIgnoreCase("AS2 Connector") || foundPluginName.equalsIgnoreCase("RosettaNet HTTPS Connector") ) {
						// The partner map is passed because in this layout ProtocolSettings hangs
						// directly under the partner.
						updatePMHttpUrlLinksFromProtocolSettings(systemResourceWorkflowName, foundId, partnerMap, foundProtocol, foundPluginName);
					}													
				}//end if partnerProp != null
			} //end iteration loop
		}	//end propertyLink TWFLink found	
	} //end updateSystemResourceLinksForSDCommunicationCloudModule

   /**
    * Registers every ProtocolSettings entry named ServerName, ignoring case, both in the
    * per-diagram list used for later removal and in the static URL table used by
    * refreshPropertiesFromPartnerManagementConfig. A URL already registered by another diagram is
    * taken over by this one, because Hashtable.put replaces the value.
    */
   private void updatePMHttpUrlLinksFromProtocolSettings(String systemResourceWorkflowName, String foundId, MapProperty protocolSettingsMap,
         String foundProtocol, String foundPluginName)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("updateSystemResourceLinksForSystemConnectors: " + "foundId=" + foundId + ", foundProtocol=" + foundProtocol
               + ", foundPluginName=" + foundPluginName);

      // Without ProtocolSettings there is no ServerName, so nothing is registered.
      MapProperty map = (MapProperty) protocolSettingsMap.get("ProtocolSettings");
      if (map == null)
         return;

      for (String propertyNameTmp : map.getPropertyNames())
      {
         if (propertyNameTmp.equalsIgnoreCase("ServerName"))
         {
            IBISProperty p = map.get(propertyNameTmp);
            String httpServerURL = p.getStringValue();
            if (Tracer.isDebugEnabled())
               Tracer.debug("Found httpServerURL=" + httpServerURL);

            Vector<String> httpURLs = myPartnerManagementHTTPURLLinks.get(systemResourceWorkflowName);
            if (httpURLs == null)
               httpURLs = new Vector<String>();
            // The same URL can be added twice for one diagram; removal just removes it from the
            // static table again.
            httpURLs.add(httpServerURL);
            myPartnerManagementHTTPURLLinks.put(systemResourceWorkflowName, httpURLs);

            // Hashtable rejects null keys and values, so a ServerName without a value throws here,
            // and the exception is logged by updateSystemResourceLinksForSystemConnectors.
            myHTTPURLLinksFromPartnerManagement.put(httpServerURL, systemResourceWorkflowName);
         }
      }
   }

   /**
    * Removes a deleted system connector from every system diagram that lists it, ignoring case. In
    * each such diagram, the matching ResourcesLinked entry and its Complex Lookup Table rules
    * entry are removed from the external system or VR suite modules, and the remaining links are
    * re-registered. The connector's cache entries are dropped and the diagram is saved. Errors for
    * one diagram are logged at debug level, and the scan continues.
    */
   public synchronized void removeSystemResourceLinksForSystemConnectors(String suParentUserName, String parmModuleName,
         ModelChangeContext context)
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("removeSystemResourceLinksForSystemConnectors(moduleName=" + parmModuleName + ")");

      // mySCLinksForSystemResourceWF
      Enumeration<String> systemResourceWFKeys = mySCLinksForSystemResourceWF.keys();
      while (systemResourceWFKeys.hasMoreElements())
      {
         String workflowName = systemResourceWFKeys.nextElement();
         // The vector read here stays the one being iterated even when the table entry is replaced
         // below.
         Vector<String> linkModuleListRead = mySCLinksForSystemResourceWF.get(workflowName);
         for (int mCntR = 0; mCntR < linkModuleListRead.size(); ++mCntR)
         {
            String moduleNameR = linkModuleListRead.elementAt(mCntR);
            if (Tracer.isDebugEnabled())
               Tracer.debug("systemResourceWF=" + workflowName + ": " + mCntR + ".) linkedSCName=" + moduleNameR);
            if (moduleNameR.equalsIgnoreCase(parmModuleName))
            {
               try
               {
                  WorkflowData workflowData = myEngine.getWorkflowData(workflowName);
                  if (workflowData != null)
                  {
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("systemResourceWorkflow found for user=" + workflowData.getUser());

                     Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
                     // Rebuilt from the modules, so afterwards the table lists only the links that
                     // survive this removal.
                     Vector<String> linkModuleList = new Vector<String>();
                     for (int mCnt = 0; mCnt < moduleList.size(); ++mCnt)
                     {
                        WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
                        String moduleName = tmpModuleData.getModuleName();
                        String moduleType = tmpModuleData.getWorkflowModuleType();
                        if (Tracer.isDebugEnabled())
                           Tracer.debug(mCnt + ".) moduleName=" + moduleName + ", moduleType=" + moduleType);
                        if (isSystemDiagramExternalSystemOrVRSuiteModuleType(moduleType))
                        {
                           IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
                           if (wfModulePH != null)
                           {
                              MapProperty resourceSettingsProperty = (MapProperty) wfModulePH
                                    .get("ResourceSettings");
                              ListProperty resourcesLinkedProperty = (ListProperty) wfModulePH
                                    .get("ResourcesLinked");
                              if (resourcesLinkedProperty != null)
                              {
                                 // Only the last matching index per module is removed, after the
                                 // loop, so indices stay valid during the scan.
                                 int deleteIndex = -1;

                                 int cnt = 0;
                                 while (cnt < resourcesLinkedProperty.size())
                                 {
                                    IBISProperty property = resourcesLinkedProperty.get(cnt);
                                    String linkedSCName = property.getStringValue();
                                    if (linkedSCName != null)
                                    {
                                       linkedSCName = linkedSCName.toLowerCase();
                                       if (Tracer.isDebugEnabled())
                                          Tracer.debug((cnt + ".) found linkedSCName=" + linkedSCName));
                                       if (linkedSCName.equalsIgnoreCase(parmModuleName))
                                       {
                                          // delete this entry ...
                                          deleteIndex = cnt;

                                          MapProperty rulesProperty = (MapProperty) wfModulePH
                                                .get("Rules");
                                          // The resource type is compared exactly here, and rules
                                          // are removed only for Complex Lookup Table resources.
                                          if (wfModulePH.get("ResourceType").getValue()
                                                .equals("Complex Lookup Table"))
                                          {
                                             if (rulesProperty != null)
                                             {
                                                // The rules map is keyed by connector name as given
                                                // by the caller. The module's Rules property is
                                                // replaced with a map without that key.
                                                Map<String, List> rulesMap = rulesProperty.toMap();
                                                if (rulesMap != null)
                                                {
                                                   if (rulesMap.containsKey(parmModuleName))
                                                   {
                                                      rulesMap.remove(parmModuleName);
                                                      wfModulePH.setProperty(MapProperty.valueOf("Rules",
                                                            rulesMap));
                                                   }
                                                }
                                             }
                                          }

                                          if (Tracer.isDebugEnabled())
                                             Tracer.debug("Delete Link for " + linkedSCName);
                                       } else
                                       {
                                          // keep the remaining links ...
                                          linkModuleList.add(linkedSCName);
                                          // Surviving links refresh the name-to-settings and
                                          // name-to-module caches from the current module data;
                                          // no settings are stored when they are missing.
                                          if (resourceSettingsProperty != null)
                                             mySCSystemResources.put(linkedSCName, resourceSettingsProperty);
                                          mySCSystemResourceNames.put(linkedSCName, moduleName);
                                       }
                                    } else
                                    {
                                       if (Tracer.isDebugEnabled())
                                          Tracer.debug("linkedSCName == null");
                                    }
                                    ++cnt;
                                 }
                                 // Removing after the scan keeps the loop's index arithmetic
                                 // valid.
                                 if (deleteIndex != -1)
                                    resourcesLinkedProperty.removeProperty(deleteIndex);
                              }
                           } else
                           {
                              if (Tracer.isDebugEnabled())
                                 Tracer.debug("wfModulePH == null");
                           }
                        }
                     } // end moduleList (workflow modules) ...

                     // When no links remain, the workflow's entry in
                     // mySCLinksForSystemResourceWF is removed instead of storing an empty list.
                     if (!linkModuleList.isEmpty())
                     {
                        // Only diagrams with remaining links keep an entry; otherwise the entry is
                        // removed so lookups see no link.
                        mySCLinksForSystemResourceWF.put(workflowName, linkModuleList);
                        setMySCLinksForSystemResourceWF(mySCLinksForSystemResourceWF);
                     } else
                     {
                        mySCLinksForSystemResourceWF.remove(workflowName);
                     }
                     // Cache keys are lowercase, so the parameter is lowercased for the removals.
                     mySCSystemResources.remove(parmModuleName.toLowerCase());
                     mySCSystemResourceNames.remove(parmModuleName.toLowerCase());
                     mySCRules.remove(parmModuleName.toLowerCase());
                     workflowData.setCheckinComment("DefaultCommitCommentRemoved");

                     // Unlike other save paths, this call lets errors reach the catch below, which
                     // logs them at debug level.
                     updateWorkflowData(context, workflowData, suParentUserName);
                  } else
                  {
                     Tracer.debug("removeSystemResourceLinksForSystemConnectors: " + "workflow " + workflowName
                           + " not found in server");
                  }
               } catch (Exception ex)
               {
                  Tracer.debug("removeSystemResourceLinksForSystemConnectors: " + "exception ignored ... ", ex);
               }
            }
         } // end for ...
      } // end while ...

      if (Tracer.isDebugEnabled())
         Tracer.debug("removeSystemResourceLinksForSystemConnectors returned OK");
   }

   public synchronized Set<String> processPartnerManagementLinkInbound(WorkflowData workflowData, String parmModuleName, String parmModuleId,
         String pluginName, IBISPropertyHandler modulePH, IBISPropertyHandler workflowSystemProperties,
         Set<String> alreadyProcessedPartnerIds, Hashtable<String, Element> loopModuleInputList, long schedulingLoopCnt)
   {
      // Finds the partner management loops that feed the given connector module and maps the first
      // unprocessed partner of each into the workflow variables through processPMLink. It returns
      // the other matching partner ids still to be processed. The loop analysis is cached in the
      // caller's loopModuleInputList, so the caller pays for it once.
      String technicalWFName = workflowData.getWorkflowName();

      if (Tracer.isDebugEnabled())
         Tracer.debug("processPartnerManagementLinkInbound(technicalWFName=" + technicalWFName + ", systemConnectorModuleName="
               + parmModuleName + ", systemConnectorModuleId=" + parmModuleId + ", schedulingLoopCnt=" + schedulingLoopCnt + " ...)");
      // Workflows without frames yield an empty to-do set immediately.
      if (workflowData.getFramesSize() == 0)
      {
         return new HashSet<String>();
      }

      // all partnerIds that haven't been processed at any other time ...
      Set<String> toDoListOfPartnerIds = new HashSet<String>();

      // analyze the loop modules only if the caller has not done so yet
      if (loopModuleInputList.isEmpty())
      {
         WorkflowFrameModulesContainer workflowFrameModulesContainer = new WorkflowFrameModulesContainer();
         IBISWorkflowEngineHelper.analyzeLoopModuleList(workflowFrameModulesContainer, workflowData);
         // The caller's table is filled in place, so the next call with the same table skips the
         // analysis.
         loopModuleInputList.putAll(workflowFrameModulesContainer.getLoopModuleInputList());
      }

      if (!loopModuleInputList.isEmpty())
      {
         Enumeration<String> keys = loopModuleInputList.keys();
         while (keys.hasMoreElements())
         {
            String partnerManagementModuleId = keys.nextElement();
            if (Tracer.isDebugEnabled())
               Tracer.debug("processPartnerManagementLinkInbound: " + "process partnerManagementModuleId=" + partnerManagementModuleId);
            Element loopWorkflowModuleElement = loopModuleInputList.get(partnerManagementModuleId);
            if (loopWorkflowModuleElement != null)
            {
               // Only loop modules typed PartnerManagement, ignoring case, are considered; other
               // loops are skipped.
               String loopType = loopWorkflowModuleElement.attributeValue("moduleType");
               if ((loopType != null) && loopType.equalsIgnoreCase("PartnerManagement"))
               {
                  // The loop's Connection children name the modules it leads to; the connector
                  // must be one of them.
                  List<Element> loopOutputModules = loopWorkflowModuleElement.elements("Connection");
                  for (Element element : loopOutputModules)
                  {
                     String moduleOutIdTmp = "moduleOutId";
                     String foundModuleId = element.attributeValue(moduleOutIdTmp);
                     if (Tracer.isDebugEnabled())
                        Tracer.debug("processPartnerManagementLinkInbound: " + "foundModuleId=" + foundModuleId);
                     // The connector is matched by module id ignoring case, so only loops feeding
                     // this connector are mapped.
                     if (foundModuleId.equalsIgnoreCase(parmModuleId))
                     {
                        if (Tracer.isDebugEnabled())
                           Tracer.debug("processPartnerManagementLinkInbound: process foundModuleId");

                        // read PM linked systems ...
                        try
                        {
                           // An VelnonexException from one partner management module is logged and
                           // skipped, so the returned set may hold the IDs of the other modules
                           // only.
                           processPMLink(null, technicalWFName, workflowData, partnerManagementModuleId, loopModuleInputList,
                                 workflowSystemProperties, false, modulePH, pluginName,
                                 alreadyProcessedPartnerIds, toDoListOfPartnerIds, schedulingLoopCnt);
                        } catch (VelnonexException ex)
                        {
                           if (Tracer.isDebugEnabled())
                              Tracer.debug("processPMLink: error during partnerId reading ignored ...", ex);
                        }
                     }
                  }
               } else
               {
                  if (Tracer.isDebugEnabled())
                     Tracer.debug("processPartnerManagementLinkInbound: " + "loopType invalid ...");
               }
            } else
            {
               if (Tracer.isDebugEnabled())
                  Tracer.debug("processPartnerManagementLinkInbound: " + "domNode == null");
            }
         }
      }
      return toDoListOfPartnerIds;
   }

   public synchronized void processPartnerManagementLinkOutbound(InputStream[] inputMessages, String technicalWFName,
         WorkflowData workflowData, String partnerManagementModuleId, Hashtable<String, Element> loopModuleInputList,
         IBISPropertyHandler workflowSystemProperties) throws VelnonexException
   {
      if (Tracer.isDebugEnabled())
         Tracer.debug("processPartnerManagementLinkOutbound(technicalWFName=" + technicalWFName + ", partnerManagementModuleId="
               + partnerManagementModuleId + " ...)");
      // Runs the outbound branch with loop count 1 and no inbound data; any configuration error
      // propagates to the caller as VelnonexException.
      processPMLink(inputMessages, technicalWFName, workflowData, partnerManagementModuleId, loopModuleInputList, workflowSystemProperties, true,
            null, null, null, null, 1L);
   }

  /**
   * This private help method sets the partner based settings as workflow variables for
   * a partner manager determined workflow.
   *
   * @param technicalWFName          the main workflow technical workflow name of the determined partner manager workflow
   * @param workflowData             the workflow data of the determined partner manager workflow
   * @param partnerManagementModuleId the partner manager module id in this workflow
   * @param loopModuleInputList      workflow module elements by module id
   * @param workflowSystemProperties System properties
   * @param inboundPluginName        inbound plugin name
   * @param inboundModulePH          properties if inbound
   * @param outbound the given flag is true if the technical workflow with run mode "Outbound" should be mapped
   * @param alreadyProcessedPartnerIds an already existing working list of partner ids (can become extended by private method)
   * @param toDoListOfPartnerIds an already existing working list of partner ids (can become extended by private method)
   * @param schedulingLoopCnt the number of already made loops. Important for inbound partner detection
   *
   * @throws VelnonexException         1) if no Partner management configuration exists
   *                                 2) if no partner specific link between system diagram and technical workflow exist
   */
  private void processPMLink(final InputStream[] inputMessages, final String technicalWFName, final WorkflowData workflowData, final String partnerManagementModuleId,
                             final Hashtable<String, Element> loopModuleInputList, final IBISPropertyHandler workflowSystemProperties, final boolean outbound,
          final IBISPropertyHandler inboundModulePH, final String inboundPluginName, final Set<String> alreadyProcessedPartnerIds, final Set<String> toDoListOfPartnerIds,
                             final long schedulingLoopCnt) throws VelnonexException {


    if (Tracer.isDebugEnabled())    {
      Tracer.debug("processPMLink(technicalWFName=" + technicalWFName + ", partnerManagementModuleId=" + partnerManagementModuleId + ", inboundPluginName=" +
              inboundPluginName + ", outbound=" + outbound + " ...)");
    }


    // If workflow has an inbound protocol
    if (outbound == false && inboundPluginName != null)    {
      // get the inbound partner protocol plugin name for detection
        if (protocolPartnerManagementDefinitions.get(inboundPluginName) == null) {
            // we have to initialize the protocolPartnerManagementDefinitions-Hashtable
            initializeProtocolPartnerManagementDefinition();
        }
    }

    // Two flags decide the outcome: no cached link between this TWF loop and any system diagram
    // throws MissingPartnerMConfigurationSD, and a link without any mapped partner throws
    // MissingPartnerMConfigurationIdNotFound.
    boolean systemDiagramLinkFound = false;
    boolean partnerIdInConfigurationFound = false;
    // The outbound partner id is read from the loop's configuration below; inbound runs keep it
    // empty.
    String partnerId = "";

    // get all system diagram names in memory
    final Enumeration<String> systemDiagramKeys = mySystemDiagramsWithTWFPartnerManagementLinks.keys();
    // first search the system diagram with the corresponding link (first search parameter)
    while (systemDiagramKeys.hasMoreElements()) {
      final String systemDiagramName = systemDiagramKeys.nextElement();

      // Vector<TWFNameAndPartnerManagementModuleID> -> get the workflow links from the corresponding systemDiagramName
      final Vector<TWFNameAndPartnerManagementModuleID> linkPMList = mySystemDiagramsWithTWFPartnerManagementLinks.get(systemDiagramName);
      // The cached links come from updateSystemResourceLinksForSDCommunicationCloudModule, so a
      // system diagram that has not been refreshed is not seen here.
      for (TWFNameAndPartnerManagementModuleID twfNameAndPartnerManagementModuleID : linkPMList) {
        final String twfName = twfNameAndPartnerManagementModuleID.getTwfName();
        final String pMModuleId = twfNameAndPartnerManagementModuleID.getPMModuleId();

        if (Tracer.isDebugEnabled())    {
          Tracer.debug("processPMLink: systemDiagramName=" + systemDiagramName + ", twfName=" + twfName + ", pmModuleId=" + pMModuleId);
        }

        // if we have an exists link between the system diagram and the given technical workflow
        if (technicalWFName.equalsIgnoreCase(twfName) && pMModuleId.equalsIgnoreCase(partnerManagementModuleId))  {
          // Set before the checks below, so a later return or exception still counts as a found
          // link.
          systemDiagramLinkFound = true;
          // we have found the corresponding link between workflow and system diagram for the partner management settings
          if (Tracer.isDebugEnabled())    {
            Tracer.debug("processPMLink: PartnerManagementLink exists in " + systemDiagramName);
          }

          // get workflow module element from inputList for this partnerMengementId
          final Element pmWorkflowModuleElement = loopModuleInputList.get(partnerManagementModuleId) ;
          // Returns quietly without mapping anything and without the exceptions at the end.
          if (pmWorkflowModuleElement == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: pmWorkflowModuleElement == null, return ...");
            }
            // return if no module Element exists
            return;
          }

          // parseProperties never returns null, so twfPH stays null only when the loop element has
          // no Properties child.
          IBISPropertyHandler twfPH = null ;
          final Element propertiesElement = pmWorkflowModuleElement.element("Properties");
          if (propertiesElement != null) {
            twfPH = IBISWorkflowEngineLinks.parseProperties(propertiesElement);
          }

          if (twfPH == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: twfPH == null, return ...");
            }
            // this config will cause a complete abort
            throw new VelnonexException("MissingPartnerMConfigurationId");
          }

          // search the PartnerManagementConfiguration property inside the module properties map
          final MapProperty twfPMProperty = (MapProperty) twfPH.get("PartnerManagementConfiguration");
          if (twfPMProperty == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: twfPMProperty == null, return ...");
            }
            // this config will cause a complete abort
            throw new VelnonexException("MissingPartnerMConfigurationId");
          }

          String typePM = twfPMProperty.get("Type").getStringValue();

          // Outbound runs need the partner id up front. ID has the form V@@@name, naming a
          // workflow variable, or D@@@xpath, evaluated on the input message. Example:
          // "V@@@OrderPartner" reads the variable OrderPartner.
          if (outbound) {
            final String IDPM = twfPMProperty.get("ID").getStringValue();

            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: typePM=" + typePM + ", IDPM=" + IDPM);
            }

            // Without an ID or without "@@@", partnerId stays empty and the check below throws.
            if (IDPM != null) {
              int indexId = IDPM.indexOf("@@@");
              if (indexId != -1) {
                // The condition is everything after the first "@@@".
                final String condition = IDPM.substring(indexId + 3 , IDPM.length());

                if (StringUtil.isNotSet(condition)) {
                  // this config will cause a complete abort
                  throw new VelnonexException("MissingPartnerMConfigurationId");
                } else {

                  // we have 2 options : V -> Variable, D -> Data

                  // if definition type is Variable
                  if (IDPM.startsWith("V@@@")) {
                    // A missing variable yields null, which the check below rejects.
                    partnerId = workflowSystemProperties.getProperty(condition);
                  } else
                    // if definition type is Data
                    if (IDPM.startsWith("D@@@")) {
                      // XPath errors are only traced. partnerId then stays empty, and the check
                      // below throws MissingPartnerMConfigurationId instead.
                      try {
                        // should throw an error of no partnerId can be detected from the calling workflow
                        partnerId = executeComplexConditionDataStreamXPath(condition, twfPH, inputMessages, workflowData.getXPathVersion());
                      } catch (VelnonexException ex) {
                        if (Tracer.isDebugEnabled()) {
                          Tracer.debug("processPMLink: error during partnerId reading ignored ...", ex);
                        }
                      }
                    } else {
                      // this config will cause a complete abort
                      throw new VelnonexException("MissingPartnerMConfigurationId");
                    }
                }
              }
            }

            // The partner id must be set before partners are searched. ISPartnerId is stored at
            // once, so doVariableMappingForPartnerManagement leaves it alone for outbound runs.
            if (StringUtil.isSet(partnerId) == false) {
              // this config will cause a complete abort
              throw new VelnonexException("MissingPartnerMConfigurationId");
            } else {
              // partner id was found now. Set it for later reuse
              workflowSystemProperties.setProperty("ISPartnerId", partnerId);
            }
          }


          // get the workflow data for this workflow of the given systemDiagramName

          final WorkflowData systemDiagramWFData = myEngine.getWorkflowData(systemDiagramName);
          // A linked system diagram the engine no longer knows ends the run quietly, without the
          // exceptions at the end.
          if (systemDiagramWFData == null) {
            if (Tracer.isDebugEnabled())    {
              Tracer.debug("processPMLink: systemDiagramWFData == null, return ...");
            }

            // return if no data exists
            return;
          }

          // read all properties of the SDCC (SD Communicationcloud)
          final List<MapProperty> pMPropertiesList = getPartnerManagementSettingsFromSDCommunicationCloudModules(systemDiagramWFData);
          // Every cloud of the diagram is searched, not only the one that produced the cached
          // link, so a matching link in any cloud counts.
          for (MapProperty pMProperties : pMPropertiesList) {
            // get, if available, all TWF links from the Referencable TWFs list
            final ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");
            if (referencableTWFs == null) {
              // next iteration, this list is optional
              continue;
            }

            for (int cntZ = 0; cntZ < referencableTWFs.size(); cntZ++)   {
              final IBISProperty propertyZ = referencableTWFs.get(cntZ);
              final String foundTwfName = propertyZ.getName();
              final String foundPMModuleId = propertyZ.getAttribute("moduleId");
              String foundPMReferencableTWFId = propertyZ.getAttribute("id");
              // A missing id becomes "-1", while a missing referencableTWFId becomes "0", so two
              // missing ids do not match each other.
              if (foundPMReferencableTWFId == null)   {
                foundPMReferencableTWFId = "-1";
              }

              // we have found the corresponding link between workflow and system diagram
              if (technicalWFName.equalsIgnoreCase(foundTwfName) && partnerManagementModuleId.equalsIgnoreCase(foundPMModuleId))  {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("processPMLink: PartnerManagementLink in SystemDiagram found ...");
                }

                // set all entries of the Partners list as variables in the given workflowSystemProperties
                final ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
                if (partnersProperty != null) {
                  // iterate inside the "Partners"-list for each partner
                  for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
                    final IBISProperty partnerProp = partnersProperty.get(ppCounter);
                    if (partnerProp != null) {
                      if ("Partner".equals(partnerProp.getName()))   {
                        final MapProperty partnerMap = (MapProperty) partnerProp;

                        final MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
                        if (fieldsMap == null && Tracer.isDebugEnabled()) {
                          Tracer.debug("processPMLink: fieldsMap == null" );
                        }

                        // Without Fields the partner id is null, so outbound matching fails for it
                        // and inbound mapping writes a null id.
                        String foundId =  fieldsMap != null ? fieldsMap.getStringPropertyValue("Id",null) : null;
                        String foundName = fieldsMap != null ? fieldsMap.getStringPropertyValue("Name", null) : null;

                        // iterate inside the "ReferencedTWFs" list for each referenced TWF
                        final ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
                        if (referenceTWFs != null) {
                          for (int twfCounter = 0; twfCounter < referenceTWFs.size(); twfCounter++) {
                            final IBISProperty referencedTWFProp = referenceTWFs.get(twfCounter);
                            if (referencedTWFProp != null) {
                              if ("ReferencedTWF".equals(referencedTWFProp.getName()))   {
                                final MapProperty referencedTWF = (MapProperty) referencedTWFProp;
                                String foundProtocol = referencedTWF.getAttribute("protocol");

                                // The protocol table was loaded earlier in this method only for
                                // inbound runs that passed a plugin name; unknown protocols give
                                // "".
                                String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
                                if (foundPluginName == null) {
                                  foundPluginName = "";
                                }

                                String foundReferencableTWFId = referencedTWF.getAttribute("referencableTWFId");
                                if (foundReferencableTWFId == null) {
                                  foundReferencableTWFId = "0";
                                }

                                // found correct
                                if (Tracer.isDebugEnabled()) {
                                  Tracer.debug("processPMLink: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName + ", foundPMReferencableTWFId=" + foundPMReferencableTWFId +
                                          ", foundReferencableTWFId=" + foundReferencableTWFId);
                                }

                                // A partner matches when it references the same TWF and either,
                                // outbound, its id equals the requested one ignoring case, or,
                                // inbound, its protocol maps to the inbound plugin.
                                if (foundPMReferencableTWFId.equalsIgnoreCase(foundReferencableTWFId) && ((outbound && (foundId != null && foundId.equalsIgnoreCase(partnerId))) ||
                                        (!outbound && (foundProtocol != null && foundPluginName.equalsIgnoreCase(inboundPluginName)))) ) {
                                  boolean doVariableMapping = true;

                                  // it is important to found only one dataset for that workflow
                                  // so only initiate the variable mapping if only one dataset was found

                                  if (outbound == false)  {
                                    // For scheduler loop counts above 1 the id is dropped from the
                                    // processed set before the test below.
                                    if (schedulingLoopCnt > 1)   {
                                      // with higher loopcounter, we remove the already processed partner id
                                      // so that we have the possibility to retry it
                                      if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("processPMLink: scheduler loop, remove  " + foundId + " in alreadyProcessedPartnerIds");
                                      }
                                      alreadyProcessedPartnerIds.remove(foundId);
                                    }

                                    // Only the first new inbound match per call is mapped. Example
                                    // with loop count 1, matches P1, P2, P3 and an empty processed
                                    // set: P1 is mapped and marked processed, and P2 and P3 go to
                                    // the to-do set. The next call with {P1} skips P1, maps P2 and
                                    // lists P3.
                                    if ((partnerIdInConfigurationFound == true) || (alreadyProcessedPartnerIds.contains(foundId) == true))  {
                                      // not the first time
                                      doVariableMapping = false;

                                      // partner id was not found in alreadyProcessedPartnerIds list
                                      if (!alreadyProcessedPartnerIds.contains(foundId)) {
                                        // add partnerId to toDoList now (only do on time)
                                        toDoListOfPartnerIds.add(foundId);

                                        if (Tracer.isDebugEnabled()) {
                                          Tracer.debug("processPMLink: put " + foundId + " to toDoListOfPartnerIds");
                                        }
                                      }

                                    } else {
                                      // the first partner will always be mapped
                                      alreadyProcessedPartnerIds.add(foundId) ;
                                      if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("processPMLink: put " + foundId + " to alreadyProcessedPartnerIds");
                                      }
                                    }
                                  }

                                  // initiate the variable mapping if only one dataset was found

                                  if (doVariableMapping) {
                                    // Marks that this call mapped a partner, so later matches
                                    // become to-do entries and the final check passes.
                                    partnerIdInConfigurationFound = true;

                                    // The format comes from the ReferencedTWF entry in this
                                    // layout.
                                    String foundFormat  = referencedTWF.getAttribute("format");

                                    // The cloud's settings are passed as the partner field
                                    // definitions, so defined fields without a value get defaults.
                                    doVariableMappingForPartnerManagement(foundId, foundName, foundFormat , foundProtocol, workflowSystemProperties, outbound,
                                            referencedTWF, fieldsMap, inboundModulePH, pMProperties);
                                  }

                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }

            // get, if available, the TWF link
            final MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink");
            // The single-link layout is checked as well, so a cloud using both layouts can match
            // twice.
            if (twfLinkProperties != null) {
              final String foundTwfName = twfLinkProperties.get("Name").getStringValue();
              final String foundPMModuleId = twfLinkProperties.get("ModuleId").getStringValue();

              // we have found the corresponding link between workflow and system diagram
              if (technicalWFName.equalsIgnoreCase(foundTwfName) && partnerManagementModuleId.equalsIgnoreCase(foundPMModuleId))  {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("processPMLink: PartnerManagementLink in SystemDiagram found ...");
                }

                // set all entries of the Partners list as variables in the given workflowSystemProperties
                final ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
                // This continue moves on to the next cloud's settings, skipping nothing else of
                // the current one.
                if (partnersProperty == null) {
                  // next iteration, this list is optional
                  continue;
                }

                // iterate inside the "Partners"-list for each partner
                for (int ppCounter = 0; ppCounter < partnersProperty.size(); ppCounter++) {
                  final IBISProperty ppProp = partnersProperty.get(ppCounter);
                  if (ppProp != null) {
                    if ("Partner".equals(ppProp.getName()))   {
                      final MapProperty partnerMap = (MapProperty) ppProp;
                      // In this layout the partner's Id and Protocol are attributes of the Partner
                      // map.
                      final String foundId = partnerMap.getAttribute("Id");
                      final String foundProtocol = partnerMap.getAttribute("Protocol");

                      String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
                      if (foundPluginName == null) {
                        foundPluginName = "";
                      }
                      // found correct
                      if (Tracer.isDebugEnabled()) {
                        Tracer.debug("processPMLink: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName);
                      }

                      // Same matching rule as above, without the TWF reference check, since the
                      // cloud links only one TWF.
                      if ((outbound && (foundId != null && foundId.equalsIgnoreCase(partnerId))) || ((!outbound)  && (foundProtocol != null && foundPluginName.equalsIgnoreCase(inboundPluginName)))) {
                        boolean doVariableMapping = true;

                        // it is important to found only one dataset for that workflow
                        // so only initiate the variable mapping if only one dataset was found

                        if (outbound == false)  {
                          if (schedulingLoopCnt > 1)   {
                            // with higher loopcounter, we remove the already processed partner id
                            // so that we have the possibility to retry it
                            if (Tracer.isDebugEnabled()) {
                              Tracer.debug("processPMLink: scheduler loop, remove  " + foundId + " in alreadyProcessedPartnerIds");
                            }
                            alreadyProcessedPartnerIds.remove(foundId);
                          }

                          if ((partnerIdInConfigurationFound == true) || (alreadyProcessedPartnerIds.contains(foundId) == true))  {
                            // not the first time
                            doVariableMapping = false;

                            // partner id was not found in alreadyProcessedPartnerIds list
                            if (!alreadyProcessedPartnerIds.contains(foundId)) {
                              // add partnerId to todo list now (only do on time)
                              toDoListOfPartnerIds.add(foundId);

                              if (Tracer.isDebugEnabled()) {
                                Tracer.debug("processPMLink: put " + foundId + " to toDoListOfPartnerIds");
                              }
                            }

                          } else {
                            // the first partner will always be mapped
                            alreadyProcessedPartnerIds.add(foundId) ;
                            if (Tracer.isDebugEnabled()) {
                              Tracer.debug("processPMLink: put " + foundId + " to alreadyProcessedPartnerIds");
                            }
                          }
                        }

                        // initiate the variable mapping if only one dataset was found
                        if (doVariableMapping) {
                          partnerIdInConfigurationFound = true;

                          // Name and Format are attributes here. No field map or definitions are
                          // passed, so no ISPartnerFields variables are written.
                          final String foundName = partnerMap.getAttribute("Name");
                          final String foundFormat = partnerMap.getAttribute("Format");

                          doVariableMappingForPartnerManagement(foundId, foundName, foundFormat ,
                                  foundProtocol, workflowSystemProperties, outbound, partnerMap, null, inboundModulePH, null);

                        }

                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }


    // Reached only after all cached links were scanned without a match for this TWF and loop
    // module.
    if (systemDiagramLinkFound == false)  {
      // this config will cause a complete abort
      throw new VelnonexException("MissingPartnerMConfigurationSD");
    }

    // The partner id is passed with the exception; it is empty for inbound runs.
    if (partnerIdInConfigurationFound == false)  {
      // this config will cause a complete abort
      throw new VelnonexException("MissingPartnerMConfigurationIdNotFound", partnerId);
    }
  }

  /**
   * This helpful method gets all 'SDCommunicationCloud' modules from the given workflow module data
   * and returns all attached partner management settings as IBIS property hierarchy.
   *
   * @param systemDiagramWFData the workflow module data related to the given system diagram
   *
   * @return the property hierarchy for all partner management settings
   */
  private List<MapProperty> getPartnerManagementSettingsFromSDCommunicationCloudModules(final WorkflowData systemDiagramWFData)  {
    // Collects the settings of each communication cloud in module order; clouds without a handler
    // or settings are left out.
    final List<MapProperty> pmPropertiesList = new ArrayList<MapProperty>();

    final Vector<WorkflowModuleData> moduleList = systemDiagramWFData.getModuleList();
    for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {
      final WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
      // is it a SDCommunicationCloud module ?
      if (tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("sdCommunicationCloud")) {
        // get the PartnerManagementSettings
        final IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();

        MapProperty pMProperties = null;
        if (wfModulePH != null)   {
          pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
        }

        if (pMProperties != null) {
          pmPropertiesList.add(pMProperties);
        }
      }
    }

    return pmPropertiesList;
  }

  /**
   * This helpful method executes the given complex (!!!) xPath condition for the given input message
   * and returns the xPath result as a string.
   *
   * @param xPathCondition          the given complex (!!!) xPath condition
   * @param wfModuleProperties      the workflow module properties for this inputMessages
   * @param inputMessages           the input messages for xPath processing
   * @param xPathVersion            the xPath version to use
   *
   * @return the result of the xPath query string
   *
   * @throws VelnonexException a) if an xpath processing error happened
   *                         b) each VelnonexException is a validation error during xPath processing
   */
  private String executeComplexConditionDataStreamXPath(final String xPathCondition, final IBISPropertyHandler wfModuleProperties,final InputStream[] inputMessages,
                                                        final String xPathVersion) throws VelnonexException   {
    // Evaluates an XPath condition on the single input message and returns its text result, used
    // for D@@@ partner ids. Namespaces come from the module's namespacesMap when it is a map, or
    // from the document's own prefixes when that property is absent.
    if (Tracer.isDebugEnabled())    {
      Tracer.debug("executeXPathConditionAndReturnResultAsString(xPathCondition=" + xPathCondition + " ...)");
    }

    // Validate input message
    if ((inputMessages == null) || (inputMessages.length == 0) || (inputMessages[0] == null)) {
      // Requires at least one non-null message; the next check then allows exactly one.
      throw new VelnonexException("MissingInputMessage");
    }

    // We CANNOT support 2, ... messages
    if (inputMessages.length != 1) {
      throw new VelnonexException("OnlyOneInputMessageSupported");
    }

    // Create Document
    final IBISProperty namespaceProperty = wfModuleProperties.get("namespacesMap");
    // If namespacesMap exists but is not a MapProperty, this empty map is kept and the document
    // prefixes are not used.
    Map<String, String> namespaces = new HashMap<String, String>();
    if (namespaceProperty instanceof MapProperty) {
      namespaces = ((MapProperty)namespaceProperty).toMap();
    }

    // NamespaceAware parses the stream, so the message stream is read here.
    final NamespaceAware nsa = new NamespaceAware(inputMessages[0]);
    Document document = nsa.getDocument();
    if (namespaceProperty == null) {
       namespaces = nsa.getNamespacesByPrefix();
    }

    // A message that does not parse as XML is rejected before the XPath step.
    if (document == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeXPathConditionAndReturnResultAsString: input message has no xml format ....");
      }
      throw new VelnonexException("InputIsNOTXMLMessage");
    }

    return IBISDemultiplexerHelper.executeComplexConditionDataStreamXPath(xPathCondition, document, null, namespaces, xPathVersion);
  }

  /**
   * This private method uses the given data for a variable mapping with the workflowSystemProperties
   *
   * @param partnerId                 current partner id for variabel mapping
   * @param partnerName                 current partner name for variabel mapping
   * @param format                          current format
   * @param protocol                  current protocol
   * @param workflowSystemProperties  transaction global IBIS workflow system properties
   * @param outbound              flag is true if it is an outbound mapping
   * @param partnerMap                map of partner
   * @param fieldsMap                 map of fields with special a map of custom fields
   * @param inboundModulePH           properties if inbound
   * @param partnerFieldDefinitions   map of variable definitions of partner fields
   */
  private void doVariableMappingForPartnerManagement(final String partnerId, final String partnerName, final String format, final String protocol,
                                                     final IBISPropertyHandler workflowSystemProperties, final boolean outbound, final MapProperty partnerMap, final MapProperty fieldsMap,
          final IBISPropertyHandler inboundModulePH, final MapProperty partnerFieldDefinitions) {
    // Writes a matched partner into the workflow variables ISPartnerFormat, ISPartnerProtocol,
    // ISPartnerName and, for inbound runs, ISPartnerId. It then copies ProtocolSettings as
    // ISPartnerProtocol.<name>, AdditionalParameterSettings as ISPartnerParameter.<name> and the
    // field map as ISPartnerFields.<name>. Only protocol settings may also override the inbound
    // module's properties.
    if (Tracer.isDebugEnabled())    {
      Tracer.debug("doVariableMappingForPartnerManagement: partnerId=" + partnerId + ", partnerName=" + partnerName + ", format=" + format + ", protocol=" + protocol);
    }

    // Null values leave existing variables untouched, while the empty strings of the
    // unknown-partner fallback overwrite them.
    if (format != null)   {
      workflowSystemProperties.setProperty("ISPartnerFormat", format);
    }

    if (protocol != null)   {
      workflowSystemProperties.setProperty("ISPartnerProtocol", protocol);
    }

    if (partnerName != null)   {
      workflowSystemProperties.setProperty("ISPartnerName", partnerName);
    }

    // outbound has already set the partner id variable
    if (outbound == false)   {
      workflowSystemProperties.setProperty("ISPartnerId", partnerId);
    }

    // Example: ProtocolSettings {ServerName: x} becomes the variable ISPartnerProtocol.ServerName
    // with value x; non-empty inbound values also replace the module's ServerName.
    setMapPropertiesAsWFVariables((MapProperty) partnerMap.get("ProtocolSettings"), true, "ISPartnerProtocol.", workflowSystemProperties, outbound, inboundModulePH, null);
    setMapPropertiesAsWFVariables((MapProperty) partnerMap.get("AdditionalParameterSettings"), false, "ISPartnerParameter.", workflowSystemProperties, outbound, inboundModulePH, null);
    setMapPropertiesAsWFVariables(fieldsMap, false, "ISPartnerFields.", workflowSystemProperties, outbound, inboundModulePH, partnerFieldDefinitions);
  }

    private void setMapPropertiesAsWFVariables(MapProperty map, boolean changeInboundModulePH,
    		String variableNameSuffix, IBISPropertyHandler workflowSystemProperties, boolean outbound,
    		IBISPropertyHandler inboundModulePH, MapProperty partnerFieldDefinitions) {
    	
    	// A null map returns before the default step, so without a field map no defaults are
    	// written even if definitions are given.
    	if (map == null) {
    		return;
    	}
    	
    	// Each entry is copied under the given prefix plus its name; the two partner identity
    	// fields are skipped.
    	List<String> propertyNames = map.getPropertyNames();
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("setMapPropertiesAsWFVariables: variableNameSuffix="+variableNameSuffix
            		+", changeInboundModulePH="+changeInboundModulePH+", propertyNames.size()="
            		+propertyNames.size());
        }
    	
    	for (int cnt = 0; cnt < propertyNames.size(); cnt++) {
    		String propertyName = propertyNames.get(cnt);
    		String newPropertyName = variableNameSuffix + propertyName;
    		// id and name of the partner are not copied as workflow variables
    		if (!newPropertyName.equalsIgnoreCase("ISPartnerFields.Id")
    				&& !newPropertyName.equalsIgnoreCase("ISPartnerFields.Name")) {
    			IBISProperty p = map.get(propertyName);
    			// copy gives the variable its prefixed name, while the original property stays in
    			// the partner map.
    			IBISProperty np = p.copy(variableNameSuffix + propertyName);
    			workflowSystemProperties.setProperty(np);
    			String propertyValue = p.getStringValue();
    			if (Tracer.isDebugEnabled()) {
    	            Tracer.debug(cnt+".) propertyName="+propertyName+", propertyValue="+propertyValue);
    	        }
    			// Only non-empty inbound protocol values override the module, so empty partner
    			// settings keep the connector's own values.
    			if (changeInboundModulePH && !outbound && StringUtil.isSet(propertyValue)) {
    				inboundModulePH.setProperty(p);
    			}
    		}
    	}
    	
    	// set default values for defined partner fields that have no value yet
    	if (partnerFieldDefinitions != null) {
    		// The field definitions are read from the cloud's settings map passed in by the
    		// callers.
    		DefinedPartnerFields definedPartnerFields = new DefinedPartnerFields();
    		definedPartnerFields.setValuesFrom(partnerFieldDefinitions);
    		for (DefinedPartnerField definedPartnerField : definedPartnerFields.getAll()) {
    			String tmpPropertyName = definedPartnerField.getName();
    			String tmpPropertyType = definedPartnerField.getType();
    			String newPropertyName = variableNameSuffix + tmpPropertyName;
    			if (!newPropertyName.equalsIgnoreCase("ISPartnerFields.Id")
    					&& !newPropertyName.equalsIgnoreCase("ISPartnerFields.Name")
    					&& workflowSystemProperties.getProperty(newPropertyName) == null) {
    				if (Tracer.isDebugEnabled()) {
    		            Tracer.debug("Set default property for propertyName="+newPropertyName+", propertyType="
    		            		+tmpPropertyType);
    		        }
    				// Boolean fields default to false; every other type defaults to "".
    				if (tmpPropertyType.equalsIgnoreCase("Boolean")) {
    					workflowSystemProperties.setProperty(new BooleanProperty(newPropertyName,
    							Boolean.valueOf(false)));
    					continue;
    				}
    				workflowSystemProperties.setProperty(new StringProperty(newPropertyName, ""));
    			}
    		}
    	}
    }

    /**
     * Returns the first module, in the loop table's iteration order, reached through a Connection
     * of a PartnerManagement loop whose plugin name equals pluginName, ignoring case. The inbound
     * resolution returns it as the listener connector. Null when the TWF is unknown or no such
     * module exists.
     */
    private WorkflowModuleData getModuleDataForPartnerManagementFromTWF(
    		String workflowName, String partnerModuleId, String pluginName) {
    	
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getModuleDataForPartnerManagementFromTWF: workflowName="+workflowName
            		+", partnerModuleId="+partnerModuleId+", pluginName="+pluginName);
        }
    	
    	WorkflowData workflowData = myEngine.getWorkflowData(workflowName);
    	if (workflowData == null) {
    		if (Tracer.isDebugEnabled()) {
                Tracer.debug("getModuleDataForPartnerManagementFromTWF: technicalWorkflowName not found, return null");
            }
    		return null;
    	}
		
      //get all loop modules of the workflow
    	WorkflowFrameModulesContainer container = new WorkflowFrameModulesContainer();
    	// The loop analysis is recomputed on every call; nothing is cached here.
    	IBISWorkflowEngineHelper.analyzeLoopModuleList(container, workflowData);
    	Hashtable<String, Element> 
    	loopModuleInputList = container.getLoopModuleInputList();
    	
    	//return the first outgoing module of a partner management loop with the given plugin name
    	Collection<Element> collection = loopModuleInputList.values();
		Iterator<Element> iterator = collection.iterator();
		while (iterator.hasNext()) {
			Element loopNode = iterator.next();
			if (loopNode != null) {
				String partnerMgmtModuleType = loopNode.attributeValue("moduleType");
				if ("PartnerManagement".equalsIgnoreCase(partnerMgmtModuleType)) {
					@SuppressWarnings("unchecked")
					List<Element> loopOutputModules = loopNode.elements("Connection");
					Iterator<Element> iterator2 = loopOutputModules.iterator();
					while (iterator2.hasNext()) {
						Element element = iterator2.next();
						String tmpModuleId = element.attributeValue("moduleOutId");
						WorkflowModuleData tmpModuleData = 
							myEngine.getModuleDataForWorkflowAndModuleId(workflowName, tmpModuleId, false, null);
						if (tmpModuleData != null) {
							String tmpPluginName = tmpModuleData.getPluginName();
							// The plugin name decides the match, so the protocol's plugin picks
							// the connector inside the loop.
							if (tmpPluginName.equalsIgnoreCase(pluginName)) {
								if (Tracer.isDebugEnabled()) {
						            Tracer.debug("getModuleDataForPartnerManagementFromTWF: found tmpModuleId="+
						            		tmpModuleId+", tmpPluginName="+tmpPluginName);
						        }
								return tmpModuleData;
							}
						}
						
					}
				}
			}
		}
		
		return null;
    }

    /**
     * Reads or writes the ProtocolSettings of one partner's reference to a TWF in a named
     * communication cloud. With newPropertyHandler null it copies the settings into a new handler
     * and adds InputConnector and OutputConnector flags. Otherwise it replaces the given
     * properties in the stored settings and saves the diagram. Clouds, TWFs and partner ids are
     * matched ignoring case.
     */
    private IBISPropertyHandler getOrUpdateProtocolSettingsForPartnerManagement(String partnerId, 
    		String systemDiagramName, String cloudName, String twfName, String loginUser, 
    		IBISPropertyHandler newPropertyHandler) {
    	
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOrUpdateProtocolSettingsForPartnerManagement(...)");
        }
    	
    	IBISPropertyHandler returnPH = new IBISPropertyHandler();
    	boolean changedSomething = false;
    	
    	WorkflowData workflowData = myEngine.getWorkflowData(systemDiagramName);
    	if (workflowData != null) {
    		List<WorkflowModuleData> list = workflowData.getModuleList();
    		Iterator<WorkflowModuleData> iterator = list.iterator();
    		while (iterator.hasNext()) {
				WorkflowModuleData tmpModuleData = iterator.next();
				String moduleName = tmpModuleData.getModuleName();
				// The cloud is found by module name, not id, and must be a communication cloud.
				if (moduleName.equalsIgnoreCase(cloudName)) {
					String moduleType = tmpModuleData.getWorkflowModuleType();
					if ("sdCommunicationCloud".equalsIgnoreCase(moduleType)) {
						IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
						if (wfModulePH == null) {
							continue;
						}
						
						MapProperty pMProperties = (MapProperty)wfModulePH.get("PartnerManagementSettings");
						if (pMProperties == null) {
							continue;
						}
						
						ListProperty referencableTWFs = 
							(ListProperty)pMProperties.get("ReferencableTWFs");
						if (referencableTWFs != null) {
							for (int cntZ = 0; cntZ < referencableTWFs.size(); ++cntZ) {
								IBISProperty propertyZ = referencableTWFs.get(cntZ);
								String tmpTwfName = propertyZ.getName();
								if (tmpTwfName.equalsIgnoreCase(twfName)) {
									String foundPMReferencableTWFId = propertyZ.getAttribute("id");
									// Missing ids fall back to "-1" here and to "0" for the
									// partner's reference below, so they never match each other.
									if (foundPMReferencableTWFId == null) {
										foundPMReferencableTWFId = "-1";
									}
									
									String foundPMReferencablepMModuleId = 
										propertyZ.getAttribute("moduleId");
									if (foundPMReferencablepMModuleId == null) {
										foundPMReferencablepMModuleId = "-1";
									}
								
								ListProperty partnersProperty = ((ListProperty) pMProperties.get("Partners"));
								if (partnersProperty != null) {
									for (int cntX = 0; cntX < partnersProperty.size(); ++cntX) {
										IBISProperty property = partnersProperty.get(cntX);
										String propertyName = property.getName();
										if ("Partner".equalsIgnoreCase(propertyName)) {
											MapProperty partnerMap = (MapProperty)property;
											String foundPartnerId;
											MapProperty fieldsMap = (MapProperty)partnerMap.get("Fields");
											if (fieldsMap != null) {
												// Fields must contain Id. Partners without Fields
												// get "-1" and match only that id.
												foundPartnerId = (String)fieldsMap.get("Id").getValue();
											} else {
												foundPartnerId = "-1";
											}
											if (foundPartnerId.equalsIgnoreCase(partnerId)) {
												ListProperty referenceTWFs = 
													(ListProperty) partnerMap.get("ReferencedTWFs");
												if (referenceTWFs != null) {
													for (int cntY = 0; cntY < referenceTWFs.size(); ++cntY) {
														IBISProperty property2 = referenceTWFs.get(cntY);
														String propertyName2 = property2.getName();
														if ("ReferencedTWF".
																equalsIgnoreCase(propertyName2)) {
															MapProperty referencedTWF = (MapProperty)property2;
															
															String foundReferencableTWFId = 
																referencedTWF.getAttribute(
																		"referencableTWFId");
															if (foundReferencableTWFId == null) {
																foundReferencableTWFId = "0";
															}
															if (foundPMReferencableTWFId.equalsIgnoreCase(
																	foundReferencableTWFId)) {
																MapProperty map = (MapProperty)referencedTWF.get(
																		"ProtocolSettings");
																if (map != null) {
																	if (newPropertyHandler == null) {
																		List<String> propertyList = 
																			map.getPropertyNames();
																		Iterator<String> iterator2 = 
																			propertyList.iterator();
																		while (iterator2.hasNext()) {
																			String propertyNameTmp = iterator2.next();
																			IBISProperty prop = map.get(propertyNameTmp);
																			// Later matches overwrite same-named entries, so
																			// with several matches the last one wins per
																			// property name.
																			returnPH.setProperty(prop);
																//import to keyManager
																		}
																		// Flags the connector direction from the TWF's loop
																		// type, so the key manager can tell input from
																		// output connectors.
																		boolean isInboundType = 
																			isPartnerManagementInboundTypeInTWF(
																				IBISController.getInstance().getWorkflowEngine().
																				getWorkflowData(twfName),
																				foundPMReferencablepMModuleId);
																			returnPH.setProperty(
																					"InputConnector", 
																					isInboundType);
																			returnPH.setProperty(
																					"OutputConnector", 
																					!isInboundType);
																	} else {
																		List<String> newProperties = 
																			newPropertyHandler.getPropertyNames();
																		Iterator<String> iterator2 = 
																			newProperties.iterator();
																		while (iterator2.hasNext()) {
																			String propertyNameTmp = iterator2.next();
																			IBISProperty prop = 
																				newPropertyHandler.get(propertyNameTmp);
																			// Removing first turns the set into a replacement;
																			// names not yet present are simply added.
																			map.removeProperty(prop.getName());
																			map.setProperty(prop);
																			// export from keyManager
																			changedSomething = true;
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
								}
							}
						}
						
						
					}
				}
			}
    	} else {
    		if (Tracer.isDebugEnabled()) {
                Tracer.debug("getOrUpdateProtocolSettingsForPartnerManagement: systemDiagramName not found ...");
            }
    	}
    	
    	// The diagram is saved only when settings were written, with a context built from
    	// loginUser.
    	if (changedSomething) {
    		updateWorkflowDataIgnoreExceptions(
        			new ModelChangeContext(loginUser), workflowData, null);
    	}
    	
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOrUpdateProtocolSettingsForPartnerManagement: returnPH="+returnPH);
        }
    	// An empty handler means no matching partner reference was found.
    	return returnPH;
    }

    /**
	 * This method returns the protocol settings of the given partner for the
	 * given TWF, as configured in the partner management settings of the given
	 * cloud on the given system diagram, for the key manager.
     * 
     * @param partnerId
     * @param systemDiagramName
     * @param cloudName
     * @param twfName
     * @return the protocol settings, empty if none are found
     */
    public synchronized IBISPropertyHandler
            getPropertiesForKeyManager(String partnerId, String systemDiagramName, String cloudName, String twfName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getPropertiesForKeyManager: partnerId="+partnerId+", systemDiagramName="+
            					systemDiagramName+", cloudName="+cloudName+", twfName="+twfName);
        }
        
        // Read mode: no handler is given, so nothing is changed or saved and the null login user
        // is not used.
        return getOrUpdateProtocolSettingsForPartnerManagement(partnerId, systemDiagramName, cloudName, 
        		twfName, null, null);
    }

    /**
	 * This method updates the protocol settings of the partner given by the
	 * partner management data with the properties from the key manager and
	 * saves the system diagram if something changed.
	 * 
	 * @param pmData
	 * @param loginUser
	 * @param newPropertyHandler
	 */

    public synchronized void updateKeyStoreFromKeyManager(PartnerManagementData pmData, String  loginUser,
    		IBISPropertyHandler newPropertyHandler) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateKeyStoreFromKeyManager: partner management data ="+pmData
            		+"logionUser="+loginUser+", newPropertyHandler = "+newPropertyHandler);
        }
        // Write mode: the partner is located through the key manager data and the result handler
        // is discarded.
        getOrUpdateProtocolSettingsForPartnerManagement(pmData.getPartnerId(), pmData.getSystemDiagramName(), 
        		pmData.getCloudName(), pmData.getWorkflowName(), loginUser, newPropertyHandler);
    }

	/**
	 * 
	 * @param systemDiagramName
	 *            name of TWF
	 * @param httpURL
	 *            input httpURL
	 * @param variables
	 *            TWF-link variables
	 * @param inboundModulePH
	 *            input Workflow Module PropertyHandler
	 * @param artificalPartnerID
	 *            can be null
	 * @return WorkflowModuleData
	 */
	private synchronized WorkflowModuleData getModuleDataFromPartnerManagementAndUpdateProperties(String systemDiagramName, String httpURL, IBISPropertyHandler variables, IBISPropertyHandler inboundModulePH, String artificalPartnerID)
	{
		// Searches one system diagram for a partner whose ServerName equals httpURL, ignoring
		// case, on an inbound TWF reference of an HTTP-type plugin. When found, it maps the
		// partner's variables and returns the listener module of that TWF. In the ReferencableTWFs
		// layout a URL seen on an earlier partner without an accepted mapping falls back, at the
		// last partner, to a mapping with blank partner data. Returns null when nothing matches.
		if (Tracer.isDebugEnabled())
			Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: systemDiagramName=" + systemDiagramName + ", httpURL=" + httpURL + ", artificialPartnerID=" + artificalPartnerID);

		// Search the diagram
		WorkflowData workflowData = myEngine.getActiveWorkflowData(systemDiagramName);
		// The active version is preferred so running listeners use the deployed configuration; the
		// stored one serves as fallback.
		if (workflowData == null) //Fall back
			workflowData = myEngine.getWorkflowData(systemDiagramName);

		// Diagram unknown
		if (workflowData == null)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: systemDiagramName not found, return null");
			return null;
		}

		// Iterate over all modules
		for (WorkflowModuleData tmpModuleData : workflowData.getModuleList())
		{
			// Only communication clouds
			String moduleType = tmpModuleData.getWorkflowModuleType();
			if (!"sdCommunicationCloud".equalsIgnoreCase(moduleType))
			{
				continue;
			}
			IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
			if (wfModulePH == null)
				continue;
			MapProperty pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
			if (pMProperties == null)
				continue;

			 // Search for referencable TWFs (partner management links)
			ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");
			if (referencableTWFs != null)
			{
				if (Tracer.isDebugEnabled())
					Tracer.debug("Number of referenceable workflows: " + referencableTWFs.size());

				for (int cntZ = 0; cntZ < referencableTWFs.size(); cntZ++)
				{
					IBISProperty referencableTWFProperty = referencableTWFs.get(cntZ);
					String twfName = referencableTWFProperty.getName();
					String pMModuleId = referencableTWFProperty.getAttribute("moduleId");
					String foundPMReferencableTWFId = referencableTWFProperty.getAttribute("id");
					// The "-1" default never equals the "0" default used for a partner's missing
					// reference id.
					if (foundPMReferencableTWFId == null)
						foundPMReferencableTWFId = "-1";  // no id attribute set
					if (Tracer.isDebugEnabled())
						Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);

					//Partners
					ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");

					if (partnersProperty == null)
					{
						Tracer.debug("No partners configured.");
					}
					else
					{
						// Reset for each referencable TWF, so the fallback only uses URLs seen for
						// the same TWF.
						boolean foundURL = false;
						for (int cntX = 0; cntX < partnersProperty.size(); cntX++)
						{
							IBISProperty property = partnersProperty.get(cntX);
							String propertyName = property.getName();
							if ("Partner".equalsIgnoreCase(propertyName))
							{
								String foundId = null;
								String foundName = null;
								MapProperty fieldsMap;

								MapProperty partnerMap = (MapProperty) property;
	
								fieldsMap = (MapProperty) partnerMap.get("Fields");
								if (fieldsMap != null)
								{
									// Fields must contain both Id and Name here.
									foundId = (String) fieldsMap.get("Id").getValue();
									foundName = (String) fieldsMap.get("Name").getValue();
								}
								else
								{
									if (Tracer.isDebugEnabled())
										Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: fieldsMap == null");
								}

								ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
								// iterate over the referenced TWFs
								if (referenceTWFs == null)
								{
									Tracer.debug("No referenced TWFs");
								}
								else
								{
									for (int cntY = 0; cntY < referenceTWFs.size(); cntY++)
									{
										IBISProperty property2 = referenceTWFs.get(cntY);
										String propertyName2 = property2.getName();
										if ("ReferencedTWF".equalsIgnoreCase(propertyName2))
										{
											MapProperty referencedTWF = (MapProperty) property2;
											String foundProtocol = referencedTWF.getAttribute("protocol");
											// check definitions
											if (protocolPartnerManagementDefinitions.get(foundProtocol) == null)
												initializeProtocolPartnerManagementDefinition();
											String foundReferencableTWFId = referencedTWF.getAttribute("referencableTWFId");
											if (foundReferencableTWFId == null)
												foundReferencableTWFId = "0";

												if (Tracer.isDebugEnabled())
													Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: foundPMReferencableTWFId=" + foundPMReferencableTWFId + ", foundReferencableTWFId=" + foundReferencableTWFId);
												// Only references to the referencable TWF being
												// examined are considered.
												if (foundPMReferencableTWFId.equalsIgnoreCase(foundReferencableTWFId))
												{
													String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
													// The constant is compared against the plugin name,
													// so a protocol without a mapping simply fails the
													// test.
													if ("HTTP Connector".equalsIgnoreCase(foundPluginName) || "AS2 Connector".equalsIgnoreCase(foundPluginName) || "RosettaNet HTTPS Connector".equalsIgnoreCase(foundPluginName))
													{
														if (Tracer.isDebugEnabled())
															Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName);

														MapProperty map = (MapProperty) referencedTWF.get("ProtocolSettings");
														boolean lastPartner = false;
														// Direction is taken from the referencable TWF's
														// loop module; outbound references never map here.
														boolean isInboundType = isPartnerManagementInboundTypeInTWF(IBISController.getInstance().getWorkflowEngine().getWorkflowData(twfName), pMModuleId);
														String foundFormat = "";
														// The fallback below runs only while examining the
														// last partner of the list.
														if (cntX == partnersProperty.size()-1)
														{
															lastPartner = true;
														}
														if (map != null)
														{
															for (String propertyNameTmp : map.getPropertyNames())
															{
																if (propertyNameTmp.equalsIgnoreCase("ServerName"))
																{
																	IBISProperty p = map.get(propertyNameTmp);
																	String httpServerURL = p.getStringValue();
					
																	if (httpURL.equalsIgnoreCase(httpServerURL))
																	{
																		if (Tracer.isDebugEnabled())
																			Tracer.debug("Found httpServerURL=" + httpServerURL);
																		// Set before the AS2 check, so a URL whose partner
																		// id does not match still enables the blank-partner
																		// fallback.
																		foundURL = true;

																		// A failed AS2 id check moves on to the next
																		// property of the same settings map.
																		if (!pmIdMatchesAS2Module(artificalPartnerID, foundId, map))
																			continue;
	
																		//////////////// check for INBOUND
																		if (isInboundType)
																		{
																			foundFormat = referencedTWF.getAttribute("format");
																			doVariableMappingForPartnerManagement(foundId, foundName, foundFormat, foundProtocol, variables, false, referencedTWF, fieldsMap, inboundModulePH, pMProperties);
																			// Returns the listener module of the TWF for this
																			// partner's plugin; null if the TWF has no matching
																			// module.
																			return getModuleDataForPartnerManagementFromTWF(twfName, pMModuleId, foundPluginName);
																		}
																		else
																		{
																			if (Tracer.isDebugEnabled())
																				Tracer.debug("Found httpServerURL is not in inbound PM ...");
																		}
																	}
																}
															}
	
															// Multiple TWF - if there is no partner known for the endpoint - just use the TWF for the endpoint (for inbound)
															if (lastPartner && foundURL)
															{
																// Example: partners P1 and P2, the URL matching P1
																// whose AS2 id differs. At P2, the last partner, the
																// URL was seen, so an inbound TWF is mapped with
																// empty id, name, format and protocol.
																if (isInboundType)
																{
																	foundId = "";
																	foundName = "";
																	foundFormat = "";
																	foundProtocol = "";
																	doVariableMappingForPartnerManagement(foundId, foundName, foundFormat, foundProtocol, variables, false, referencedTWF, fieldsMap, inboundModulePH, pMProperties);
																	return getModuleDataForPartnerManagementFromTWF(twfName, pMModuleId, foundPluginName);
																}
															}
														}
													}
												}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// single TWFLink
				MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink");
				// The single-link layout is only read when the cloud has no ReferencableTWFs list.
				if (twfLinkProperties != null)
				{
					String twfName = twfLinkProperties.get("Name").getStringValue();
					String pMModuleId = twfLinkProperties.get("ModuleId").getStringValue();
					if (Tracer.isDebugEnabled())
						Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: PartnerManagement Link found: twfName=" + twfName + " , partnerManagementModuleId=" + pMModuleId);
	
					//Partners
					ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
					if (partnersProperty != null)
					{
						for (int cntX = 0; cntX < partnersProperty.size(); cntX++)
						{
							IBISProperty property = partnersProperty.get(cntX);
							String propertyName = property.getName();
							if (propertyName.equalsIgnoreCase("Partner"))
							{
								MapProperty partnerMap = (MapProperty) property;
								String foundId = partnerMap.getAttribute("Id");
								String foundProtocol = partnerMap.getAttribute("Protocol");

								// if protocolPartnerManagementDefinitions doesn't contain protocol => initialise 
								if (protocolPartnerManagementDefinitions.get(foundProtocol) == null)
									initializeProtocolPartnerManagementDefinition();

								String foundPluginName = protocolPartnerManagementDefinitions.get(foundProtocol);
								if (foundPluginName == null)
									foundPluginName = "";
								if (foundPluginName.equalsIgnoreCase("HTTP Connector") || foundPluginName.equalsIgnoreCase("AS2 Connector") || foundPluginName.equalsIgnoreCase("RosettaNet HTTPS Connector"))
								{
									if (Tracer.isDebugEnabled())
										Tracer.debug("getModuleDataFromPartnerManagementAndUpdateProperties: foundId=" + foundId + ", foundProtocol=" + foundProtocol + ", foundPluginName=" + foundPluginName);

									MapProperty map = (MapProperty) partnerMap.get("ProtocolSettings");
									if (map != null)
									{
										for (String propertyNameTmp : map.getPropertyNames())
										{
											if (propertyNameTmp.equalsIgnoreCase("ServerName"))
											{
												IBISProperty p = map.get(propertyNameTmp);
												String httpServerURL = p.getStringValue();
				
												if (httpURL.equalsIgnoreCase(httpServerURL))
												{
													if (Tracer.isDebugEnabled())
														Tracer.debug("Found httpServerURL=" + httpServerURL);

													// Only inbound TWF loops accept a URL match;
													// otherwise the search continues.
													if (isPartnerManagementInboundTypeInTWF(IBISController.getInstance().getWorkflowEngine().getWorkflowData(twfName), pMModuleId))
													{
														String foundName = partnerMap.getAttribute("Name");
														String foundFormat = partnerMap.getAttribute("Format");
														doVariableMappingForPartnerManagement(foundId, foundName, foundFormat, foundProtocol, variables, false, partnerMap, null, inboundModulePH, null);
														// Returns directly; the AS2 check is not applied in
														// this layout.
														return getModuleDataForPartnerManagementFromTWF(twfName, pMModuleId, foundPluginName);
													}
													else
													{
														if (Tracer.isDebugEnabled())
															Tracer.debug("Found httpServerURL is not in inbound PM ...");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Accepts any partner when no artificial id is given. Otherwise the artificial id must equal,
	 * case-sensitively, the partner id or, with AS2 id based mapping, the ASFrom value. Example:
	 * artificial id X1, partner id P7, Use.ASFrom.AsPartnerId true and ASFrom X1 gives a match.
	 */
	private boolean pmIdMatchesAS2Module(String artificalPartnerID, String foundId, MapProperty map) {

		if (artificalPartnerID == null)
			return true;
		else
		{
			// With AS2 id based mapping the ASFrom value is compared instead of the partner id
			if (Tracer.isDebugEnabled())
				Tracer.debug("Compare artifical ID '"+artificalPartnerID+"'with: '"+foundId+"'");
			
			boolean as2IdBasedPmMapping = detectAs2IdBasedPmMapping(map);

			if (as2IdBasedPmMapping)
			{
				// With AS2 mapping on, a partner without ASFrom cannot match.
				if (!map.containsProperty("ASFrom"))
					return false;
				else
					foundId = map.get("ASFrom").getStringValue();
			}			
			
			if (!artificalPartnerID.equals(foundId))
			{
				Tracer.debug("Artifical ID not match.");
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A missing map or entry means false; the entry's boolean value decides otherwise.
	 */
	private boolean detectAs2IdBasedPmMapping(MapProperty map)
	{
		boolean as2IdBasedPmMapping = false;
		if (map != null && map.containsProperty("Use.ASFrom.AsPartnerId"))
		{
			as2IdBasedPmMapping = map.get("Use.ASFrom.AsPartnerId").booleanValue();
		}
		return as2IdBasedPmMapping;
	}

	/**
	 * Updates the partners of one communication cloud of a workflow.
	 * 
	 * @param loginUser
	 * @param systemDiagramName
	 * @param sdCommunicationCloudId
	 * @param newPartnerAndSettingsListData
	 *            can be null
	 * @throws VelnonexException
	 */
	public synchronized void updatePartnerManagementForOneCommunicationCloud(String loginUser, String systemDiagramName, String sdCommunicationCloudId, String newPartnerAndSettingsListData, boolean deleteAllPartners, boolean createOnePartner, boolean deleteOnePartner, boolean updateOnePartner, String partnerData, String checkInComment) throws VelnonexException, DocumentException
	{

		// Both XML strings are optional; an empty one yields null, malformed XML throws
		// DocumentException before anything is changed.
		Element newPartnerAndSettingsListElement = parseXMLString(newPartnerAndSettingsListData);
		Element elementData = parseXMLString(partnerData);
		if (Tracer.isDebugEnabled())
		{

			Tracer.debug("updatePartnerManagementForOneCommunicationCloud(loginUser=" + loginUser + ", deleteAllPartners=" + deleteAllPartners + ", systemDiagramName=" + systemDiagramName + ", sdCommunicationCloudId=" + sdCommunicationCloudId);
		}
		// Validation and change are split into two passes: the first pass only checks the request
		// and sets updateRequired, and every VelnonexException is thrown there, so a rejected
		// request leaves the workflow data unmodified.
		boolean updateRequired = false;
		// The partner id comes from the Id field of the first Partner element in partnerData.
		String inputPartnerId = null;
		if (elementData != null)
			inputPartnerId = getPartnerIdFromElement(elementData);

		WorkflowData wData = myEngine.getWorkflowData(systemDiagramName);
		if (wData == null)
		{
			// A missing diagram fails before any validation of the cloud.
			throw new VelnonexException("MissingWorkflowWithName", systemDiagramName);
		}
		Vector<WorkflowModuleData> moduleList = wData.getModuleList();
		// First pass: validates the request and decides whether anything must change. A cloud id
		// that matches no communication cloud leaves updateRequired false, so nothing happens and
		// no error is raised.
		for (int mCnt = 0; mCnt < moduleList.size(); mCnt++)
		{
			WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);

			String moduleType = tmpModuleData.getWorkflowModuleType();
			// only sdCommunicationCloud
			if (moduleType.equalsIgnoreCase("sdCommunicationCloud"))
			{
				//only for selected sdCommunicationCloudId
				if (tmpModuleData.getModuleId().equalsIgnoreCase(sdCommunicationCloudId))
				{
					IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
					MapProperty pMProperties = null;
					if (wfModulePH != null)
					{
						pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
					}
					// A matched cloud without partner management settings is rejected.
					if (pMProperties == null)
					{
						throw new VelnonexException("MissingPartnerMConfiguration");
					}
					ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
					if (deleteAllPartners)
					{
						// Deleting all partners only counts as a change when the list holds at
						// least one entry.
						if (checkPartnerExistsForDelete(partnersProperty))
						{
							updateRequired = true;
						}
					}
					// A list of new partners always counts as a change; no duplicate ids are
					// checked for it.
					if (newPartnerAndSettingsListElement != null)
					{
						updateRequired = true;
					}
					if (createOnePartner || deleteOnePartner || updateOnePartner)
					{
						// Single-partner operations need the id from partnerData.
						if (inputPartnerId == null)
						{
							throw new VelnonexException("MissingPartnerIdInInput");
						}
						if (createOnePartner)
						{
							// Creating requires that no partner with this id exists, ignoring
							// case.
							if (partnersProperty != null && checkExistsOrDeletePartnerEntry(inputPartnerId, partnersProperty, false))
							{
								throw new VelnonexException("PartnerIdAlreadyExists", inputPartnerId);
							}
							updateRequired = true;
						}
						if (deleteOnePartner || updateOnePartner)
						{
							// Deleting or updating requires that the partner exists.
							if (partnersProperty == null || !checkExistsOrDeletePartnerEntry(inputPartnerId, partnersProperty, false))
							{
								throw new VelnonexException("MissingPartnerMConfigurationIdNotFound", inputPartnerId);
							}
							updateRequired = true;
						}
					}
				}
			}
		}
		if (updateRequired)
		{

			// An empty comment keeps the diagram's current check-in comment.
			if (StringUtil.isSet(checkInComment))
				wData.setCheckinComment(checkInComment);
			// Second pass: applies the validated changes in a fixed order: delete all, add list,
			// create one, delete one, update one.
			moduleList = wData.getModuleList();
			for (int mCnt = 0; mCnt < moduleList.size(); mCnt++)
			{
				WorkflowModuleData tmpModuleData = moduleList.elementAt(mCnt);
	
				String moduleType = tmpModuleData.getWorkflowModuleType();
				// only sdCommunicationCloud
				if (moduleType.equalsIgnoreCase("sdCommunicationCloud"))
				{
					//only for selected sdCommunicationCloudId
					if (tmpModuleData.getModuleId().equalsIgnoreCase(sdCommunicationCloudId))
					{
						IBISPropertyHandler wfModulePH = tmpModuleData.getWFModulePropertyHandler();
						MapProperty pMProperties = null;
						if (wfModulePH != null)
						{
							pMProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
						}
						if (pMProperties == null)
						{
							throw new VelnonexException("MissingPartnerMConfiguration");
						}
	
						ListProperty partnersProperty = (ListProperty) pMProperties.get("Partners");
						if (deleteAllPartners)
						{
							// With delete all alone, the Partners property simply disappears. The
							// fresh list is stored only if an add step follows.
							pMProperties.removeProperty("Partners");
							partnersProperty = new ListProperty("Partners");
						}
						
						if (newPartnerAndSettingsListElement != null)
						{
							// A missing list is created so the added partners have a container;
							// addPartnerAndSettings stores it in the settings.
							if (partnersProperty == null)
								partnersProperty = new ListProperty("Partners");			
							addPartnerAndSettings(newPartnerAndSettingsListElement, partnersProperty, pMProperties);
						}					
						if (createOnePartner)
						{
							if (partnersProperty == null)
								partnersProperty = new ListProperty("Partners");			
							addPartnerAndSettings(elementData, partnersProperty, pMProperties);
						}
						if (deleteOnePartner)
						{
							// The partner was confirmed in pass one, so here the call only removes
							// it.
							checkExistsOrDeletePartnerEntry(inputPartnerId, partnersProperty, true);								
						}
						if (updateOnePartner)
						{
							updatePartnerAndSettings(inputPartnerId, elementData, partnersProperty, pMProperties);
						}	
					}
				}
			} // end modules
			// One save and cache sync covers all changes made to the diagram.
			updateWorkflowDataAndSyncEngine(loginUser, wData);
		}
	}

	/**
	 * Saves through the error-logging wrapper, then synchronizes the engine's cache with the
	 * changed data. An IOException from the sync is only logged at debug level.
	 */
	private void updateWorkflowDataAndSyncEngine(String loginUser, WorkflowData wData)
	{
		try
		{
			//Write data
			updateWorkflowDataIgnoreExceptions(new ModelChangeContext(loginUser), wData, null);
			// Update diagram in engine
			myEngine.synchronizeWorkflowDataWithCache(wData);
		}
		catch (IOException ex)
		{
			Tracer.debug("Unable to update and sync workflow data ", ex);
		}
	}

	/**
	 * True when the list exists and has at least one entry of any name.
	 */
	private boolean checkPartnerExistsForDelete(ListProperty partnersProperty)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("checkPartnerExistsForDelete");
		if (partnersProperty == null)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkPartnerExistsForDelete: partnersProperty == null; return false");
			return false;
		}
		if (partnersProperty.size() > 0)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkPartnerExistsForDelete:" + partnersProperty.size() + " Partner(s) available for delete; return true");
			return true;
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("checkPartnerExistsForDelete: return false");
		return false;
	}

	/**
	 * Returns the root element, or null for an unset input; the SAX reader comes from
	 * XMLProcessorUtil.
	 */
	private Element parseXMLString(String inputXmlStr) throws DocumentException
	{
		Element node = null;
		if (StringUtil.isSet(inputXmlStr))
		{
			Document originalDoc = XMLProcessorUtil.getSaxReader().read(new StringReader(inputXmlStr));
			node = originalDoc.getRootElement();
		}
		return node;
	}	

	  /**
	   * Check if PartnerId exists in Partners. 
	   * Only if deletePartner==true partnersProperty is modified by deleting Partner to partnerId 
	   * @return true if exists, false if not
	   */
	  private boolean checkExistsOrDeletePartnerEntry (String partnerId, 
	      ListProperty partnersProperty, boolean deletePartner)
	  {
	    // Finds the first Partner whose Fields Id equals partnerId, ignoring case, and removes it
	    // when deletePartner is true. Returning right after the removal keeps the index loop
	    // valid. Fields must contain both Id and Name.
	    if (Tracer.isDebugEnabled ())
        Tracer.debug ("checkExistsOrDeletePartnerEntry(partnerId="+partnerId+
            ", deletePartner="+deletePartner+" ...)");
	    if (partnersProperty == null)
	    {
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("checkExistsOrDeletePartnerEntry: partnersProperty == null,"+
	            " partnerId does not exist; return false");
	      return false; // partner does not exist here
	    }
	    // check Partners
	    for (int cntX = 0; cntX < partnersProperty.size (); cntX++)
	    {
	      IBISProperty property = partnersProperty.get (cntX);
	      String propertyName = property.getName ();
	      if (propertyName.equalsIgnoreCase ("Partner"))
	      {
	        MapProperty partnerMap = (MapProperty)property;
	        // check Fields
	        MapProperty fieldsMap = (MapProperty)partnerMap.get ("Fields");
	        if (fieldsMap != null)
	        {
	          String foundId = (String)fieldsMap.get ("Id").getValue ();
	          String foundName = (String)fieldsMap.get ("Name").getValue ();
	          if (foundId.equalsIgnoreCase (partnerId)) {
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("checkExistsOrDeletePartnerEntry: foundId="+foundId+", foundName="+foundName);
	            if (deletePartner)
	              partnersProperty.removeProperty (cntX); // delete partner
	            return (true); // partner found here
	          }
	        } else {
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("checkExistsOrDeletePartnerEntry: fieldsMap == null");
	        }
	      }
	    }
	    if (Tracer.isDebugEnabled ())
	      Tracer.debug ("checkExistsOrDeletePartnerEntry: return false");
	    return (false); // partner does not exist here
	  }

	  /**
	   * Update Partner with the given id and its settings from the update element
	   */
	  private void updatePartnerAndSettings (String updatePartnerId, Element updateElement, ListProperty partnersProperty, 
	      MapProperty pMProperties)
	  {
	    // Finds the stored partner by Fields Id, where the last match wins, and applies
	    // partnerData to it. Of the Fields entries only Name is applied. ReferencedTWFs entries
	    // are merged into the original ProtocolSettings and AdditionalParameterSettings by
	    // reference id. If the partner has no such parts, fresh unattached ones are used, so those
	    // updates are not stored.
	    MapProperty originalFieldsMap = null;
	    ListProperty originalReferencedTWFsMap = null;
	    // check Partners
	    for (int cntX = 0; cntX < partnersProperty.size (); cntX++)
	    {
	      IBISProperty property = partnersProperty.get (cntX);
	      String propertyName = property.getName ();
	      if (propertyName.equalsIgnoreCase ("Partner"))
	      {
	        MapProperty partnerMap = (MapProperty)property;
	        // check Fields
	        MapProperty fieldsMap = (MapProperty)partnerMap.get ("Fields");
	        if (fieldsMap != null)
	        {
	          String foundId = (String)fieldsMap.get ("Id").getValue ();
	          String foundName = (String)fieldsMap.get ("Name").getValue ();
	          if (foundId.equalsIgnoreCase (updatePartnerId)) {
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("updatePartnerAndSettings: foundId="+foundId+", foundName="+foundName);
	            originalFieldsMap = (MapProperty)partnerMap.get ("Fields");// original before update
	            originalReferencedTWFsMap = (ListProperty)partnerMap.get ("ReferencedTWFs");// original before update
	          }
	        }
	        else {
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("updatePartnerAndSettings: fieldsMap == null");
	        }
	      }
	    }
	    if (originalFieldsMap == null)
	      originalFieldsMap = new MapProperty ("Fields");
	    if (originalReferencedTWFsMap == null)
	      originalReferencedTWFsMap = new ListProperty ("ReferencedTWFs");
	    // update name of fieldsMap in ReferencedTWFs and other parameters
	    List<Element> partnerList = updateElement.elements ();
	    for (Element node : partnerList) 
	    {
	      String name = null;
	      String nodeName = node.getName ();
	      Attribute nameAttribute = node.attribute("name");
	      if (nameAttribute != null)
	        name = nameAttribute.getText ();
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("updatePartnerAndSettings: nodeName="+nodeName+", name="+name);
	      if (name != null && 
	          (nodeName.equalsIgnoreCase ("Property") &&
	              (name.equalsIgnoreCase ("Partner"))))
	      {
	        List<Element> propertyList = node.elements ();
	        for (Element node2 : propertyList) 
	        {
	          String nodeName2 = node2.getName ();
	          Attribute nameAttribute2 = node2.attribute("name");
	          String name2 = null;
	          if (nameAttribute2 != null)
	            name2 = nameAttribute2.getText ();
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("updatePartnerAndSettings: nodeName2="+nodeName2+", name2="+name2);
	          if (name2 != null && name2.equalsIgnoreCase ("Fields"))
	          {
	            List<Element> propertyList3 = node2.elements ();
	            for (Element node3 : propertyList3) 
	            {
	              String name3 = null;
	              Attribute nameAttribute3 = node3.attribute("name");
	              if (nameAttribute3 != null)
	                name3 = nameAttribute3.getText ();
	              if ((node3 != null) && (name3 != null))
	              {
	                if (Tracer.isDebugEnabled ())
		                Tracer.debug ("updatePartnerAndSettings: return name3="+name3+", value3="+node3.getText ());
	                // Only the Name field is applied. Id and other fields in the update are
	                // ignored, so the partner keeps its id.
	                if (name3.equalsIgnoreCase ("Name"))
	                  updatePartnerSettings (updatePartnerId, originalFieldsMap,
	                      node3.getText (), null, null, null);
	              }
	            }
	          } // collect Fields
	          if (name2 != null && name2.equalsIgnoreCase ("ReferencedTWFs"))
	          { // collect ReferencedTWFs
	            ListProperty updateReferencedTWFsMap = new ListProperty ("ReferencedTWFs");
	            // The whole ReferencedTWFs element is parsed once and used for both merges below.
	            updateReferencedTWFsMap.setValueFromElement (node2);
	            updatePartnerSettings (updatePartnerId, originalFieldsMap,
	                null, originalReferencedTWFsMap, updateReferencedTWFsMap,
	                "ProtocolSettings");
	            updatePartnerSettings (updatePartnerId, originalFieldsMap,
	                null, originalReferencedTWFsMap, updateReferencedTWFsMap,
	                "AdditionalParameterSettings");
	          }
	        }
	      }
	    } // collect Partner
	  }

	  /**
	   * Two modes. With a new name, every Name entry of the original Fields map takes that value.
	   * Otherwise, for each ReferencedTWF in the update, the original with the same
	   * referencableTWFId, ignoring case, gets its same-named settings of the given type replaced.
	   * Settings absent from the original are not added. Example: original {ServerName, Timeout}
	   * and update {ServerName, Retries} replace ServerName and drop Retries.
	   */
	  private void updatePartnerSettings (String partnerId, MapProperty originalFieldsMap,
	      String newPartnerName, ListProperty originalReferencedTWFsMap,
	      ListProperty updateReferencedTWFsMap, String propertyTypeInReferencedTWFs)
	  {
	    if (Tracer.isDebugEnabled ())
	      Tracer.debug ("updatePartnerSettings(partnerId="+partnerId+
	          ", newPartnerName="+newPartnerName+", propertyTypeInReferencedTWFs="+propertyTypeInReferencedTWFs+" ...)");
	    if (newPartnerName != null)
	    { // update Partner name
	      IBISProperty properties[] = originalFieldsMap.getPropertyArray ();
	      for (int cntX = 0; cntX < properties.length; cntX++)
	      {
	        if (properties[cntX].getName ().equalsIgnoreCase ("Name"))
	        {
	          // The value is written only when it differs, so an unchanged name leaves the
	          // property as is.
	          if (!properties[cntX].getValue ().equals (newPartnerName))
	          {
	            String partnerNameOriginal = (String)properties[cntX].getValue ();
	            properties[cntX].setValue (newPartnerName);
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("updatePartnerSettings: update partnerNameOriginal="+partnerNameOriginal+
	                  " to partnerName="+newPartnerName);
	          }
	        }
	      }
	    } // update Partner name
	    else
	    { // update Partner settings from modified update Partner settings
	        for (int cntX = 0; cntX < updateReferencedTWFsMap.size (); cntX++)
	        {
	          IBISProperty property2 = updateReferencedTWFsMap.get (cntX);
	          String propertyName2 = property2.getName ();
	          if (propertyName2.equalsIgnoreCase ("ReferencedTWF"))
	          {
	            MapProperty referencedTWF = (MapProperty)property2;
	            String referencableTWFId = referencedTWF.getAttribute ("referencableTWFId");
	            MapProperty map = (MapProperty)referencedTWF.get (propertyTypeInReferencedTWFs);
	            if (map != null)
	            { // for all properties
	              List<String> propertyNames = map.getPropertyNames ();
	              for (String propertyName : propertyNames)
	              {
	                IBISProperty newProperty = map.get (propertyName);
	                if (Tracer.isDebugEnabled ())
	                  Tracer.debug ("updatePartnerSettings: update propertyName="+propertyName+
	                      ", referencableTWFId="+referencableTWFId);
	                // find original
	                for (int cntY = 0; cntY < originalReferencedTWFsMap.size (); cntY++)
	                {
	                  IBISProperty property2Original = originalReferencedTWFsMap.get (cntY);
	                  String propertyName2Original = property2Original.getName ();
	                  if (propertyName2Original.equalsIgnoreCase ("ReferencedTWF"))
	                  {
	                    MapProperty referencedTWFOriginal = (MapProperty)property2Original;
	                    String referencableTWFIdOriginal = referencedTWFOriginal.getAttribute ("referencableTWFId");
	                    // References are matched by referencableTWFId ignoring case; originals
	                    // without a match stay unchanged.
	                    if (referencableTWFIdOriginal.equalsIgnoreCase (referencableTWFId))
	                    { // found
	                      MapProperty mapOriginal = (MapProperty)referencedTWFOriginal.get (propertyTypeInReferencedTWFs);
	                      if (mapOriginal != null)
	                      { // for all properties
	                        List<String> listOriginal = mapOriginal.getPropertyNames ();
	                        // check original, only the first match is replaced
	                        for (String propertyNameOriginal : listOriginal)
	                        { // for all properties
	                          if (propertyNameOriginal.equalsIgnoreCase (propertyName))
	                          { // replace original at propertyName with update
	                            mapOriginal.removeProperty (propertyNameOriginal);
	                            mapOriginal.setProperty (newProperty);
	                            if (Tracer.isDebugEnabled ())
	                              Tracer.debug ("updatePartnerSettings: update propertyNameOriginal="+propertyNameOriginal);
	                            break;
	                          }
	                        }
	                      } // for all properties
	                    } // found
	                  }
	                }
	              } // for all properties
	            }
	          }
	        }
	    } // update Partner settings from modified Partner
	  }

	  // add Partner and PartnerSettings
	  private void addPartnerAndSettings (Element newPartnerAndSettingsListElement, 
	      ListProperty partnersProperty, MapProperty pMProperties)
	  {
	    // collect Property
	    List<Element> partnerList = newPartnerAndSettingsListElement.elements ();
	    // Each Property element named Partner becomes a new Partner map holding its parsed Fields
	    // and ReferencedTWFs; other children are ignored.
	    for (Element node : partnerList) 
	    {
	      String name = null;
	      String nodeName = node.getName ();
	      Attribute nameAttribute = node.attribute("name");
	      if (nameAttribute != null)
	        name = nameAttribute.getText ();
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("addPartnerAndSettings: nodeName="+nodeName+", name="+name);
	      if (name != null && 
	          (nodeName.equalsIgnoreCase ("Property") &&
	              (name.equalsIgnoreCase ("Partner"))))
	      {
	        List<Element> propertyList = node.elements ();
	        MapProperty newPartnerProperty = new MapProperty ("Partner");
	        for (Element node2 : propertyList) 
	        {
	          String name2 = null;
	          String nodeName2 = node2.getName ();
	          Attribute nameAttribute2 = node2.attribute("name");
	          if (nameAttribute2 != null)
	            name2 = nameAttribute2.getText ();
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("addPartnerAndSettings: nodeName2="+nodeName2+", name2="+name2);
	          if (name2 != null && name2.equalsIgnoreCase ("Fields"))
	          {
	            MapProperty newFieldsProperty = new MapProperty ("Fields");
	            newFieldsProperty.setValueFromElement (node2);
	            newPartnerProperty.setProperty (newFieldsProperty);
	          }
	          if (name2 != null && name2.equalsIgnoreCase ("ReferencedTWFs"))
	          {
	            ListProperty newFieldsProperty = new ListProperty ("ReferencedTWFs");
	            newFieldsProperty.setValueFromElement (node2);
	            newPartnerProperty.setProperty (newFieldsProperty);
	          }
	        }
	        // New partners are appended after the existing ones without checking ids.
	        partnersProperty.addProperty (newPartnerProperty);
	      }
	    }
	    // The list is set back into the settings, which attaches a list newly created by the
	    // caller.
	    pMProperties.removeProperty ("Partners");
	    pMProperties.setProperty (partnersProperty);
	  }

	  /**
	   * Walks Property name=Partner, then its Fields child, then the Id entry, and returns the
	   * first Id text found untrimmed, or null.
	   */
	  private String getPartnerIdFromElement (Element elementData)
	  {
	    // collect Property  
	    List<Element> partnerList = elementData.elements ();
	    for (Element node : partnerList) 
	    {
	      String name = null;
	      String nodeName = node.getName ();
	      Attribute nameAttribute = node.attribute("name");
	      if (nameAttribute != null)
	        name = nameAttribute.getText ();
	      if (Tracer.isDebugEnabled ())
	        Tracer.debug ("getPartnerIdFromElement: nodeName="+nodeName+", name="+name);
	      if (name != null && 
	          (nodeName.equalsIgnoreCase ("Property") &&
	              (name.equalsIgnoreCase ("Partner"))))
	      {
	        List<Element> propertyList = node.elements ();
	        for (Element node2 : propertyList) 
	        {
	          String name2 = null;
	          String nodeName2 = node2.getName ();
	          Attribute nameAttribute2 = node2.attribute("name");
	          if (nameAttribute2 != null)
	            name2 = nameAttribute2.getText ();
	          if (Tracer.isDebugEnabled ())
	            Tracer.debug ("getPartnerIdFromElement: nodeName2="+nodeName2+", name2="+name2);
	          if (name2 != null && name2.equalsIgnoreCase ("Fields"))
	          {
	            List<Element> propertyList3 = node2.elements ();
	            for (Element node3 : propertyList3) 
	            {
	              String name3 = null;
	              Attribute nameAttribute3 = node3.attribute("name");
	              if (nameAttribute3 != null)
	                name3 = nameAttribute3.getText ();
	              if (Tracer.isDebugEnabled ())
	                Tracer.debug ("getPartnerIdFromElement: name3="+name3);
	              if ((name3 != null) && (name3.equalsIgnoreCase ("Id")))
	              {
	                if (Tracer.isDebugEnabled ())
	                  Tracer.debug ("getPartnerIdFromElement: return partnerId="+node3.getText ());
	                return (node3.getText ());
	              }
	            }
	          }
	        }
	      }
	    }
	    return (null);
	  }

	  /**
	   * Save errors are logged and swallowed so batch updates continue with the next workflow.
	   */
	  private void updateWorkflowDataIgnoreExceptions (ModelChangeContext context, 
	      WorkflowData wData, String suParentUserName)
	  {
	    try {
	      updateWorkflowData (context, wData, suParentUserName);
	    }
	    catch (Exception ex)
	    {
	      // ignore
	      Tracer.error ("updateWorkflowData: exception ignored ...", ex);
	    }
	  }

	  /**
	   * Saves one workflow: a one-entry table keyed by the lowercased name is copied together with
	   * the engine's workflow groups, and the copy goes to WorkflowUpdater.updateWorkflowsNoDelete
	   * under the workflow owner's user entity. An owner rejected by getUserOrUserGroupWithCheck
	   * stops the save.
	   */
	  private void updateWorkflowData (ModelChangeContext context, 
	      WorkflowData wData, String suParentUserName) throws VelnonexException
	      {
	    Hashtable<String,WorkflowData> workflowTable = new Hashtable<String,WorkflowData> ();
	    workflowTable.put (wData.getWorkflowName ().toLowerCase (), wData);
	    IBISUserEntity userE = IBISUserEngine.getInstance()
	        .getUserOrUserGroupWithCheck (wData.getUser ());
	    WorkflowsAndGroupsContainer parsedWorkflowsContainer =
	        myEngine.copyWorkflowTableBeforeUpdateWorkflows (
	            workflowTable, myEngine.getWorkflowGroups (), userE);
	    WorkflowUpdater workflowUpdater = new WorkflowUpdater ();
	    workflowUpdater.updateWorkflowsNoDelete (suParentUserName,
	        userE, parsedWorkflowsContainer, true,
	        true,
	        true,
	        context,
	        true,
	        null,
	        false,
	        false,
	        null);
	      }

	  /**
	   * Fills the protocol-to-plugin table from the partner management configuration XML. It is
	   * called whenever a protocol lookup misses, so configuration changes are picked up at the
	   * next miss.
	   */
	  private void initializeProtocolPartnerManagementDefinition ()
	  {
	      KeyManagerUtil.initializeProtocolPartnerManagementDefinition (
	          this.protocolPartnerManagementDefinitions,
	          KeyManagerUtil.getPartnerManagementConfigDocument (
	              ServerComponentRegistry.getInstance().getDataFacade ().
	              getConfigurationDataFacade ().getPartnermanagementConfigXMLString ()));
	  }

  /**
   * Link of a system connector to a resource (module) of a workflow.
   * 
   * @param linkedSystemConnectorName
   *          The name of the system connector
   * @param workflowName
   *          The name of the linked workflow
   * @param linkedSystemResourceName
   *          The name of the linked resource
   *
	   * Immutable result of getFirstSystemResourceLinkForSystemConnector: the linked connector
	   * name (lowercased), the other system diagram that links it, and the resource name (null if
	   * none is recorded).
	   */
  public final static class SystemConnectorResourceLink {

    private final String linkedSystemConnectorName;
    private final String workflowName;
    private final String linkedSystemResourceName;

    /**
     * Stores the three names unchanged; getFirstSystemResourceLinkForSystemConnector passes the
     * connector name lowercased.
     */
    public SystemConnectorResourceLink(String linkedSystemConnectorName, String workflowName, String linkedSystemResourceName) {
      this.linkedSystemConnectorName = linkedSystemConnectorName;
      this.workflowName = workflowName;
      this.linkedSystemResourceName = linkedSystemResourceName;
    }

    /**
     * @return the name of the system connector
     */
    public String getLinkedSystemConnectorName() {
      return linkedSystemConnectorName;
    }

    /**
     * @return the name of the linked workflow
     */
    public String getWorkflowName() {
      return workflowName;
    }

    /**
     * @return the name of the linked resource
     */
    public String getLinkedSystemResourceName() {
      return linkedSystemResourceName;
    }

    @Override
    public String toString() {
      // Used in traces and messages; includes all three names.
      return "SystemConnectorResourceLink [linkedSystemConnectorName=" + linkedSystemConnectorName + ", workflowName=" + workflowName + ", linkedSystemResourceName="
          + linkedSystemResourceName + "]";
    }

  }

	  /**
	   * Find out if given system connectors are linked in other system diagrams.
	   * @param systemDiagramWorkflowData system diagram workflow whose modules are checked
	   * @return the first link found in another system diagram or null
	   */
	  public synchronized SystemConnectorResourceLink getFirstSystemResourceLinkForSystemConnector (
	      WorkflowData systemDiagramWorkflowData)
	  {
	    // Checks whether a connector linked by this diagram is already linked by another system
	    // diagram. Only connectors cached with resource settings are considered, and the other
	    // diagrams' connector lists are compared ignoring case. Returns the first hit with the
	    // cached resource name, or null.
	    Vector<WorkflowModuleData> wfModuleList = systemDiagramWorkflowData.getModuleList ();
	    final String systemResourceWorkflowName = systemDiagramWorkflowData.getWorkflowName ();
	    
	    if (Tracer.isDebugEnabled ())
	    {
	      Tracer.debug ("getFirstSystemResourceLinkForSystemConnector(systemResourceWorkflowName=" +
	          systemResourceWorkflowName + ", moduleList.size = "+wfModuleList.size ()+" ...)");
	      // Lists the cached connector names at debug level before the search.
	      Enumeration<String> keys = this.mySCSystemResources.keys ();
	      while (keys.hasMoreElements ())
	      {
	        String scNameTmp = keys.nextElement ();
	        if (Tracer.isDebugEnabled ())
	          Tracer.debug ("... found linkedSCName="+scNameTmp);
	      }
	    }
	    try
	    {
	      for (int mCnt = 0; mCnt < wfModuleList.size (); mCnt++)
	      { // check all modules
	        WorkflowModuleData wfModuleData = wfModuleList.elementAt (mCnt);
	        if (Tracer.isDebugEnabled ())
	          Tracer.debug (mCnt+".) moduleName="+wfModuleData.getModuleName ()+
	              ", moduleType="+wfModuleData.getWorkflowModuleType ());
	        if (isSystemDiagramExternalSystemOrVRSuiteModuleType (wfModuleData))
	        { // system connectors
	          IBISPropertyHandler wfModulePH = wfModuleData.getWFModulePropertyHandler ();
	          if (wfModulePH == null)
	          {
	            if (Tracer.isDebugEnabled ())
	              Tracer.debug ("wfModulePH == null");
	          }
	          else
	          {
	            ListProperty resourcesLinkedProperty =
	              (ListProperty) wfModulePH.get ("ResourcesLinked");
	            if (resourcesLinkedProperty != null)
	              for (int cnt = 0; cnt < resourcesLinkedProperty.size(); cnt++)
	              { // check all linked system resources
	                IBISProperty property = resourcesLinkedProperty.get(cnt);
	                String linkedSCName = property.getStringValue();
	                if (linkedSCName != null)
	                {
	                  linkedSCName = linkedSCName.toLowerCase ();
	                  if (Tracer.isDebugEnabled ())
	                    Tracer.debug (cnt+".) found linkedSCName="+linkedSCName);
	                  // check linked modules of system diagrams
	                  if (this.mySCSystemResources.get (linkedSCName) != null)
	                  {
	                    // The cached name is whichever module last stored this connector, possibly
	                    // in the other diagram.
	                    final String linkedSystemResourceName = this.mySCSystemResourceNames.get(linkedSCName);
	                    if (Tracer.isDebugEnabled ())
	                      Tracer.debug ("linkedSystemResourceName="+linkedSystemResourceName);
	                    Enumeration<String> systemResourceWFKeys = mySCLinksForSystemResourceWF.keys ();
	                    while (systemResourceWFKeys.hasMoreElements ())
	                    { // check if found in other system diagrams
	                      String workflowName = systemResourceWFKeys.nextElement ();
	                      if (Tracer.isDebugEnabled ())
	                        Tracer.debug ("Check systemResourceWF ... "+workflowName);
	                      
	                      // test if not current workflow
	                      if (!workflowName.equalsIgnoreCase (systemResourceWorkflowName))
	                      {
	                        Vector<String> linkModuleListRead = mySCLinksForSystemResourceWF.get (workflowName);
	                        for (int mCntR = 0; mCntR < linkModuleListRead.size (); mCntR++)
	                        { // check all modules of other system diagrams
	                          String moduleNameR = linkModuleListRead.elementAt (mCntR);
	                          if (Tracer.isDebugEnabled ())
	                            Tracer.debug ("systemResourceWF="+workflowName+": "+mCntR+".) linkedSCName="+moduleNameR);
	                          if (moduleNameR.equalsIgnoreCase (linkedSCName))
	                          { // system module is already linked to one system resource workflow
	                            // Returns at the first hit; further connectors and diagrams are
	                            // not examined.
	                            return new SystemConnectorResourceLink (linkedSCName, workflowName, linkedSystemResourceName);
	                          }
	                        } // check all modules of other system diagrams
	                      } // test if not current workflow
	                    } // check if found in other system diagrams
	                  }
	                  else {
	                    if (Tracer.isDebugEnabled ())
	                      Tracer.debug (linkedSCName+" not already linked in other system diagrams");
	                  }
	                }
	                else {
	                  if (Tracer.isDebugEnabled ())
	                    Tracer.debug ("linkedSCName == null");
	                }
	              } // check all linked system resources
	          } // wfModulePH != null
	        } // system connectors
	      } // check all modules
	    }
	    catch (Exception ex)
	    { // ignore exception
	      // Errors are logged and end the search, so the null result does not tell a failure apart
	      // from no link.
	      Tracer.error ("Exception ignored in getFirstSystemResourceLinkForSystemConnector ...", ex);
	    }
	    return (null);
	  }

	  /**
	   * Check module type of the given module for system connectors
	   * @param wfModuleData module to check
	   * @return true if the module type is an external system or VR suite module type
	   */
	  public static boolean isSystemDiagramExternalSystemOrVRSuiteModuleType (WorkflowModuleData wfModuleData)
	  {
	    // Delegates with the module's type, so both overloads accept the same two types, ignoring
	    // case.
	    return isSystemDiagramExternalSystemOrVRSuiteModuleType (wfModuleData.getWorkflowModuleType ());
	  }

  /**
   * Tells whether the given WF module type is an external system or a Visual
   * Rules Suite module of a system diagram.
   * 
   * @param workflowModuleType
   * @return true for an external system or Visual Rules Suite module type
   */
  public static boolean isSystemDiagramExternalSystemOrVRSuiteModuleType(final String workflowModuleType) {
    // sdExtSystem and sdVisualRulesSuite are the module types that carry ResourcesLinked connector
    // links.
    if (workflowModuleType.equalsIgnoreCase("sdExtSystem")) {
      return true;

    }

    return workflowModuleType.equalsIgnoreCase("sdVisualRulesSuite");
  }

  /**
   * Brings the stored role/person pairs of one organigram in line with newRoleAssignments. For
   * each dropped pair it removes the organigram from the person's role index, and when no
   * organigram assigns that role to the person anymore it strips the role from the user's process
   * roles and saves the user. Afterwards it rebuilds the pairs and the index. In delete mode every
   * old pair is dropped.
   */
  private void refreshInternalRolePersonAssignment(final String organigramName, Hashtable<String, Set<String>> newRoleAssignments, boolean deleteFlag, final String loginUser) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("refreshInternalRolePersonAssignment(organigramName=" + organigramName + ", newRoleAssignments.size = " + newRoleAssignments.size() + ", deleteFlag=" + deleteFlag
          + " ...)");
    }
    Set<RoleAndPerson> organigramAssignments = myOrganigramAssignments.get(organigramName);
    if (organigramAssignments == null) {
      organigramAssignments = new HashSet<RoleAndPerson>();
    }
    // An empty map makes every stored pair look dropped, which is how deletion removes roles.
    if (deleteFlag) {
      newRoleAssignments = new Hashtable<String, Set<String>>();
    }
    boolean deleteThisAssignment;
    for (RoleAndPerson roleAndPerson : organigramAssignments) {
      final String role = roleAndPerson.getRole();
      final String person = roleAndPerson.getPerson();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Found role=" + role + ", person=" + person);
      }
      deleteThisAssignment = false;

      // A pair survives only when the new map lists the person under the same role.
      Set<String> tmpRoleAssignment = newRoleAssignments.get(role);
      if (tmpRoleAssignment == null) {
        deleteThisAssignment = true;
      }
      else {
        if (!tmpRoleAssignment.contains(person)) {
          deleteThisAssignment = true;
        }
      }
      if (deleteThisAssignment) {
        // Assignment must be deleted ...
        Hashtable<String, Set<String>> personAssignments = myPersonAssignments.get(person);
        if (personAssignments != null) {
          Set<String> roleAssignments = personAssignments.get(role);
          if (roleAssignments != null) {
            // The role index keeps, per person and role, the organigrams that assign it, so other
            // organigrams keep the role alive.
            roleAssignments.remove(organigramName);
            if (roleAssignments.isEmpty()) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("Delete assignment for role ...");
              }
              personAssignments.remove(role);
              if (personAssignments.isEmpty()) {
                myPersonAssignments.remove(person);
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("Delete assignment for person ...");
                }
              }
              IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(person);
              if (userEntity != null) {
                try {
                  String processRole = userEntity.getProcessRole();
                  // Example: process roles "A@@@B@@@" and role B. Searching "@@@B@@@" in
                  // "@@@A@@@B@@@" gives 4, the role's start in the original. Cutting from 4 to
                  // 4+3+1 leaves "A@@@".
                  int index = ("@@@" + processRole).indexOf("@@@" + role + "@@@");
                  if (index != -1) {
                    String tmpProcessRole = processRole;
                    processRole = tmpProcessRole.substring(0, index) + tmpProcessRole.substring((index + 3 + role.length()), tmpProcessRole.length());
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("Delete user - process role assignment ...");
                    }
                    userEntity.setProcessRole(processRole);
                    UserRenamer userRenamer = new UserRenamer();
                    // Renaming the user to the same name is the call that stores the changed
                    // entity.
                    userRenamer.renameUserOrUserGroup(null, new ModelChangeContext(loginUser), person, person, userEntity);
                  }
                  else {
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("Role not found in processRole=" + processRole);
                    }
                  }
                } catch (Exception ex) {
                  Tracer.error("Error during modifyObject ignored ...", ex);
                }
              }
              else {
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("userEntity == null");
                }
              }
            }
            else {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("roleAssignments.size()=" + roleAssignments.size());
              }
            }
          }
          else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("roleAssignments == null");
            }
          }
        }
        else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("personAssignments == null");
          }
        }
      }
    }

    /* rebuild the role-person assignments from the new assignments */
    organigramAssignments.clear();
    // The same set instance is cleared and refilled. With no new pairs it stays in the table as an
    // empty set.
    Enumeration<String> newRoleKeys = newRoleAssignments.keys();
    while (newRoleKeys.hasMoreElements()) {
      final String roleString = newRoleKeys.nextElement();
      Set<String> persons = newRoleAssignments.get(roleString);
      if (persons != null) {
        for (String personString : persons) {
          organigramAssignments.add(new RoleAndPerson(roleString, personString));

          /* fill the person assignments */
          Hashtable<String, Set<String>> personAssignments = myPersonAssignments.get(personString);
          if (personAssignments == null) {
            personAssignments = new Hashtable<String, Set<String>>();
          }
          Set<String> roleAssignments = personAssignments.get(roleString);
          if (roleAssignments == null) {
            roleAssignments = new HashSet<String>();
          }
          // Marks this organigram as one source of the role for the person.
          roleAssignments.add(organigramName);
          personAssignments.put(roleString, roleAssignments);
          myPersonAssignments.put(personString, personAssignments);
          organigramAssignments.add(new RoleAndPerson(roleString, personString));
        }
      }
    }
    if (!organigramAssignments.isEmpty()) {
      myOrganigramAssignments.put(organigramName, organigramAssignments);
    }
  }

  /**
   * Collects the role to person assignments of the organigram and adds the
   * assigned roles to the process roles of the assigned users.
   * 
   * @param workflowData
   * @param deleteFlag
   * @param loginUser
   */
  public synchronized void updateOrganigramRolePersonAssignment(WorkflowData workflowData, boolean deleteFlag, final String loginUser) {
    /* Get list of modules */
    final Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();
    // Collects, for each orgRole or orgChiefRole module with an assignment, the users assigned to
    // modules its transitions lead to. Unless deleting, the role is added to each user's process
    // roles when missing, and the user is saved. The collected role-to-users map then goes to
    // refreshInternalRolePersonAssignment, which removes roles no longer assigned.
    final String organigramName = workflowData.getWorkflowName();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateOrganigramRolePersonAssignment(organigramName=" + organigramName + ", moduleList.size = " + moduleList.size() + ", deleteFlag=" + deleteFlag + " ...)");
    }
    IBISPropertyHandler tPH;
    String assignedRole;
    String assignedUser;
    WorkflowModuleData tmpModuleData;
    String moduleName;
    String moduleType;
    IBISUserEntity assignedUserEntity;
    String processRole;
    /* analyze modules ... */
    Hashtable<String, Set<String>> tmpRoleAssignments = new Hashtable<String, Set<String>>();
    try {
      for (int mCnt = 0; mCnt < moduleList.size(); mCnt++) {
        tmpModuleData = moduleList.elementAt(mCnt);
        moduleName = tmpModuleData.getModuleName();
        moduleType = tmpModuleData.getWorkflowModuleType();
        if (Tracer.isDebugEnabled()) {
          Tracer.debug(mCnt + ".) moduleName=" + moduleName + ", moduleType=" + moduleType);
        }
        // Only role modules carry the role name in their assignment property.
        if (moduleType.equalsIgnoreCase("orgRole") || moduleType.equalsIgnoreCase("orgChiefRole")) {
          tPH = tmpModuleData.getWFModulePropertyHandler();
          if (tPH != null) {
            assignedRole = tPH.getProperty("assignment");
            if (StringUtil.isNotSet(assignedRole)) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("No assigned process role found");
              }
            }
            else {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("Found assigned role=" + assignedRole);
              }
              boolean assignedRoleFound;
              /*
               * Collect the persons linked to this role and add the role to
               * their process roles
               */
              Enumeration<String> outKeys = tmpModuleData.getModuleOutIds().keys();
              WorkflowModuleData xModuleData;
              String xModuleId;
              String objectOutKey;
              Set<String> tmpPersonAssignments = new HashSet<String>();
              // Persons are the targets of the role module's out-transitions that have an
              // assignment.
              while (outKeys.hasMoreElements()) {
                objectOutKey = outKeys.nextElement();
                if (Tracer.isDebugEnabled()) {
                  Tracer.debug("Found objectOutKey -> " + objectOutKey);
                }
                for (int xCnt = 0; xCnt < moduleList.size(); xCnt++) {
                  xModuleData = moduleList.elementAt(xCnt);
                  xModuleId = xModuleData.getModuleId();
                  if (xModuleId.equalsIgnoreCase(objectOutKey)) {
                    IBISPropertyHandler xPH = xModuleData.getWFModulePropertyHandler();
                    if (xPH == null) {
                      continue;
                    }
                    assignedUser = xPH.getProperty("assignment");
                    if (assignedUser != null && !assignedUser.equals("")) {
                      if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Found assigned user=" + assignedUser);
                      }
                      // Assignments naming unknown users are ignored and not recorded.
                      assignedUserEntity = IBISUserEngine.getInstance().getUser(assignedUser);
                      if (assignedUserEntity != null) {
                        assignedRoleFound = false;
                        processRole = assignedUserEntity.getProcessRole();
                        // StringTokenizer treats each "@" as a delimiter, so the empty pieces
                        // between them are skipped and only role names remain.
                        StringTokenizer st = new StringTokenizer(processRole, "@@@");
                        while (st.hasMoreTokens()) {
                          String tmpProcessRole = st.nextToken();
                          if (tmpProcessRole.equalsIgnoreCase(assignedRole)) {
                            assignedRoleFound = true;
                            break;
                          }
                        }
                        // Existing or deleted-mode roles are not written, while the person is
                        // still recorded below.
                        if (!assignedRoleFound && !deleteFlag) {
                          /* We need to add the new assignment to the process role */
                          if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Create new user - process role assignment ...");
                          }
                          // Example: "A@@@" with role B becomes "A@@@B@@@", the format the removal
                          // in refreshInternalRolePersonAssignment expects.
                          assignedUserEntity.setProcessRole(processRole + assignedRole + "@@@");
                          try {
                            UserRenamer userRenamer = new UserRenamer();
                            userRenamer.renameUserOrUserGroup(null, new ModelChangeContext(loginUser), assignedUser, assignedUser, assignedUserEntity);
                          } catch (Exception ex) {
                            Tracer.error("Error during modifyObject ignored ...", ex);
                          }
                        }
                        tmpPersonAssignments.add(assignedUser);
                      }
                      else {
                        if (Tracer.isDebugEnabled()) {
                          Tracer.debug("assignedUserEntity == null");
                        }
                      }
                    }
                  }
                }
              }
              // Roles with no known person are left out, so the refresh treats their old pairs as
              // dropped.
              if (!tmpPersonAssignments.isEmpty()) {
                tmpRoleAssignments.put(assignedRole, tmpPersonAssignments);
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      // After an error the roles collected so far are still passed on, and roles not reached count
      // as removed.
      Tracer.error("Exception ignored in updateOrganigramRolePersonAssignment ...", ex);
    }
    refreshInternalRolePersonAssignment(organigramName, tmpRoleAssignments, deleteFlag, loginUser);
  }

  /**
   * Lists the units of the user from every cached organigram, typing orgRole entries as Role and
   * the rest as Unit. A unit found in two organigrams appears twice; a null user gives an empty
   * list.
   */
  public List<Unit> getUnitsAndRolesFromOrganigram(String portalUser) throws VelnonexException {
    List<Unit> roleAndUnitList = new ArrayList<Unit>();
    String unitNameTmp;
    String unitTypeTmp;
    String organigramName;
    if (portalUser != null) {
      Hashtable<String, String> unitList;
      Hashtable<String, Hashtable<String, String>> personCache;
      Enumeration<String> organigramNamesEnum = myOrganigramPersonCache.keys();
      while (organigramNamesEnum.hasMoreElements()) {
        organigramName = organigramNamesEnum.nextElement();
        personCache = myOrganigramPersonCache.get(organigramName);
        unitList = personCache.get(portalUser);
        if (unitList != null) {
          Enumeration<String> unitNamesEnum = unitList.keys();
          while (unitNamesEnum.hasMoreElements()) {
            unitNameTmp = unitNamesEnum.nextElement();
            unitTypeTmp = unitList.get(unitNameTmp);
            Unit.Type unitType = Unit.Type.Unit;
            if (unitTypeTmp.equalsIgnoreCase("orgRole")) {
              unitType = Unit.Type.Role;
            }
            roleAndUnitList.add(new Unit(unitNameTmp, unitType));
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("getUnitsAndRolesFromOrganigram: found unitName=" + unitNameTmp + ", unitType=" + unitType);
            }
          }
        }
      }
    }
    return roleAndUnitList;
  }

  /**
   * Returns just the unit names of the user across all cached organigrams, without types.
   */
  public Vector<String> getOrganigramUnitsForUser(String user) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getOrganigramUnitsForUser(user=" + user + ")");
    }
    Vector<String> returnVector = new Vector<String>();
    String unitName;
    Hashtable<String, String> unitList;
    Hashtable<String, Hashtable<String, String>> personCache;
    String organigramName;
    Enumeration<String> organigramNamesEnum = myOrganigramPersonCache.keys();
    while (organigramNamesEnum.hasMoreElements()) {
      organigramName = organigramNamesEnum.nextElement();
      personCache = myOrganigramPersonCache.get(organigramName);
      unitList = personCache.get(user);
      if (unitList != null) {
        Enumeration<String> unitNamesEnum = unitList.keys();
        while (unitNamesEnum.hasMoreElements()) {
          unitName = unitNamesEnum.nextElement();
          returnVector.add(unitName);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOrganigramUnitsForUser: found unitName=" + unitName);
          }
        }
      }
    }
    return returnVector;
  }

  /**
   * Rebuilds the person-to-unit cache of one organigram. The workflow is written as XML, converted
   * to a hierarchical form, and walked so that each person maps to every enclosing unit with its
   * element type. Blank names do nothing; errors leave the organigram without cache.
   */
  public synchronized void updateOrganigramPersonUnitCache(WorkflowData workflowData, boolean deleteFlag) {
    String organigramName = null;
    if (workflowData != null) {
      organigramName = workflowData.getWorkflowName();
    }
    if (StringUtils.isNotBlank(organigramName)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateOrganigramPersonUnitCache(organigramName=" + organigramName + ", deleteFlag=" + deleteFlag + ")");
      }
      try {
        // Removed first, so in delete mode or after an error the organigram contributes no units.
        myOrganigramPersonCache.remove(organigramName);
        if (!deleteFlag) {
          Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
          Hashtable<String, Hashtable<String, String>> personCache = new Hashtable<String, Hashtable<String, String>>();
          workflowTable.put((organigramName != null ? organigramName.toLowerCase() : null), workflowData);

          // The XML writer needs a table, so a one-entry table keyed by the lowercased name is
          // built.
          ByteArrayInputStream bais = new ByteArrayInputStream(IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowTable, new Hashtable<String, WorkflowGroupData>(), myEngine));
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          OrganigramConverter.convertOrganigramToHierarchicalForm(organigramName, bais, baos);
          Document organigram = XmlUtil.getDocument(baos.toByteArray());

          Element rootElement = organigram.getRootElement();
          if (rootElement != null) {
            // The walk starts with empty unit stacks, so top-level persons get no units.
            analyzeOrganigramStructure(rootElement, new Vector<String>(), new Vector<String>(), personCache);
            myOrganigramPersonCache.put(organigramName, personCache);
          }
          else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("updateOrganigramPersonUnitCache: rootElement == null");
            }
          }
        }
      } catch (Exception ex) {
        Tracer.error("Exception ignored in updateOrganigramPersonUnitCache ...", ex);
      }
    }
  }

  /**
   * Walks the hierarchy recursively. Elements without a name are skipped with their subtree. A
   * person gets every unit on the current path, while other elements are pushed, walked and
   * popped. Example: a unit U1 containing orgRole R1 containing orgPerson p1 gives p1 the entries
   * U1 with U1's element name and R1 with orgRole.
   */
  @SuppressWarnings("unchecked")
  private void analyzeOrganigramStructure(Element rootElement, Vector<String> callStack, Vector<String> callStackUnitType,
      Hashtable<String, Hashtable<String, String>> personCache) {
    /* Get list of elements in the tree for the root element */
    String orgUnitTmp;
    String orgUnitType;
    Element element;
    String elementName;
    Iterator it = rootElement.elementIterator();
    while (it.hasNext()) {
      element = (Element) it.next();
      elementName = element.getName();
      String name = null;
      Attribute nameAttribute = element.attribute("name");
      if (nameAttribute != null) {
        name = nameAttribute.getText();
      }
      if (elementName != null && name != null) {
        if (elementName.equalsIgnoreCase("orgPerson")) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("analyzeOrganigramStructure: found orgPerson name=" + name);
          }

          Hashtable<String, String> unitList = personCache.get(name);
          if (unitList == null) {
            unitList = new Hashtable<String, String>();
          }
          for (int cnt = 0; cnt < callStack.size(); cnt++) {
            orgUnitTmp = callStack.get(cnt);
            orgUnitType = callStackUnitType.get(cnt);
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("analyzeOrganigramStructure: " + cnt + ".) orgUnitStack=" + orgUnitTmp + ", orgUnitType=" + orgUnitType);
            }
            // Units with the same name on different paths share one key, so the type seen last
            // wins.
            unitList.put(orgUnitTmp, orgUnitType);
          }
          personCache.put(name, unitList);
        }
        else {
          // Pops by the saved size, so the stacks are restored for the next sibling even after
          // deep recursion.
          int size = callStack.size();
          callStack.add(name);
          callStackUnitType.add(elementName);
          analyzeOrganigramStructure(element, callStack, callStackUnitType, personCache);
          callStack.remove(size);
          callStackUnitType.remove(size);
        }
      }
    }
  }

  /**
   * True when the TWF's first checked PartnerManagement loop configuration, or the one with
   * partnerModuleId, has Type inbound. Loops without properties or configuration are skipped. A
   * null workflow or a loop element missing from the table gives false.
   */
  @SuppressWarnings("unchecked")
  public static boolean isPartnerManagementInboundTypeInTWF(WorkflowData workflowData, String partnerModuleId) {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("isPartnerManagementInboundTypeInTWF: workflowData=" + workflowData + ", partnerModuleId=" + partnerModuleId);
    }

    if (workflowData == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("isPartnerManagementInboundTypeInTWF: technicalWorkflowName not found, return false");
      }
      return false;
    }

    WorkflowFrameModulesContainer container = new WorkflowFrameModulesContainer();
    IBISWorkflowEngineHelper.analyzeLoopModuleList(container, workflowData);
    Hashtable<String, Element> loopModuleInputList = container.getLoopModuleInputList();

    if (!loopModuleInputList.isEmpty()) {
      String partnerManagementModuleId;
      Element pmWorkflowModuleElement;
      Enumeration<String> keys = loopModuleInputList.keys();
      while (keys.hasMoreElements()) {
        partnerManagementModuleId = keys.nextElement();
        // With a module id only that loop counts, compared ignoring case; with null every loop is
        // checked.
        if (partnerModuleId != null && !partnerManagementModuleId.equalsIgnoreCase(partnerModuleId)) {
          continue;
        }
        pmWorkflowModuleElement = loopModuleInputList.get(partnerManagementModuleId);
        // A null element ends the search with false instead of trying further loops.
        if (pmWorkflowModuleElement == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: pmWorkflowModuleElement == null, return false");
          }
          return false;
        }
        IBISPropertyHandler twfPH = null;
        /* Pick the inner loop-body property elements ... */
        Element propertiesElement = pmWorkflowModuleElement.element("Properties");
        if (propertiesElement != null) {
          twfPH = parseProperties(propertiesElement);
        }
        if (twfPH == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: twfPH == null, return ...");
          }
          continue;
        }

        MapProperty twfPMProperty = (MapProperty) twfPH.get("PartnerManagementConfiguration");
        if (twfPMProperty == null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: twfPMProperty == null, return ...");
          }
          continue;
        }

        IBISProperty property = twfPMProperty.get("Type");
        if (property != null) {
          String typePM = property.getStringValue();
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: found typePM=" + typePM);
          }
          // The first loop module whose PartnerManagementConfiguration Type equals "inbound",
          // ignoring case, decides the result. When partnerModuleId is given, only that module counts.
          if (typePM.equalsIgnoreCase("inbound")) {
            return true;
          }
        }
        else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("isPartnerManagementInboundTypeInTWF: property Type == null");
          }
        }
      }
    }
    return false;
  }

  /**
   * Reads the Properties element into a new handler, so the result is never null, even if it is
   * empty.
   */
  private static IBISPropertyHandler parseProperties(Element propertiesElement) {
    IBISPropertyHandler pHandler = new IBISPropertyHandler();
    pHandler.read(propertiesElement);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("parseProperties(...)  propertyHandler=" + pHandler);
    }
    return pHandler;
  }

}//end main class definition
