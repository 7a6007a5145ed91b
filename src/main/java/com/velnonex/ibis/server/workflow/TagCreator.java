package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Node;

/** Attempts to create a version tag. */
class TagCreator {

	private static final IBISTracer Tracer = 
		IBISTracer.getTracer(TagCreator.class);
		
	/** The workflow engine instance. */
	private final IBISWorkflowEngine workflowEngine;
	
	/** The tagging engine instance. */
	private final IBISTaggingEngine taggingEngine;
    
	/**
	 * Public Constructor.
	 * 
	 */
	public TagCreator() {
		super();
		// Both engines are fetched once, when the object is created.
		this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
		this.taggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine();
	}
	
	/**
	 * Creates a tag (aka version) for the set of given workflow in tagName.
	 * @param suParentUserName the name of the superuser.
	 * @param loginUserName the login user name
	 * @param objectName the workflows/modules that should be tagged - as a string tokenized 
	 * by '@@@'.
	 * @param objectType the object type of the objects to be tagged, starting with 'tag_module', 'tag_workflow',
	 * 'tag_repository', 'tag_user_workflowtype', 'tag_usergroup_workflowtype', 'tag_user_workflowgroup',
	 * 'tag_usergroup_workflowgroup', 'tag_user_group' or 'tag_user'; may carry a tag comment between '###' and '###Toolset'
	 * @param tagName the name of the version which is actually a tag (must be unique within tagName-space)
	 * @param tagRule is either 'VERSION', 'DATE_' followed by the date version, or any other value for the head version;
	 * may end with '@@@KEEP_EXISTING_MODULETAGS'.
	 * 
	 * @throws VelnonexException can occur.
	 */
	public void createTag(String suParentUserName, String loginUserName, String objectName, String objectType, 
			String tagName, String tagRule) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createTag(loginUserName=" + loginUserName + ", objectName=" + objectName
					+ ", objectType=" + objectType + ", tagName=" + tagName
					+ ", tagRule=" + tagRule + ")");
		}

		try {
			String tagComment = null;
			Hashtable<String, String> alreadyTaggedModulesToVersionMap = new Hashtable<String, String>();

			// contains all workflows to be tagged
			Vector<String> wfObjectList = new Vector<String>();
			// contains all modules to be tagged
			Vector<String> moduleObjectList = new Vector<String>();

			// extract the optional tag comment and the client from the object type
			int indexComment1 = objectType.indexOf("###");
			int indexComment2 = objectType.indexOf("###Toolset");
			ClientUID clientUID;

			// "###Toolset" also starts with "###". If it is the only marker, both indexes are
			// equal and there is no comment. For example "tag_workflow###fix###Toolset" gives the
			// comment "fix".
			if (indexComment1 != -1 && indexComment2 != -1 && indexComment1 != indexComment2) {
			    tagComment = objectType.substring(indexComment1 + 3, indexComment2);
			    // The client is read from the text after the first "###", which still contains
			    // "###Toolset".
			    String tmpObjectType = objectType.substring(indexComment1 + 3, objectType.length());
			    clientUID = ClientUID.clientUIDFromObjectNameOrType(tmpObjectType);
			} else {
				clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
			}
			ModelChangeContext context = new ModelChangeContext(loginUserName, clientUID);
			
            // throws if not locked or not running on the cluster coordinator
            CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
            
			Tracer.debugf("createTag: clientUID=%s, tagComment=%s", clientUID, tagComment);

			// Special: keep existing moduleTags when creating a tag for workflows / workflowtypes / workflowgroups,
			// should normally be false, so all modules get updated to the workflow/workflow version.
			int indexKeepModuleTags = tagRule.indexOf("@@@KEEP_EXISTING_MODULETAGS");
			boolean keepExistingModuleTags = false;
			if (indexKeepModuleTags != -1) {
				keepExistingModuleTags = true;
				// The suffix is cut off before the rule is compared to "VERSION" or "DATE_".
				tagRule = tagRule.substring(0, indexKeepModuleTags);
				Tracer.debugf("createTag: keepExistingModuleTags=%s", keepExistingModuleTags);
			}

			boolean tagHeadVersion = true;
			String tagVersion = null;
			if (tagRule.equalsIgnoreCase("VERSION")) {
				tagHeadVersion = false;

				// StringTokenizer takes "@@@" as a set of delimiter characters, so any run of '@'
				// separates tokens and empty tokens are skipped. For example "a@@@b###3" gives "a"
				// and "b###3".
				StringTokenizer stModuleVersion = new StringTokenizer(objectName, "@@@");

				while (stModuleVersion.hasMoreTokens()) {

					String tmpWorkflowOrModuleObjectName = stModuleVersion.nextToken();
					String workflowAndModuleVersion = tmpWorkflowOrModuleObjectName;
					// Change object name: search ### and get version
					int indexTagOneVersion = tmpWorkflowOrModuleObjectName.indexOf("###");
					if (indexTagOneVersion != -1) {

						tmpWorkflowOrModuleObjectName = tmpWorkflowOrModuleObjectName.substring(0, indexTagOneVersion);

						if (objectType.startsWith("tag_module")) {

							GlobalModuleData tmpModuleData = workflowEngine
									.getModuleData(tmpWorkflowOrModuleObjectName);
							if (tmpModuleData != null) {
								// The "name###version" form is kept in the list. The later loops
								// split it again and tag exactly that version of the entry.
								moduleObjectList.add(workflowAndModuleVersion);
							}
						} else if (objectType.startsWith("tag_workflow")) {

							WorkflowData tmpWorkflowData = workflowEngine
									.getWorkflowData(tmpWorkflowOrModuleObjectName);
							if (tmpWorkflowData != null) {
								wfObjectList.add(workflowAndModuleVersion);
							}
						}
					}
				}
			}

			String tagDateVersion = null;
			if (tagRule.startsWith("DATE_")) {
				tagHeadVersion = false;
				// Drops the five characters of "DATE_". For example "DATE_12345" gives the
				// millisecond value "12345".
				tagDateVersion = tagRule.substring(5, tagRule.length());
			}

			StringTokenizer st = new StringTokenizer(objectName, "@@@");
			
			boolean tagRepositoryUser = false;
			String tagUserOrGroupNameParamForEmptyObjectLists = null;
			while (st.hasMoreTokens()) {

				String tmpObjectName = st.nextToken();

				if (objectType.startsWith("tag_module")) {

					GlobalModuleData tmpModuleData = workflowEngine
							.getModuleData(tmpObjectName);
					if (tmpModuleData != null) {
						moduleObjectList.add(tmpObjectName);
					}
				} else if (objectType.startsWith("tag_workflow")) {

					WorkflowData tmpWorkflowData = workflowEngine
							.getWorkflowData(tmpObjectName);
					if (tmpWorkflowData != null) {
						wfObjectList.add(tmpObjectName);
					}
				} else if (objectType.startsWith("tag_repository")) {
					tagRepositoryUser = true;
				} else if (objectType.startsWith("tag_user_workflowtype")
					|| objectType.startsWith("tag_usergroup_workflowtype")
					|| objectType.startsWith("tag_user_workflowgroup")
					|| objectType.startsWith("tag_usergroup_workflowgroup")) {

					Vector<WorkflowData> wfList = new Vector<WorkflowData>();
					if (objectType.startsWith("tag_user_workflowgroup") || objectType.startsWith("tag_usergroup_workflowgroup")) {
						// The expected form is "group###type###user". For example
						// "G###technical###u1" gives group "G", type "technical" and user "u1".
						// Tokens without both markers add nothing.
						int index1 = tmpObjectName.indexOf("###");
						if (index1 != -1) {
							int index2 = tmpObjectName.indexOf("###", index1 + 3);
							if (index2 != -1) {
								String workflowGroupName = tmpObjectName.substring(0, index1);
								String workflowType = tmpObjectName.substring(index1 + 3, index2);
								// An unknown workflow type aborts the whole call before any
								// tagging.
								if (!StringUtil.isOneOf(workflowType, I_Workflow.ALL_TYPES)) {
									throw new VelnonexException("Illegal workflow type: " + workflowType);
								}
								String userOrUserGroupName = tmpObjectName.substring(index2 + 3, tmpObjectName.length());

								// check for admin or assistant rights
								ServerComponentRegistry
									.getInstance()
									.getProfileEngine()
									.checkVersioningPermission(IBISUserEngine.getInstance(), 
										loginUserName, "tag_create", userOrUserGroupName);

								workflowEngine.addWorkflowsForWFGroupAndTypeToGivenList(workflowGroupName, userOrUserGroupName,
										workflowType, wfList);
							}
						}
					} else {
						// The expected form is "type###user". Tokens without "###" leave wfList
						// empty.
						int index1 = tmpObjectName.indexOf("###");
						if (index1 != -1) {
							String workflowType = tmpObjectName.substring(0, index1);
							String userOrUserGroupName = tmpObjectName.substring(index1 + 3, tmpObjectName.length());
							wfList = workflowEngine.getWorkflowsForWorkflowType(
								userOrUserGroupName, workflowType);
						}
					}
					
					for (WorkflowData tmpWFData : wfList){
						wfObjectList.add(tmpWFData.getWorkflowName());
					}

				} else if (objectType.startsWith("tag_user_group") || objectType.startsWith("tag_user")) {
					tagRepositoryUser = true;
					List<WorkflowData > wfList = workflowEngine
						.getWorkflowsForUserOrUserGroup(tmpObjectName);
					for (WorkflowData tmpWFData : wfList){
						wfObjectList.add(tmpWFData.getWorkflowName());
					}
					moduleObjectList.addAll(workflowEngine.extractUniqueModuleObjectList(
						workflowEngine.getModulesForUserOrUserGroup(tmpObjectName),
							alreadyTaggedModulesToVersionMap));
					// With several tokens, the last user or group named is the one used when the
					// object lists are empty.
					tagUserOrGroupNameParamForEmptyObjectLists = tmpObjectName;
				} else {
					throw new VelnonexException("FunctionNotYetImplemented",
							objectType);
				}
			}

			createTag(context, suParentUserName, tagName, wfObjectList, moduleObjectList, tagVersion, tagHeadVersion, tagDateVersion, tagComment, 
					tagRepositoryUser, keepExistingModuleTags, tagUserOrGroupNameParamForEmptyObjectLists, alreadyTaggedModulesToVersionMap);
		} catch (VelnonexException ex) {
			throw ex;
		} catch (Exception ex) {
			Tracer.error("createTag: error creating tag: ", ex);
		}
	}
	
    /**
     * Creates tag versions for passed up list of workflows and modules.
     * 
     * @param context the model change context (login user and client).
     * @param suParentUserName The name of the SU.
     * @param tagName the name of the version which is actually a tag (must be unique within tagName-space).
     * @param wfObjectList A list of workflows to be tagged. 
     * @param moduleObjectList A list of modules to be tagged.
     * @param tagVersion the version to tag, may be null. If set, then tagHeadVersion and tagDateVersion should be false, null.
     * @param tagHeadVersion denoted, whether the head version of all modules and worklfows should be tagged or not
     * @param tagDateVersion the numerical (ms) date value of the version to be tagged, may be null. If set, then tagHeadVersion should be false, tagVersion should be null.
     * @param tagComment a user-defined comment that may be null.
     * @param tagRepositoryUser a flag - reps. should we tag the repository user ? else, only referenced repository nodes will be tagged.
     * @param keepExistingModuleTags a flag - if set, the modules of moduleObjectList are not tagged separately.
     * @param tagUserOrGroupNameParamForEmptyObjectLists the user or user group to use when no workflow or module determines the tag owner, may be null.
     * @param alreadyTaggedModulesToVersionMap contains all modules to be tagged and the version tag they will originally be tagged with in the version engine.
     */
	public void createTag(ModelChangeContext context, String suParentUserName,
	        String tagName, List<String> wfObjectList, List<String> moduleObjectList,
	            String tagVersion, boolean tagHeadVersion, String tagDateVersion, String tagComment, 
	                boolean tagRepositoryUser, boolean keepExistingModuleTags, 
	                    String tagUserOrGroupNameParamForEmptyObjectLists, Hashtable<String, String> alreadyTaggedModulesToVersionMap)
	        throws VelnonexException {
	    
	    if (Tracer.isDebugEnabled()) {
            Tracer.debug("createTag: tagName=" + tagName + ", numWorkflows=" + wfObjectList.size() + ", numModules="
                    + moduleObjectList.size() + ", tagUserOrGroupNameParamForEmptyObjectLists="
                    + tagUserOrGroupNameParamForEmptyObjectLists);
        }

        // create temporarily list for events (each tag for a workflow to be
        // tagged should have an unique event)
        Vector<String> eventWorkflowNameVersionTagList = new Vector<String>();
        Vector<String> eventWorkflowUserNameList = new Vector<String>();
        Vector<String> eventWorkflowTypeList = new Vector<String>();

        Vector<String> eventModuleNameVersionTagList = new Vector<String>();
        Vector<String> eventModuleUserNameList = new Vector<String>();
        Vector<String> eventModuleTypeList = new Vector<String>();

        Set<String> repositoryNodeReferences = new HashSet<String>();
        Set<String> tagEventUserNames = new HashSet<String>();

        // set VersionTag and DateVersion for all corresponding modules and their
        // workflows
        HashMap<String, String> wfTagDateVersionMap = new HashMap<String, String>();

        // when revisions are enabled, does the new tag infringe the current tag release state ?
        if (ServerConfiguration.isRevisionEnabled()) {
            String tagUserOrUserGroupNameRevision = null;

            // we basically try to figure out the user repository for this tag
            if (!wfObjectList.isEmpty()) {
                String workflowName = wfObjectList.get(0);
                WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowName, null);
                if (workflowData != null) {
                    tagUserOrUserGroupNameRevision = workflowData.getUser();
                }

                Tracer.debugf("createTag: workflow, tagUserOrUserGroupNameRevision=%s", tagUserOrUserGroupNameRevision);
            }

            if (tagUserOrUserGroupNameRevision == null && !moduleObjectList.isEmpty()) {
                String moduleName = moduleObjectList.get(0);
                GlobalModuleData globalModuleData = workflowEngine.getModuleData(moduleName);
                if (globalModuleData != null) {
                    tagUserOrUserGroupNameRevision = globalModuleData.getUser();
                }

                Tracer.debugf("createTag: module, tagUserOrUserGroupNameRevision=%s", tagUserOrUserGroupNameRevision);
            }

            // no workflow or module determines the tag owner -> use the given user or group
            if (tagUserOrUserGroupNameRevision == null) {
                tagUserOrUserGroupNameRevision = tagUserOrGroupNameParamForEmptyObjectLists;
            }

            String tagListAsString = taggingEngine.getUserTagsDocumentXMLString(tagUserOrUserGroupNameRevision);
            if (StringUtil.isSet(tagListAsString)) {
                Document doc = XmlUtil.getDocument(new StringReader(tagListAsString));
                Node revisionAttr = doc
                        .selectSingleNode("/IBISTagging/Tags/Tag[text()=" + toXPathLiteral(tagName) + "]/@revision_state");
                if (revisionAttr != null && StringUtil.isSet(revisionAttr.getText())
                        && !revisionAttr.getText().trim()
                        .equalsIgnoreCase(String.valueOf(Revision.TagReleaseState.TAG_NOT_RELEASE_ABLE))) {
                    throw new VelnonexException("Revision.TagMove.notPossible."
                            + revisionAttr.getText().trim());
                }
            }
        }

        String tagUserOrUserGroupName = null;

        wfTagDateVersionMap.clear();
        for (String workflowNameMaybeLCString : wfObjectList) {

            // A "###version" suffix sets tagVersion for this entry and stays in effect for later
            // entries that carry no suffix.
            int indexTagOneVersion = workflowNameMaybeLCString.indexOf("###");
            if (indexTagOneVersion != -1) {
                tagVersion = workflowNameMaybeLCString.substring(indexTagOneVersion + 3, workflowNameMaybeLCString.length());
                workflowNameMaybeLCString = workflowNameMaybeLCString.substring(0, indexTagOneVersion );
            }

            WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowNameMaybeLCString, null);
            // getWorkflowDataForTag is expected to find every listed workflow; a null result fails
            // here.
            WorkflowName workflowName = workflowData.getWorkflowNameObject();

            // The tag owner is the user of the first workflow in the list.
            if (tagUserOrUserGroupName == null) {
                tagUserOrUserGroupName = workflowData.getUser();
                Tracer.debugf("createTag: workflowName=%s, tagUserOrUserGroupName=%s", workflowName, tagUserOrUserGroupName);
            }

            tagEventUserNames.add(workflowData.getUser());

            String returnDateVersion = workflowEngine.getVersionEngine().tagWorkflowVersion(
                    workflowName, tagName, 
                    tagHeadVersion, tagDateVersion, tagVersion, workflowData.getUser(), 
                    alreadyTaggedModulesToVersionMap, moduleObjectList, 
                    eventWorkflowTypeList, eventWorkflowNameVersionTagList, eventWorkflowUserNameList, 
                    keepExistingModuleTags, false, false);
            // Once the version engine returns a date version, the explicit version is dropped.
            // Every later workflow without its own "###version" is then tagged at that date
            // version.
            if (tagVersion != null && returnDateVersion != null) {
                // the version engine returned a date version -> continue with it
                tagVersion = null;
                tagDateVersion = returnDateVersion;
            }
            // collect the workflow and their tag dates, necessary for modules ...
            wfTagDateVersionMap.put(workflowName.getName(), tagDateVersion);

            // collect global repo-node references
            Map<ModuleName, GlobalModuleData> globalWfModuleDataObjects = new HashMap<ModuleName, GlobalModuleData>();
            // Only technical workflows pass their module data on for the repository reference
            // lookup.
            if (workflowData.getWorkflowType().equalsIgnoreCase("technical")) {
                for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {
                    GlobalModuleData globalWfModuleData = workflowEngine.getModuleData(wfModuleData.getModuleName());
                    // The attic is consulted only for modules missing from the live data, and only
                    // when an owner is known.
                    if (globalWfModuleData == null && tagUserOrUserGroupName != null) {
                        globalWfModuleData = getModuleDataFromAttic(wfModuleData.getModuleNameObject());
                    }
                    if (globalWfModuleData != null) {
                        globalWfModuleDataObjects.put(wfModuleData.getModuleNameObject(), globalWfModuleData);
                    }
                }
            }

            repositoryNodeReferences.addAll(workflowData.getRepositoryReferences(true, globalWfModuleDataObjects, tagName));
        }

        // do not overwrite workflow version tag with tag from module
        if (!keepExistingModuleTags) {

            // tag the modules, using the tag date version of a workflow containing the module
            for (String moduleNameMaybeLCString : moduleObjectList) {

                int indexTagOneVersion = moduleNameMaybeLCString.indexOf("###");
                if (indexTagOneVersion != -1) {
                    tagVersion = moduleNameMaybeLCString.substring(indexTagOneVersion + 3, moduleNameMaybeLCString.length());
                    moduleNameMaybeLCString = moduleNameMaybeLCString.substring(0, indexTagOneVersion);
                }

                GlobalModuleData globalModuleData = workflowEngine.getModuleData(moduleNameMaybeLCString);

                if (null != globalModuleData) {
                    // search workflow tag date version -> needed when creating
                    // tag for module with date version
                    if (!wfTagDateVersionMap.isEmpty()) {
                        Set<String> workFlowNames = wfTagDateVersionMap.keySet();
                        Iterator workFlowNamesItr = workFlowNames.iterator();
                        while (workFlowNamesItr.hasNext()) {
                            // Reset for each workflow, so a miss in one workflow does not carry
                            // over the previous workflow's date.
                            tagDateVersion = null;
                            String wfName = (String) workFlowNamesItr.next();

                            WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(wfName, null);

                            Vector<WorkflowModuleData> wfModuleDataList = workflowData.getModuleList();
                            Iterator<WorkflowModuleData> wfModuleDataListIt = wfModuleDataList.iterator();
                            while (wfModuleDataListIt.hasNext()) {
                                WorkflowModuleData wfMData = wfModuleDataListIt.next();
                                GlobalModuleData wfGlobalModuleData = wfMData.getGlobalModuleData();
                                if (wfGlobalModuleData.getModuleName().equalsIgnoreCase(globalModuleData.getModuleName())) {
                                    tagDateVersion = wfTagDateVersionMap.get(wfName);
                                    break;
                                }
                            }
                            if (tagDateVersion != null) {
                                break;
                            }
                        }
                    }
                }

                // get module from attic and signal that fact
                boolean moduleFromAttic = false;
                // The attic is only searched once an owner is known. moduleFromAttic is true
                // whenever the attic holds a version, even if the live module also exists.
                if (tagUserOrUserGroupName != null) {
                    GlobalModuleData atticModuleData = getModuleDataFromAttic(new ModuleName(moduleNameMaybeLCString));
                    if (atticModuleData != null) {
                        moduleFromAttic = true;
                        Tracer.debugf("createTag: module '%s' found in attic", moduleNameMaybeLCString);
                    } else {
                        Tracer.debugf("createTag: attic module '%s' not found", moduleNameMaybeLCString);
                    }

                    if (globalModuleData == null) {
                        globalModuleData = atticModuleData;
                    }
                }

                // A module found neither live nor in the attic is skipped.
                if (globalModuleData != null) {

                    ModuleName moduleName = globalModuleData.getModuleNameObject();

                    String moduleUser = globalModuleData.getUser();
                    // With no workflows tagged, the first module's user becomes the tag owner.
                    if (tagUserOrUserGroupName == null) {
                        Tracer.debugf("createTag: moduleName=%s; setting moduleUser %s as tagUserOrUserGroupName",
                                moduleName, moduleUser);
                        tagUserOrUserGroupName = moduleUser;
                    }

                    tagEventUserNames.add(globalModuleData.getUser());

                    Tracer.debugf("createTag: moduleName=%s, moduleUser=%s, tagUserOrUserGroupName=%s", moduleName,
                            moduleUser, tagUserOrUserGroupName);

                    // Modules whose owner differs from the tag owner, or where either owner is
                    // null, are skipped without being tagged and without an event.
                    if (moduleUser == null || tagUserOrUserGroupName == null
                            || !moduleUser.equalsIgnoreCase(tagUserOrUserGroupName)) {
                        Tracer.debugf("createTag: tagging only possible within tagUserOrUserGroupName ('%s' != '%s')",
                                moduleUser, tagUserOrUserGroupName);
                        continue;
                    }

                    workflowEngine.getVersionEngine().tagModuleVersion(
                            moduleName.getName(), tagName, 
                            tagHeadVersion, tagDateVersion, tagVersion, moduleUser, eventModuleTypeList, 
                            eventModuleNameVersionTagList, eventModuleUserNameList, false, moduleFromAttic, 
                            alreadyTaggedModulesToVersionMap);

                    // collect global repo-node references
                    repositoryNodeReferences.addAll(globalModuleData.getRepositoryReferences(tagName));

                } else {
                    Tracer.debugf("createTag: globalModuleData not found for %s", moduleNameMaybeLCString);
                }
            }
        }

        // now - all versions tagged -> publish events + log audit
        for (int cnt = 0; cnt < eventWorkflowTypeList.size(); cnt++) {
            ServerComponentRegistry.getInstance().getEventManager().publishEvent( 
                context.getClientUID(), 
                new EventData("VersionTagEvent", eventWorkflowTypeList.get(cnt), 
                    eventWorkflowNameVersionTagList.get(cnt), "-1", 
                    eventWorkflowUserNameList.get(cnt),
                    "workflow", context.getClientUID()));
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogTagWorkflow",
                    workflowEngine .getObjectNameWithVersionAndTagForAuditLog(eventWorkflowNameVersionTagList.get(cnt), context.getLoginUser(), eventWorkflowUserNameList.get(cnt)), 
                        System.currentTimeMillis(), true, "", context.getLoginUser(), suParentUserName);
        }
        // The module event lists follow the same rule as the workflow lists: the same index must
        // address matching entries.
        for (int cnt = 0; cnt < eventModuleTypeList.size(); cnt++) {
            ServerComponentRegistry.getInstance().getEventManager().publishEvent( 
                context.getClientUID(), 
                new EventData("VersionTagEvent", eventModuleTypeList.get(cnt), eventModuleNameVersionTagList.get(cnt), "-1", eventModuleUserNameList.get(cnt), "module",
                    context.getClientUID()));
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogTagModule",
                    workflowEngine.getObjectNameWithVersionAndTagForAuditLog(eventModuleNameVersionTagList.get(cnt), context.getLoginUser(), eventModuleUserNameList.get(cnt)), System.currentTimeMillis(), true, 
                        "", context.getLoginUser(), suParentUserName);
        }
        
        // The given user or group is notified even when no object was tagged.
        if (tagUserOrGroupNameParamForEmptyObjectLists != null) {
            tagEventUserNames.add(tagUserOrGroupNameParamForEmptyObjectLists);
        }
        
        // Tag Notification for all owners
        for (String userName : tagEventUserNames) {
            if (userName != null){
                ServerComponentRegistry.getInstance().getEventManager().publishEvent( 
                    context.getClientUID(), 
                    new EventData("TagEvent", "ObjectCreation", tagName, "-1", userName, "", context.getClientUID())
                    );
            }
        }

        // if tagUserOrUserGroupName is empty -> use the given user or group,
        // else the login user
        if (tagUserOrUserGroupName == null) {
            String tmpUserOrGroup = tagUserOrGroupNameParamForEmptyObjectLists;
            if (tmpUserOrGroup == null) {
                tmpUserOrGroup = context.getLoginUser();
            }
            tagUserOrUserGroupName = tmpUserOrGroup;
            Tracer.debugf("createTag: tmpUserOrGroup=%s, tagUserOrUserGroupName=%s", tmpUserOrGroup, tagUserOrUserGroupName);
        }

        // Registers the tag for its owner. A true result means the tag is the owner's active tag,
        // which is then set again so it covers the new versions.
        boolean givenTagIsActiveTag = taggingEngine.updateUserTagList(
                tagName, tagUserOrUserGroupName, 
                context.getClientUID(), false, false, tagComment, false, null);
        if (givenTagIsActiveTag){
            ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
            activeTagUpdater.setActiveTag(
                suParentUserName, context, tagName, tagUserOrUserGroupName, 
                    new HashSet<String>(), new HashSet<String>());
        }
        
        // adds the tag to the referenced repository nodes
        if (((!repositoryNodeReferences.isEmpty()) || tagRepositoryUser) &&
            (null != (ServerComponentRegistry.getInstance().getRepositoryHandler()))){

            Tracer.debug("createTag: repository objects references too");
            
            IBISWorkspaceHandler wsh = null;
            try {
                wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS( 
                    context.getLoginUser(), suParentUserName, context.getClientUID());
                
                if (tagRepositoryUser) {
                    // The node of the given user or group is tagged, not the resolved owner's
                    // node.
                    IBISNode workingNode = wsh.getUserNode(tagUserOrGroupNameParamForEmptyObjectLists);
                    if (workingNode != null) {
                        Date tagDate = null;
                        if (tagDateVersion != null) {
                            // tagDateVersion must hold a millisecond number. A non-numeric value
                            // throws, and the catch below only logs it.
                            tagDate = new Date(Long.valueOf(tagDateVersion));
                        }
                        wsh.addTag(workingNode, tagName, tagDate);
                    } else {
                        Tracer.debugf("createTag: working node '%s' not found ...", tagUserOrGroupNameParamForEmptyObjectLists);
                    }
                } else {
                    // only the resolved references are tagged
                    Map<String, IBISNode> resolvedReferences =
                        RepositoryUtils.resolveExportReferences(wsh, tagUserOrUserGroupName, repositoryNodeReferences);
                    // Only references that resolve within the owner's workspace get the tag, and
                    // they are tagged without a date.
                    for (IBISNode referencedNode : resolvedReferences.values()) {
                        wsh.addTag(referencedNode, tagName, (Date) null);
                    }
                }
            } catch (Exception ex) {
                Tracer.error("createTag: error during repository tagging: ", ex);
            } finally {
                // Logs off in every case, also after a failed tagging.
                if (wsh != null) {
                    wsh.logoff();
                }
            }
        }
        
        Tracer.debug("createTag: done");
	}

	/** Quotes the given text as an XPath string literal, also if it contains quotes. */
	private static String toXPathLiteral(String text) {
		String value = String.valueOf(text);
		// Without single quotes the text can be wrapped in them as it is. A null tagName arrives
		// here as the text "null" because of String.valueOf.
		if (value.indexOf('\'') == -1) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') == -1) {
			return "\"" + value + "\"";
		}
		// Each single quote is cut out of its literal and re-added as a "'" piece. For example
		// a'b"c becomes concat('a', "'", 'b"c'), which matches the text exactly even though it
		// contains both kinds of quote.
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}

	/** Returns the latest global module data for the given ModuleName. If not found null is returned.
	 * @param moduleName The given moduleName.
	 * @return GlobalModuleData The searched module data.
     */
	private GlobalModuleData getModuleDataFromAttic(ModuleName moduleName) {

		// Returns the data of the last version in the attic history, or null if there is no
		// history or that version has no data.
		GlobalModuleData moduleData = null;
		ModelDataFacade modelDataFacade = IBISCore.getAACModelDataFacade();

		VersionHistory versionHistory = modelDataFacade.getAtticModuleVersionHistory(moduleName);
		if (null != versionHistory) {
			String version = versionHistory.getLastVersion();
			ModuleVersionData moduleDataVersion = modelDataFacade.getAtticModuleDataForVersion(moduleName, version);
			if (null != moduleDataVersion) {
				moduleData = moduleDataVersion.getModuleData();
			} else {
				Tracer.debugf("getModuleDataFromAttic: no module version data found in cache for module '%s' and version: %s", 
						moduleName, version);
			}
		} else {
			Tracer.debugf("getModuleDataFromAttic: no version found for module '%s'", moduleName);
		}
		return moduleData;
	}	
}
