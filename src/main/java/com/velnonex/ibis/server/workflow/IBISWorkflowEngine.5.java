package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.dom4j.Document;

/**
 * Workflows are keyed by lower-case name; lookups lowercase the name before reading myWorkflows.
 */
public class IBISWorkflowEngine implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);
	
	protected final IBISWorkflowEngineHelper myHelper;
	
	private final Hashtable<String, GlobalModuleData> myModules = new Hashtable<String, GlobalModuleData>();
	private final Hashtable<String,WorkflowData> myWorkflows = new Hashtable<String,WorkflowData>();

	private final Set<String> myWorkflowConnectorModules = new HashSet<String>();
	private final Set<String> myReportDataCollectorModules = new HashSet<String>();
	
	private final SystemConnections systemConnections = new SystemConnections();
	private final SystemUserToWorkflowMap systemUserToWorkflowMap = new SystemUserToWorkflowMap();
	private final SystemUserToModuleMap systemUserToModuleMap = new SystemUserToModuleMap();
	
	public String getModulesForPluginGroupAsString(String pluginGroupName, String userOrUserGroupName)
	{
		String moduleList = null;
		
		for (GlobalModuleData tmpModuleData : myModules.values())
		{
			if (tmpModuleData.getUser().equals(userOrUserGroupName))
			{
				String tmpPluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(tmpModuleData.getPluginName());
				// The plugin group must be non-null for every owned module, or this call throws.
				if (tmpPluginGroup.equalsIgnoreCase(pluginGroupName))
				{
					if (moduleList == null)
					{
						moduleList = tmpModuleData.getModuleNameObject().getNameLowerCase();
					}
					else
					{
						moduleList += "@@@" + tmpModuleData.getModuleNameObject().getNameLowerCase();
					}
				}
			}
		}
		
		return moduleList;
	}
	
	/**
	 * Same "@@@" list and null-on-no-match rule as above, but without the plugin-group filter.
	 */
	public String getModulesForUserAsString(String userOrUserGroupName)
	{
		String moduleList = null;
		
		for (GlobalModuleData tmpModuleData : myModules.values())
		{
			if (tmpModuleData.getUser().equals(userOrUserGroupName))
			{
				if (moduleList == null)
				{
					moduleList = tmpModuleData.getModuleNameObject().getNameLowerCase();
				}
				else
				{
					moduleList += "@@@" + tmpModuleData.getModuleNameObject().getNameLowerCase();
				}
			}
		}
		
		return moduleList;
	}
		
	/**
	 * Only plugin name is checked here; every workflow connector module of that plugin is
	 * returned, whatever its owner.
	 */
	private ArrayList<GlobalModuleData> getModulesForWFCAndUserAndUserGroupList(String pluginName)
	{
		return getModulesForPluginListInternal(myWorkflowConnectorModules, pluginName);
	}
	
	
	private Vector<GlobalModuleData> getModulesForRDCAndUserAndUserGroupList(String pluginName, Set<String> userAndUserGroups)
	{
		return getModulesForPluginAndUserAndUserGroupListInternal(myReportDataCollectorModules, pluginName, userAndUserGroups);
	}
	
	private Vector<GlobalModuleData> getModulesForPluginAndUserAndUserGroupList(String pluginName, Set<String> userAndUserGroups)
	{
		return getModulesForPluginAndUserAndUserGroupListInternal(myModules.keySet(), pluginName, userAndUserGroups);
	}
	
	/**
	 * Names that no longer resolve to module data are skipped rather than failing. Plugin names
	 * match ignoring case; the owner must be in the set exactly.
	 */
	private Vector<GlobalModuleData> getModulesForPluginAndUserAndUserGroupListInternal(Collection<String> moduleNames, String pluginName, Set<String> userAndUserGroups)
	{
		Vector<GlobalModuleData> moduleVector = new Vector<GlobalModuleData>();
		for (String moduleName : moduleNames)
		{
			GlobalModuleData tmpModuleData = getModuleData(moduleName);
			if (tmpModuleData != null)
			{
				if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
				{
					String tmpUserName = tmpModuleData.getUser();
					if (userAndUserGroups.contains(tmpUserName))
					{
						moduleVector.add(tmpModuleData);
					}
				}
			}
		}
		return moduleVector;
	}
	
	private ArrayList<GlobalModuleData> getModulesForPluginListInternal(Collection<String> moduleNames, String pluginName)
	{
		ArrayList<GlobalModuleData> moduleVector = new ArrayList<GlobalModuleData>();
		for (String moduleName : moduleNames)
		{
			GlobalModuleData tmpModuleData = getModuleData(moduleName);
			if (tmpModuleData != null)
			{
				if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
				{
					moduleVector.add(tmpModuleData);
				}
			}
		}
		return moduleVector;
	}
	
	/**
	 * Non-admin callers get null, not an empty set, so callers must null-check.
	 */
	private Set<GlobalModuleData> getModulesForPluginAndRootUser(String pluginName, boolean isAdminGroupUser)
	{
		if (isAdminGroupUser)
		{
			Collection<String> moduleNames = myModules.keySet();
			Set<GlobalModuleData> moduleList = new HashSet<GlobalModuleData>();
			for (String moduleName : moduleNames)
			{
				GlobalModuleData tmpModuleData = getModuleData(moduleName);
				if (tmpModuleData != null)
				{
					if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
					{
						moduleList.add(tmpModuleData);
					}
				}
			}
			return moduleList;
		}
		else
			return null;	
	}
	
	/**
	 * Collected into a set, so module data that compare equal appear only once.
	 */
	public Set<GlobalModuleData> getModulesForPlugin(String pluginName)
	{
		Collection<String> moduleNames = myModules.keySet();
		Set<GlobalModuleData> moduleList = new HashSet<GlobalModuleData>();
		for (String moduleName : moduleNames)
		{
			GlobalModuleData tmpModuleData = getModuleData(moduleName);
			if (tmpModuleData != null)
			{
				if (tmpModuleData.getPluginName().equalsIgnoreCase(pluginName))
				{
					moduleList.add(tmpModuleData);
				}
			}
		}
		return moduleList;
	}

	/**
	 * Despite the name, Splitter modules are included as well. Plugin names are matched
	 * case-sensitively. An unknown workflow gives an empty vector.
	 */
	Vector<WorkflowModuleData> getAllMuxAndDemuxModulesFromWorkflow(String workflowName)
	{
		Vector<WorkflowModuleData> returnVector = new Vector<WorkflowModuleData>();
		
		WorkflowData wfData = getWorkflowData(workflowName);
		
		if (wfData != null)
		{
			Vector<WorkflowModuleData> tmpModuleList = wfData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getPluginName().equals("Multiplexer") ||
					tmpModuleData.getPluginName().equals("Demultiplexer") ||
					tmpModuleData.getPluginName().equals("Splitter"))
				{
					returnVector.add(tmpModuleData);
				}
			}
		}
		else
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("wfData == null");
			}
		}
		
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getAllMuxDemuxAndSplitterModulesFromWorkflow -> " + returnVector.size() + " Mux/Demux/Splitter found in " + workflowName);
		}
		
		return returnVector;
	}
	
	private Vector<WorkflowModuleData> getAllMuxDemuxAndSplitterModulesFromWorkflow(String workflowName, WorkflowData wfData)
	{
		Vector<WorkflowModuleData> returnVector = new Vector<WorkflowModuleData>();
		if (wfData != null)
		{
			Vector<WorkflowModuleData> tmpModuleList = wfData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getPluginName().equals("Multiplexer") ||
					tmpModuleData.getPluginName().equals("Demultiplexer") ||
					tmpModuleData.getPluginName().equals("Splitter"))
				{
					returnVector.add(tmpModuleData);
				}
			}
		}
		else
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("wfData == null");
			}
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getAllMuxDemuxAndSplitterModulesFromWorkflow -> " + returnVector.size() + " Mux/Demux/Splitter found in " + workflowName);
		}
		
		return returnVector;
	}
	
	/**
	 * The break adds each workflow at most once, even if it holds the module several times. Module
	 * names are compared case-sensitively.
	 */
	public Vector<WorkflowData> getAllWorkflowsWithOneModule(String moduleName)
	{
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			Vector<WorkflowModuleData> tmpModuleList = tmpWFData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getModuleName().equals(moduleName))
				{
					wfVector.add(tmpWFData);
					break;
				}
			}
		}
		
		return wfVector;
	}
	
	/**
	 * Unlike the module-level lookup above, Splitter alone does not qualify a workflow here.
	 */
	Vector<WorkflowData> getAllWorkflowsWithMuxAndDemux()
	{
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			Vector<WorkflowModuleData> tmpModuleList = tmpWFData.getModuleList();
			for (int cnt=0;cnt < tmpModuleList.size();cnt++)
			{
				WorkflowModuleData tmpModuleData = tmpModuleList.elementAt(cnt);
				if (tmpModuleData.getPluginName().equals("Multiplexer") ||
					tmpModuleData.getPluginName().equals("Demultiplexer"))
				{
					wfVector.add(tmpWFData);
					break;
				}
			}
		}
		
		return wfVector;
	}
	
	public Vector<WorkflowData> getWorkflowsForUserAndContainedGroupsAndUsers(String userName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getWorkflowsForUserAndContainedGroupsAndUsers(userName=" + userName + ")");
		}
		
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		
		
		// If the name yields no users or groups, it is tried again as a group name, so both user
		// and group names work.
		List<IBISUserEntity> userAndUsersGroupList = IBISUserEngine.getInstance().getUserAndGroupsListForUser(userName, true, true);
		if (userAndUsersGroupList.isEmpty())
		{
			userAndUsersGroupList = IBISUserEngine.getInstance().getUserAndGroupsListForGroup(userName);
		}
		
		Set<String> searchUserAndGroupSet = new HashSet<String>();
		for (IBISUserEntity tmpEntity : userAndUsersGroupList)
		{
			searchUserAndGroupSet.add(tmpEntity.getUserName());
		}
		// The name itself always counts as an owner, even when both lookups return nothing.
		searchUserAndGroupSet.add(userName);
		
		// The entity's own group is optional; a failed lookup only drops that group from the
		// search.
		try
		{
			IBISUserEntity tmpEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userName);
			if (tmpEntity != null)
			{
				searchUserAndGroupSet.add(tmpEntity.getUserGroup());
			}
		}
		catch (Exception ex)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("Exception ignored ..", ex);
			}
		}
		
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			if (searchUserAndGroupSet.contains(tmpWFData.getUser()))
			{
				wfVector.add(tmpWFData);
			}
		}
		
		return wfVector;
	}
	
	/**
	 * Only here is the owner compared ignoring case. The result is keyed by lower-case workflow
	 * name and written with an empty group table.
	 */
	public Document getAllOrganigramsForUserOrUserGroup(String userOrUserGroup) throws VelnonexException
	{
		Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
		for (WorkflowData tmpWFData : myWorkflows.values())
		{
			if (tmpWFData.getWorkflowType().equalsIgnoreCase("organigram"))
			{
				if (tmpWFData.getUser().equalsIgnoreCase(userOrUserGroup))
				{
					workflowTable.put(tmpWFData.getWorkflowNameObject().getNameLowerCase(), tmpWFData);
				}
			}
		}
		return XmlUtil.getDocument(writeWorkflowAsXMLByteArray(workflowTable, new Hashtable<String, WorkflowGroupData>()));
	}
	
	public Vector<WorkflowData> getWorkflowsForUserOrUserGroup(String userOrUserGroupName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getWorkflowsForUserOrUserGroup: ");
		}
		Collection<WorkflowData> workflowsList = myWorkflows.values();
		Vector<WorkflowData> wfVector = new Vector<WorkflowData>();
		for (WorkflowData workflowData : workflowsList) 
		{
			if (workflowData.getUser().equals(userOrUserGroupName))
			{
				wfVector.add(workflowData);
			}
		}
		return wfVector;
	}
	

	/**
	 * Fills and returns the caller's table. Workflows are keyed by getWorkflowName(), not the
	 * lower-case key. The user "root" and the "System Administrator" role (both ignoring case) see
	 * every workflow; others see only those owned by a listed user or group.
	 */
	public Hashtable<String, WorkflowData> getWorkflowDataForUserAndUserGroup(Hashtable<String, WorkflowData> workflowTable, Set<String> userAndUsergroups, String currentUser, String userRole)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getWorkflowDataForUserAndUserGroup: ");
		}
		Collection<WorkflowData> workflowsList = myWorkflows.values();
		if ("root".equalsIgnoreCase(currentUser) || "System Administrator".equalsIgnoreCase(userRole))
		{
			for (WorkflowData workflowData : workflowsList) 
			{
				workflowTable.put(workflowData.getWorkflowName(), workflowData);
			}
		}
		else
		{
			for (WorkflowData workflowData : workflowsList) 
			{
				if (userAndUsergroups.contains(workflowData.getUser()))
				{
					workflowTable.put(workflowData.getWorkflowName(), workflowData);
				}
			}
		}
		
		return workflowTable;
	}

	/**
	 * Same access rule as for workflows, except that non-admin users never receive "Report
	 * Generator" modules, even ones they own.
	 */
	public Hashtable<ModuleName, GlobalModuleData> getModuleDataForUserAndUserGroup(Hashtable<ModuleName, GlobalModuleData> moduleTable, Set<String> userAndUsergroups, String currentUser, String userRole)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleDataForUserAndUserGroup: ");
		}
		Collection<GlobalModuleData> modulessList = myModules.values();
		if ("root".equalsIgnoreCase(currentUser) ||
			"System Administrator".equalsIgnoreCase(userRole))
		{
			for (GlobalModuleData moduleData : modulessList) 
			{
				moduleTable.put(moduleData.getModuleNameObject(), moduleData);
			}
		}
		else
		{
			for (GlobalModuleData moduleData : modulessList) 
			{
				if (userAndUsergroups.contains(moduleData.getUser()) && !"Report Generator".equals(moduleData.getPluginName()))
				{
					moduleTable.put(moduleData.getModuleNameObject(), moduleData);
				}
			}
		}
		
		return moduleTable;
	}
	
	public Vector<String> getWorkflowNamesLowerCase()
	{
		return new Vector<String>(myWorkflows.keySet());
	}
	
	public Vector<WorkflowData> getAllWorkflows()
	{
		return new Vector<WorkflowData>(myWorkflows.values());
	}
	
	/**
	 * Works on a copy so myWorkflows is untouched; an active workflow replaces the head entry with
	 * the same key.
	 */
	public Vector<WorkflowData> getAllActiveOrHeadWorkflows()
	{
		Hashtable<String,WorkflowData> myWorkflowsCopy = new Hashtable<String,WorkflowData>(myWorkflows);
		myWorkflowsCopy.putAll(getActiveWorkflows().getActiveWorkflows());
		return new Vector<WorkflowData>(myWorkflowsCopy.values());
	}

	public WorkflowModuleData getModuleDataForWorkflowAndModuleIdForTag(String workflowName, String moduleId, boolean isLocalTestMode, Vector<WorkflowModuleData> moduleList, String tagName)
	{
		WorkflowData workflowData;
		String activeWorkflowTag = getActiveWorkflowTag(workflowName);
		// The active tag is matched ignoring case; any other tag is resolved through the tag
		// lookup.
		if (activeWorkflowTag != null && activeWorkflowTag.equalsIgnoreCase(tagName))
		{
			workflowData = getActiveWorkflowData(workflowName);
		}
		else
		{
			workflowData = getWorkflowDataForTag(workflowName, tagName);
		}
		return getModuleDataForWorkflowAndModuleIdInternal(workflowName, workflowData, moduleId, isLocalTestMode, moduleList);
	}
	
	public WorkflowModuleData getModuleDataForWorkflowDataAndModuleId(String workflowName, WorkflowData workflowData, String moduleId, Vector<WorkflowModuleData> moduleList)
	{
		return getModuleDataForWorkflowAndModuleIdInternal(workflowName, workflowData, moduleId, false, moduleList);
	}
	
	public WorkflowModuleData getModuleDataForWorkflowAndModuleId(String workflowName, String moduleId, boolean isLocalTestMode, Vector<WorkflowModuleData> moduleList)
	{
		// workflowName must be non-null; it is lowercased to match the map keys.
		WorkflowData sData = myWorkflows.get(workflowName.toLowerCase());
		return getModuleDataForWorkflowAndModuleIdInternal(workflowName, sData, moduleId, isLocalTestMode, moduleList);
	}

	/**
	 * Search order: local test modules, then the workflow's own modules, then its workflow frames.
	 * Returns null if all three miss or both sources are absent.
	 */
	private WorkflowModuleData getModuleDataForWorkflowAndModuleIdInternal(String workflowName, WorkflowData sData, String moduleId, boolean isLocalTestMode, Vector<WorkflowModuleData> moduleList)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleDataForWorkflowAndModuleIdInternal(workflowName=" + workflowName + ", moduleId=" + moduleId + ", isLocalTestMode=" + isLocalTestMode + ")");
		}
		
		// Test modules take priority, so a test copy shadows the deployed module with the same id.
		if (isLocalTestMode && (moduleList != null))
		{
			Enumeration<WorkflowModuleData> enumList = moduleList.elements();
			while (enumList.hasMoreElements())
			{
				WorkflowModuleData tmpModuleData = enumList.nextElement();
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("...) found local testModuleName ... " + tmpModuleData.getModuleName() + ", moduleId=" + tmpModuleData.getModuleId());
				}
				// Test module ids match ignoring case, whereas the workflow's own module ids below
				// must match exactly.
				if (tmpModuleData.getModuleId().equalsIgnoreCase(moduleId))
				{
					return tmpModuleData;
				}
			}
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("moduleId not found in local test modules");
			}
		}
		
		if (sData != null)
		{
			Vector<WorkflowModuleData> moduleVector = sData.getModuleList();
			for (int cnt=0; cnt < moduleVector.size(); cnt++)
			{
				WorkflowModuleData moduleData = moduleVector.elementAt(cnt);
				
				String tmpModuleId = moduleData.getModuleId();
				
				if (tmpModuleId.equals(moduleId))
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug(cnt + ".) found moduleName ... " + moduleData.getModuleName());
					}
					
					return moduleData;
				}
			}
			
			// not in the workflow's own module list: look inside its workflow frames
			WorkflowModuleData frameModuleData = getModuleDataForWorkflowFrame(sData, moduleId);
			if (frameModuleData != null)
			{
				return frameModuleData;
			}
		
		}
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getModuleDataForWorkflowAndModuleIdInternal: module not found ...");
		}
		return null;
	}
	
	/**
	 * A module counts as an input when the multiplexer's id is among its outgoing connection keys.
	 * A null workflow yields an empty vector. The frame container must be non-null.
	 */
	public Vector<WorkflowModuleData> getInputModulesForMultiplexerWorkflow(WorkflowData workflowData, String moduleId, WorkflowFrameModulesContainer workflowFrameModulesContainer)
	{
		if (workflowData == null)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("getInputModulesForMultiplexerWorkflow: workflowData == null");
			}
			return new Vector<WorkflowModuleData>();
		}
		Tracer.debug("getInputModulesForMultiplexerWorkflow(moduleId=" + moduleId + " ...)");
		Vector<WorkflowModuleData> returnVector = new Vector<WorkflowModuleData>();
		
		Vector<WorkflowModuleData> moduleVector = workflowData.getModuleList(); 

		for (int cnt = 0; cnt < moduleVector.size(); cnt++)
		{
			WorkflowModuleData moduleData = moduleVector.get(cnt);
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug(cnt + ".) getInputModulesForMultiplexerWorkflow -> moduleName=" + moduleData.getModuleName());
			}
			// Keys of one Hashtable are distinct, so each module is added at most once by this
			// loop.
			Enumeration<String> outKeys = moduleData.getModuleOutIds().keys();
			while (outKeys.hasMoreElements())
			{
				String objectOutKey = outKeys.nextElement();
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("Found objectOutKey -> " + objectOutKey);
				}
				if (objectOutKey.equals(moduleId))
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug(cnt + ".)...found input connector=" + moduleData.getModuleName());
					}
					returnVector.addElement(moduleData);
				}		
			}
		}
		
		// Modules feeding the multiplexer through end-loop and begin-if frames are appended after
		// the direct inputs, and only when those frame lists are non-empty.
		if (!workflowFrameModulesContainer.getLoopModuleOutputList().isEmpty())
		{
			IBISDemultiplexerHelper.getInputModulesForMultiplexerFromEndLoops(returnVector, moduleId, workflowFrameModulesContainer);
		}

		if (!workflowFrameModulesContainer.getLoopModuleInputList().isEmpty())
		{
			IBISDemultiplexerHelper.getInputModulesForMultiplexerFromBeginIf(returnVector, moduleId, workflowFrameModulesContainer);
		}

		return returnVector;
	}
	
	
	/**
	 * Reads the module file as user "root" with both init flags set. Returns null if writing the
	 * XML fails; parse and read errors still throw.
	 */
	public byte[] getLicensedModules(String fileName) throws VelnonexException
	{
		if(Tracer.isDebugEnabled())
			Tracer.debug("getLicensedModules ---> fileName = "+fileName );
		byte[] returnXML = null;
		
		org.w3c.dom.Document document = IBISFileHandler.parseXMLFile(fileName);
		boolean initFlag = true;
		boolean initSystemConnectors = true;
		
		Hashtable<String, GlobalModuleData > moduleTable = myHelper.readModuleStructure(IBISUserEngine.getInstance().getUserWithCheck("root"),document.getDocumentElement(), initFlag, initSystemConnectors);
		try
		{
			IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
			returnXML = ibisModuleXMLWriter.writeModulesAsXMLByteArray(moduleTable.values());
		}
		catch (Exception ex)
		{
			Tracer.warn("Exception ignored within writeModuleAsXMLByteArray in getLicensedModules", ex);
		}
		return returnXML;
	}
		
	public SystemConnections getSystemConnections() {
		return systemConnections;
	}
	
	public SystemUserToWorkflowMap getSystemUserToWorkflowMap() {
		return systemUserToWorkflowMap;
	}
	
	public SystemUserToModuleMap getSystemUserToModuleMap() {
		return systemUserToModuleMap;
	}
}
