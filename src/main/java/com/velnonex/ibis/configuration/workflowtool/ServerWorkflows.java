/*
 * Keeps the current user's server workflows in memory, downloads them through the IBIS client,
 * parses them with DefaultWorkflowsReader and serves lookups, edits and version or tag downloads
 * over them. Regular users get three fixed containers (user, user group, super group). Special
 * users instead get a list of containers that is read in parallel with a list of group names.
 * Lookups search the containers in that order and take the first hit, and edits find the owning
 * container through getOwner. A bounded cache keyed by workflow name and version, and a per-tag
 * map of tagged workflows, are pruned or re-keyed whenever workflows are removed, renamed or
 * regrouped, or tags are dropped. Static helpers upload trees to the server, query it for existing
 * names and validate new names, and the singleton is dropped when a TOOLSET_DESTRUCTOR event
 * arrives.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.Singleton;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowSelector;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsWriter;
import com.velnonex.ibis.utils.workflow.io.I_WorkflowsWriter;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Access class to manage all server workflows.
 */
public class ServerWorkflows implements ObservationObserver, Singleton {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerWorkflows.class);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * eventOccurred sets it back to null, so the next getInstance call builds a fresh instance
     * with empty containers and caches.
     */
    private static volatile ServerWorkflows INSTANCE = null;
    /**
     * The user's own container for regular users; it is null before initialization and after
     * clearWorkflows, and every lookup skips a null container rather than failing.
     */
    private I_Workflows userWorkflows;
    /**
     * The user group's container; it is searched after userWorkflows, so a name present in both
     * resolves to the user's copy.
     */
    private I_Workflows userGroupWorkflows;
    /**
     * The super group's container; it is the last of the three fixed containers searched by
     * getOwner, getWorkflow and getWorkflowByUID.
     */
    private I_Workflows userSuperGroupWorkflows;
    /**
     * Used only for special users: one container per entry the server sends for the workflow group
     * list. getWorkflowsContainerForUserOrGivenUserGroup picks a group's container by that group's
     * position in userGroupsList, so the two lists are read as parallel.
     */
    private List<I_Workflows> userGroupWorflowsList = new ArrayList<I_Workflows>();
    /**
     * Group names for special users, taken from the server list, reversed, with the used
     * additional group appended last; for example a server answer [A, B] with additional group G
     * becomes [B, A, G].
     */
    private Vector<String> userGroupsList = new Vector<String>();
    /**
     * Written by getOwner while it walks userGroupWorflowsList. getWorkflowsContainerForGivenOwner
     * returns it for ADDITIONAL_USER_GROUP, so it is only meaningful right after a getOwner call
     * for the same workflow name.
     */
    private I_Workflows selectedWorkflows;
    /**
     * Downloaded workflow versions keyed by getVersionCacheKey, bounded by Guava to 1000 entries;
     * an evicted entry is simply downloaded again by downloadWorkflowVersion.
     */
    private final Cache<String, I_Workflow> workflowVersionCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    /**
     * The tagged workflows per tag name, each keyed by workflow name. Values can be removed
     * from the outside (workflow deletion, tag deletion).
     */
    private final Map<String, Map<String, I_Workflow>> taggedWorkflowsCache = new ConcurrentHashMap<String, Map<String, I_Workflow>>();

    /**
     * Registers for the destructor subject so that eventOccurred can drop the singleton when the
     * toolset shuts down.
     */
    protected ServerWorkflows() {
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
    }

    /**
     * The second null check inside the synchronized block stops two threads that both saw null
     * from each creating an instance.
     */
    public static ServerWorkflows getInstance() {
        if (INSTANCE == null) {
            synchronized (ServerWorkflows.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ServerWorkflows();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Initialize all workflowmodels for the current user, this method is blocking.
     * If this method is called a second time, the server workflows are replaced.
     *
     * @throws VelnonexException
     */
    public void initializeFromServer() throws VelnonexException {
        Tracer.debug("initializeFromServer()");

        // Server object key: the client UID, plus a switch-group suffix when an additional user
        // group is in use; a UID "c1" with group "g2" gives "c1@@@SwitchUserGroupg2".
        String objectName = CurrentUser.getClientUID();
        if (CurrentUser.isUsingAdditionalUserGroup()) {
            objectName = objectName + "@@@SwitchUserGroup" + CurrentUser.getUsedAdditionalUserGroup();
        }

        // Special users receive a list of per-group workflow documents instead of the fixed user,
        // group and super-group documents.
        if (CurrentUser.isSpecialUser()) {
            Vector<String> workflowsVector = IBISClient.getBlockingInstance().getObjectListCompressed(CurrentUser.getName(), objectName, "workflow_group_list");

            // Cleared first so that a second call replaces the group containers instead of
            // appending to them.
            this.userGroupWorflowsList.clear();
            for (String workflow : workflowsVector) {
                // Each group document is parsed with the single-reader overload, so no global
                // variable data is merged in on this path.
                userGroupWorflowsList.add(ServerWorkflows.parseWorkflows(new StringReader(workflow)));
            }

            // The group names are fetched separately from the containers; the reverse-and-append
            // below produces the order the index lookup relies on.
            this.userGroupsList = IBISClient.getBlockingInstance().getObjectList(CurrentUser.getName(), CurrentUser.getUsedAdditionalUserGroup(), "groups_for_user_to_admin");

            Collections.reverse(userGroupsList);

            this.userGroupsList.add(CurrentUser.getUsedAdditionalUserGroup());

        } else {
            // The regular path expects at least four strings: user, user group and super group
            // workflow XML, then the global variables XML; Vector.elementAt throws if fewer
            // arrive.
            Vector<String> workflowsVector = IBISClient.getBlockingInstance().getObjectListCompressed(CurrentUser.getName(), objectName, "workflow_list");

            // The raw downloads are also written to fixed file names in the user workspace
            // directory, overwriting the files from any earlier call.
            File userWorkflowFile = new File(WorkSpace.getDirectoryUser(), "download_workflow_user.xml");
            File userGroupWorkflowFile = new File(WorkSpace.getDirectoryUser(), "download_workflow_usergroup.xml");
            File userSuperGroupWorkflowFile = new File(WorkSpace.getDirectoryUser(), "download_workflow_superusergroup.xml");
            IBISFileHandler.writeStringToFile(userWorkflowFile.getAbsolutePath(), workflowsVector.elementAt(0));
            IBISFileHandler.writeStringToFile(userGroupWorkflowFile.getAbsolutePath(), workflowsVector.elementAt(1));
            IBISFileHandler.writeStringToFile(userSuperGroupWorkflowFile.getAbsolutePath(), workflowsVector.elementAt(2));

            StringReader userWorkflowsDataReader = new StringReader(workflowsVector.elementAt(0));
            StringReader userGroupWorkflowsDataReader = new StringReader(workflowsVector.elementAt(1));
            StringReader userSuperGroupWorkflowsDataReader = new StringReader(workflowsVector.elementAt(2));
            StringReader globalVariablesDataReader = new StringReader(workflowsVector.elementAt(3));

            // Clearing first also empties the tagged workflows cache. If a parse below throws, the
            // containers not yet assigned stay null and lookups treat them as empty.
            clearWorkflows();
            // Each container is parsed together with the same global variables string, so every
            // container gets the variables merged in.
            this.userWorkflows = ServerWorkflows.parseWorkflows(
                userWorkflowsDataReader,
                globalVariablesDataReader);
            globalVariablesDataReader = new StringReader(workflowsVector.elementAt(3)); // no resetting the reader available
            this.userGroupWorkflows = ServerWorkflows.parseWorkflows(
                userGroupWorkflowsDataReader,
                globalVariablesDataReader);
            globalVariablesDataReader = new StringReader(workflowsVector.elementAt(3));
            this.userSuperGroupWorkflows = ServerWorkflows.parseWorkflows(
                userSuperGroupWorkflowsDataReader,
                globalVariablesDataReader);

            workflowsVector = null;
        }
    }

    /**
     * initializes the server workflows
     *
     * @param userWorkflowsXML data of the user's workflows as an XML document
     * @param userGroupWorkflowsXML data of the user group's workflows as an XML document
     * @param userSuperGroupWorkflowsXML data of the user super group's workflows as an XML document
     * @param globalVariablesXML data of the global variable as an XML document
     * @throws VelnonexException
     */
    public void initServerWorkflows(
        String userWorkflowsXML,
        String userGroupWorkflowsXML,
        String userSuperGroupWorkflowsXML,
        String globalVariablesXML) throws VelnonexException {

        // Same steps as the regular branch of initializeFromServer, but the XML is passed in
        // directly and nothing is written to disk.
        clearWorkflows();
        this.userWorkflows = ServerWorkflows.parseWorkflows(
            userWorkflowsXML, globalVariablesXML);
        this.userGroupWorkflows = ServerWorkflows.parseWorkflows(
            userGroupWorkflowsXML, globalVariablesXML);
        this.userSuperGroupWorkflows = ServerWorkflows.parseWorkflows(
            userSuperGroupWorkflowsXML, globalVariablesXML);
    }

    /**
     * Initializes the server workflows with the given data.
     */
    public void initServerWorkflows(I_Workflows userWFs, I_Workflows groupWFs, I_Workflows superGroupWFs) {
        // The given containers are stored as they are and become the objects that later edits
        // change; the tag cache is cleared, but the version cache and special-user lists are left
        // alone.
        clearWorkflows();
        this.userWorkflows = userWFs;
        this.userGroupWorkflows = groupWFs;
        this.userSuperGroupWorkflows = superGroupWFs;
    }

    /**
     * Resets only the three fixed containers and the tag cache, because tagged entries are tied to
     * the loaded set; cached versions stay valid per name and version.
     */
    private void clearWorkflows() {
        userWorkflows = null;
        userGroupWorkflows = null;
        userSuperGroupWorkflows = null;
        taggedWorkflowsCache.clear();
    }

    /**
     * Wraps the string in a reader and parses workflows only, with no global variables.
     */
    private static I_Workflows parseWorkflows(String workflowXML) throws VelnonexException {
        return parseWorkflows(new StringReader(workflowXML));
    }

    /**
     * A new DefaultWorkflowsReader is created on every call, so parses share no reader state.
     */
    private static I_Workflows parseWorkflows(StringReader workflowXMLReader) throws VelnonexException {
        Tracer.debug("parseWorkflows(workflowXML=...)");

        return (new DefaultWorkflowsReader()).read(workflowXMLReader);
    }

    /**
     * Wraps both strings in fresh readers; this overload merges global variables into the parsed
     * workflows.
     */
    private static I_Workflows parseWorkflows(String workflowXML, String globalVariableXML) throws VelnonexException {
        return parseWorkflows(new StringReader(workflowXML), new StringReader(globalVariableXML));
    }

    /**
     * Hands both readers to the reader's two-argument read, which consumes them.
     */
    private static I_Workflows parseWorkflows(StringReader workflowXMLReader, StringReader globalVariableXMLReader) throws VelnonexException {
        Tracer.debug("parseWorkflows(workflowXML=...)");

        return (new DefaultWorkflowsReader()).read(workflowXMLReader, globalVariableXMLReader);
    }

    /**
     * Returns the live container, so callers that change it change what all lookups see.
     */
    public I_Workflows getUserWorkflows() {
        return userWorkflows;
    }

    /**
     * Returns the live list; it stays empty for regular users.
     */
    public List<I_Workflows> getUserGroupWorflowsList() {
        return this.userGroupWorflowsList;
    }

    public Vector<String> getUserGroupsList() {
        return this.userGroupsList;
    }

    public I_Workflows getUserGroupWorkflows() {
        return userGroupWorkflows;
    }

    public I_Workflows getUserSuperGroupWorkflows() {
        return userSuperGroupWorkflows;
    }

    /**
     * Looks for the owner of the workflow with the passed name; may return <code>null</code> if the workflow cannot be found.
     *
     * @param workflowName
     * @return the owner or <code>null</code>.
     */
    public WorkflowAndModuleOwner getOwner(String workflowName) {
        // Checks the user, user group and super group containers in that order and returns the
        // first owner whose container holds the name. For regular users a miss in all three
        // returns null at once. For special users the group list is searched and
        // ADDITIONAL_USER_GROUP is returned on a hit. An unset name returns null.
        Tracer.debug("getOwner(workflowName=" + workflowName + ")");

        if (StringUtil.isSet(workflowName)) {
            if (userWorkflows != null) {
                I_Workflow userWorkflow = userWorkflows.getWorkflowById(workflowName);
                if (userWorkflow != null) {
                    return WorkflowAndModuleOwner.USER;
                }
            }
            if (userGroupWorkflows != null) {
                I_Workflow userGroupWorkflow = userGroupWorkflows.getWorkflowById(workflowName);
                if (userGroupWorkflow != null) {
                    return WorkflowAndModuleOwner.USER_GROUP;
                }
            }
            if (userSuperGroupWorkflows != null) {
                I_Workflow userSuperGroupWorkflow = userSuperGroupWorkflows.getWorkflowById(workflowName);
                if (userSuperGroupWorkflow != null) {
                    return WorkflowAndModuleOwner.SUPERUSER_GROUP;
                }
            }

            if (CurrentUser.isSpecialUser()) {
                I_Workflow workflow = null;
                // selectedWorkflows is set before the hit test, so after a hit it points at the
                // container that holds the workflow, which removeWorkflow and
                // replaceExistingWorkflowWith then change.
                for (I_Workflows workflows : this.userGroupWorflowsList) {
                    workflow = workflows.getWorkflowById(workflowName);
                    this.selectedWorkflows = workflows;

                    if (workflow != null) {
                        break;
                    }
                }

                if (workflow != null) {
                    return WorkflowAndModuleOwner.ADDITIONAL_USER_GROUP;
                }
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns all workflows filtered by the given selector.
     *
     * @param workflowSelector
     *            the selector that decides which workflows should be returned
     * @return
     */
    public List<I_Workflow> getWorkflows(final I_WorkflowSelector workflowSelector) {
        // Concatenates the selector's matches from the three fixed containers in user, group,
        // super-group order. The special-user group list is not included, and a name present in
        // two containers appears twice.
        final List<I_Workflow> result = new ArrayList<I_Workflow>();
        if (userWorkflows != null) {
            result.addAll(userWorkflows.getWorkflows(workflowSelector));
        }
        if (userGroupWorkflows != null) {
            result.addAll(userGroupWorkflows.getWorkflows(workflowSelector));
        }
        if (userSuperGroupWorkflows != null) {
            result.addAll(userSuperGroupWorkflows.getWorkflows(workflowSelector));
        }
        return result;
    }

    /**
     * Returns a Workflow via its workflowName
     *
     * @param workflowName
     *            the name of the workflow that should be returned
     * @return the workflow with the respective name, or null
     */
    public I_Workflow getWorkflow(final String workflowName) {
        // Searches in the same order as getOwner, but falls through to the group list without
        // checking for a special user; for regular users that list is empty, so the loop leaves
        // workflow null.
        if (StringUtil.isSet(workflowName)) {
            if (userWorkflows != null) {
                I_Workflow userWorkflow = userWorkflows.getWorkflowById(workflowName);
                if (userWorkflow != null) {
                    return userWorkflow;
                }
            }
            if (userGroupWorkflows != null) {
                I_Workflow userGroupWorkflow = userGroupWorkflows.getWorkflowById(workflowName);
                if (userGroupWorkflow != null) {
                    return userGroupWorkflow;
                }
            }
            if (userSuperGroupWorkflows != null) {
                I_Workflow userSuperGroupWorkflow = userSuperGroupWorkflows.getWorkflowById(workflowName);
                if (userSuperGroupWorkflow != null) {
                    return userSuperGroupWorkflow;
                }
            }
            if (userGroupWorflowsList != null) {
                I_Workflow workflow = null;

                // Returns the first container's match; if no container has the name, workflow is
                // still null after the loop and null is returned.
                for (I_Workflows workflows : userGroupWorflowsList) {
                    workflow = workflows.getWorkflowById(workflowName);
                    if (workflow != null) {
                        break;
                    }
                }

                return workflow;
            }
        }

        return null;
    }

    /**
     * find the workflow for a given uid
     *
     * @param uid
     * @return the workflow with the matching uid, null otherwise
     */
    public I_Workflow getWorkflowByUID(WorkflowUID uid) {
        // Looks up by UID in the three fixed containers only; containers in the special-user group
        // list are not searched.
        Tracer.debug("getWorkflowByUID(uid=" + uid + ")");

        if (uid != null) {
            if (userWorkflows != null) {
                I_Workflow userWorkflow = userWorkflows.getWorkflowByUID(uid);
                if (userWorkflow != null) {
                    return userWorkflow;
                }
            }
            if (userGroupWorkflows != null) {
                I_Workflow userGroupWorkflow = userGroupWorkflows.getWorkflowByUID(uid);
                if (userGroupWorkflow != null) {
                    return userGroupWorkflow;
                }
            }
            if (userSuperGroupWorkflows != null) {
                I_Workflow userSuperGroupWorkflow = userSuperGroupWorkflows.getWorkflowByUID(uid);
                if (userSuperGroupWorkflow != null) {
                    return userSuperGroupWorkflow;
                }
            }
        }
        return null;
    }

    /**
     * Removes a workflow from the server-workflows and from the caches.
     *
     * @param workflowName name of the workflow that is being deleted
     * @param skipUpdateOfTaggedWorkflowsCaches if true, the workflow is not removed from the tagged workflows caches
     */
    public void removeWorkflow(final String workflowName, boolean skipUpdateOfTaggedWorkflowsCaches) {
        // The owning container is found through getOwner. The version cache is pruned even when no
        // container holds the name, so stale versions under that name are dropped either way.
        Tracer.debug("removeWorkflow(workflowName=" + workflowName + ")");

        if (StringUtil.isSet(workflowName)) {
            I_Workflows workflows = getWorkflowsContainerWithGivenWorkflow(workflowName);
            if (workflows != null) {
                removeWorkflowFromGivenContainer(workflows, workflowName);
            }

            removeWorkflowFromVersionCache(workflowName);

            // Callers pass true when the tagged copies must survive the deletion of the head
            // workflow.
            if (!skipUpdateOfTaggedWorkflowsCaches) {
                removeWorkflowFromTaggedWorkflowsCaches(workflowName);
            }
        }
    }

    /**
     * Removes a workflow from the given workflows-container.
     *
     * @param fromWorkflows the container to remove the workflow from
     * @param workflowName name of the workflow to remove
     */
    private static void removeWorkflowFromGivenContainer(I_Workflows fromWorkflows, final String workflowName) {
        // Looks the workflow up by id first so that the container's removeWorkflow gets the stored
        // object; an unknown name is a no-op.
        Tracer.debug("removeWorkflowFromGivenContainer(fromWorkflows=" + fromWorkflows + ", workflowName=" + workflowName + ")");

        if (fromWorkflows != null) {
            I_Workflow workflow = fromWorkflows.getWorkflowById(workflowName);
            if (workflow != null) {
                fromWorkflows.removeWorkflow(workflow);
            }
        }
    }

    protected void removeWorkflowFromVersionCache(final String workflowName) {
        String versionCacheKeyPrefix = getVersionCacheKey(workflowName, "");
        for (String key : workflowVersionCache.asMap().keySet()) {
            if (key.startsWith(versionCacheKeyPrefix)) {
                workflowVersionCache.invalidate(key);
            }
        }
    }

    /**
     * Removes the name from every cached tag map; a tag that lacks it is unaffected.
     */
    protected void removeWorkflowFromTaggedWorkflowsCaches(final String workflowName) {
        for (Map<String, I_Workflow> workflowMapForTag : taggedWorkflowsCache.values()) {
            workflowMapForTag.remove(workflowName);
        }
    }

    /**
     *
     * Removes a single workflow from a tagged workflows cache.
     *
     * @param tagName
     * @param workflowName
     */
    public void removeWorkflowFromTaggedWorkflowsCache(final String tagName, final String workflowName) {
        // Does nothing when the tag is unset or its map has not been cached yet.
        if (StringUtil.isSet(tagName)) {
            Map<String, I_Workflow> workflowMapForTag = taggedWorkflowsCache.get(tagName);
            if (workflowMapForTag != null) {
                workflowMapForTag.remove(workflowName);
            }
        }
    }

    /**
     * Removes the cached workflows of the given tag.
     *
     * @param deletedTagName
     */
    public void invalidateTaggedWorkflowsCache(final String deletedTagName) {
        // Dropping the whole map means the next tag access through getTaggedWorkflowsMapInternal
        // downloads that tag again.
        if (StringUtil.isSet(deletedTagName)) {
            taggedWorkflowsCache.remove(deletedTagName);
        }
    }

    /**
     * Adds a new workflow to the container of the user or of the given user group.
     *
     * @param newWorkflow the new workflow that is being added
     * @param userGroup
     */
    public void addWorkflow(final I_Workflow newWorkflow, final String userGroup) {
        // The container is chosen from the group name as described for
        // getWorkflowsContainerForUserOrGivenUserGroup; an unknown group leaves the workflow
        // unadded, and nothing is reported.
        Tracer.debug("addWorkflow(newWorkflow=" + newWorkflow + ", userGroup="+ userGroup + ")");

        I_Workflows workflowsContainer = getWorkflowsContainerForUserOrGivenUserGroup(userGroup);
        if (workflowsContainer != null) {
            addWorkflowToGivenContainer(workflowsContainer, newWorkflow);
        }
    }

    /**
     * Adds a workflow to the given workflows-container.
     *
     * @param toWorkflows the container to add the workflow to
     * @param workflow the new workflow that is being added
     */
    private static void addWorkflowToGivenContainer(I_Workflows toWorkflows, final I_Workflow workflow) {
        // A failure from addFreeWorkflow is only logged and not rethrown, so callers cannot tell
        // whether the add succeeded.
        Tracer.debug("addWorkflowToGivenContainer(toWorkflows=" + toWorkflows + ", workflow=" + workflow + ")");

        try {
            toWorkflows.addFreeWorkflow(workflow);
        } catch (VelnonexException ex) {
            Tracer.error("Could not add the workflow to the local container.", ex);
        }
    }

    /**
     * Only changes a tag map that is already cached. An uncached tag is downloaded in full on its
     * next access, so this call has nothing to update for it.
     */
    public void addNewlyTaggedWorkflow(final String createdTagName, final String workflowName) {
        // adds the workflow to the cache for a given tag
        Map<String, I_Workflow> workflowMapForTag = taggedWorkflowsCache.get(createdTagName);
        if (workflowMapForTag != null) {

            // The owner decides which name and object type the tagged download uses; a workflow
            // unknown locally is only traced.
            WorkflowAndModuleOwner workflowOwner = getOwner(workflowName);

            if (workflowOwner != null) {

                // USER maps to the user name, USER_GROUP to the group name, and other owners use
                // the super group name; the group flag selects the group object type in
                // downloadWorkflowTagVersion.
                final boolean ownerIsGroup = workflowOwner.isUserGroup() || workflowOwner.isSuperUserGroup();
                final String ownerName;
                if (workflowOwner.isUser()) {
                    ownerName = CurrentUser.getName();
                } else if (workflowOwner.isUserGroup()) {
                    ownerName = CurrentUser.getGroup();
                } else {
                    ownerName = CurrentUser.getSuperGroup();
                }

                I_Workflow workflow = downloadWorkflowTagVersion(workflowName, ownerName, ownerIsGroup, createdTagName);
                if (workflow != null) {
                    // Only a successful download is put into the map; on failure the tag map stays
                    // without this workflow.
                    workflowMapForTag.put(workflowName, workflow);
                }
            } else {
                Tracer.debugf("addNewlyTaggedWorkflow: workflow %s not found", workflowName);
            }
        }
    }

    /**
     * Renames a workflow group locally after the server has changed it. The new name is not passed
     * in, so it is read from the server's head copy of one workflow of the old group.
     */
    public void updateWorkflowGroup(final String oldWorkflowGroupName, final String userGroupName, final String workflowType) {
        // Returns quietly when no container matches the group name, for example an unknown group
        // for a special user.
        I_Workflows workflowsToUpdateGroupIn = getWorkflowsContainerForUserOrGivenUserGroup(userGroupName);
        if (workflowsToUpdateGroupIn == null) {
            return;
        }

        I_WorkflowGroup oldWorkflowGroup = workflowsToUpdateGroupIn.getWorkflowGroup(oldWorkflowGroupName, workflowType);
        if (oldWorkflowGroup == null) {
            Tracer.debug("updateWorkflowGroup: workflow group not found: " + oldWorkflowGroupName + "; workflowType=" + workflowType);
            return;
        }

        Collection<I_Workflow> oldGroupWorkflows = oldWorkflowGroup.getWorkflows();
        /**
         * all workflows of the group are moved to the new group,
         * so it is sufficient to download the head of the first one
         */
        I_Workflow firstOldWorkflowInGroup = oldGroupWorkflows.isEmpty() ? null : oldGroupWorkflows.iterator().next();
        if (firstOldWorkflowInGroup == null) {
            // the group does not contain any workflows, so we are finished
            return;
        }

        // If the head download fails, the local group keeps its old name and the tag caches are
        // left alone.
        I_Workflow firstWorkflowWithNewGroup = downloadWorkflowHead(firstOldWorkflowInGroup.getName());
        if (firstWorkflowWithNewGroup != null) {
            // Renames the group in the container using the group name from the downloaded head
            // copy.
            workflowsToUpdateGroupIn.updateWorkflowGroup(oldWorkflowGroupName, workflowType, firstWorkflowWithNewGroup.getGroup());

            // Every workflow of the container is propagated, not only the moved ones; each tagged
            // copy just receives its head workflow's current group.
            for (I_Workflow workflow : workflowsToUpdateGroupIn.getWorkflows()) {
                updateWorkflowGroupInTaggedWorkflowsCaches(workflow);
            }
        }
    }

    /**
     * Tagged copies are separate objects, so they do not see a regroup of the head workflow; this
     * copies the group by name into every cached tag.
     */
    public void updateWorkflowGroupInTaggedWorkflowsCaches(I_Workflow updatedWorkflow) {
        for (Map<String, I_Workflow> workflowMapForTag : taggedWorkflowsCache.values()) {
            I_Workflow taggedWorkflow = workflowMapForTag.get(updatedWorkflow.getName());
            if (taggedWorkflow != null) {
                taggedWorkflow.setGroup(updatedWorkflow.getGroup());
            }
        }
    }

    /**
     * Re-keys each tag map: the entry under the old name is removed, renamed and put back under
     * the new name, so "A" becomes "B" in every tag that held "A".
     */
    public void updateWorkflowNameInTaggedWorkflowsCaches(final String oldDiagramName, I_Workflow newWorkflow) {
        for (Map<String, I_Workflow> workflowMapForTag : taggedWorkflowsCache.values()) {
            I_Workflow taggedWorkflow = workflowMapForTag.remove(oldDiagramName);
            if (taggedWorkflow != null) {
                taggedWorkflow.setName(newWorkflow.getName());
                workflowMapForTag.put(newWorkflow.getName(), taggedWorkflow);
            }
        }
    }

    /**
     * Replaces an already existing workflow in the local server workflow containers.
     *
     * @param updatedWorkflow workflow that replaces the old one
     */
    public void replaceExistingWorkflowWith(I_Workflow updatedWorkflow) {
        // Swaps the stored object for the given one in the same container; a workflow not found
        // locally is not added.
        Tracer.debug("replaceExistingWorkflowWith(updatedWorkflow=" + updatedWorkflow + ")");

        if (updatedWorkflow != null) {
            // The id is used as the lookup name, matching getWorkflowById in the containers.
            final String workflowName = updatedWorkflow.getId();
            final I_Workflows workflows = getWorkflowsContainerWithGivenWorkflow(workflowName);
            if (workflows != null) {
                removeWorkflowFromGivenContainer(workflows, workflowName);
                addWorkflowToGivenContainer(workflows, updatedWorkflow);
            }
        }
    }

    /**
     * Depends on getOwner having just run for the same name, which also sets selectedWorkflows for
     * the additional-group case.
     */
    private I_Workflows getWorkflowsContainerWithGivenWorkflow(final String workflowName) {
        WorkflowAndModuleOwner owner = getOwner(workflowName);

        return getWorkflowsContainerForGivenOwner(owner);
    }

    /**
     * Maps each owner to its container; a null owner falls through to null.
     */
    private I_Workflows getWorkflowsContainerForGivenOwner(WorkflowAndModuleOwner owner) {
        if (WorkflowAndModuleOwner.USER.equals(owner)) {
            return userWorkflows;
        }

        if (WorkflowAndModuleOwner.USER_GROUP.equals(owner)) {
            return userGroupWorkflows;
        }

        if (WorkflowAndModuleOwner.SUPERUSER_GROUP.equals(owner)) {
            return userSuperGroupWorkflows;
        }

        if (WorkflowAndModuleOwner.ADDITIONAL_USER_GROUP.equals(owner)) {
            return selectedWorkflows;
        }

        return null;
    }

    /**
     * Special users resolve the group by its index in userGroupsList and take the container at the
     * same index. Regular users get their own container for an unset name, then the group or super
     * group container on an exact name match; any other name gives null.
     */
    private I_Workflows getWorkflowsContainerForUserOrGivenUserGroup(String groupName) {
        if (CurrentUser.isSpecialUser()) {
            int groupIndex = userGroupsList.indexOf(groupName);
            return groupIndex < 0 ? null : userGroupWorflowsList.get(groupIndex);
        }

        if (StringUtil.isNotSet(groupName)) {
            return userWorkflows;
        }

        if (CurrentUser.getGroup().equals(groupName)) {
            return userGroupWorkflows;
        }

        if (CurrentUser.getSuperGroup().equals(groupName)) {
            return userSuperGroupWorkflows;
        }

        return null;

    }

    /**
     * Sends actual workflowtree to the server.
     *
     * @param workflowTreeNode the workflow that is being updated
     * @return true if the server workflow was successfully updated, false otherwise
     */
    public static boolean updateWorkflowOnServer(WorkflowTreeNode workflowTreeNode) {
        // Uploads the workflow's XML from the workflow panel. The file name combines
        // "workflow.xml" with the client UID, and the file type names the owner. Any exception is
        // logged, shown to the user and turned into false.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWorkflowOnServer(workflowTreeNode=" + workflowTreeNode + ")");
        }

        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        if (client != null) {
            try {
                InputStream workflowXML = BasePanel.getWorkflowPanel().getServerWorkflowAsXML(workflowTreeNode);

                // A user-owned node uploads as "user_workflow"; a node owned by group "sales"
                // uploads as "user_workflow_group_sales".
                String fileType = (workflowTreeNode.getOwner().isUser()) ? "user_workflow" : "user_workflow_group_" + workflowTreeNode.getOwnerName();

                client.uploadFileUncompressed(CurrentUser.getName(), "workflow.xml" + "###" + CurrentUser.getClientUID(), fileType, workflowXML);

                return true;
            } catch (Exception ex) {
                Tracer.error("Could not update the server workflow.", ex);
                IBISMessage.getInstance().showError(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces the content of the existing workflow-group with the content of
     * the group in the local tree of the {@link WorkflowGroupTreeNode}.
     *
     * @param workflowGroupTreeNode the workflow-group that is being updated
     * @return true if the server workflow group was successfully updated, false otherwise
     */
    public static boolean updateWorkflowGroupOnServer(WorkflowGroupTreeNode workflowGroupTreeNode) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWorkflowGroupOnServer(workflowGroupTreeNode=" + workflowGroupTreeNode + ")");
        }

        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        if (client != null) {
            try {
                // The folder type is put into the file name, giving
                // "workflow.xml@@@<folderType>###<clientUID>", so the server knows which group
                // kind the upload concerns.
                String fileName = "workflow.xml" + "@@@" + workflowGroupTreeNode.getFolderType() + "###" + CurrentUser.getClientUID();
                String fileType = (workflowGroupTreeNode.getOwner().isUser()) ? "user_workflow" : "user_workflow_group_" + workflowGroupTreeNode.getOwnerName();

                // A fresh container holding only the group's name, translatable name, folder type
                // and portal roles is uploaded; no workflows are added to it.
                DefaultWorkflows workflows = new DefaultWorkflows();

                I_WorkflowGroup workflowGroup = workflows.addWorkflowGroup(
                    workflowGroupTreeNode.getWorkflowGroup().getName(),
                    workflowGroupTreeNode.getWorkflowGroup().getTranslatableName(),
                    workflowGroupTreeNode.getFolderType());

                workflowGroup.setPortalProcessRoles(workflowGroupTreeNode.getWorkflowGroup().getPortalProcessRoles());

                I_WorkflowsWriter writer = new DefaultWorkflowsWriter();

                client.uploadFileUncompressed(
                    CurrentUser.getName(),
                    fileName,
                    fileType,
                    writer.getInputStream(workflows));

                return true;
            } catch (Exception ex) {
                Tracer.error("Could not update the server workflow group.", ex);
                IBISMessage.getInstance().showError(ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Checks via a callback to the ibis-server if a workflow with the passed name already exists there.
     *
     * @param workflowName
     * @return true if a workflow with the passed name exists on the ibis-server, false otherwise
     * @throws VelnonexException
     */
    public static boolean existsOnServer(String workflowName) throws VelnonexException {
        Tracer.debug("existsOnServer(workflowName=" + workflowName + ")");

        // Only an answer equal to "true", ignoring case, counts; any other answer, including null,
        // gives false.
        I_IBISClientInterface client = IBISClient.getInstance();

        String result = client.getObject(CurrentUser.getName(), workflowName + "###" + CurrentUser.getClientUID(), "CheckIfWorkflowExists");

        return "true".equalsIgnoreCase(result);
    }

    /**
     * Checks via a callback to the ibis-server if a variable with the passed name already exists there.
     *
     * @param variableName
     * @return the answer of the ibis-server
     * @throws VelnonexException
     */
    public static String variableExistsOnServer(String variableName) throws VelnonexException {
        Tracer.debug("variableExistsOnServer(variableName=" + variableName + ")");

        I_IBISClientInterface client = IBISClient.getInstance();

        // The server's answer is returned without interpretation, leaving its meaning to the
        // caller.
        String result = client.getObject(CurrentUser.getName(), variableName + "###" + CurrentUser.getClientUID(), "CheckIfVariableExists");

        return result;
    }

    /**
     * downloads the most recent version of the workflow with the passed name from the server
     *
     * @param workflowName name of the workflow that should be downloaded
     * @return the Workflow version
     */
    public I_Workflow downloadWorkflowHead(String workflowName) {
        Tracer.debug("downloadWorkflowHead(workflowName=" + workflowName + ")");

        try {
            // Both requests use the non-blocking client instance and the same name-plus-UID key;
            // one fetches the workflow, the other its global variables.
            String xmlWorkflowsData = IBISClient.getNonBlockingInstance().getObject(CurrentUser.getName(), workflowName + "###" + CurrentUser.getClientUID(), "getWorkflow");

            String xmlglobalVariablesData = IBISClient.getNonBlockingInstance().getObject(CurrentUser.getName(), workflowName + "###" + CurrentUser.getClientUID(), "getGlobalVariable");

            if (StringUtil.isSet(xmlWorkflowsData)) {
                I_Workflows wfs = parseWorkflows(xmlWorkflowsData, xmlglobalVariablesData);
                Collection<I_Workflow> workflows = wfs.getWorkflows();
                // Only the first parsed workflow is returned; an empty answer or empty container
                // falls through to the info trace and null.
                if (!workflows.isEmpty()) {
                    return workflows.iterator().next();
                }
            }

            if (Tracer.isInfoEnabled()) {
                Tracer.info("It seems that the server has no workflow with the name: " + workflowName);
            }
        } catch (VelnonexException ex) {
            Tracer.error("Could not process the server workflow data.", ex);

            // Parse failures are reported in the toolset message dialog as well as logged, and
            // null is returned.
            InstantMessagingDialog.addToolsetException("Could not process the downloaded data of the workflow " + workflowName + ".", ex);
        }

        return null;
    }

    /**
     * downloads the selected version of the workflow with the passed uid from the server
     *
     * @param uid of the workflow that should be downloaded
     * @param version of the workflow model that should be returned
     * @return the Workflow version
     */
    public I_Workflow downloadWorkflowVersion(WorkflowUID uid, String version) {
        Tracer.debug("downloadWorkflowVersion(uid=" + uid + ", version="+ version + ")");

        // Resolves the UID to a workflow in the three fixed containers, derives owner name and
        // group flag from its owner, and delegates to the string-version download; an unset
        // version or unknown UID gives null.
        if (StringUtil.isSet(version)) {
            I_Workflow wf = getWorkflowByUID(uid);
            if (wf != null) {
                WorkflowAndModuleOwner owner = getOwner(wf.getName());
                if (owner.isUser()) {
                    return downloadWorkflowVersion(wf.getName(), CurrentUser.getName(), false, version);
                } else if (owner.isUserGroup()) {
                    return downloadWorkflowVersion(wf.getName(), CurrentUser.getGroup(), true, version);
                } else if (owner.isSuperUserGroup()) {
                    return downloadWorkflowVersion(wf.getName(), CurrentUser.getSuperGroup(), true, version);
                }
            }
        }

        return null;
    }

    /**
     * Downloads the version of the workflow with the given name from the server.
     *
     * @param workflowName
     * @param ownerName
     * @param ownerIsGroup
     * @param workflowVersionData
     * @return
     */
    public I_Workflow downloadWorkflowVersion(
            String workflowName,
            String ownerName,
            boolean ownerIsGroup,
            VersionData workflowVersionData) {
        Tracer.debug("downloadWorkflowVersion("
            + "workflowName=" + workflowName
            + ", ownerName=" + ownerName
            + ", ownerIsGroup="+ ownerIsGroup
            + ", workflowVersionData=" + workflowVersionData
            +")");

        // Delegates with the version string taken from the VersionData, so both overloads share
        // the cache.
        return downloadWorkflowVersion(workflowName, ownerName, ownerIsGroup, workflowVersionData.getVersion());
    }

    /**
     * Downloads the version of the workflow with the given name from the server.
     *
     * Previously downloaded versions are cached for better performance.
     *
     * Each version is downloaded and cached independently from the other versions.
     *
     * @param workflowName
     * @param ownerName
     * @param ownerIsGroup
     * @param workflowVersion
     * @return
     */
    public I_Workflow downloadWorkflowVersion(
            String workflowName,
            String ownerName,
            boolean ownerIsGroup,
            String workflowVersion) {
        Tracer.debug("downloadWorkflowVersion("
            + "workflowName=" + workflowName
            + ", ownerName=" + ownerName
            + ", workflowVersion=" + workflowVersion
            +")");

        // downloading version from the server and cache it
        String versionCacheKey = getVersionCacheKey(workflowName, workflowVersion);

        // A cache hit skips the server entirely; each name-and-version pair is cached on its own.
        I_Workflow wfVersion = workflowVersionCache.getIfPresent(versionCacheKey);
        if (wfVersion == null) {
            try {
                // For workflow "Order" at version "3" the object name is "Order.@@@.3"; group
                // owners use a type ending in the group name.
                final String objectName = workflowName + ".@@@." + workflowVersion;
                final String objectType = (!ownerIsGroup) ?
                    "workflow_user_version_data" :
                    "workflow_user_version_data_group_" + ownerName;

                String xmlWorkflowsVersionData = IBISClient.getInstance().getObject(
                        CurrentUser.getName(),
                        objectName + "###" + CurrentUser.getClientUID(),
                        objectType);

                if (StringUtil.isSet(xmlWorkflowsVersionData)) {
                    // The server returns all version data in one document; the XPath picks the
                    // Version element whose Number equals the requested version and takes its
                    // IBISWorkflow child.
                    Document workflowsVersionDataDocument = XmlUtil.getDocument(new StringReader(xmlWorkflowsVersionData));
                    if (workflowsVersionDataDocument != null) {
                        Node workflowVersionNode = workflowsVersionDataDocument
                            .createXPath("/IBISVersionData/Version[Number='"
                                + workflowVersion
                                + "']/IBISWorkflow")
                            .selectSingleNode(workflowsVersionDataDocument);
                        if (workflowVersionNode != null) {

                            DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
                            // The reader parses straight from the selected DOM node, so no global
                            // variables are merged into a version.
                            I_Workflows wfs = reader.read(workflowVersionNode);
                            Collection<I_Workflow> workflows = wfs.getWorkflows();
                            if (!workflows.isEmpty()) {
                                wfVersion = wfs.getWorkflows().iterator().next();
                                // Only a successful lookup is cached, so a version that was
                                // missing or failed to parse is requested again on the next call.
                                workflowVersionCache.put(versionCacheKey, wfVersion);
                            }
                        }
                        if (wfVersion == null) {
                            Tracer.error(
                                "Could not find the requested version data; "
                                + "workflowName=" + workflowName
                                + ", ownerName=" + ownerName
                                + ", workflowVersion=" + workflowVersion);
                        }
                    }
                } else {
                    // An empty server answer is only logged; the method then returns null.
                    Tracer.error("Could not get the versions (" + workflowVersion + ") from the server for the workflow '" + workflowName + "'.");
                }
            } catch (VelnonexException ex) {
                Tracer.error("Could not get the versions (" + workflowVersion + ") from the server for the workflow '" + workflowName + "'.", ex);

                InstantMessagingDialog.addToolsetException("Could not process the downloaded data of the workflow " + workflowName + " in the version " + workflowVersion + ".", ex);
            }
        }

        return wfVersion;
    }

    /**
     * Name and version are joined with "@@@"; removeWorkflowFromVersionCache relies on this format
     * by using an empty version as a prefix.
     */
    protected String getVersionCacheKey(String workflowName, String version) {
        return workflowName + "@@@" + version;
    }

    /**
     * Returns the head workflows, replaced by their tagged versions if a tag is given.
     *
     * @param tagName
     * @return
     */
    public List<I_Workflow> getWorkflowsForTagOrHead(final String tagName) {
        // Passes a null selector, which is then handed to each container's getWorkflows.
        return getWorkflowsForTagOrHead(tagName, null);
    }

    /**
     * Returns the head workflows filtered by the given selector, replaced by their tagged versions if a tag is given.
     *
     * @param tagName
     * @param workflowSelector
     * @return
     */
    public List<I_Workflow> getWorkflowsForTagOrHead(final String tagName, final I_WorkflowSelector workflowSelector) {
        Tracer.debugf("getWorkflowsForTagOrHead: tagName=%s", tagName);

        // Without a tag the head workflows are returned and the tag cache is not touched.
        if (StringUtil.isNotSet(tagName)) {
            return getWorkflows(workflowSelector);
        }

        // May block while the whole tag is downloaded and cached on first access.
        Map<String, I_Workflow> workflowsContainerForTag = getTaggedWorkflowsMapInternal(tagName);
        List<I_Workflow> headWorkflows = getWorkflows(workflowSelector);

        // An empty map, from a tag with no workflows or a failed download, leaves the head list
        // unchanged.
        if(workflowsContainerForTag.isEmpty()) {
            return headWorkflows;
        }

        List<I_Workflow> workflowsToReturn = new ArrayList<I_Workflow>(headWorkflows.size());
        // Keeps the head list's order and swaps in the tagged copy by name; a workflow tagged but
        // no longer in the head list is not returned. Heads [A, B] with tag {B'} give [A, B'].
        for (I_Workflow headWorkflow : headWorkflows) {
            I_Workflow tagWorkflow = workflowsContainerForTag.get(headWorkflow.getName());
            workflowsToReturn.add(tagWorkflow != null ? tagWorkflow : headWorkflow);
        }

        return workflowsToReturn;
    }

    /**
     * Returns a copy of the tagged workflows of the given tag, keyed by workflow name.
     *
     * @param tagName
     * @return
     */
    public Map<String, I_Workflow> getTaggedWorkflowsMap(final String tagName) {
        // An unset tag is rejected with IllegalArgumentException instead of returning head data.
        Tracer.debugf("getTaggedWorkflowsMap: tagName=%s", tagName);

        if (StringUtil.isNotSet(tagName)) {
            throw new IllegalArgumentException("tagName not set");
        }

        // The map is copied so callers cannot add or remove cache entries, but the workflow
        // objects are the same instances held in the cache.
        return new HashMap<String, I_Workflow>(getTaggedWorkflowsMapInternal(tagName));
    }

    /**
     * Uses the cached map when present, otherwise downloads the tag, which also caches it when the
     * download succeeds.
     */
    private Map<String, I_Workflow> getTaggedWorkflowsMapInternal(final String tagName) {
        Map<String, I_Workflow> workflowMapForTag = this.taggedWorkflowsCache.get(tagName);
        if (workflowMapForTag == null) {
            workflowMapForTag = downloadAndCacheTaggedWorkflows(tagName);
        }
        return workflowMapForTag;
    }

    /**
     * Downloads and caches tagged workflows. Replaces the workflows on the cache only completely.
     *
     * @param tagName
     * @return
     */
    private Map<String, I_Workflow> downloadAndCacheTaggedWorkflows(String tagName) {
        Tracer.debug("downloadAndCacheTaggedWorkflows()");

        try {
            // Builds the same object key as initializeFromServer, including the switch-group
            // suffix.
            String objectName = CurrentUser.getClientUID();
            if (CurrentUser.isUsingAdditionalUserGroup()) {
                objectName = objectName + "@@@SwitchUserGroup" + CurrentUser.getUsedAdditionalUserGroup();
            }

            // The tag is carried in the object type, for example "workflow_list@TagName:release"
            // for the tag "release".
            String objectType = "workflow_list@TagName:" + tagName;

            Vector<String> workflowsVector = IBISClient
                    .getBlockingInstance()
                    .getObjectListCompressed(CurrentUser.getName(), objectName, objectType);

            // Same four-part layout as the regular initialization: user, group and super group
            // XML, then global variables, each parsed with its own fresh variables reader.
            StringReader userWorkflowsDataReader = new StringReader(workflowsVector.elementAt(0));
            StringReader userGroupWorkflowsDataReader = new StringReader(workflowsVector.elementAt(1));
            StringReader userSuperGroupWorkflowsDataReader = new StringReader(workflowsVector.elementAt(2));
            StringReader globalVariablesDataReader = new StringReader(workflowsVector.elementAt(3));

            I_Workflows userWorkflows =
                parseWorkflows(userWorkflowsDataReader, globalVariablesDataReader);

            globalVariablesDataReader = new StringReader(workflowsVector.elementAt(3));
            I_Workflows userGroupWorkflows =
                parseWorkflows(userGroupWorkflowsDataReader, globalVariablesDataReader);

            globalVariablesDataReader = new StringReader(workflowsVector.elementAt(3));
            I_Workflows userSuperGroupWorkflows =
                parseWorkflows(userSuperGroupWorkflowsDataReader, globalVariablesDataReader);

            workflowsVector = null;

            // The total workflow count sizes the map; name clashes only make it larger than
            // needed.
            int size = userWorkflows.getWorkflows().size() + userGroupWorkflows.getWorkflows().size() + userSuperGroupWorkflows.getWorkflows().size();
            Map<String, I_Workflow> workflowMapForTag = new ConcurrentHashMap<String, I_Workflow>(size);
            // Containers are added in user, group, super-group order and put overwrites, so on a
            // shared name the super group's copy ends up in the map.
            addWorkflowToContainerAndSetTag(workflowMapForTag, userWorkflows.getWorkflows(), tagName);
            addWorkflowToContainerAndSetTag(workflowMapForTag, userGroupWorkflows.getWorkflows(), tagName);
            addWorkflowToContainerAndSetTag(workflowMapForTag, userSuperGroupWorkflows.getWorkflows(), tagName);

            // The map is cached in full, replacing any older map for the tag.
            this.taggedWorkflowsCache.put(tagName, workflowMapForTag);

            return workflowMapForTag;
        } catch (VelnonexException ex) {
            InstantMessagingDialog.addToolsetException("Could not download or parse workflows for tag " + tagName + ".", ex);

            // On failure an empty, uncached map is returned, so the next access tries the download
            // again.
            return new HashMap<String, I_Workflow>();
        }
    }

    /**
     * Marks each workflow object with the tag while indexing it by name; a later workflow with the
     * same name replaces the earlier one.
     */
    private static void addWorkflowToContainerAndSetTag(final Map<String, I_Workflow> workflowMap, final Collection<I_Workflow> workflows, final String tagName) {
        for (I_Workflow workflow : workflows) {
            workflowMap.put(workflow.getName(), workflow);
            workflow.setTag(tagName);
        }
    }

    /**
     * Returns the version of the workflow with the given name for the given tag.
     *
     * A cached tagged version is returned if available, otherwise it is downloaded from the server.
     *
     * @param workflowName
     * @param ownerName
     * @param ownerIsGroup
     * @param tagName
     * @return
     */
    public I_Workflow getWorkflowTagVersion(String workflowName, String ownerName, boolean ownerIsGroup, String tagName) {
        // Checks the cached tag map first; a downloaded copy is returned without being cached
        // here.
        Map<String, I_Workflow> cachedWorkflowsForTag = this.taggedWorkflowsCache.get(tagName);
        I_Workflow cachedWorkflow = cachedWorkflowsForTag != null ? cachedWorkflowsForTag.get(workflowName) : null;
        if (cachedWorkflow != null) {
            return cachedWorkflow;
        }

        return downloadWorkflowTagVersion(workflowName, ownerName, ownerIsGroup, tagName);
    }

    private I_Workflow downloadWorkflowTagVersion(String workflowName, String ownerName, boolean ownerIsGroup, String tagName) {
        Tracer.debug("downloadWorkflowTagVersion("
            + "workflowName=" + workflowName
            + ", ownerName=" + ownerName
            + ", ownerIsGroup="+ ownerIsGroup
            + ", tagName=" + tagName
            +")");

        try {
            // For workflow "Order" and tag "release" the object name is "Order.@@@.release"; group
            // owners use a type ending in the group name.
            String objectName = workflowName + ".@@@." + tagName;
            String objectType = (!ownerIsGroup) ?
                "workflow_user_taggedversion_data" :
                "workflow_user_taggedversion_data_group_" + ownerName;

            String xmlWorkflowsTaggedData = IBISClient
                    .getInstance()
                    .getObject(CurrentUser.getName(), objectName + "###" + CurrentUser.getClientUID(), objectType);
            if (StringUtil.isSet(xmlWorkflowsTaggedData)) {
                // Parsed without global variables, and only the first workflow in the answer is
                // used.
                I_Workflows wfs = ServerWorkflows.parseWorkflows(xmlWorkflowsTaggedData);
                Collection<I_Workflow> workflows = wfs.getWorkflows();
                if (!workflows.isEmpty()) {
                    I_Workflow workflow = workflows.iterator().next();
                    // The tag is set on the returned object so callers can tell it is a tagged
                    // copy.
                    workflow.setTag(tagName);
                    return workflow;
                }
            }

            // Reached when the answer is empty or holds no workflow; null is returned after
            // logging.
            Tracer.error("Could not get the tagged workflow data (" + tagName + ") from the server for the workflow '" + workflowName + "'.");
        } catch (VelnonexException ex) {
            Tracer.error("Could not get the tagged workflow data (" + tagName + ") from the server for the workflow '" + workflowName + "'.", ex);

            InstantMessagingDialog.addToolsetException("Could not process the downloaded data of the workflow " + workflowName + " with the tag " + tagName + ".", ex);
        }

        return null;
    }

    /**
     * Checks whether a selected workflow name is valid and consistent in itself, within this user and
     * within the whole ibis-server.
     *
     * @param workflowName the workflow name that should be checked
     * @return true if this name is o.k., else false
     */
    public static boolean validWorkflowName(String workflowName) {
        // Runs the checks in a fixed order, from cheap local ones to server calls; the first
        // failure shows a warning and returns false. Any exception shows a missing-connection
        // error instead.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("validWorkflowName(workflowName=" + workflowName + ")");
        }

        try {
            if (StringUtil.isNotSet(workflowName)) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("MissingInputWorkflowName"), BasePanel.getLangString("MissingInput"));
                return false;
            }

            // The trimmed name is used for all remaining checks, so surrounding spaces never cause
            // a rejection.
            workflowName = workflowName.trim();

            // The pattern matches a leading dot or any character other than letters, digits, '-',
            // '_', '.' and space, so "my flow.v2" passes while ".flow" or "a/b" is rejected.
            if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", workflowName)) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("WorkflowNameNotValid"));
                return false;
            }

            // The exact lowercase name "workflow" is rejected; the check is case-sensitive.
            if (workflowName.equals("workflow")) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("WorkflowNameNotWorkflow"));
                return false;
            }

            // Check in the server workflow tree if there is a workflow with same name
            if (BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowOrFolderNode(workflowName) != null) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("WorkflowOrGroupWarningExists.server"));
                return false;
            }

            // Check in all saved local Workflows for this user if there is a workflow with same name
            if (BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowOrFolderNode(workflowName) != null) {
                IBISMessage.getInstance().showWarning(BasePanel.getLangString("WorkflowOrGroupWarningExists.local"));
                return false;
            }

            // Check on ibis-server if there is a workflow with same name
            if (!existsOnServer(workflowName)) {
                return true;
            } else {
                String workflowOwner = IBISClient.getInstance().getObject(
                    CurrentUser.getName(), workflowName + "###" + CurrentUser.getClientUID(),
                    "GetUserWhereWorkflowExists");
                if (!StringUtil.isSet(workflowOwner)) {
                    return true;
                } else {
                    try {
                        // Only decides which warning text names the owner, user or user group;
                        // both branches reject the name.
                        String isUser = IBISClient.getBlockingInstance().getObject(
                            CurrentUser.getName(),
                            workflowOwner,
                            "checkIfUsersExists");
                        if ((Boolean.parseBoolean(isUser))) {
                            IBISMessage.getInstance().showWarning(
                                BasePanel.getLangString(
                                    "WorkflowOrGroupAlreadyExists.otherUser",
                                    workflowName, workflowOwner));
                            return false;
                        } else {
                            IBISMessage.getInstance().showWarning(
                                BasePanel.getLangString(
                                    "WorkflowOrGroupAlreadyExists.otherUserGroup",
                                    workflowName, workflowOwner));
                            return false;
                        }
                    } catch (VelnonexException ex) {
                    }

                    // Reached when the user check throws; the name is rejected without any
                    // warning.
                    return false;
                }
            }
        } catch (Exception ex) {
            // Also covers failures of existsOnServer and the owner query, so a server outage
            // always rejects the name.
            IBISMessage.getInstance().showErrorByKey(BasePanel.getLangString("MissingIBISServerConnection"));
            return false;
        }
    }

    @Override
    public void eventOccurred(String subject, Object object) {
        // Only the destructor subject resets the singleton; other subjects are ignored.
        if ("TOOLSET_DESTRUCTOR".equals(subject)) {
            INSTANCE = null;
        }
    }

    /**
     * Gives subclasses direct access to the version cache used by downloadWorkflowVersion.
     */
    protected Cache<String, I_Workflow> getWorkflowVersionCache() {
        return workflowVersionCache;
    }

}
