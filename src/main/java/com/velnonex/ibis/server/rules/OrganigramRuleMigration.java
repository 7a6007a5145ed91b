package com.velnonex.ibis.server.rules;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleMasterData;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.OrganigramRuleData;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.RuleData;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.RuleSetData;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.RulesConfiguration;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.xsltext.Misc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

/**
 * Migration of the Task Generator properties 'RuleSets', 'RuleSetOrganigram',
 * 'RuleSetDelegate' and 'RuleSetOrganigramDelegate' to the new rules concept.
 * <p>
 * Can be used in 2 ways:
 * <ul>
 * <li> to migrate the properties of Task Generator modules
 * <li> to migrate the rules of organigrams into repository rule objects
 * </ul>
 */
public class OrganigramRuleMigration {

	private static final IBISTracer Tracer = IBISTracer.getTracer(OrganigramRuleMigration.class);
	
	public static final String PROPERTY_RULES_MIGRATED = "RulesMigrated";
	
	private static OrganigramRuleMigration instance;
	
	private static final Object syncObject = new Object();
	
	/**
	 * Save the names of the loaded organigrams (to avoid double migration)
	 */
	private final Set<String> processedOrganigrams = new HashSet<String>();
	/**
	 * Map containing organigramName/ruleSetId Pairs
	 */
	private final Map<OrganigramRuleSetKey, String> organigramRuleSetUUIDsMap = new HashMap<OrganigramRuleSetKey, String>();
	/**
	 * Set when saving a migrated rule set failed during the current organigram migration
	 */
	private boolean ruleSaveFailed = false;
	
	
	private OrganigramRuleMigration() {
		
	}
	
	/**
	 * A single shared instance is used so that the processed organigram names and the ID map
	 * persist across calls.
	 */
	public static OrganigramRuleMigration getInstance() {
		if (instance == null) {
			synchronized (syncObject) {
				if (instance == null) {
					instance = new OrganigramRuleMigration();
				}
			}
		}
		return instance;
	}
	
	private static RepositoryHandler getRepositoryHandler() {
		return ServerComponentRegistry.getInstance().getRepositoryHandler();
	}

	
	/**
	 * Check if the organigram rules migration has already been started.
	 * (to check: Are there any UUIDs in the map?)
	 */
	public boolean organigramsWithOldRulesFound() {
		// The map is filled only by putInOrganigramRuleSetUUIDsMap. Until an organigram has been
		// migrated or read, module migration does nothing.
		return !organigramRuleSetUUIDsMap.isEmpty();
	}
	
	
	/**
	 * Migrate the rules of the given list of modules.
	 * (Look for Task Generator properties and migrate them on the module level)
	 */
	public void migrateModules(IBISWorkflowEngine wfEngine, Hashtable<String, GlobalModuleData> myModules) {
		if (!organigramsWithOldRulesFound()) {
			return;
		}
		
		for (String moduleName : myModules.keySet()) {
			GlobalModuleData moduleData = myModules.get(moduleName);
			// Only Task Generator modules, compared case-insensitively, carry the old rule set
			// properties.
			if (!moduleData.getPluginName().equalsIgnoreCase("Task Generator")) {
				continue;
			}
			IBISPropertyHandler moduleProperties = wfEngine
					.getPropertyHandlerForModule(moduleData);
			if (moduleProperties != null) {
				migrateModule(wfEngine, moduleData, moduleProperties, true);				
			}
		}
	}
	/**
	 * If needed and necessary: migrate the rules of the given module in case it's a Task Generator.
	 * 
	 * called in {@link #migrateModules(IBISWorkflowEngine, Hashtable)}
	 */
	public void migrateModule(IBISWorkflowEngine wfEngine, GlobalModuleData moduleData,
			IBISPropertyHandler moduleProperties, boolean doSave) {
		if (!organigramsWithOldRulesFound()) {
			return;
		}
		
		if (moduleProperties == null) {
			Tracer.error("migrateModule() moduleProperties must not be null here!");
		}
		
		migrateTaskGeneratorProperties(wfEngine, moduleData.getModuleName(), moduleProperties, doSave);
	}
	
	/**
	 * Migrate the properties of the given property set from old the old ruleSet properties to the new task rule properties.
	 * If the properties have already been migrated before, nothing will be done.
	 * 
	 * called in {@link #migrateModule(IBISWorkflowEngine, GlobalModuleData, IBISPropertyHandler, boolean)}
	 */
	public void migrateTaskGeneratorProperties(IBISWorkflowEngine wfEngine,
			String moduleName,
			IBISPropertyHandler modulePropertyHandler,
			boolean doSave) {
		if (modulePropertyHandler == null) {
			return;
		}
		// Only modules that still carry at least one old organigram property are touched. Modules
		// that were already migrated return here without saving.
		if (!modulePropertyHandler.containsProperty("RuleSetOrganigram") &&
			!modulePropertyHandler.containsProperty("RuleSetOrganigramDelegate")) {
			// nothing to do here...
			return;
		}
		
		Tracer.debug("migrateTaskGeneratorProperties(): migrating Properties for module " + moduleName);
		
		boolean changed = false;
		
		// for delivery and delegation: get the value of the old properties
		// and try to resolve the ruleSet with the given name in the organigram with the given name
		// to get the ID of the migrated rule...
		if (migrateRuleModuleProperties(wfEngine, moduleName, modulePropertyHandler, "RuleSetOrganigram", "RuleSet", "TaskDeliveryRuleID")) {
			changed = true;
		}
		if (migrateRuleModuleProperties(wfEngine, moduleName, modulePropertyHandler, "RuleSetOrganigramDelegate", "RuleSetDelegate", "TaskDelegationRuleID")) {
			changed = true;
		}
		
		// finally remove the old "RuleSets" property
		if (modulePropertyHandler.removeProperty("RuleSets") != null) {
			changed = true;
		}
		
		// also ensure that the new task rules property exist
		if (!modulePropertyHandler.containsProperty("TaskDeliveryRuleIDs")) {
			ListProperty listProp = new ListProperty("TaskDeliveryRuleIDs");
			modulePropertyHandler.setProperty(listProp);
			changed = true;
		}
		
		// With doSave false the caller is responsible for saving the changed properties.
		if (changed && doSave) {
			modulePropertyHandler.save();
		}
	}
	
	/**
	 * Migrate a rule property of the given module(ruleSet or delegationRuleSet)
	 */
	private boolean migrateRuleModuleProperties(IBISWorkflowEngine wfEngine,
			String moduleName,
			IBISPropertyHandler modulePropertyHandler,
			String oldOrganigramPropertyName,
			String oldRuleSetPropertyName,
			String newRuleIDPropertyName) {
		boolean changed = false;
		String oldOrganigramName = modulePropertyHandler.getProperty(oldOrganigramPropertyName);
		String oldRuleSetName = modulePropertyHandler.getProperty(oldRuleSetPropertyName);
		
		// Both the organigram name and the rule set name are needed to build the lookup key.
		if (StringUtil.isSet(oldOrganigramName) && StringUtil.isSet(oldRuleSetName)) {
			Tracer.debug("migrateRuleModuleProperties(): have to migrate '"
					+ oldRuleSetPropertyName + "' property...");
			// The organigram configuration is loaded on demand to resolve the rule set IDs. If the
			// workflow data is missing, the name is not recorded, so a later call tries again.
			if (!processedOrganigrams.contains(oldOrganigramName)) {
				Tracer.debug("migrateRuleModuleProperties(): organigram '" + oldOrganigramName + "' has not been processed during this server run - getting the ruleSet IDs");
				WorkflowData data = wfEngine.getWorkflowData(oldOrganigramName);
				if (data != null) {
					IBISPropertyHandler workflowProperties = data.getWFPropertyHandler();
					RulesConfiguration oldRulesConfig = new RulesConfiguration(workflowProperties);
					putInOrganigramRuleSetUUIDsMap(oldOrganigramName, oldRulesConfig);
					processedOrganigrams.add(oldOrganigramName);
				}
				else {
					Tracer.warn("migrateRuleModuleProperties() for module " + moduleName + ": Could not get data for workflow " + oldOrganigramName);
				}
			}
			
			// read the created and saved rule ID from the rule set UUIDs map
			OrganigramRuleSetKey deliveryRuleKey = new OrganigramRuleSetKey(oldOrganigramName, oldRuleSetName);
			String ruleUUID = organigramRuleSetUUIDsMap.get(deliveryRuleKey);
			
			if (ruleUUID != null) {
				Tracer.debug("migrateRuleModuleProperties(): found rule for key " + deliveryRuleKey);
				modulePropertyHandler.setProperty(newRuleIDPropertyName, ruleUUID);
				changed = true;
			}
			else {
				Tracer.warn("migrateRuleModuleProperties() for module " + moduleName
						+ ": cannot migrate the '" + oldRuleSetPropertyName + "' property: "
						+ "No migrated rule found for key " + deliveryRuleKey + "!");
			}
		}
		
		// finally remove the old properties
		boolean unresolved = StringUtil.isSet(oldOrganigramName) && StringUtil.isSet(oldRuleSetName) && !changed;
		if (!unresolved && (oldOrganigramName != null || oldRuleSetName != null)) {
			modulePropertyHandler.removeProperty(oldOrganigramPropertyName);
			modulePropertyHandler.removeProperty(oldRuleSetPropertyName);
			changed = true;
		}
		
		return changed;
	}
	

	/**
	 * Migrate the organigram rules for all organigrams in the given container
	 * @param workflowsContainer The container with the workflows
	 * @param userGroupName The name of the user group
	 * @return true if the rules of at least one organigram have been migrated
	 */
	public boolean migrateOrganigramRules(WorkflowsAndGroupsContainer workflowsContainer, String userGroupName) {
		boolean organigramWorkflowsChanged = false;

		for (WorkflowData wfData : workflowsContainer.getWorkflows()) {
			// Only workflows of type "organigram" carry old rules; all others are skipped.
			if (!wfData.getWorkflowType().equals("organigram")) {
				continue;
			}
			if (migrateOrganigramRules(wfData, userGroupName)) {
				organigramWorkflowsChanged = true;
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("migrateOrganigramRules: organigram rules migrated in workflow '" + wfData.getWorkflowName() + "'");
				}
			}
		}
		
		return organigramWorkflowsChanged;
	}
	
	/**
	 * Migrate the organigram rules from the old properties to the repository rule objects
	 *  (if not already done...)
	 *  
	 * @param organigramData The data of the organigram (to get properties)
	 * @param userGroupName The user group name to use for the created directories and files
	 * @return true if the rules have been migrated
	 */
	protected boolean migrateOrganigramRules(WorkflowData organigramData, String userGroupName) {
		IBISPropertyHandler workflowProperties = organigramData.getWFPropertyHandler();
		
		boolean changed = false;
		
		String organigramName = organigramData.getWorkflowName();
		
		Tracer.debug("migrateOrganigramRules(): organigramName: " + organigramName + "; userGroupName: " + userGroupName);
		// The name is recorded before any early return. This means migrateRuleModuleProperties
		// will not load this organigram's configuration again during this server run.
		if (processedOrganigrams.contains(organigramName)) {
			Tracer.debug("migrateOrganigramRules(): Organigram has already been processed (but possibly in a different version)");
		}
		processedOrganigrams.add(organigramName);
		
		if (workflowProperties == null) {
			Tracer.debug("migrateOrganigramRules(): workflowProperties is null");
			return false;
		}
		
		// 1. check the user and whether the properties have already been migrated
		
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(userGroupName);
		if (userEntity == null) {
			Tracer.error("migrateOrganigramRules(): invalid user given: " + userGroupName);
			return false;
		}
		
		if (workflowProperties.containsProperty(PROPERTY_RULES_MIGRATED)) {
			Tracer.debug("migrateOrganigramRules(): properties have already been migrated");
			return false;
		}
				
		RulesConfiguration oldRulesConfig = new RulesConfiguration(workflowProperties);
		
		// Migration needs at least one rule and at least one rule set; if either list is empty,
		// nothing is written and no marker is set.
		if (oldRulesConfig.getRules().isEmpty() || oldRulesConfig.getRuleSets().isEmpty()) {
			// looks like there is nothing to do here...
			Tracer.debug("migrateOrganigramRules(): nothing to do (given organigram does not contain any rules or rulesets)");
			return false;
		}
		
		// Repository logins in createRepositoryDirectory, getRepositoryObjectByPath and
		// saveNewBpmRule all use the thread-local user, so it is switched to "root" for the
		// migration. The previous value is kept so it can be put back in step 5. The early returns
		// above come before the switch and need no restore.
		String threadLocalUserBak = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
		IBISController.getInstance().getCurrentThreadThreadLocalData().setUser("root");
		try {
		
		String repositoryPath = null;
		try {
			repositoryPath = createRepositoryDirectory(userEntity, organigramName);
		} catch (Exception e) {
			Tracer.error("migrateOrganigramRules(): can not create repository dir for the organigram rules", e);
		}
		
		// If the directory could not be created, nothing is migrated and the marker is not set, so
		// a later run tries again.
		if (repositoryPath != null) {
			// 2. create/get the rule Repository Objects for all rules and rule sets
			
			Map<OrganigramRuleData, RepositoryRule> repositoryObjectsForRules = getRepositoryObjectsForRules(oldRulesConfig, repositoryPath, userEntity);
			// update the maps for the organigram ruleSet IDs
			putInOrganigramRuleSetUUIDsMap(organigramName, oldRulesConfig);
			
			// 3. create/update all BpmRules
			Tracer.debug("migrateOrganigramRules(): Create rules in directory: " + repositoryPath);
			ruleSaveFailed = false;
			
			for (RuleData oldRuleData : oldRulesConfig.getRules()) {
				migrateSingleRule(oldRuleData, organigramData, repositoryPath, repositoryObjectsForRules);
			}
			for (RuleSetData oldRuleSetData : oldRulesConfig.getRuleSets()) {
				migrateRuleSet(oldRuleSetData, organigramData, repositoryPath, repositoryObjectsForRules);
			}

			// 4. save the updated properties
			workflowProperties.setProperty(oldRulesConfig.getRulesProperty());
			workflowProperties.setProperty(oldRulesConfig.getRuleSetsProperty());
			// This marker makes the migration run only once per organigram; it is checked before
			// any work is done. It is not set if saving a rule set failed.
			if (!ruleSaveFailed) {
				workflowProperties.setProperty(PROPERTY_RULES_MIGRATED, true);
			}
			changed = true;
		}
		
		} finally {
		// 5. restore user set in thread
		Tracer.debug("migrateOrganigramRules(): restore user set in thread");
		IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(threadLocalUserBak);
		}
		
		return changed;
	}

	
	/**
	 * Create a map with the old rules (and rules sets) and the corresponding rule objects
	 */
	private Map<OrganigramRuleData, RepositoryRule> getRepositoryObjectsForRules(RulesConfiguration oldRulesConfig, String repositoryPath, IBISUserEntity userEntity) {
		Map<OrganigramRuleData, RepositoryRule> map = new HashMap<OrganigramRuleData, RepositoryRule>();
		
		for (RuleData oldRuleData : oldRulesConfig.getRules()) {
			RepositoryRule repositoryObjectForRule = getRepositoryObjectForRule(oldRuleData, repositoryPath, userEntity);
			if (repositoryObjectForRule != null) {
				map.put(oldRuleData, repositoryObjectForRule);
			}
		}
		for (RuleSetData oldRuleSetData : oldRulesConfig.getRuleSets()) {
			RepositoryRule repositoryObjectForRule = getRepositoryObjectForRule(oldRuleSetData, repositoryPath, userEntity);
			if (repositoryObjectForRule != null) {
				map.put(oldRuleSetData, repositoryObjectForRule);
			}
		}
		
		return map;
	}
	
	
	/**
	 * Get or create a repository rule for the given rule
	 */
	private RepositoryRule getRepositoryObjectForRule(OrganigramRuleData oldRuleData, String repositoryPath, IBISUserEntity userEntity) {
		// Rule sets get a "_ruleSet" suffix so a rule and a rule set with the same name map to
		// different files. For example, "Sales Rule 1" becomes "Sales_Rule_1.rule" for a rule and
		// "Sales_Rule_1_ruleSet.rule" for a rule set.
		String fileName = replaceCharacters(oldRuleData.getName()) + (oldRuleData instanceof RuleSetData ? "_ruleSet.rule" : ".rule");
		String filePath = repositoryPath + "/" + fileName;
		
		boolean uuidIsAlreadyUsedInRepository = false; // do we have to set a new UUID for the new/updated rule?
		
		RepositoryRule repositoryRule = null;
		
		// get existing rule with the same UUID from the repository
		RepositoryObject repositoryObject = getRepositoryObjectByUUID(oldRuleData.getId());
		if (repositoryObject != null) {
			uuidIsAlreadyUsedInRepository = true;
			// An object with this UUID that is not a rule causes the entry to be left out of the
			// map. migrateSingleRule and migrateRuleSet then skip it.
			if (!(repositoryObject instanceof RepositoryRule)) {
				Tracer.warn(" Cannot update BpmRule '" + oldRuleData.getName()
						+ "': RepositoryObject '" + repositoryObject.getPath() + "' exists but is not a RepositoryRule");
				return null;
			}
			// An object with this UUID is reused only if it lies below the same first two path
			// segments as the target directory. Otherwise a new file is created.
			if (repositoryObject.getPath().startsWith(extractUserRepositoryPath(repositoryPath) + "/"))
			{
				// the user group has data with that UUID in its own directory - update that...
				Tracer.debug(" Rule '" + oldRuleData.getName()
						+ "' already exists in the repository (" + repositoryObject.getPath() + ") - updating it");
				repositoryRule = (RepositoryRule)repositoryObject;
			}
			else {
				Tracer.debug(" Rule '" + oldRuleData.getName()
						+ "' already exists in the repository (" + repositoryObject.getPath() + ") but user " + userEntity
						+ " does not have access to it - need to create a new file with a new UUID");
			}
		}
		if (repositoryRule == null) {
			// no usable rule with same UUID in repository - obtain/create rule from the path
			repositoryObject = getRepositoryObjectByPath(filePath);
			if (repositoryObject != null) {
				// found an object file (with another UUID) at the given path -> use that
				Tracer.debug(" Rule '" + oldRuleData.getName()
						+ "': There is already an object at '" + filePath + "' (with a different UUID) - updating and using it");
				// The old rule adopts the UUID of the object already at this path. Callers must
				// therefore read IDs from the old data only after this method has run for every
				// rule and rule set.
				repositoryRule = (RepositoryRule)repositoryObject;
				// use the UUID of the existing object
				oldRuleData.setId(repositoryRule.getUUID());
			}
			else {
				Tracer.debug(" Creating new object for Rule '" + oldRuleData.getName() + "'; Path: " + filePath);
				repositoryRule = createNewRepositoryRule(fileName, filePath);
				
				if (uuidIsAlreadyUsedInRepository) {
					// UUID is already taken -> generate a new one
					oldRuleData.setId(Misc.guid());
				}
			}
		}
		
		return repositoryRule;
	}
	
	
	private static String extractUserRepositoryPath(String repositoryPath) {
		// This keeps only "/Root/<first segment>". For example, "/Root/Sales/BusinessRules/Org1"
		// gives "/Root/Sales". A path with no further "/" after "/Root/", or one not starting with
		// "/Root/", is returned unchanged.
		if (repositoryPath.startsWith("/Root/")) {
			// use only the first 2 parts of the path
			int idx = repositoryPath.indexOf("/", "/Root/".length());
			return idx > -1 ? repositoryPath.substring(0, idx) : repositoryPath;
		}
		return repositoryPath;
	}
	
	/**
	 * Add all ruleSet IDs to the {@link #organigramRuleSetUUIDsMap} map
	 */
	private void putInOrganigramRuleSetUUIDsMap(String organigramName, RulesConfiguration rulesConfig) {
		for (RuleSetData oldRuleSetData : rulesConfig.getRuleSets()) {
			// The key is the organigram name plus the rule set name, matching the pair stored in
			// the old module properties. A later entry with the same pair overwrites an earlier
			// one.
			OrganigramRuleSetKey key = new OrganigramRuleSetKey(organigramName, oldRuleSetData.getName());
			organigramRuleSetUUIDsMap.put(key, oldRuleSetData.getId());
		}
	}
	
	
	
	private String createRepositoryDirectory(IBISUserEntity userEntity, String organigramName)
		throws RepositoryException {
		Tracer.debug("migrateOrganigramRules(): create BPM rules directory");
		if (getRepositoryHandler() == null)
		{
			Tracer.error("Repository not there yet :(");
			throw new RepositoryException("cannot get repository service");
		}

		String repositoryDirPath = "";
		IBISWorkspaceHandler workspaceHandler = null;
		try {
			workspaceHandler = getRepositoryHandler().loginIBIS(IBISController.getInstance().getCurrentThreadThreadLocalData().getUser());
			
			// repository path: <user>/BusinessRules/<organigramName>
			IBISNode userNode = workspaceHandler.getUserNode(userEntity.getUserName());
			IBISNode bpmRulesNode =
					getOrCreateRepositorySubDirectory(workspaceHandler, userNode, "BusinessRules");
			IBISNode organigramNode =
					getOrCreateRepositorySubDirectory(workspaceHandler, bpmRulesNode, organigramName);

			// The commit comes before the path is read, so new directories exist in the repository
			// before rules are saved below them.
			workspaceHandler.commit();

			repositoryDirPath = organigramNode.getIBISPath();
		} finally {
			if (workspaceHandler != null) {
				workspaceHandler.logoff();
			}
		}
		return repositoryDirPath;
	}
	
	
	private IBISNode getOrCreateRepositorySubDirectory(IBISWorkspaceHandler workspaceHandler, IBISNode repositoryNode, String subDirectoryName)
			throws RepositoryException {
		IBISNode subDirectoryNode;
		try {
			subDirectoryNode = workspaceHandler.getIBISNodeByPath(repositoryNode.getIBISPath() + "/" + subDirectoryName);
		} catch (PathNotFoundException e) {
			// A PathNotFoundException is the signal to create the directory; other repository
			// errors propagate.
			subDirectoryNode = workspaceHandler.createDirectory(repositoryNode, subDirectoryName);
		}
		
		return subDirectoryNode;
	}

	
	/**
	 * Write a new or existing ruleSet to the repository
	 */
	private void migrateRuleSet(RuleSetData oldRuleSetData, WorkflowData organigramData,
			String repositoryPath,
			Map<OrganigramRuleData, RepositoryRule> repositoryObjectsForRules) {
		// convert old RuleSetData to new RuleSetData...
		Tracer.debug("migrateRuleSet(): ruleSetName: " + oldRuleSetData.getName()
				+ "; contained rules: " + oldRuleSetData.getRuleNames());
		RepositoryRule repositoryRule = repositoryObjectsForRules.get(oldRuleSetData);
		if (repositoryRule == null) {
			Tracer.debug(" - skipped because repositoryObject could not be obtained/created");
			return;
		}
		// Objects made by createNewRepositoryRule carry no UUID, so they go through saveNewBpmRule
		// with the old ID. Existing objects are saved in place.
		boolean isNew = StringUtil.isNotSet(repositoryRule.getUUID());
		
		
		com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData ruleData =
				com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData.createNewInstance();
		ruleData.setName(oldRuleSetData.getName());
		ruleData.setAbstract(oldRuleSetData.getComment());
		List<String> uuids = new ArrayList<String>();
		// The contained rule UUIDs are read here, after step 2 may have changed rule IDs.
		for (RuleData oldContainedRule : oldRuleSetData.getRules()) {
			uuids.add(oldContainedRule.getId());
		}
		ruleData.setContainedRuleUUIDs(uuids);
		ruleData.setRuleType(com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData.Type.TASK_RULE);
		
		BpmRule bpmRule = new BpmRuleSet(ruleData, repositoryRule, null);
		
		try {
			if (isNew) {
				saveNewBpmRule(bpmRule, repositoryPath, oldRuleSetData.getId(), getCommitComment(organigramData));
			}
			else {
				BpmRuleAccess.getInstance().save(bpmRule, getCommitComment(organigramData));
			}
		} catch (Exception e) {
			// Save errors are logged. The remaining rules are still migrated, but the
			// organigram is not marked as migrated, so a later run tries again.
			ruleSaveFailed = true;
			Tracer.error("migrateRuleSet(): Error saving rule set '" + oldRuleSetData.getName() + "'", e);
		}
	}
	
	
	/**
	 * Write a new or existing rule (no ruleSet) to the repository
	 */
	private void migrateSingleRule(RuleData oldRuleData, WorkflowData organigramData,
			String repositoryPath,
			Map<OrganigramRuleData, RepositoryRule> repositoryObjectsForRules) {
		// convert old RuleData to new RuleData...
		Tracer.debug("migrateSingleRule(): ruleName: " + oldRuleData.getName());
		RepositoryRule repositoryRule = repositoryObjectsForRules.get(oldRuleData);
		if (repositoryRule == null) {
			Tracer.debug(" - skipped because repositoryObject could not be obtained/created");
			return;
		}
		// Objects made by createNewRepositoryRule carry no UUID, so they go through saveNewBpmRule
		// with the old ID. Existing objects are saved in place.
		boolean isNew = StringUtil.isNotSet(repositoryRule.getUUID());
		
		SingleRuleMasterData ruleData = SingleRuleMasterData.createNewInstance();
		ruleData.setName(oldRuleData.getName());
		ruleData.setXPath(oldRuleData.getXpath());
		ruleData.setAbstract(oldRuleData.getComment());
		ruleData.setOrganigramUID(new WorkflowUID(organigramData.getWorkflowUId()));
		ruleData.setRuleType(com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData.Type.TASK_RULE);
		
		BpmRule bpmRule = new SingleBpmRule(ruleData, repositoryRule, null);
		
		try {
			if (isNew) {
				saveNewBpmRule(bpmRule, repositoryPath, oldRuleData.getId(), getCommitComment(organigramData));
			}
			else {
				BpmRuleAccess.getInstance().save(bpmRule, getCommitComment(organigramData));
			}
		} catch (Exception e) {
			// Save errors are only logged. The remaining rules are still migrated and the
			// organigram is still marked as migrated.
			Tracer.debug("migrateSingleRule(): Error saving rule '" + oldRuleData.getName() + "'", e);
		}
	}
	
	
	/**
	 * Return the commit comment used when creating or updating the rules files:
	 * "OrganigramRuleMigrationCommitComment@@@", followed by the workflowName.
	 */
	private static String getCommitComment(WorkflowData organigramData) {
		// With null data the comment ends with the separator only. For an organigram "Org1" it is
		// "OrganigramRuleMigrationCommitComment@@@Org1".
		String organigramName = "";
		if (organigramData != null) {
			organigramName = organigramData.getWorkflowName();
		}
		return "OrganigramRuleMigrationCommitComment@@@" + organigramName;
	}
	
	private static RepositoryRule createNewRepositoryRule(String fileName, String filePath) {
		RepositoryRule repositoryRule = new RepositoryRule();
		repositoryRule.setName(fileName);
		// The new object exists only in memory until saveNewBpmRule creates it below its parent
		// path.
		repositoryRule.setPath(filePath);
		repositoryRule.setContentType("application/xml");
		repositoryRule.setContentEncoding("UTF-8");
		return repositoryRule;
	}
	
	
	/**
	 * Saves the given rule as a new repository object below the given parent path.
	 * The UUID is set to the given one, and a new version is created with the given
	 * commit comment.
	 * @throws VelnonexException if saving the repository object failed
	 */
	private static void saveNewBpmRule(BpmRule bpmRule, String parentRepositoryPath, String forcedUUID, String commitComment) throws VelnonexException {
		
		RepositoryRule newRepositoryObject = bpmRule.getRepositoryObject();
		// The stream is created before login so the finally block can always close it, including
		// when login or the upload fails.
		InputStream objectDataInputStream = XmlUtil.documentToInputStream(bpmRule.asDom4JDocument());
		
		IBISWorkspaceHandler workspaceHandler = null;
		try {
			workspaceHandler = getRepositoryHandler().loginIBIS(IBISController.getInstance().getCurrentThreadThreadLocalData().getUser());

			IBISNode parent = workspaceHandler.getIBISNodeByPath(parentRepositoryPath);
			IBISNode object = workspaceHandler.createObject(parent, newRepositoryObject);

			Tracer.debug("Object created " + object.getIBISPath());

			workspaceHandler.uploadData(object, objectDataInputStream);
			workspaceHandler.commit();
			// The forced UUID is applied only after the node has been created and committed. The
			// version taken next therefore carries the forced UUID and the commit comment.
			workspaceHandler.changeUUID(object, forcedUUID);
			workspaceHandler.commitNewVersion(object, commitComment);
		} catch (Exception e) {
			throw new VelnonexException("Could not save new repository object.", e);
		} finally {
			if (workspaceHandler != null) {
				workspaceHandler.logoff();
			}
			FileUtil.close(objectDataInputStream);
		}
	}
	
	
	private static RepositoryObject getRepositoryObjectByUUID(String ruleId) {
		try {
			// Any VelnonexException is treated as "UUID not in use", which leads to a lookup by path
			// instead.
			return GenericRepositoryAccess.getInstance().getRepositoryObject(ruleId);
		} catch (VelnonexException e) {
			// silently return null
		}
		return null;
	}
	
	/**
	 * directly get the RepositoryObject from the JCR
	 */
	private static RepositoryObject getRepositoryObjectByPath(String path) {
		IBISWorkspaceHandler workspaceHandler = null;
		try {
			// Any failure, including a missing node, yields null, and a new rule object is created
			// by the caller.
			workspaceHandler = getRepositoryHandler().loginIBIS(IBISController.getInstance().getCurrentThreadThreadLocalData().getUser());
			IBISNode node = workspaceHandler.getObjectNodeByPath(path);

			return IBISWorkspaceHandler.deserializeProperty(node);
		} catch (Exception e) {
			// silently return null
		} finally {
			if (workspaceHandler != null) {
				workspaceHandler.logoff();
			}
		}
		return null;
	}
	
	/**
	 * replaces umlauts and then all non alphanumerical chars by '_'
	 */
	private static String replaceCharacters(String string){
		String newString = StringUtil.replaceUmlauts(string);
		// Every character outside A-Z, a-z and 0-9, including spaces and dots, becomes "_".
		// Different names can therefore produce the same file name.
		return newString.replaceAll("[^A-Za-z0-9]", "_");
	}
	
	/**
	 * Wrapper class for an organigramName+ruleSetName pair (to put it in a map with the ruleSet IDs).
	 */
	private static class OrganigramRuleSetKey {
		private final String organigramName;
		private final String ruleSetName;
		
		public OrganigramRuleSetKey(String organigramName, String ruleSetName) {
			this.organigramName = organigramName;
			this.ruleSetName = ruleSetName;
		}

		/**
		 * Both fields may be null. Names are compared case-sensitively, consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((organigramName == null) ? 0 : organigramName.hashCode());
			result = prime * result + ((ruleSetName == null) ? 0 : ruleSetName.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// The exact class is compared, so keys are never equal to instances of a subclass.
			if (getClass() != obj.getClass()) {
				return false;
			}
			OrganigramRuleSetKey other = (OrganigramRuleSetKey) obj;
			if (organigramName == null) {
				if (other.organigramName != null) {
					return false;
				}
			} else if (!organigramName.equals(other.organigramName)) {
				return false;
			}
			if (ruleSetName == null) {
				if (other.ruleSetName != null) {
					return false;
				}
			} else if (!ruleSetName.equals(other.ruleSetName)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "[" + organigramName + "; " + ruleSetName + "]";
		}
		
	}
}
