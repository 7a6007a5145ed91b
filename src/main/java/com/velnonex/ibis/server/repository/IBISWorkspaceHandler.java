/*
 * Reads, writes, versions, tags, searches, imports and exports repository nodes through one JCR XA
 * session. The content tree has a Root node holding one node per user or group and a Global node,
 * and each owner keeps an Attic for soft-deleted items. Every change checks write permission
 * through the user and profile engines, alters the node, and then queues up to three records: a
 * client event, an audit entry and a node change event. commit() saves the session and only then
 * flushes those queues to the event manager, the audit log and the cluster. A version is made by
 * commitNewVersion, which commits and then checks the node in, so content must be written before
 * it is called.
 */
package com.velnonex.ibis.server.repository;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.references.finder.specific.BaseInsideRepositoryObjectFinder;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.compressor.StreamReadOnlyFile;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.portal.bpc.BPCPortalController;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnClusterExecutor;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.globalsearch.result.matcher.AbstractGlobalSearchMatcher;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.io.NonClosingOutputStream;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolRepositoryResult;
import com.velnonex.ibis.xsltext.Misc;

import de.schlichtherle.truezip.rof.DefaultReadOnlyFile;
import de.schlichtherle.truezip.zip.ZipEntry;
import de.schlichtherle.truezip.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.api.XASession;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance wraps one session and is built only by same-package code, because the constructor
 * is package-private. The pending-event lists and the clientEvents/auditEvents switches are
 * mutable state that all methods share. Any code that turns events off must turn them back on, or
 * later operations on the same handler queue nothing.
 */
public class IBISWorkspaceHandler {

    /**
     * Serves as the separator both for logical paths such as /Root/alice/dir and for JCR node
     * paths passed to sess.move, so both kinds of path are joined with the same character.
     */
    public static final String PATHDELIMITER = "/";
    private static final IBISTracer TRACER = IBISTracer.getTracer(IBISWorkspaceHandler.class);
    public static final String GLOBAL = "Global";
    public static final String REPOSITORY = "repository";
    public static final String JCR_LIKE_FN_LOWER_CASE_IBIS_NAME = "jcr:like(fn:lower-case(@ibis:name), '%";

    private final IBISUserEngine userEngine;
    private final IBISTaggingEngine taggingEngine;
    private final IBISProfileEngine profileEngine;
    private final RepositoryHandler repositoryHandler;
    public static final String OBJECTS_IN_LIST = "Objects in list:";
    public static final String DEFAULT_COMMIT_COMMENT_DEPLOY = "DefaultCommitCommentDeploy@@@";
    public static final String UNITTEST_SUFFIX = ".unittest";
    public static final String IBIS_OBJECT_IBIS_UUID = "//ibis:Object[@ibis:uuid='";
    public static final String NODE_IS_NOT_AN_OBJECT = "Node is not an object.";
    public static final String PATH_NOT_FOUND = "Path not found ";
    public static final String NODE_IS_SYSTEM_ELEMENT = "Node is system element.";
    public static final String OBJECT = "Object";
    public static final String OLDPATH = "oldpath";
    public static final String DIRECTORY = "Directory";
    public static final String GROUP = "Group";
    public static final String ONLY_THE_FOLLOWING_CHARACTERS_CAN_BE_USED_AS_IDENTIFIER = "\"! Only the following characters can be used as identifiers:\\nCharacters from a to Z and 0-9 -_. and spaces.";
    public static final String NOT_DIRECTORY_USER_GROUP_GLOBAL = "Node is not Directory/User/Group/Global.";
    public static final String IBIS_NAME = "/*[@ibis:name='";
    public static final String ROOT = "/Root";
    public static final String IBIS_GROUP = "ibis:Group";

    /**
     * Held as an XASession because importElement takes its XAResource from it. The constructor's
     * cast fails with ClassCastException if the session passed in is a plain Session.
     */
    private final XASession sess;
    private final ClientUID clientUID;
    private final String switchedUserGroup;

    /**
     * Bound to this session's workspace once. Every XPath lookup in findNodeByXPath,
     * findNodesByXPath and the irrevocable directory delete runs through it.
     */
    private final QueryManager qm;
    /**
     * Loaded lazily by getRootNode and getGlobalNode and then reused for the rest of the session,
     * so these fields stay null until first requested.
     */
    private IBISNode rootNode;
    private IBISNode globalNode;
    /**
     * These three lists collect work during an operation and are emptied only by commit(). An
     * operation that never leads to a commit leaves its entries queued until some later commit
     * sends them together with that commit's own entries.
     */
    private final List<EventData> events;
    private final List<AuditLogEntry> auditEntries;
    private final List<IBISNodeChangeEvent> nodeChangeEvents;
    /**
     * When this equals the portal marker string, the session counts as a portal session, and
     * commit() logs audit entries under "Portal User" with the real session user as parent.
     */
    private final String suParentUser;

    private final boolean isAnonymousSession;
    private final boolean isGroupSession;
    private final boolean isRootSession;
    private final boolean isPortalUserSession;
    /**
     * Switches for queuing client events and audit entries. Node change events are queued whatever
     * these are set to.
     */
    private boolean clientEvents = true;
    private boolean auditEvents = true;
    /**
     * Goes as the fourth field of the payload of a tag-deletion event. removeTag sets it to
     * "Delete" when it recurses into child nodes, and later deletion events from this handler
     * carry whatever value it holds at that time.
     */
    private String removeOrDeleteTag = "Remove";
    private String renameTag = "Rename";
    /**
     * Prefix of the object type sent with each tag created on the server.
     * createRepositoryTagOnServer appends the client UID to it, and setRepositoryTag can replace
     * it.
     */
    private String repositoryTag = "tag_repository###";

    /**
     * The session flags are worked out once here and never again, so later changes in the user
     * engine or profile do not alter this handler's write and read decisions. isGroupSession calls
     * getUserID(), which reads the session through getSession(), so it relies on sess having been
     * assigned a few lines earlier.
     */
    IBISWorkspaceHandler(final RepositoryHandler repositoryHandler, final Session sess, final IBISUserEngine userEngine, final IBISTaggingEngine taggingEngine, final IBISProfileEngine profileEngine, final String suParentUser, boolean overloadPermissions,
                         final ClientUID clientUID, final String switchedUserGroup) throws RepositoryException {
        TRACER.debug("Init ibis workspace handler");
        this.repositoryHandler = repositoryHandler;
        this.sess = (XASession) sess;
        // refresh(true) keeps any changes the session has not yet saved while bringing in changes
        // that other sessions have saved since this one was opened.
        sess.refresh(true);
        this.clientUID = clientUID;
        this.switchedUserGroup = switchedUserGroup;
        this.userEngine = userEngine;
        this.taggingEngine = taggingEngine;
        this.profileEngine = profileEngine;
        this.qm = sess.getWorkspace().getQueryManager();
        this.events = new ArrayList<>(5);
        this.auditEntries = new ArrayList<>(5);
        this.nodeChangeEvents = new ArrayList<>(5);
        this.suParentUser = suParentUser;
        this.isAnonymousSession = "anonymous".equals(sess.getUserID());
        // A session is treated as a group session when the user engine knows a user group whose
        // name equals the session's user ID. checkWritable rejects such sessions, and
        // getReadableUserNodeNames lets them read only their own node.
        this.isGroupSession = userEngine != null && userEngine.getUserGroup(getUserID()) != null;
        // overloadPermissions lets a caller give any session root rights. checkWritable and
        // checkReadable then let it through before any other test.
        this.isRootSession = overloadPermissions || "root".equals(sess.getUserID());
        this.isPortalUserSession = "velnonexISPortalUser@@@intern".equals(suParentUser);
    }

    public RepositoryHandler getRepositoryHandler() {
        return repositoryHandler;
    }

    /**
     * Fetches the version manager from the workspace on every call instead of caching it.
     */
    public VersionManager getVersionManager() throws UnsupportedOperationException, RepositoryException {
        return getSession().getWorkspace().getVersionManager();
    }

    public void enableClientEvents() {
        this.clientEvents = true;
    }

    public void disableClientEvents() {
        this.clientEvents = false;
    }

    public void enableAuditEvents() {
        this.auditEvents = true;
    }

    public void disableAuditEvents() {
        this.auditEvents = false;
    }

    public ClientUID getClientUID() {
        return clientUID;
    }

    public String getSwitchedUserGroup() {
        return switchedUserGroup;
    }

    public String getUserID() {
        return getSession().getUserID();
    }

    public boolean isGroupSession() {
        return isGroupSession;
    }

    public boolean isAnonymousSession() {
        return isAnonymousSession;
    }

    public boolean isRootSession() {
        return isRootSession;
    }

    public boolean isPortalUserSession() {
        return isPortalUserSession;
    }

    public IBISUserEngine getUserEngine() {
        return this.userEngine;
    }

    IBISProfileEngine getProfileEngine() {
        return this.profileEngine;
    }

    public XASession getSession() {
        return this.sess;
    }

    /**
     * The pair encodes what happened to a node: (null, path) means it was created, (path, null)
     * that it was deleted, (old, new) that it was moved or renamed, and (path, path) that it was
     * changed in place. The cluster receives these pairs through
     * DistributeNodeChangeEventsCallable.
     */
    private void addNodeChangeEventToList(final String oldPath, final String newPath) {
        this.nodeChangeEvents.add(new IBISNodeChangeEvent(oldPath, newPath));
    }

    /**
     * The session is always saved before anything is published, so listeners never see an event
     * for a change that is not stored. If the save fails, saveSession throws
     * IllegalStateException, the catch at the bottom logs it as a warning, and none of the three
     * queues is cleared. The caller gets no signal, and the queued entries wait for the next
     * commit that succeeds.
     */
    public void commit() {
        TRACER.debug("Commit");
        try {
            saveSession();
            if (!this.nodeChangeEvents.isEmpty()) {
                this.distributeNodeChangeEventsInCluster(this.nodeChangeEvents);
                this.nodeChangeEvents.clear();
            }

            // Audit entries are written only while the controller exists, and otherwise are
            // dropped by the clear below. Each entry is stamped with the commit time, not the time
            // of the operation, and flagged as successful.
            if (IBISController.isControllerCreated() && !this.auditEntries.isEmpty() && this.sess != null) {
                String auditUser;
                String auditParentUser;
                // Worked case: a portal session whose user ID is bob is logged with user "Portal
                // User" and parent user "bob". A normal session is logged with its own user ID,
                // and the parent user is whatever suParentUser holds.
                if ("velnonexISPortalUser@@@intern".equals(this.suParentUser)) {
                    auditUser = "Portal User";
                    auditParentUser = this.sess.getUserID();
                } else {
                    auditUser = this.sess.getUserID();
                    auditParentUser = this.suParentUser;
                }
                for (AuditLogEntry entry : this.auditEntries) {
                    IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(entry.getOperationKey(), entry.getIbisPath(), System.currentTimeMillis(), true, null, auditUser, auditParentUser);
                }
            }
            this.auditEntries.clear();
            // Client events are published one at a time through the event manager. Without a
            // controller they are thrown away by the clear that follows.
            if (IBISController.isControllerCreated()) {
                for (EventData event : this.events) {
                    ServerComponentRegistry.getInstance().getEventManager().publishEvent(event);
                }
            }
            this.events.clear();
            TRACER.debug("publishing events finished");
        } catch (Exception ex) {
            TRACER.warn(ex);
        }
    }

    /**
     * Turns any failure to save into an unchecked IllegalStateException, so callers of commit and
     * the irrevocable-delete paths stop at the first failed save. A null session is silently
     * skipped.
     */
    private void saveSession() {
        if (this.sess != null) {
            try {
                this.sess.save();
                TRACER.debug("session save finished");
            } catch (Exception e) {
                TRACER.warn("error saving session", e);
                throw new IllegalStateException("error saving session", e);
            }
        }
    }

    /**
     * Sends the pending node change events to every cluster member through the cache manager. This
     * requires the registry's data facade to be a CacheBasedDataFacade, otherwise the cast throws.
     * A failure on any one member is logged under the given message and does not stop delivery to
     * the others.
     */
    private void distributeNodeChangeEventsInCluster(List<IBISNodeChangeEvent> nodeChangeEvents) {
        TRACER.debugf("distributeNodeChangeEventsInCluster; %s event(s)", nodeChangeEvents.size());
        CacheCallable<Void> callable = new DistributeNodeChangeEventsCallable(nodeChangeEvents);
        OnClusterExecutor<Void> onClusterExecutor = new OnClusterExecutor<>(callable, ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager());
        onClusterExecutor.executeEverywhereIgnoreErrors("Exception distributing repository node change events");
    }

    /**
     * Starts the recursive tag rename at the user or group node directly under Root whose
     * ibis:name equals the given owner name.
     */
    public void renameTagForUserGroup(String userOrUserGroupName, String tagName, String newTagName, ModelChangeContext context) throws RepositoryException, VelnonexException {
        IBISNode node = getUserNode(userOrUserGroupName);
        renameTagInternal(userOrUserGroupName, node, tagName, newTagName, context);
    }

    /**
     * Renames the tag on every object in the subtree, depth first: objects at this level first,
     * then each subdirectory by recursion. Each object goes through renameTag, which runs its own
     * permission and write checks and commits after each object.
     */
    public void renameTagInternal(String userOrUserGroupName, IBISNode node, String tagName, String newTagName, ModelChangeContext context) throws RepositoryException, VelnonexException {
        for (IBISNode object : node.getIBISObjects()) {
            // The hidden test is made on the container node passed in. When that container is
            // hidden, all its children at this level are skipped.
            if (node.isHidden()) {
                continue;
            }
            renameTag(userOrUserGroupName, object, tagName, newTagName, context);
        }
        for (IBISNode directory : node.getIBISDirectories()) {
            if (node.isHidden()) {
                continue;
            }
            renameTagInternal(userOrUserGroupName, directory, tagName, newTagName, context);
        }
    }

    /**
     * Removes the named user's or group's traces from version histories. Every object below every
     * group node is visited, and each version that this name created is deleted, unless some user
     * or group currently has a label on it as their active tag. User nodes are not walked, because
     * getGroupNodes returns only ibis:Group children. The first RepositoryException ends the whole
     * cleanup and is only logged at debug level.
     */
    public void userdataCleanUpInRepositoryForGDPR(String nameOfUserOrGroupToBeDeleted) {

        TRACER.debugf("userdataCleanUpInRepositoryForGDPR; %s user", nameOfUserOrGroupToBeDeleted);
        try {
            // Fetch all active tags that should not be removed
            List<String> activeTags = this.getAllActiveTags();

            // Get all group nodes (there are user and group nodes in repository)
            List<IBISNode> groupNodes = this.getGroupNodes();

            // getIbisNodes with a null filter searches for //ibis:Object below the group node, so
            // objects at any depth are checked, Attic contents included.
            for (IBISNode groupNode : groupNodes) {
                List<IBISNode> nodes = this.getIbisNodes(groupNode, null);
                for (IBISNode repositoryFile : nodes) {
                    this.checkVersion(nameOfUserOrGroupToBeDeleted, repositoryFile, activeTags);
                }
            }

        } catch (RepositoryException e) {
            TRACER.debug("userdataCleanUpInRepositoryForGDPR: Could not remove versions!", e);
        }

    }

    /**
     * Collects the active tag of every user and then of every group, skipping entries with no
     * active tag. Duplicates can occur, but the list is only ever used through contains.
     */
    private List<String> getAllActiveTags() {

        List<String> activeTags = new ArrayList<>();
        Iterator<IBISUserEntity> iterator = this.getUserEngine().getUsersList().stream().iterator();
        //check all user active tags
        while (iterator.hasNext()) {
            IBISUserEntity user = iterator.next();
            String tag = this.taggingEngine.getActiveTagForUserOrUserGroup(user.getUserName());
            if (tag != null) {
                activeTags.add(tag);
            }
        }
        // check all groups active tags
        iterator = this.getUserEngine().getUserGroupsList().stream().iterator();
        while (iterator.hasNext()) {
            IBISUserEntity userGroup = iterator.next();
            String tag = this.taggingEngine.getActiveTagForUserOrUserGroup(userGroup.getUserName());
            if (tag != null) {
                activeTags.add(tag);
            }
        }
        return activeTags;
    }

    /**
     * Handles one object's history. Worked case: versions 1.0 and 1.1 were both created by bob,
     * 1.1 is the base version, and neither carries an active tag. Version 1.0 is simply removed.
     * Because 1.1 is the base, renameUser first checks in a new version whose creator reads
     * "deleted_user", addTags moves 1.1's labels onto that new base, and only then is 1.1 removed.
     * The base version is read once before the loop, so the comparison always refers to the base
     * as it was at the start.
     */
    private void checkVersion(String nameOfUserOrGroupToBeDeleted, IBISNode repositoryFile, List<String> activeTags) throws RepositoryException {

        VersionManager versionManager = this.getVersionManager();

        VersionHistory vh = versionManager.getVersionHistory(repositoryFile.getPath());
        Version baseVersion = versionManager.getBaseVersion(repositoryFile.getPath());
        VersionIterator versionIterator = vh.getAllVersions();

        while (versionIterator.hasNext()) {
            boolean hasActiveTag = false;
            Version version = versionIterator.nextVersion();
            // jcr:rootVersion is the empty starting version every JCR history has, and it cannot
            // be removed, so it is never examined.
            if ("jcr:rootVersion".equals(version.getName())) {
                continue;
            }
            // The creator is read from the frozen copy of this version, not from the live node, so
            // each version is judged by who created that version.
            IBISNode node = IBISWorkspaceHandler.getNodeOfVersion(repositoryFile, version.getName());
            if (activeTags != null && !activeTags.isEmpty()) {
                hasActiveTag = this.containsActiveTag(vh, version, activeTags);
            }

            // Both conditions must hold: the version was created by the name being removed, and no
            // active tag points at it. A version labelled with someone's active tag is kept even
            // if the removed user made it.
            if (node.getIBISVersionCreator().equals(nameOfUserOrGroupToBeDeleted) && !hasActiveTag) {
                if (!version.getName().equals(baseVersion.getName())) {
                    TRACER.debugf("checkVersion; deleting version %s of file %s", version.getName(), repositoryFile.getIBISName());
                    vh.removeVersion(version.getName());
                } else {
                    // rename the user of baseversion
                    this.renameUser(nameOfUserOrGroupToBeDeleted, repositoryFile, versionManager);
                    // copy the tags to the new base version and delete the old base version
                    this.addTags(repositoryFile, vh, baseVersion, versionManager);
                    vh.removeVersion(version.getName());
                }
            }
        }
    }

    /**
     * Returns true as soon as any label on this version equals one of the active tags, and false
     * when the version has no labels.
     */
    private boolean containsActiveTag(VersionHistory vh, Version version, List<String> activeTags) throws RepositoryException {
        String[] tags = vh.getVersionLabels(version);
        List<String> versionTags = Arrays.asList(tags);
        if (!versionTags.isEmpty()) {
            for (String activeTag : activeTags) {
                if (versionTags.contains(activeTag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the live node's creator is replaced, and only when it still names the removed user. The
     * change is committed before checkin because JCR refuses to check in a node that has unsaved
     * changes. The checkin then makes a new base version that no longer names the user. Checking
     * the node out first is required because a checked-in versionable node is read-only.
     */
    private void renameUser(String nameOfUserOrGroupToBeDeleted, IBISNode repositoryFile, VersionManager versionManager) throws RepositoryException {
        TRACER.debugf("renameUser; renaming user name");
        String path = repositoryFile.getPath();
        versionManager.checkout(path);
        if (repositoryFile.getIBISVersionCreator().equals(nameOfUserOrGroupToBeDeleted)) {
            repositoryFile.setIBISVersionCreator("deleted_user");
        }

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectModify", path));
        }
        // Recorded as an in-place change (same old and new path), so cluster members refresh this
        // node without treating it as moved.
        this.addNodeChangeEventToList(path, path);
        this.commit();
        if (repositoryFile.isCheckedOut()) {
            TRACER.debug("Node is checked-out, so try check-in...");
            versionManager.checkin(path);
        }
    }

    /**
     * Reads the labels of the old base version and, if there are any, re-adds each one to the
     * current base version with moveLabel set to true. An old base with no labels returns early,
     * with no events and no commit. The node is checked out here and left checked out after the
     * commit.
     */
    private void addTags(IBISNode repositoryFile, VersionHistory vh, Version baseVersion, VersionManager versionManager) throws RepositoryException {
        String[] tags = vh.getVersionLabels(baseVersion);
        if (tags == null || tags.length == 0) {
            return;
        }
        versionManager.checkout(repositoryFile.getPath());
        for (String tag : tags) {
            // The base version is looked up again for each label, so every label lands on the
            // version that renameUser's checkin just created.
            versionManager.getVersionHistory(repositoryFile.getPath()).addVersionLabel(this.getVersionManager().getBaseVersion(repositoryFile.getPath()).getName(), tag, true);
        }
        String path = repositoryFile.getPath();
        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryTagCreate", path));
        }
        this.addNodeChangeEventToList(path, path);
        this.commit();
    }

    /**
     * Returns only the ibis:Group children of Root. getUserNodes returns users and groups
     * together.
     */
    public List<IBISNode> getGroupNodes() throws RepositoryException {
        TRACER.debug("getGroupNodes");
        List<IBISNode> list = new ArrayList<>();
        for (NodeIterator it = this.getRootNode().getNodes("ibis:Group"); it.hasNext(); ) {
            list.add(IBISNode.valueOf(it.nextNode()));
        }
        return list;
    }

    /**
     * Serializable work unit run on each cluster member. Each member hands the list to its own
     * repository handler and does nothing if that member has no handler registered.
     */
    private static class DistributeNodeChangeEventsCallable implements CacheCallable<Void> {
        private final List<IBISNodeChangeEvent> nodeChangeEvents;

        public DistributeNodeChangeEventsCallable(List<IBISNodeChangeEvent> nodeChangeEvents) {
            this.nodeChangeEvents = nodeChangeEvents;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            RepositoryHandler repositoryHandler = ServerComponentRegistry.getInstance().getRepositoryHandler();
            if (repositoryHandler != null) {
                repositoryHandler.fireNodeChangeEvents(this.nodeChangeEvents);
            }
            return null;
        }
    }

    /**
     * Ends the JCR session. Changes that were never saved are discarded and queued events are not
     * published; call commit() first to keep them.
     */
    public void logoff() {
        if (this.sess != null) {
            this.sess.logout();
        }
        TRACER.debug("Logged off.");
    }

    /**
     * Writes a RepositoryObject's metadata onto an object node and returns whether anything
     * changed. For a node that is still unsaved, it adds the versionable and lockable mixins and
     * an nt:resource content child. For an existing node, it checks the node out and copies
     * content type and encoding. A name change is validated and checked against siblings before it
     * is applied. Type, anonymous-read flag and description are always written. Nothing is saved
     * here.
     */
    static boolean serializeProperty(final IBISNode node, final RepositoryObject property) throws RepositoryException {
        if (!node.isObject()) {
            throw new AccessDeniedException("Illegal node type.");
        }

        if (node.isNew()) {
            TRACER.debug("Node is new.");
            node.addMixin("mix:versionable");
            node.addMixin("mix:lockable");

            // The content child is created with an empty binary, so every new object has readable
            // content before uploadData replaces it. An unset content type falls back to
            // application/octet-stream, and an unset encoding falls back to UTF-8.
            Node contentNode = node.addNode("ibis:content", "nt:resource");
            contentNode.setProperty("jcr:mimeType", StringUtil.isNotSet(property.getContentType()) ? "application/octet-stream" : IBISContentType.valueOf(property.getContentType()).toString());
            contentNode.setProperty("jcr:encoding", StringUtil.isNotSet(property.getContentEncoding()) ? "UTF-8" : property.getContentEncoding());
            contentNode.setProperty("jcr:lastModified", Calendar.getInstance());
            contentNode.setProperty("jcr:data", node.getSession().getValueFactory().createBinary(new FastByteArrayInputStream(new byte[0])));
        } else {
            // Versionable nodes are read-only while checked in, so checkout must come before any
            // property is set.
            node.checkout();

            // For existing nodes the property's type and encoding are passed on as given, without
            // the defaults used for new nodes.
            node.setIBISContentType(IBISContentType.valueOf(property.getContentType()));
            node.setIBISContentEncoding(property.getContentEncoding());
        }
        if (property.getName() != null && !property.getName().equals(node.getIBISName())) {
            // The pattern is a negated character class: a single character outside letters,
            // digits, German umlauts and ß, dash, underscore, plus, dot and space makes it match.
            // For example "report#1" is rejected because of the "#", while "Rechnung_ä.xsl"
            // passes.
            if (IBISRegExp.match("/[^-_+a-zA-Z0-9öäüßÄÜÖ\\. ]/i", property.getName())) {
                throw new RepositoryException("Invalid repository object name \"" + property.getName() + "\"! Only the following "
                    + "characters can be used as identifiers:\\nCharacters from a to Z and 0-9 -_. and spaces.");
            }
            // Only a rename is checked against siblings. Keeping the current name never collides
            // with the node itself.
            if (node.getParent().getIBISChildByName(property.getName()) != null) {
                throw new ItemExistsException();
            }
            node.setIBISName(property.getName());
        }
        // The stored type comes from the concrete RepositoryObject subclass. updateObject compares
        // against this value to refuse changes of type.
        node.setIBISType(PropertyFactory.getInstance().getTypeForClass(property.getClass()));
        node.setAnonymousReadable(property.isAnonymousReadable());

        if (TRACER.isDebugEnabled()) TRACER.debug("Desc:" + property.getDescription());
        node.setIBISDescription(property.getDescription());
        if (TRACER.isDebugEnabled()) TRACER.debug("Desc1:" + node.getIBISDescription());

        // The return value tells updateObject whether to queue any events at all.
        return node.isChanged();
    }

    /**
     * Keeps the input order. An exception from any single node aborts the whole list.
     */
    private List<RepositoryObject> deserializeProperty(final List<IBISNode> filteredNodes) throws RepositoryException, VelnonexException {
        List<RepositoryObject> list = new ArrayList<>(filteredNodes.size());
        for (IBISNode filteredNode : filteredNodes) {
            list.add(deserializeProperty(filteredNode));
        }
        return list;
    }

    public static RepositoryObject deserializeProperty(IBISNode node) throws RepositoryException, VelnonexException {
        return deserializeProperty(node, null);
    }

    /**
     * Builds a RepositoryObject from a node in one of three modes. With a version name, the data
     * comes from that version's frozen node, and the path from the live object. Without one, a
     * live node (no version attached) is described by its base version. A node that already has a
     * version attached (built by getNodeOfTag or getNodeOfVersion) has its path traced back
     * through its version history's versionable identifier to the live node.
     */
    public static RepositoryObject deserializeProperty(IBISNode objectNode, String versionName) throws RepositoryException, VelnonexException {
        if (TRACER.isDebugEnabled()) TRACER.debug("deserialize " + objectNode.getName() + " Version: " + versionName);
        String path;
        IBISNode node;
        Version version;
        if (StringUtil.isSet(versionName)) {
            path = objectNode.getIBISPath();
            node = IBISWorkspaceHandler.getNodeOfVersion(objectNode, versionName);
            version = objectNode.getVersionHistory().getVersion(versionName);
        } else {
            node = objectNode;
            // A live node has no attached version, so getBaseVersion names the current version. A
            // NullPointerException there is reported as a repository index error rather than
            // passed on.
            if (objectNode.getIBISVersion() == null) {
                path = objectNode.getIBISPath();
                try {
                    version = objectNode.getBaseVersion();
                } catch (NullPointerException e) {
                    throw new VelnonexException("RepositoryIndexError", e);
                }
            } else {
                version = objectNode.getIBISVersion();
                IBISNode vObject = IBISNode.valueOf(objectNode.getSession().getNodeByIdentifier(version.getContainingHistory().getVersionableIdentifier()));
                path = vObject.getIBISPath();
            }
        }
        if (TRACER.isDebugEnabled()) TRACER.debug("ibis type: " + node.getIBISType());
        // Maps the stored type back to a class and creates it through its no-argument constructor.
        // Any failure to create it, such as a class without a public no-argument constructor, is
        // wrapped in RepositoryException.
        Class propClass = PropertyFactory.getInstance().getClassForType(node.getIBISType());

        RepositoryObject object;
        try {
            object = (RepositoryObject) propClass.newInstance();
        } catch (Exception ex) {
            throw new RepositoryException(ex);
        }

        object.setPath(path);
        object.setName(node.getIBISName());
        object.setUUID(node.getIBISUUID());
        object.setAnonymousReadable(node.isAnonymousReadable());
        object.setDescription(node.getIBISDescription());
        // Prefers the creation time that commitNewVersion stores on the node. The JCR version's
        // own creation time is used only when that property is missing.
        if (node.getIBISVersionCreated() != null) {
            object.setModified(node.getIBISVersionCreated().getTime());
        } else {
            object.setModified(version.getCreated().getTime());
        }

        object.setModificator(node.getIBISVersionCreator());
        // Tag name and in-use data are read from the node passed in, not from the frozen version,
        // because getNodeOfTag sets the tag name on the node it returns.
        if (objectNode.getIBISTagName() != null) {
            object.setTagName(objectNode.getIBISTagName());
        }

        object.setVersion(version.getName());

        // Deployed objects carry their origin in the comment, joined with "|". Worked example:
        // comment "Initial", user "bob", system "PROD" and source date D give
        // "Initial|bob|PROD|D". importElement splits on "|" and expects at least four parts.
        if (StringUtil.isSet(node.getDeploySourceSystem())) {
            StringBuilder deployComment = new StringBuilder();
            deployComment.append(node.getIBISVersionComment()).append("|");
            deployComment.append(node.getDeploySourceUser()).append("|");
            deployComment.append(node.getDeploySourceSystem()).append("|");
            deployComment.append(node.getDeploySourceDate());
            object.setVersionComment(deployComment.toString());
        } else {
            object.setVersionComment(node.getIBISVersionComment());
        }
        if (objectNode.getIBISIsInUse()) {
            object.setInUseBy(objectNode.getIBISInUseBy());
            object.setInUseSince(objectNode.getIBISInUseSince().getTime());
        }
        object.setContentSize(node.getIBISContentLength());
        object.setContentType(node.getIBISContentType().toString());
        object.setContentEncoding(node.getIBISContentEncoding());
        object.setContentMD5(node.getIBISContentMD5());
        object.setSystemElement(objectNode.isSystemElement());
        // Non-system objects are always marked writable. System elements are marked writable only
        // when the node's session belongs to "root". This flag is informational; checkWritable
        // applies the actual write check.
        object.setWritable(!objectNode.isSystemElement() || "root".equals(node.getSession().getUserID()));
        return object;
    }

    /**
     * Replaces an object's content without saving. The node must be an object and writable, and it
     * is checked out first. Stylesheets (.xsl or .xslt paths) have their namespaces rewritten by
     * XSLTNameSpaceConverter on the way in. The stream is buffered so it can be inspected for EDI
     * rules and then stored. A modification event is queued, but the caller must still commit or
     * call commitNewVersion.
     */
    public void uploadData(final IBISNode node, InputStream dataInputStream) throws AccessDeniedException, RepositoryException {
        TRACER.debug("Upload data");
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Invalid repository object for upload.");
        }
        checkWritable(node);
        node.checkout();
        String type = node.getIBISType();

        if (TRACER.isDebugEnabled()) TRACER.debug("Type for upload: " + type);
        XSLTNameSpaceConverter xsltNameSpaceConverter = new XSLTNameSpaceConverter();

        if (node.getIBISPath().endsWith(".xsl") || node.getIBISPath().endsWith(".xslt")) {
            dataInputStream = xsltNameSpaceConverter.updateNamespace(dataInputStream);
        }

        BufferedInputStream bufferedDataInputStream = new BufferedInputStream(dataInputStream);
        try {
            // When an EDI rule is found, the content type becomes application/edi+xml. Otherwise
            // the type already on the node is kept. A failed check only leaves the type unchanged.
            if (EDIUtils.streamContainsEDIRule(bufferedDataInputStream)) {
                node.setIBISContentType(IBISContentType.newInstance("application", "edi+xml"));
            }
        } catch (RepositoryException e) {
            // if !EDIUtil, a standard mime type will be set. File type can be identidfied, not sub type.
            TRACER.debug("uploadData: Could not update content type!", e);
        }

        node.setIBISContentStream(bufferedDataInputStream);

        String path = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("uuid", node.getIBISUUID());
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectModify", path));
        }
        this.addNodeChangeEventToList(path, path);
    }

    /**
     * Missing nodes and non-object nodes are both reported as PathNotFoundException, not
     * AccessDeniedException. An object without content is reported the same way. The returned
     * stream is the caller's to close.
     */
    public InputStream downloadData(final IBISNode node) throws RepositoryException {
        TRACER.debug("Download data");

        if (node == null || !node.isObject()) {
            if (node != null) {
                TRACER.debug("Node is not an object. " + node.getName() + " " + node.getIBISName());
            }
            throw new PathNotFoundException("Invalid repository object for download.");
        }
        checkReadable(node);
        if (!node.hasIBISContent()) {
            throw new PathNotFoundException("No content available.");
        }

        return node.getIBISContentStream();
    }

    public IBISNode createObject(final IBISNode parentNode, final RepositoryObject property) throws RepositoryException {
        return this.createObject(parentNode, property, false);
    }

    /**
     * Creates an unsaved object node under parentNode. The parent must exist, must not be an
     * object and must not be Root itself, since Root's children are owner nodes. isRestore keeps
     * the creator and UUID from the property when they are present; otherwise the current user and
     * a fresh guid are used. The caller is responsible for committing.
     */
    public IBISNode createObject(final IBISNode parentNode, final RepositoryObject property, final boolean isRestore) throws RepositoryException {
        TRACER.debug("Store repository object");
        if (parentNode == null || parentNode.isObject()) {
            throw new IllegalArgumentException("Parent node does not exist or is not a directory.");
        }
        if (parentNode.isRoot()) {
            throw new AccessDeniedException("Parent node is Root");
        }

        if (TRACER.isDebugEnabled()) TRACER.debug("parent " + parentNode.getIBISInternalPath());
        // The name is validated before the permission check, so an invalid name is reported even
        // to a session that could not write here.
        if (IBISRegExp.match("/[^-_+a-zA-Z0-9öäüßÄÜÖ\\. ]/i", property.getName())) {
            throw new RepositoryException("Invalid object name \"" + property.getName() + "\"! Only the following "
                + "characters can be used as identifiers:\\nCharacters from a to Z and 0-9 -_. and spaces.");
        }
        checkWritable(parentNode);
        // A duplicate name is an error, except for names ending in .unittest, which are given the
        // next free "-UT<n>" name instead (see generateUniqueTestNameForPath).
        if (parentNode.getIBISChildByName(property.getName()) != null) {
            if (!property.getName().endsWith(IBISWorkspaceHandler.UNITTEST_SUFFIX)) {
                throw new ItemExistsException();
            } else {
                property.setName(this.generateUniqueTestNameForPath(property.getName(), parentNode));
            }
        }

        // Built after any unit-test rename, so the events below carry the name the object will
        // actually have.
        String path = parentNode.getIBISPath() + IBISWorkspaceHandler.PATHDELIMITER + property.getName();

        // Every object gets the JCR name ibis:Object. Its visible name lives only in the ibis:name
        // property, which is why JCR moves elsewhere target "<parent>/ibis:Object" or reuse
        // node.getName().
        IBISNode node = parentNode.addNode("ibis:Object");

        if (isRestore) {
            node.setIBISVersionCreator(property.getModificator() != null ? property.getModificator() : this.getUserID());
            node.setIBISUUID(property.getUUID() != null ? property.getUUID() : Misc.guid());
        } else {
            node.setIBISVersionCreator(this.getUserID());
            node.setIBISUUID(Misc.guid());
        }
        serializeProperty(node, property);

        if (TRACER.isDebugEnabled()) TRACER.debug("Node created: " + node.getIBISInternalPath());

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("uuid", node.getIBISUUID());
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectCreation", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectCreate", path));
        }
        // A null old path marks this as a creation to cluster listeners.
        this.addNodeChangeEventToList(null, path);
        return node;
    }

    /**
     * Sets or clears the in-use flag and commits immediately. Clearing a flag that is already
     * clear returns without doing anything; setting one always goes ahead. No audit entry or node
     * change event is queued.
     */
    public void setInUse(final IBISNode node, final boolean inUse) throws RepositoryException {
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }
        TRACER.debug("setInUse " + node.getIBISPath());

        if (!inUse && !node.getIBISIsInUse()) {
            return;
        }
        // A missing write right is swallowed with a debug log, so callers cannot tell whether the
        // flag was actually changed.
        try {
            checkWritable(node);
            node.checkout();
            node.setIBISInUse(inUse);
            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
                eventData.addAttribute("uuid", node.getIBISUUID());
                eventData.addAttribute("path", node.getIBISPath());
                eventData.addAttribute("inUse", inUse);
                this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

            }
            this.commit();
        } catch (AccessDeniedException ex) {
            TRACER.debug("No write access to this node.");
        }
    }

    /**
     * Updates an object's metadata without saving. The stored type must equal the type of the
     * property's class, so an object can never change type. The return value is false, and nothing
     * is queued, when serializeProperty reports no change. A rename is audited as "(new)/(old)",
     * and a separate modify entry is added only when properties other than the name changed.
     */
    public boolean updateObject(final IBISNode node, final RepositoryObject property) throws RepositoryException {
        TRACER.debug("Update object");
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }
        checkWritable(node);
        if (!node.getIBISType().equals(PropertyFactory.getInstance().getTypeForClass(property.getType()))) {
            throw new AccessDeniedException("Type change not allowed.");
        }
        String path = node.getIBISPath();

        boolean wasChanged = serializeProperty(node, property);

        String newPath = node.getIBISPath();

        if (TRACER.isDebugEnabled()) TRACER.debug("Object updated " + node.getIBISInternalPath());
        if (!wasChanged) {
            return false;
        }

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("uuid", node.getIBISUUID());
            eventData.addAttribute("path", newPath);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

        }
        if (this.auditEvents) {
            if (!newPath.equals(path)) {
                String objectName = "(" + newPath + ")/(" + path + ")";
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectRename", objectName));
            }
            if (node.isPropertiesChanged()) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectModify", newPath));
            }
        }
        this.addNodeChangeEventToList(path, newPath);
        return true;
    }

    /**
     * Renames an object in place (its JCR path stays the same) and immediately creates a version
     * with a rename comment. Setting the same name returns early, with no version. The audit log
     * records the rename as a delete of the old path plus a create of the new one.
     */
    public void renameObject(final IBISNode node, final String newName) throws RepositoryException {
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }
        if (IBISRegExp.match("/[^-_+a-zA-Z0-9öäüßÄÜÖ\\. ]/i", newName)) {
            throw new RepositoryException("Invalid new name \"" + newName + "\"! Only the following "
                + "characters can be used as identifiers:\\nCharacters from a to Z and 0-9 -_. and spaces.");
        }
        checkWritable(node);
        String path = node.getIBISPath();
        String oldName = node.getIBISName();
        if (oldName.equals(newName)) {
            return; // no rename necessary
        }
        node.checkout();
        node.setIBISName(newName);

        String newPath = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("uuid", node.getIBISUUID());
            eventData.addAttribute("path", newPath);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectRenamed", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectDelete", path));
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectCreate", newPath));
        }
        this.addNodeChangeEventToList(path, newPath);
        commitNewVersion(node, "DefaultCommitCommentRenamed");
    }

    /**
     * Moves an object to another container node. Both the object and the target must be writable.
     * A move is refused when both lie inside an Attic, and when the target already has a child of
     * the same name. After the JCR move, the change is committed and a version is created whose
     * comment records both paths.
     */
    public void moveObject(final IBISNode node, final IBISNode parentNode) throws RepositoryException {
        if (!node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }
        if (!parentNode.isDirectory() && !parentNode.isUser() && !parentNode.isGroup() && !parentNode.isGlobal()) {
            throw new AccessDeniedException("Node is not Directory/User/Group/Global.");
        }
        this.checkWritable(node);
        this.checkWritable(parentNode);

        String path = node.getIBISPath();
        if (node.insideAttic() && parentNode.insideAttic()) {
            throw new AccessDeniedException("Node cannot be moved inside Attic.");
        }
        if (parentNode.getIBISChildByName(node.getIBISName()) != null) {
            throw new ItemExistsException();
        }

        IBISNode existingNode = parentNode.getIBISChildByName(node.getIBISName());
        if (existingNode != null) {
            if (!existingNode.isObject()) {
                throw new ItemExistsException("Unable to overwrite existing target.");
            }
            // Repository item exists in target - so delete it.
            this.deleteObject(existingNode, null);
        }

        // move node
        node.checkout();
        // The target JCR path reuses the node's JCR name (ibis:Object); the visible name is the
        // ibis:name property, which the move does not touch.
        this.sess.move(node.getPath(), parentNode.getPath() + IBISWorkspaceHandler.PATHDELIMITER + node.getName());

        String newPath = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("uuid", node.getIBISUUID());
            eventData.addAttribute("path", newPath);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectMovement", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectDelete", path));
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectCreate", newPath));
        }
        this.addNodeChangeEventToList(path, newPath);
        // The plain commit saves the move first. commitNewVersion then stores the version
        // metadata, commits again and checks the node in.
        this.commit();
        commitNewVersion(node, "DefaultCommitCommentMovedFromTo@@@" + path + "@@@" + newPath);
    }

    public IBISNode copyIBISNodeToUser(final IBISNode node, final IBISNode userNode) throws RepositoryException, VelnonexException {
        return this.copyIBISNodeToUser(node, userNode, null);
    }

    /**
     * Copies a node into another user's or group's tree. A directory only has its directory path
     * recreated; its children are not copied. An object gets its parent path recreated under the
     * user node, or targetRelativePath when that is given. An existing object of the same name is
     * updated, otherwise a new one is created. Content is then copied, and a version with a copy
     * comment is created.
     */
    public IBISNode copyIBISNodeToUser(final IBISNode node, final IBISNode userNode, final String targetRelativePath) throws RepositoryException, VelnonexException {
        if (TRACER.isDebugEnabled())
            TRACER.debug("Copy " + node.getIBISInternalPath() + " to user: " + userNode.getIBISName() + (StringUtil.isSet(targetRelativePath) ? ("; targetRelativePath: " + targetRelativePath) : ""));
        IBISNode targetNode;
        if (node.isDirectory()) {
            String targetRelativePathToUse = StringUtil.isSet(targetRelativePath) ? targetRelativePath : node.getIBISRelativePath();
            targetNode = this.createDirectories(userNode, targetRelativePathToUse);
            this.commit();
        } else {
            String targetRelativePathToUse = StringUtil.isSet(targetRelativePath) ? targetRelativePath : node.getParent().getIBISRelativePath();
            IBISNode targetDirectory;
            if (StringUtil.isSet(targetRelativePathToUse)) {
                targetDirectory = this.createDirectories(userNode, targetRelativePathToUse);
            } else {
                targetDirectory = userNode;
            }
            RepositoryObject obj = deserializeProperty(node);
            // An existing target goes through updateObject, which throws if its type differs from
            // the source's.
            targetNode = targetDirectory.getIBISChildByName(node.getIBISName());
            if (targetNode != null) {
                this.updateObject(targetNode, obj);
            } else {
                targetNode = this.createObject(targetDirectory, obj);
                this.commit();
            }

            // Content is copied only when the source has any. A target that already existed keeps
            // its old content when the source has none.
            if (node.hasIBISContent()) {
                this.uploadData(targetNode, node.getIBISContentStream());
            }

            this.commitNewVersion(targetNode, "DefaultCommitCommentCopied");

        }
        return targetNode;
    }

    /**
     * Deletes in one of three ways. With a version name, only that version is removed. Otherwise
     * the object moves to its owner's Attic, unless it is already inside one, in which case it is
     * removed for good together with its versions.
     */
    public void deleteObject(final IBISNode node, final String versionName) throws RepositoryException {
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }

        this.checkWritable(node);

        this.deleteObjectInternal(node, versionName, false);
    }

    /**
     * Always removes the object and its version history, even when it is not in the Attic.
     */
    public void deleteObjectIrrevocably(final IBISNode node) throws RepositoryException {
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }

        this.checkWritable(node);

        this.deleteObjectInternal(node, null, true);
    }

    /**
     * Internal form without the type and permission checks, used by the public deletes and by
     * recursive directory and owner deletion. forceIrrevocable skips the Attic stage.
     */
    void deleteObjectInternal(final IBISNode node, final String versionName, final boolean forceIrrevocable) throws RepositoryException {
        String path = node.getIBISPath();
        String uuid = node.getIBISUUID();

        TRACER.debug("deleteObject " + path + " withVersion: " + versionName);
        if (versionName != null) { // remove this version
            VersionHistory vh = node.getVersionHistory();
            // JCR raises ReferentialIntegrityException when the version is still referenced, for
            // example because it is the base version. That case is reported as
            // AccessDeniedException.
            try {
                vh.removeVersion(versionName);
            } catch (ReferentialIntegrityException ex) {
                TRACER.debug(ex);
                throw new AccessDeniedException("Base version cannot be removed.");
            }
            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
                eventData.addAttribute("uuid", uuid);
                eventData.addAttribute("path", path);
                eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
                this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

            }
            if (this.auditEvents) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectDeleteVersion", path));
            }
            this.addNodeChangeEventToList(path, path);

        } else if (!forceIrrevocable && !node.insideAttic()) { // move to attic
            // The Attic belongs to the object's owner. Moving there keeps the node's version
            // history, so a later restore is possible.
            IBISNode attic = node.getIBISAttic();
            TRACER.debug("Move node to Attic " + attic.getPath() + IBISWorkspaceHandler.PATHDELIMITER + node.getName());

            node.checkout();
            String nodeName = node.getIBISName();
            // Collisions in the Attic are resolved by appending ".1" until the name is free.
            // Example: if "a.xsl" and "a.xsl.1" already exist there, the object is renamed
            // "a.xsl.1.1".
            while (attic.getIBISChildByName(nodeName) != null) {
                TRACER.debug("Name already exists, renaming node.");
                nodeName = nodeName + ".1";
            }
            // Moved under its JCR name first; the visible name is then changed on the node in its
            // new place.
            this.sess.move(node.getPath(), attic.getPath() + IBISWorkspaceHandler.PATHDELIMITER + node.getName());
            node.setIBISName(nodeName);

            String newPath = node.getIBISPath();

            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
                eventData.addAttribute("uuid", uuid);
                eventData.addAttribute("path", newPath);
                eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
                this.events.add(new EventData("RepositoryEvent", "ObjectMovement", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

            }
            if (this.auditEvents) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectDelete", path));
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectCreate", newPath));
            }
            this.addNodeChangeEventToList(path, newPath);
            this.commit();
            commitNewVersion(node, "DefaultCommitCommentRemoved");

        } else { // delete node irrevocably

            TRACER.debug("Delete object irrevocably");

            // The version history is fetched before the node is removed, because it can no longer
            // be reached from the node afterwards.
            VersionHistory vh = node.getVersionHistory();

            node.remove();

            // The removal is saved first, so no live node still references the versions when
            // deleteVersions tries to remove them.
            this.saveSession();
            this.deleteVersions(vh);

            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
                eventData.addAttribute("uuid", uuid);
                eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
                this.events.add(new EventData("RepositoryEvent", "ObjectDeletion", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

            }
            if (this.auditEvents) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectDelete", path));
            }
            this.addNodeChangeEventToList(path, null);
            this.commit();
        }
    }

    public IBISNode createRepositoryFile(IBISNode parentNode, File file, boolean anonymousReadableFlg) throws FileNotFoundException, RepositoryException {
        File metaFile = new File(file.getAbsolutePath() + ".meta");
        return createRepositoryFile(parentNode, new FileInputStream(file), anonymousReadableFlg, file.getName(), metaFile);
    }

    public IBISNode createRepositoryFile(IBISNode parentNode, InputStream inputStream, boolean anonymousReadableFlg, String repositoryFileName) throws RepositoryException {
        return createRepositoryFile(parentNode, inputStream, anonymousReadableFlg, repositoryFileName, null);
    }
    /**
     * Creates and commits the object node before uploading, so content is written to a node that
     * is already stored. The first version is then created with an empty comment. The content type
     * is guessed from the file name, and metadata from the .meta file takes precedence over that
     * guess.
     */
    private IBISNode createRepositoryFile(IBISNode parentNode, InputStream inputStream, boolean anonymousReadableFlg, String repositoryFileName, File metaFile) throws RepositoryException {
        RepositoryFile rFile = new RepositoryFile(repositoryFileName);
        rFile.setAnonymousReadable(anonymousReadableFlg);
        String cType = IBISContentType.newInstance(repositoryFileName).toString();
        rFile.setContentType(cType);
        TRACER.debugf("createRepositoryFile: Content type: %s", cType);
        applyRepositoryMetadata(metaFile, rFile);

        IBISNode oNode = createObject(parentNode, rFile);
        commit();
        uploadData(oNode, inputStream);
        commitNewVersion(oNode);
        return oNode;
    }

    /**
     * Reads optional keys from a properties file: anonymousRead, contentType and description.
     * Empty or absent values leave the existing setting alone. anonymousRead goes through
     * Boolean.valueOf, so anything other than "true" in any letter case turns anonymous reading
     * off. A read failure is logged, and the file is still created with its defaults.
     */
    private static void applyRepositoryMetadata(File metaFile, RepositoryFile rFile) {
        if (metaFile != null && metaFile.exists()) {
            if (metaFile.canRead()) {
                TRACER.debug("Corresponding attributes file found.");
                try (FileInputStream fis = new FileInputStream(metaFile)) {
                    Properties props = new Properties();
                    // try to load this file as properties
                    props.load(fis);
                    fis.close();
                    String tmp = props.getProperty("anonymousRead", "");
                    if(!"".equals(tmp)) {
                        rFile.setAnonymousReadable(Boolean.valueOf(tmp));
                    }
                    tmp = props.getProperty("contentType", "");
                    if(!"".equals(tmp)) {
                        rFile.setContentType(tmp);
                    }
                    tmp = props.getProperty("description", "");
                    if(!"".equals(tmp)) {
                        rFile.setDescription(tmp);
                    }
                } catch (Exception ex) {
                    TRACER.error("Unable to load meta data to deployment object", ex);
                }
            }
        }
    }

    /**
     * Removes every version except the root version. All names are collected first so that
     * removals do not disturb the version iterator. A version that is still referenced is skipped
     * with a debug log instead of aborting the rest.
     */
    private void deleteVersions(VersionHistory vh) throws RepositoryException {
        Set<String> versions = new HashSet<>();
        // collect all version names before removing any version
        for (VersionIterator i = vh.getAllVersions(); i.hasNext(); ) {
            Version version = i.nextVersion();
            String versionName = version.getName();
            versions.add(versionName);
        }

        LinkedList<String> versionsList = new LinkedList<>(versions);
        for (Iterator<String> itr = versionsList.descendingIterator(); itr.hasNext(); ) {
            String versionName = itr.next();
            if ("jcr:rootVersion".equals(versionName)) {
                continue;
            }

            TRACER.debugf("Removing version %s", versionName);
            try {
                vh.removeVersion(versionName);
            } catch (ReferentialIntegrityException ex) {
                TRACER.debugf("Failed to delete version %s; reason: %s", versionName, ex.getMessage());
            }
        }
    }

    /**
     * Brings back an old version by copying it onto the head and recording that as a new version,
     * so the history is extended, not rewound. Objects in the Attic cannot be restored this way.
     */
    public void restoreObject(final IBISNode node, final String versionName) throws RepositoryException, VelnonexException {
        if (node == null || !node.isObject()) {
            throw new AccessDeniedException("Node is not an object.");
        }
        String path = node.getIBISPath();
        TRACER.debug("restoreObject " + path + " " + versionName);
        this.checkWritable(node);
        if (node.insideAttic()) {
            throw new AccessDeniedException("Node inside Attic.");
        }

        String name = node.getIBISName();
        // serializeProperty writes the old metadata, name included, and the line after puts the
        // current name back, so a restore never renames the object. Because both calls give the
        // same name, the sibling check in serializeProperty never fires.
        RepositoryObject oldObj = IBISWorkspaceHandler.deserializeProperty(node, versionName);
        serializeProperty(node, oldObj);
        node.setIBISName(name);

        // Content type, encoding and data are copied from the frozen node of the chosen version.
        IBISNode oldNode = IBISWorkspaceHandler.getNodeOfVersion(node, versionName);
        node.setIBISContentType(oldNode.getIBISContentType());
        node.setIBISContentEncoding(oldNode.getIBISContentEncoding());
        node.setIBISContentStream(oldNode.getIBISContentStream());

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.OBJECT);
            eventData.addAttribute("uuid", node.getIBISUUID());
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectModification", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectRestoreVersion", path));
        }
        this.addNodeChangeEventToList(path, path);
        this.commitNewVersion(node, "DefaultCommitCommentRestored@@@" + versionName);
    }

    /**
     * Creates one directory below parent, or returns it if a directory of that name already
     * exists, so repeated calls are harmless. A non-directory child of the same name raises
     * ItemNotFoundException. The write check runs before the type checks, and nothing is saved
     * here.
     */
    public IBISNode createDirectory(final IBISNode parent, final String name) throws RepositoryException {
        this.checkWritable(parent);
        if (parent.isObject()) {
            throw new AccessDeniedException("Node is Object.");
        }
        if (parent.isRoot()) {
            throw new AccessDeniedException("Node is Root");
        }
        if (IBISRegExp.match("/[^-_+a-zA-Z0-9öäüßÄÜÖ\\. ]/i", name)) {
            throw new RepositoryException("Invalid directory name \"" + name + "\"! Only the following "
                + "characters can be used as identifiers:\\nCharacters from a to Z and 0-9 -_. and spaces.");
        }
        String path = parent.getIBISPath() + IBISWorkspaceHandler.PATHDELIMITER + name;
        IBISNode node = parent.getIBISChildByName(name);
        if (node != null && node.isDirectory()) {
            return node;
        }
        // New directories are ibis:Directory nodes whose visible name is stored in ibis:name.
        if (node == null) {
            node = IBISNode.valueOf(parent.addNode("ibis:Directory"));
            node.setIBISName(name);
            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.DIRECTORY);
                eventData.addAttribute("path", path);
                this.events.add(new EventData("RepositoryEvent", "ObjectCreation", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
            }
            if (this.auditEvents) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirCreate", path));
            }
            this.addNodeChangeEventToList(null, path);
            if (TRACER.isDebugEnabled()) TRACER.debug("Created directory: " + node.getIBISInternalPath());
            return node;
        }
        throw new ItemNotFoundException("Unable to create directory \"" + name + "\". Element with same name exists.");
    }

    /**
     * Makes sure a whole relative path of directories exists below parent and returns the deepest
     * one. Example: parent /Root/alice and "/a/b" become "a/b", and the full path /Root/alice/a/b
     * is tried first. If only "a" exists, "b" is created under it. An object anywhere on the path
     * raises ItemExistsException. Directories cannot be created in an Attic or directly under
     * Root.
     */
    public IBISNode createDirectories(final IBISNode parent, String relativePath) throws RepositoryException {
        this.checkWritable(parent);

        if (TRACER.isDebugEnabled()) TRACER.debug("CreateDirectories parent: " + parent.getIBISInternalPath() + " path:" + relativePath);
        if (parent.isObject()) {
            throw new AccessDeniedException("Node is Object.");
        }
        if (parent.isAttic() || parent.isRoot()) {
            throw new AccessDeniedException("Node is Attic or Root");
        }

        // Only one leading slash is stripped, so that the joined full path does not contain "//".
        if (relativePath.startsWith("/")) {
            TRACER.debug("stripping beginning /");
            relativePath = relativePath.substring(1);
        }

        String absolutePath = parent.getIBISPath() + IBISWorkspaceHandler.PATHDELIMITER + relativePath;

        // A lookup that succeeds returns at once. getIBISNodeByPath also checks readability, so an
        // existing but unreadable path raises AccessDeniedException here rather than being
        // created.
        try {
            IBISNode node = this.getIBISNodeByPath(absolutePath);
            if (node.isObject()) {
                throw new ItemExistsException("Existing element at path is an object: " + absolutePath);
            }
            if (TRACER.isDebugEnabled()) TRACER.debug("CreateDirectories finished: " + node.getIBISInternalPath());
            return node;
        } catch (PathNotFoundException e) {
            // Fallthrough
        }

        IBISNode current = parent;
        for (String pathPart : StringUtil.explode("/", relativePath)) {
            IBISNode node = current.getIBISChildByName(pathPart);
            if (node == null) {
                node = this.createDirectory(current, pathPart);
            } else if (node.isObject()) {
                throw new ItemExistsException("Existing element at path is an object: " + absolutePath);
            }
            current = node;
        }
        if (TRACER.isDebugEnabled()) TRACER.debug("CreateDirectories finished: " + current.getIBISInternalPath());
        return current;
    }

    /**
     * Renames a directory in place and commits at once, without creating a version. System
     * directories can be renamed only by root sessions. An existing sibling with the new name
     * causes a RepositoryException.
     */
    public void renameDirectory(final IBISNode node, final String newName) throws RepositoryException {
        if (!node.isDirectory()) {
            throw new RepositoryException("Node is not a directory.");
        }
        if (!this.isRootSession() && node.isSystemElement()) {
            throw new AccessDeniedException("Node is a system element.");
        }
        if (IBISRegExp.match("/[^-_+a-zA-Z0-9öäüßÄÜÖ\\. ]/i", newName)) {
            throw new RepositoryException("Only the following characters can be used as identifiers:\\nCharacters from a to Z and 0-9 -_. and spaces.");
        }
        this.checkWritable(node);
        String oldName = node.getIBISName();
        String oldPath = node.getIBISPath();
        if (oldName.equals(newName)) {
            return;
        }
        IBISNode parent = node.getParent();
        if (parent.getIBISChildByName(newName) != null) {
            throw new RepositoryException("Node with name " + newName + " already exists.");
        }
        String path = parent.getIBISPath() + IBISWorkspaceHandler.PATHDELIMITER + newName;
        node.setIBISName(newName);

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.DIRECTORY);
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, oldPath);
            this.events.add(new EventData("RepositoryEvent", "ObjectRenamed", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            String objectName = "(" + path + ")/(" + oldPath + ")";
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirRename", objectName));
        }
        this.addNodeChangeEventToList(oldPath, path);
        this.commit();
    }

    /**
     * Moves a directory subtree under another container and commits at once. System elements on
     * either side need a root session, and both nodes must be writable. The audit log records the
     * move as a directory delete plus a create.
     */
    public void moveDirectory(final IBISNode node, final IBISNode parentNode) throws RepositoryException {
        if (!node.isDirectory()) {
            throw new AccessDeniedException("Node is not directory.");
        }
        if (!parentNode.isDirectory() && !parentNode.isUser() && !parentNode.isGroup() && !parentNode.isGlobal()) {
            throw new AccessDeniedException("Target node is not Directory/User/Group/Global.");
        }
        if (!this.isRootSession() && node.isSystemElement()) {
            throw new AccessDeniedException("Node is system element.");
        }
        if (!this.isRootSession() && parentNode.isSystemElement()) {
            throw new AccessDeniedException("Target node is system element.");
        }
        this.checkWritable(node);
        this.checkWritable(parentNode);

        String path = node.getIBISPath();
        if (node.insideAttic() && parentNode.insideAttic()) {
            throw new AccessDeniedException("Node cannot be moved inside Attic.");
        }
        if (parentNode.getIBISChildByName(node.getIBISName()) != null) {
            throw new ItemExistsException("Unable to overwrite existing target.");
        }
        // The whole subtree moves with the node, and the objects inside keep their version
        // histories.
        this.sess.move(node.getPath(), parentNode.getPath() + IBISWorkspaceHandler.PATHDELIMITER + node.getName());

        String newPath = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.DIRECTORY);
            eventData.addAttribute("path", newPath);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectMovement", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirDelete", path));
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirCreate", newPath));
        }
        this.addNodeChangeEventToList(path, newPath);
        this.commit();
    }

    /**
     * Accepts a directory or an Attic. Passing an Attic empties it for good but keeps the Attic
     * node itself. This method does not commit.
     */
    public void deleteDirectory(final IBISNode node) throws RepositoryException {
        this.checkWritable(node);

        if (!node.isDirectory() && !node.isAttic()) {
            throw new AccessDeniedException("Node is not directory.");
        }
        this.deleteDirectoryInternal(node, false);
    }

    /**
     * Deletes in one of three ways. An Attic has its children deleted irrevocably one by one. A
     * directory outside any Attic is moved into the owner's Attic with the same ".1" name rule as
     * objects. Anything else is removed together with the version histories of all objects below
     * it. None of these branches commits.
     */
    void deleteDirectoryInternal(final IBISNode node, final boolean forceIrrevocable) throws RepositoryException {
        String path = node.getIBISPath();
        if (!this.isRootSession() && node.isSystemElement()) {
            throw new AccessDeniedException("Node is system element.");
        }
        if (node.isAttic()) {
            if (TRACER.isDebugEnabled()) TRACER.debug("Clear attic irrevocably: " + node.getIBISPath());
            for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
                IBISNode n = IBISNode.valueOf(it.nextNode());
                if (n.isDirectory()) {
                    this.deleteDirectoryInternal(n, true);
                } else if (n.isObject()) {
                    this.deleteObjectInternal(n, null, true);
                }
            }

        } else if (!forceIrrevocable && !node.insideAttic()) { // move to Attic
            IBISNode attic = node.getIBISAttic();
            if (TRACER.isDebugEnabled()) TRACER.debug("Move node to Attic " + attic.getPath() + IBISWorkspaceHandler.PATHDELIMITER + node.getName());
            String nodeName = node.getIBISName();
            while (attic.getIBISChildByName(nodeName) != null) {
                TRACER.debug("Name already exists, renaming node.");
                nodeName = nodeName + ".1";
            }

            this.sess.move(node.getPath(), attic.getPath() + IBISWorkspaceHandler.PATHDELIMITER + node.getName());
            node.setIBISName(nodeName);

            String newPath = node.getIBISPath();

            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.DIRECTORY);
                eventData.addAttribute("path", newPath);
                eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
                this.events.add(new EventData("RepositoryEvent", "ObjectMovement", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

            }
            if (this.auditEvents) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirDelete", path));
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirCreate", newPath));
            }
            this.addNodeChangeEventToList(path, newPath);

        } else { // delete node irrevocably
            if (TRACER.isDebugEnabled()) TRACER.debug("Delete node irrevocably: " + node.getIBISInternalPath());
            // The query finds objects at every depth below the directory, so nested objects lose
            // their histories too, not only direct children.
            String xpath = this.buildNodeXPath(node.getIBISPath()) + "//ibis:Object";
            Query q = this.qm.createQuery(xpath, "xpath");
            QueryResult result = q.execute();
            for (NodeIterator it = result.getNodes(); it.hasNext(); ) {
                Node n = it.nextNode();
                // Each object's history is read, the object removed and the session saved before
                // its versions are deleted. A failure is logged and the loop goes on, so one
                // object that cannot be deleted does not block the others.
                try {
                    VersionHistory vh = this.getVersionManager().getVersionHistory(n.getPath());
                    n.remove();
                    this.saveSession();

                    this.deleteVersions(vh);
                } catch (Exception t) {
                    TRACER.error("error deleting versions", t);
                }
            }
            node.remove();

            if (this.clientEvents) {
                AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.DIRECTORY);
                eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
                this.events.add(new EventData("RepositoryEvent", "ObjectDeletion", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));

            }
            if (this.auditEvents) {
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirDelete", path));
            }
            this.addNodeChangeEventToList(path, null);
        }
    }

    /**
     * Forces a different ibis:uuid onto a node and commits without creating a version. A null UUID
     * is rejected, and an equal UUID is skipped. The client event is created with the undefined
     * client UID, not this session's.
     */
    public void changeUUID(final IBISNode node, final String newUUID) throws RepositoryException {
        TRACER.debug("Change UUID old:" + node.getIBISUUID() + " new:" + newUUID);
        if (newUUID == null) {
            throw new IllegalArgumentException("new uuid must not be null");
        }
        if (node.getIBISUUID().equals(newUUID)) {
            TRACER.debug("UUIDs are equal, skipping.");
            return;
        }
        node.checkout();
        node.forceIBISUUID(newUUID);

        String path = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(IBISWorkspaceHandler.DIRECTORY);
            eventData.addAttribute("path", path);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, path);
            this.events.add(new EventData("RepositoryEvent", "ObjectMovement", "", "-1", this.getUserID(), eventData.toString(), ClientUID.undefinedClientUID()));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryObjectModifyUUID", path));
        }
        this.addNodeChangeEventToList(path, path);
        this.commit();
    }

    /**
     * Commits and versions with an empty comment.
     */
    public void commitNewVersion(final IBISNode node) throws RepositoryException {
        commitNewVersion(node, null);
    }

    /**
     * Stamps the node with the current user as creator, the comment (null becomes ""), the current
     * time, and a cleared in-use flag. It then commits, and only after that checks the node in,
     * because checkin needs all changes saved first. A failed checkin is only logged, so callers
     * cannot tell whether a version was actually created.
     */
    public void commitNewVersion(final IBISNode node, String comment) throws RepositoryException {
        if (TRACER.isDebugEnabled()) TRACER.debug("Creating new version for node " + node.getIBISPath());
        node.setIBISVersionCreator(this.getUserID());
        if (comment == null) {
            comment = "";
        }
        node.setIBISVersionComment(comment);
        node.setIBISVersionCreated(Calendar.getInstance());
        node.setIBISInUse(false);
        this.commit();

        // check in only after the pending changes have been committed
        try {
            if (node.isCheckedOut()) {
                TRACER.debug("Node is checked-out, so try check-in...");
                node.checkin();
            }
        } catch (Exception e) {
            TRACER.warn( e);
        }
    }

    /**
     * Decides in a fixed order. Null is denied. Root sessions may write anything, even system
     * elements. Anonymous and group sessions may never write. System elements are denied. A portal
     * session may write only rule nodes. For other users the owner decides: Global needs
     * repository_edit_global, and a user or group owner must be in the list built below.
     */
    public void checkWritable(final IBISNode node) throws RepositoryException {
        TRACER.debug("isWritable");
        if (node == null) {
            throw new AccessDeniedException();
        }
        if (this.isRootSession()) {
            return;
        }
        if (this.isAnonymousSession() || this.isGroupSession()) {
            throw new AccessDeniedException();
        }
        if (node.isSystemElement()) {
            throw new AccessDeniedException("Node is system element.");
        }
        if (this.isPortalUserSession()) {
            if (node.isRule()) {
                return;
            }
            throw new AccessDeniedException();
        }
        // Any failure to load the session's user is turned into a plain AccessDeniedException.
        IBISUserEntity user;
        try {
            user = this.userEngine.getUserWithCheck(this.getUserID());
        } catch (Exception ex) {
            throw new AccessDeniedException();
        }
        String userRole = user.getRole();
        IBISNode userNode = node.getIBISOwner();
        if (userNode.isGlobal()) {
            if (this.profileEngine.existsUseRight(userRole, "repository_edit_global")) {
                return;
            } else {
                throw new AccessDeniedException();
            }
        }
        // Worked example: alice's role has repository_edit_user and repository_edit_group, and she
        // belongs to group "dev", whose parent group is "eng". The list becomes [alice, dev]. A
        // node owned by /Root/eng is denied, because the supergroup right is missing.
        List<String> writableUserNodes = new ArrayList<>(3);
        if (this.profileEngine.existsUseRight(userRole, "repository_edit_user")) {
            writableUserNodes.add(user.getUserName());
        }
        applyWritableUserNodes(user, writableUserNodes, this.profileEngine.existsUseRight(userRole, "repository_edit_group"), this.profileEngine.existsUseRight(userRole, "repository_edit_supergroup"));
        String nodeName = userNode.getIBISName();
        if (!writableUserNodes.contains(nodeName)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * Adds each of the user's group names when group editing is allowed, and each group's parent
     * group when supergroup editing is allowed. The "admin" group's parent group is never added.
     */
    private void applyWritableUserNodes(final IBISUserEntity user, List<String> writableUserNodes, final boolean editGroup, final boolean editSuperGroup) {
        for (String groupName : this.userEngine.getGroupNamesForUserOrGroup(user)) {
            if (editGroup) {
                writableUserNodes.add(groupName);
            }

            if ("admin".equals(groupName)) {
                continue;
            }
            if (editSuperGroup) {
                if (this.userEngine.getUserGroup(groupName) != null) {
                    String superGroupName = this.userEngine.getUserGroup(groupName).getUserGroup();
                    if (superGroupName != null) {
                        writableUserNodes.add(superGroupName);
                    }
                }
            }
        }
    }

    /**
     * Decides in a fixed order. Root and portal sessions may read everything, and so may any
     * session while the BPC portal controller exists. Anonymously readable nodes are open to all.
     * Other nodes are closed to anonymous sessions. Nodes owned by Root or Global are open to
     * every other session. Otherwise the owner's name must be in getReadableUserNodeNames.
     */
    public void checkReadable(final IBISNode node) throws RepositoryException {
        if (this.isRootSession() || this.isPortalUserSession() || BPCPortalController.isControllerCreated()) {
            return;
        }
        if (node.isAnonymousReadable()) {
            return;
        }

        if (this.isAnonymousSession()) {
            throw new AccessDeniedException();
        }

        IBISNode userNode = node.getIBISOwner();
        if (userNode.isRoot() || userNode.isGlobal()) {
            return;
        }
        String nodeName = userNode.getIBISName();

        List<String> readableUserNodes = this.getReadableUserNodeNames();
        if (!readableUserNodes.contains(nodeName)) {
            throw new AccessDeniedException();
        }
    }

    /**
     * A group session may read only its own owner node. A user session needs the general
     * "Repository" right first; the list is then built from the view rights in the same way the
     * write list is built from the edit rights.
     */
    List<String> getReadableUserNodeNames() throws AccessDeniedException {
        List<String> readableUserNodes = new ArrayList<>();

        if (this.isGroupSession) {
            readableUserNodes.add(this.getUserID());
        } else {
            IBISUserEntity user;
            try {
                user = this.userEngine.getUserWithCheck(this.getUserID());
            } catch (Throwable ex) {
                throw new AccessDeniedException();
            }
            String userRole = user.getRole();
            if (!this.profileEngine.existsUseRight(userRole, "Repository")) {
                throw new AccessDeniedException();
            }
            if (this.profileEngine.existsUseRight(userRole, "repository_view_user")) {
                readableUserNodes.add(user.getUserName());
            }
            boolean viewGroup = this.profileEngine.existsUseRight(userRole, "repository_view_group");
            boolean viewSuperGroup = this.profileEngine.existsUseRight(userRole, "repository_view_supergroup");

            applyReadableUserNodes(user, readableUserNodes, viewGroup, viewSuperGroup);
        }
        return readableUserNodes;
    }

    /**
     * Mirrors applyWritableUserNodes with the view rights. Again, the "admin" group's parent group
     * is never added.
     */
    private void applyReadableUserNodes(final IBISUserEntity user, List<String> readableUserNodes, final boolean viewGroup, final boolean viewSuperGroup) {
        for (String groupName : this.userEngine.getGroupNamesForUserOrGroup(user)) {
            if (viewGroup) {
                readableUserNodes.add(groupName);
            }

            if ("admin".equals(groupName)) {
                continue;
            }
            if (viewSuperGroup) {
                if (this.userEngine.getUserGroup(groupName) != null) {
                    readableUserNodes.add(this.userEngine.getUserGroup(groupName).getUserGroup());
                }
            }
        }
    }

    /**
     * Like getActiveNodeByPath, but refuses anything that is not an object.
     */
    public IBISNode getActiveObjectNodeByPath(final String ibisPath, final boolean readOnly) throws RepositoryException {
        IBISNode node = this.getActiveNodeByPath(ibisPath, readOnly);
        if (!node.isObject()) {
            throw new PathNotFoundException("Path represents not an object.");
        }
        return node;
    }

    /**
     * Resolves a logical path, honouring the owner's active tag. /Global and /Root return the
     * fixed nodes. /Root/<owner> returns the owner node through getUserNode, without a readability
     * check. Deeper paths under /Root are looked up by XPath, swapped for the version carrying the
     * owner's active tag when readOnly is set, and then checked for readability. Any other path
     * goes to getIBISNodeByPath.
     */
    public IBISNode getActiveNodeByPath(String ibisPath, final boolean readOnly) throws RepositoryException {
        TRACER.debug("getActiveNodeByPath " + ibisPath);
        if (ibisPath == null) {
            throw new PathNotFoundException("Path is null.");
        }
        // One trailing slash is dropped, so "/Root/" and "/Root" resolve alike.
        if (ibisPath.endsWith(IBISWorkspaceHandler.PATHDELIMITER)) {
            ibisPath = ibisPath.substring(0, ibisPath.length() - 1);
        }

        if (("/" + IBISWorkspaceHandler.GLOBAL).equals(ibisPath)) {
            return this.getGlobalNode();
        } else if ("/Root".equals(ibisPath)) {
            return this.getRootNode();

        } else if (ibisPath.startsWith("/Root")) { // path inside user/group
            String[] tokens = StringUtil.tokenizeWithTrim(ibisPath, IBISWorkspaceHandler.PATHDELIMITER);
            if (tokens.length == 2) {
                return this.getUserNode(tokens[1]);
            } else {
                String activeTag = this.taggingEngine.getActiveTagForUserOrUserGroup(tokens[1]);
                IBISNode node;
                // Example: reading /Root/alice/dir/x.xsl read-only while alice's active tag is
                // rel1 returns the frozen version labelled rel1, or the live node if no version
                // has that label. Writers always get the live node.
                if (activeTag != null && readOnly) {
                    node = this.findNodeByXPath(this.buildNodeXPath(ibisPath));
                    node = IBISWorkspaceHandler.getNodeOfTag(node, activeTag);
                } else {
                    node = this.findNodeByXPath(this.buildNodeXPath(ibisPath));
                }
                this.checkReadable(node);
                return node;
            }
        } else {
            return this.getIBISNodeByPath(ibisPath);
        }
    }

    public IBISNode getObjectNodeByPath(final String path) throws RepositoryException {
        return this.getObjectNodeByPath(path, null, null);
    }

    public IBISNode getObjectNodeByPath(String path, final String version, final String tagName) throws RepositoryException {
        if (TRACER.isDebugEnabled()) TRACER.debug("getObjectNodeByPath " + path + " version=" + version + " tag=" + tagName);

        String[] tokens = StringUtil.tokenizeWithTrim(path, IBISWorkspaceHandler.PATHDELIMITER);
        if (tokens.length <= 1) {
            throw new PathNotFoundException();
        }

        StringBuilder xpath = new StringBuilder();
        if ("Root".equals(tokens[0])) {
            xpath.append("/ibis:Root/*[@ibis:name='").append(escapeXPathLiteral(tokens[1])).append("']");
            for (int i = 2, size = tokens.length - 1; i < size; i++) {
                xpath.append("/*[@ibis:name='");
                xpath.append(escapeXPathLiteral(tokens[i])).append("']");
            }

        } else if ("Global".equals(tokens[0])) {
            xpath.append("/ibis:Global");
            for (int i = 1, size = tokens.length - 1; i < size; i++) {
                xpath.append("/*[@ibis:name='");
                xpath.append(escapeXPathLiteral(tokens[i])).append("']");
            }
        } else {
            throw new PathNotFoundException("Path not found " + path);
        }
        xpath.append("/ibis:Object[@ibis:name='");
        xpath.append(escapeXPathLiteral(tokens[tokens.length - 1])).append("']");
        IBISNode node = null;

        try {
            node = this.findNodeByXPath(xpath.toString());
        } catch (PathNotFoundException e) {
            throw new PathNotFoundException("Path not found " + path);
        }

        if (version != null) {
            node = IBISWorkspaceHandler.getNodeOfVersion(node, version);
        } else if (tagName != null) {
            node = IBISWorkspaceHandler.getNodeOfTag(node, tagName);
        }

        this.checkReadable(node);
        return node;
    }

    /**
     * Looks an object up by its ibis:uuid property. If several nodes share the UUID, the first
     * query result is used. Unlike getObjectNodeByPath, a tag here takes priority over a version.
     */
    public IBISNode getObjectNodeByUUID(final String uuid, final String version, final String tagName) throws RepositoryException {
        Objects.requireNonNull(uuid, "uuid");
        if (TRACER.isDebugEnabled())
            TRACER.debug("getObjectNodeByUUID uuid:" + uuid + " version:" + version + " tagname:" + tagName);

        List<IBISNode> nodes = this.findNodesByUUID(uuid);
        if (nodes.isEmpty()) {
            throw new PathNotFoundException();
        }
        IBISNode result = nodes.get(0);
        result = this.getTagOrVersion(result, tagName, version);

        this.checkReadable(result);
        return result;
    }

    private IBISNode getTagOrVersion(IBISNode node, String tagName, String version) throws RepositoryException {
        if (StringUtil.isSet(tagName)) {
            node = IBISWorkspaceHandler.getNodeOfTag(node, tagName);
        } else if (StringUtil.isSet(version)) {
            node = IBISWorkspaceHandler.getNodeOfVersion(node, version);
        }
        return node;
    }

    /**
     * Lists the objects directly in parent. In compare mode with a tag, only objects that have
     * that tag are returned, as their tagged versions. Otherwise each object is replaced by its
     * tagged version where one exists, and objects the session cannot read are silently left out.
     */
    public List<IBISNode> getObjectNodes(final IBISNode parent, final ListProperty filters, final String tagName, final boolean isCompare) throws RepositoryException {
        if (TRACER.isDebugEnabled()) TRACER.debug("getObjectNodes " + parent.getIBISPath());
        if (parent.isObject()) {
            throw new AccessDeniedException("Parent node is object.");
        }
        checkReadable(parent);
        List<IBISNode> result = parent.getIBISObjects(filters);
        TRACER.debug("Objects in list before filter: " + result.size());

        if (isCompare && tagName != null) {
            return getNodeListForTag(tagName, result);
        } else {

            List<IBISNode> readableNodes = new ArrayList<>(result.size());
            for (IBISNode node : result) {
                try {
                    if (tagName != null) {
                        node = IBISWorkspaceHandler.getNodeOfTag(node, tagName);
                    }
                    this.checkReadable(node);
                    readableNodes.add(node);
                } catch (AccessDeniedException e) {
                    // Nothing to do.
                }
            }
            TRACER.debug(IBISWorkspaceHandler.OBJECTS_IN_LIST + readableNodes.size());
            return readableNodes;
        }
    }

    /**
     * Keeps only objects whose history carries the tag label, each replaced by its frozen tagged
     * version.
     */
    private List<IBISNode> getNodeListForTag(String tagName, List<IBISNode> result) throws RepositoryException {
        List<IBISNode> finalResult = new ArrayList<>();
        if (tagName != null) {
            for (IBISNode node : result) {
                try {
                    if (IBISWorkspaceHandler.isNodeContainsTag(node, tagName)) {
                        finalResult.add(IBISWorkspaceHandler.getNodeOfTag(node, tagName));
                    }
                } catch (AccessDeniedException e) {
                    // Nothing to do.
                }
            }
        }
        return finalResult;
    }

    /**
     * UUIDs that cannot be found, read or converted are skipped with debug logs, so the result can
     * be shorter than the input.
     */
    public List<RepositoryObject> getObjectsByUUID(final List<String> uuids, final String tagName) throws RepositoryException {
        List<RepositoryObject> list = new ArrayList<>(uuids.size());
        for (String uuid : uuids) {
            try {
                IBISNode node = this.getObjectNodeByUUID(uuid, null, tagName);
                list.add(IBISWorkspaceHandler.deserializeProperty(node));
            } catch (RepositoryException | VelnonexException ex) {
                TRACER.debug("IBISNode uuid not added: " + uuid);
                TRACER.debug(ex);
            }
        }
        TRACER.debug(IBISWorkspaceHandler.OBJECTS_IN_LIST + list.size());
        return list;
    }

    /**
     * Returns every object below parent that matches and is readable. Where the tag exists the
     * tagged version is returned, otherwise the head.
     */
    public List<RepositoryObject> getTaggedVersionsOfObjectsAndUntaggedObjects(final IBISNode parent, final ListProperty filter, final String tagName) throws RepositoryException, VelnonexException {
        if (TRACER.isDebugEnabled()) TRACER.debug("getTaggedVersionsOfObjectsAndUntaggedObjects( ... )");

        List<IBISNode> filteredNodes = this.getFilteredAndTaggedObjects(parent, filter, tagName);

        List<RepositoryObject> list = this.deserializeProperty(filteredNodes);

        if (TRACER.isDebugEnabled()) TRACER.debug("getTaggedVersionsOfObjectsAndUntaggedObjects( ... ): finish");

        if (TRACER.isDebugEnabled()) TRACER.debug(IBISWorkspaceHandler.OBJECTS_IN_LIST + list.size());
        return list;
    }

    /**
     * Runs the query, swaps in tagged versions, then applies readability and the remaining filter
     * entries. The order matters, because getIbisNodes strips the type and extension filters out
     * of filter before node.match sees it.
     */
    private List<IBISNode> getFilteredAndTaggedObjects(final IBISNode parent, final ListProperty filter, final String tagName) throws RepositoryException {
        List<IBISNode> nodes = this.getIbisNodes(parent, filter);
        List<IBISNode> possiblyTaggedNodes = this.getTaggedVersionsOfNodes(nodes, tagName);

        return this.checkReadabilityAndReapplyFilters(possiblyTaggedNodes, filter);
    }

    /**
     * Unlike getTaggedVersionsOfObjectsAndUntaggedObjects, this drops objects that lack the tag.
     * With no tag given, every head object is returned.
     */
    public List<RepositoryObject> getObjectsWithTagOrAllHeadObjects(final IBISNode parent, final ListProperty filter, final String tagName) throws RepositoryException, VelnonexException {
        List<IBISNode> filteredNodes = this.getFilteredAndTaggedObjects(parent, filter, tagName);

        if (StringUtil.isNotSet(tagName)) {
            return this.deserializeProperty(filteredNodes);
        }

        List<IBISNode> taggedNodes = this.filterOutNodesWithoutTag(filteredNodes, tagName);

        return this.deserializeProperty(taggedNodes);
    }

    /**
     * A node that getNodeOfTag replaced has both a version and the tag name set; a live node has
     * no version, so untagged objects fail the test.
     */
    protected List<IBISNode> filterOutNodesWithoutTag(final List<IBISNode> originalList, final String tagName) {
        List<IBISNode> taggedNodes = new ArrayList<>(originalList.size());
        for (IBISNode node : originalList) {
            if (node.getIBISVersion() != null && tagName.equals(node.getIBISTagName())) {
                taggedNodes.add(node);
            }
        }
        return taggedNodes;
    }

    /**
     * Searches objects at any depth below parent. The type and fileExtension filters become an
     * XPath predicate and are then removed from the caller's filter, so only the other entries are
     * applied later by node.match. A non-null fileUnderPath entry replaces parent with the first
     * of its comma-separated paths.
     */
    private List<IBISNode> getIbisNodes(final IBISNode parent, final ListProperty filter) throws RepositoryException {
        String objectFilterXPath = "//ibis:Object";
        if (filter != null && (filter.containsProperty("type") || filter.containsProperty("fileExtension"))) {
            List<String> parts = new ArrayList<>();
            for (int i = 0, size = filter.size(); i < size; i++) {
                IBISProperty p = filter.get(i);
                if ("type".equals(p.getName())) {
                    parts.add("@ibis:type='" + escapeXPathLiteral(p.getStringValue()) + "'");
                } else if ("fileExtension".equals(p.getName())) {
                    List<String> exts = StringUtil.explode(",", p.getStringValue());
                    String extsPart = "";
                    for (int j = 0; j < exts.size(); j++) {
                        String ext = exts.get(j);
                        if (j != 0) {
                            extsPart += " or ";
                        }
                        // Example: fileExtension "xsl,xslt" produces "substring(@ibis:type,
                        // string-length(@ibis:type)-3)='xsl' or substring(@ibis:type,
                        // string-length(@ibis:type)-4)='xslt'", using each extension's length as
                        // the offset.
                        extsPart += "substring(@ibis:type, string-length(@ibis:type)-" + ext.length() + ")='" + escapeXPathLiteral(ext)
                            + "'";
                    }
                    parts.add(extsPart);
                }
            }
            objectFilterXPath += "[";
            objectFilterXPath += StringUtil.implode(" and ", parts);
            objectFilterXPath += "]";
            filter.removeProperty("type");
            filter.removeProperty("fileExtension");
        }
        String xpath = this.buildNodeXPath(parent.getIBISPath()) + objectFilterXPath;
        if (filter != null && !filter.isEmpty()) {
            IBISProperty repositoryProperty = filter.getProperty("fileUnderPath");
            if (!repositoryProperty.valueIsNull()) {
                String[] path = StringUtil.explode(",", repositoryProperty.getStringValue()).toArray(new String[0]);
                xpath = this.buildNodeXPath(path[0]) + objectFilterXPath;
            }
        }

        return this.findNodesByXPath(xpath);
    }

    /**
     * With a null tag the original list is returned unchanged; otherwise each node is replaced by
     * getNodeOfTag's result, which is the live node when the label is missing.
     */
    private List<IBISNode> getTaggedVersionsOfNodes(final List<IBISNode> nodes, final String tagName) throws RepositoryException {
        if (tagName == null) {
            return nodes;
        }

        List<IBISNode> taggedNodes = new ArrayList<>(nodes.size());
        for (IBISNode node : nodes) {
            taggedNodes.add(IBISWorkspaceHandler.getNodeOfTag(node, tagName));
        }
        return taggedNodes;
    }

    /**
     * Drops nodes the session cannot read, and nodes that fail the remaining filter entries, and
     * keeps the input order.
     */
    private List<IBISNode> checkReadabilityAndReapplyFilters(final List<IBISNode> nodes, final ListProperty filter) throws RepositoryException {
        List<IBISNode> filteredNodes = new ArrayList<>(nodes.size());
        for (IBISNode node : nodes) {
            try {
                this.checkReadable(node);
            } catch (AccessDeniedException ex) {
                continue;
            }
            if (node.match(filter)) {
                filteredNodes.add(node);
            } else {
                if (TRACER.isDebugEnabled()) TRACER.debug("checkReadabilityAndReapplyFilters(): not matched by filter: node=" + node.getIBISName());
            }
        }
        return filteredNodes;
    }

    /**
     * Tags are allowed only on nodes owned by a user or group, so objects under Global cannot be
     * tagged.
     */
    private void checkTag(final IBISNode node, final String tag) throws RepositoryException {
        if (TRACER.isDebugEnabled()) TRACER.debug("checkTag " + node.getIBISInternalPath() + ", tag: " + tag);
        if (tag == null) {
            throw new RepositoryException("Tag name is null.");
        }
        IBISNode owner = node.getIBISOwner();
        if (!owner.isUser() && !owner.isGroup()) {
            throw new RepositoryException("No tags available for this node.");
        }
    }

    /**
     * For a non-object node the version argument is ignored and every object below it is tagged on
     * its latest version.
     */
    public void addTag(final IBISNode node, final String tag, final String version) throws RepositoryException, VelnonexException {
        TRACER.debug("addTag object " + node.getIBISPath() + " tag=" + tag + ",version=" + version);
        if (!node.isObject()) {
            this.addTag(node, tag, (Date) null);
            return;
        }
        this.addTagInternal(node, tag, null, version);
    }

    /**
     * A null date tags the latest version. A date tags the last version created before that date.
     */
    public void addTag(final IBISNode node, final String tag, final Date date) throws RepositoryException, VelnonexException {
        TRACER.debug("addTag path=" + node.getIBISPath() + ",tag=" + tag + ",date=" + date);
        this.addTagInternal(node, tag, date, null);
    }

    /**
     * Non-root sessions need the tag_create right for the node's owner. A container (or a hidden
     * node) tags each of its objects and recurses into its subdirectories, while a single object
     * is tagged directly. The version name is passed on only in the single-object case.
     */
    private void addTagInternal(final IBISNode node, final String tag, final Date date, String versionName) throws RepositoryException, VelnonexException {
        if (!this.isRootSession()) {
            this.profileEngine.checkVersioningPermission(this.getUserEngine(), this.getUserID(), "tag_create", node.getIBISOwner().getIBISName());
        }
        this.checkTag(node, tag);
        this.checkWritable(node);
        if (!node.isObject() || node.isHidden()) {
            for (IBISNode object : node.getIBISObjects()) {
                if (node.isHidden()) {
                    continue;
                }
                this.tagObjectInternal(object, tag, date, null);
            }
            for (IBISNode directory : node.getIBISDirectories()) {
                if (node.isHidden()) {
                    continue;
                }
                this.addTagInternal(directory, tag, date, null);
            }
        } else {
            this.tagObjectInternal(node, tag, date, versionName);
        }
    }

    /**
     * Moves a tag label onto the chosen version of one object and commits. Any existing label of
     * the same name is removed first, and its old version is remembered for the deletion event.
     * When no version fits, the method returns after the old label has already been removed.
     */
    private void tagObjectInternal(final IBISNode node, final String tag, final Date date, String versionName) throws VelnonexException, RepositoryException {
        String oldVersion;
        // Get old tag name
        VersionHistory vh = node.getVersionHistory();
        oldVersion = null;
        if (vh.hasVersionLabel(tag)) {
            oldVersion = vh.getVersionByLabel(tag).getName();
            TRACER.debug("Remove old tag.");
            vh.removeVersionLabel(tag);

        }

        // With neither date nor version, the last non-root version the iterator yields is chosen.
        if (date == null && versionName == null) {
            for (VersionIterator it = vh.getAllVersions(); it.hasNext(); ) {
                Version version = it.nextVersion();
                if (vh.getRootVersion().equals(version)) {
                    continue;
                }
                versionName = version.getName();
            }
        } else if (date != null) { // Get last old version before date
            // Walks the versions in iteration order and keeps the last one created strictly before
            // the date, stopping at the first one that is not. Versions without the stored
            // creation time are passed over.
            for (VersionIterator it = vh.getAllVersions(); it.hasNext(); ) {
                Version version = it.nextVersion();
                if (vh.getRootVersion().equals(version)) {
                    continue;
                }
                NodeIterator ni = version.getNodes();
                IBISNode versionedNode = IBISNode.valueOf(ni.nextNode());
                if (versionedNode.getIBISVersionCreated() != null) {
                    if (date.compareTo(versionedNode.getIBISVersionCreated().getTime()) > 0) {
                        versionName = version.getName();
                    } else {
                        break;
                    }
                }
            }
        }
        if (versionName == null) {
            TRACER.debug("No matching version for criteria found, skipping object.");
            return;
        }
        String path = node.getIBISPath();
        TRACER.debug("Tagging version " + versionName + " of " + path);
        // moveLabel=true lets the label be set even if another version still carried it.
        node.getVersionHistory().addVersionLabel(versionName, tag, true);
        if (this.clientEvents) {
            if (oldVersion != null) {
                // The payload joins fields with "@@@". Example:
                // "/Root/alice/x.xsl@@@1.2@@@rel1@@@delete" reports that the label rel1 left
                // version 1.2.
                this.events.add(new EventData("VersionTagEvent", "ObjectDeletion", StringUtil.implode("@@@", new String[]{path, oldVersion, tag, "delete"}), "-1", this.getUserID(), IBISWorkspaceHandler.REPOSITORY, this.clientUID));
                this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryTagDelete", path + "(" + tag + "/" + versionName + ")"));
            }
            this.events.add(new EventData("VersionTagEvent", "ObjectCreation", StringUtil.implode("@@@", new String[]{path, versionName, tag}), "-1", this.getUserID(), IBISWorkspaceHandler.REPOSITORY, this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryTagCreate", path + "(" + tag + "/" + versionName + ")"));
        }

        // Each tagging also creates a server-side tag record through the model change facade,
        // before the commit.
        this.createRepositoryTagOnServer(node, path, tag, versionName);
        this.addNodeChangeEventToList(path, path);
        this.commit();
    }

    /**
     * create tag Modal change event on server.
     */
    private void createRepositoryTagOnServer(IBISNode node, String repositoryPath, String tag, String versionName) throws VelnonexException, RepositoryException {
        // The owner's working-root name is used as login user, and the object name is the last
        // path segment: "/Root/alice/dir/x.xsl" gives "x.xsl". The object type is the
        // repositoryTag prefix followed by the client UID.
        ModelChangeFacade modelChangeFacade = ServerComponentRegistry.getInstance().getModelChangeFacade();
        String loginUser = node.getIBISWorkingRoot().getIBISName();
        String objectType = repositoryTag + this.clientUID;
        String objectName = repositoryPath.substring(repositoryPath.lastIndexOf("/") + 1, repositoryPath.length());
        modelChangeFacade.createTag(null, loginUser, objectName, objectType, tag, versionName);
    }

    /**
     * Searches for matching tag labels on every object below a user's or group's node and returns
     * one result per match.
     */
    public List<TagResult> searchTagForUserGroup(String userOrUserGroupName, AbstractGlobalSearchMatcher tagName) throws
        RepositoryException {
        IBISNode node = getUserNode(userOrUserGroupName);
        List<TagResult> tagResultList = new ArrayList<>();
        return searchTagInternal(userOrUserGroupName, node, tagName, tagResultList);
    }

    /**
     * Fills and returns the shared result list, depth first. Children of a hidden container are
     * skipped.
     */
    private List<TagResult> searchTagInternal(String userOrUserGroupName, IBISNode node, AbstractGlobalSearchMatcher tagName
        , List<TagResult> tagResults) throws RepositoryException {
        for (IBISNode object : node.getIBISObjects()) {
            if (node.isHidden()) {
                continue;
            }
            tagResults.addAll(searchTag(userOrUserGroupName, object, tagName));
        }
        for (IBISNode directory : node.getIBISDirectories()) {
            if (node.isHidden()) {
                continue;
            }
            searchTagInternal(userOrUserGroupName, directory, tagName, tagResults);
        }
        return tagResults;
    }

    /**
     * For an object, tests every label in its version history against the matcher and records the
     * label, its version name, the object's name and path. Non-objects give an empty list. A
     * VersionException leaves the list as it was at that point.
     */
    public List<TagResult> searchTag(String userOrUserGroupName, IBISNode node, AbstractGlobalSearchMatcher tag) throws RepositoryException {
        TRACER.debug("searchTag: " + tag.toString());
        List<TagResult> tagResultList = new ArrayList<>();
        if (node.isObject()) {
            try {
                String[] tags = node.getVersionHistory().getVersionLabels();
                for (String repoTag : tags) {
                    if (tag.match(repoTag)) {
                        TagResult tagResult = new TagResult(repoTag, "Repository", userOrUserGroupName, node.getVersionHistory().getVersionByLabel(repoTag).getName(), node.getIBISName(), node.getIBISPath());
                        tagResultList.add(tagResult);
                    }
                }
            } catch (VersionException ex) {
                TRACER.debug(ex);
            }
        }
        return tagResultList;
    }

    /**
     * Removes a tag label and commits. It needs the tag_delete right for the owner and write
     * access. An object without the label returns at once, without committing. A container
     * recurses into its object and directory children; Attic children are not visited, because
     * only those two types are listed. Root is refused.
     */
    public void removeTag(final IBISNode node, final String tag) throws RepositoryException, VelnonexException {
        TRACER.debug("removeTag tag=" + tag);
        if (tag == null) {
            throw new RepositoryException("Missing tag name.");
        }
        this.profileEngine.checkVersioningPermission(this.getUserEngine(), this.getUserID(), "tag_delete", node.getIBISOwner().getIBISName());
        this.checkWritable(node);

        if (node.isObject()) {
            if (!node.getVersionHistory().hasVersionLabel(tag)) {
                return;
            }
            Version version = node.getVersionHistory().getVersionByLabel(tag);
            try {
                String path = node.getIBISPath();
                node.getVersionHistory().removeVersionLabel(tag);

                if (this.clientEvents) {
                    this.events.add(new EventData("VersionTagEvent", "ObjectDeletion", StringUtil.implode("@@@", new String[]{path, version.getName(), tag, this.removeOrDeleteTag}), "-1", this.getUserID(), IBISWorkspaceHandler.REPOSITORY, this.clientUID));
                }
                if (this.auditEvents) {
                    this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryTagDelete", path + "(" + tag + "/" + version.getName() + ")"));
                }
                this.addNodeChangeEventToList(path, path);
            } catch (VersionException ex) {
                TRACER.debug(ex);
            }
        } else if (node.isDirectory() || node.isGlobal() || node.isUser() || node.isGroup()) { // remove tag from children recursively
            TRACER.debug("add tags to objects recursive");
            for (NodeIterator it = node.getNodes(new String[]{"ibis:Object", "ibis:Directory"}); it.hasNext(); ) {
                IBISNode next = IBISNode.valueOf(it.nextNode());
                this.removeOrDeleteTag = "Delete";
                this.removeTag(next, tag);
            }
        } else if (node.isRoot()) {
            throw new AccessDeniedException("Root cannot be untagged.");
        }
        // A commit runs at every level of the recursion, so a large subtree is saved many times.
        this.commit();
    }

    /**
     * Moves a tag label to a new name on the same version. It needs the tag_rename right for the
     * owner. The event is published at once to the caller's context instead of being queued, so it
     * goes out before this method's commit. A missing label shows up as VersionException and is
     * only logged.
     */
    public void renameTag(String userOrUserGroupName, final IBISNode node, final String tag, final String newTagName, ModelChangeContext context) throws
        RepositoryException, VelnonexException {
        TRACER.debug("renameTag tag=" + tag);
        if (tag == null) {
            throw new RepositoryException("Missing tag name.");
        }
        this.profileEngine.checkVersioningPermission(this.getUserEngine(), this.getUserID(), "tag_rename", node.getIBISOwner().getIBISName());
        this.checkWritable(node);

        if (node.isObject()) {
            try {
                Version version = node.getVersionHistory().getVersionByLabel(tag);
                String path = node.getIBISPath();
                node.getVersionHistory().removeVersionLabel(tag);
                node.getVersionHistory().addVersionLabel(version.getName(), newTagName, true);
                ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), new EventData("VersionTagEvent", "ObjectModification", StringUtil.implode("@@@", new String[]{path, version.getName(), newTagName, this.renameTag, tag}), "-1", userOrUserGroupName, IBISWorkspaceHandler.REPOSITORY, this.clientUID));
                if (this.auditEvents) {
                    this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryTagRename", path + "(" + newTagName + "/" + version.getName() + ")"));
                }
                this.addNodeChangeEventToList(path, path);
            } catch (VersionException ex) {
                TRACER.error(ex);
            }
        }
        this.commit();
    }

    public List<RepositoryObject> searchObjects(final List<IBISNode> parents, String byName, String byContent) throws RepositoryException, VelnonexException {
        TRACER.debug("searchObjects(byname=" + byName + ",byContent=" + byContent);
        List<RepositoryObject> foundObjects = new ArrayList<>();
        if (("".equals(byName) || byName == null) && ("".equals(byContent) || byContent == null)) {
            TRACER.debug("No filter available.");
            return foundObjects;
        }
        StringBuilder searchPostfix = new StringBuilder("//ibis:Object[@ibis:type!='RepositoryRule' and ");
        if (!(byName == null || "".equals(byName))) {
            byName = byName.replaceAll("'", "");
            searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '%" + byName.toLowerCase() + "%')");
        }
        if (!(byContent == null || "".equals(byContent))) {
            if (!(byName == null || "".equals(byName))) {
                searchPostfix.append(" and ");
            }
            byContent = byContent.replaceAll("'", "");
            searchPostfix.append("jcr:contains(ibis:content,'" + byContent + "')");
        }
        searchPostfix.append("]");
        for (IBISNode parent : parents) {
            List<IBISNode> foundNodes = findNodesByXPath(buildNodeXPath(parent.getIBISPath()) + searchPostfix);
            for (IBISNode foundNode : foundNodes) {
                foundObjects.add(deserializeProperty(foundNode));
            }
        }
        TRACER.debug(IBISWorkspaceHandler.OBJECTS_IN_LIST + foundObjects.size());
        return foundObjects;
    }

    /**
     * The mode chooses how each name is matched: "not" wraps a contains match in not(), "Exact"
     * needs the whole lowercase name to match, "%" turns "*" into a wildcard, and any other value
     * does a contains match. In that last mode the value is placed between terms, for example
     * ["a","b"] with "or" gives "[jcr:like(..., '%a%')or jcr:like(..., '%b%')]". Null parents are
     * skipped.
     */
    public List<RepositoryObject> searchObjects(final List<IBISNode> parents, String[] byNames, String searchOperation) throws
        AccessDeniedException, PathNotFoundException, RepositoryException, VelnonexException {
        TRACER.debug("searchObjects(bynames=" + byNames + ",searchOperation=" + searchOperation);
        List<RepositoryObject> foundObjects = new ArrayList<>();
        StringBuilder searchPostfix = new StringBuilder("//ibis:Object[");
        int length = byNames.length;
        for (int i = 0; i < length; i++) {
            String byName = byNames[i].replaceAll("'", "");
            if ("not".equals(searchOperation)) {
                searchPostfix.append(searchOperation + "(");
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '%" + byName.toLowerCase() + "%'))");
            } else if ("Exact".equals(searchOperation)) {
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name),'" + byName.toLowerCase() + "')");
            } else if ("%".equals(searchOperation)) {
                // The format builds the regex "\*", which matches a literal asterisk, so
                // "inv*.xsl" becomes the pattern "inv%.xsl".
                String wildCardRegex = String.format("\\%s", String.valueOf('*'));
                byName = byName.replaceAll(wildCardRegex, "%");
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '" + byName.toLowerCase() + "')");
            } else {
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '%" + byName.toLowerCase() + "%')");
                if (StringUtil.isSet(searchOperation) && i != length - 1) {
                    searchPostfix.append(searchOperation + " ");
                }
            }
        }
        searchPostfix.append("]");
        for (IBISNode parent : parents) {
            if (parent != null) {
                List<IBISNode> foundNodes = findNodesByXPath(buildNodeXPath(parent.getIBISPath()) + searchPostfix);
                for (IBISNode foundNode : foundNodes) {
                    foundObjects.add(deserializeProperty(foundNode));
                }
            }
        }
        TRACER.debug(IBISWorkspaceHandler.OBJECTS_IN_LIST + foundObjects.size());
        return foundObjects;
    }

    /**
     * Runs the same name query as searchObjects, but builds the scope with buildNodeXPathForCli,
     * so Global searches look only in Global/System. For each hit whose name equals the first term
     * ignoring case, it finds the stylesheet's namespaces, puts "java:" in front of each one that
     * occurs, and saves the new content through updateRepositoryObject with the node's existing
     * version comment.
     */
    public List<RepositoryObject> searchNameSpaceAndUpdateWithJavaPrefix(final List<IBISNode> parents, String[] byNames, String
        searchOperation) throws RepositoryException, IOException, XPathExpressionException, SAXException, ClassNotFoundException {
        TRACER.debug("searchObjects(bynames=" + byNames + ",searchOperation=" + searchOperation);
        List<RepositoryObject> foundObjects = new ArrayList<>();
        StringBuilder searchPostfix = new StringBuilder("//ibis:Object[");
        int length = byNames.length;
        for (int i = 0; i < length; i++) {
            String byName = byNames[i].replaceAll("'", "");
            if ("not".equals(searchOperation)) {
                searchPostfix.append(searchOperation + "(");
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '%" + byName.toLowerCase() + "%'))");
            } else if ("Exact".equals(searchOperation)) {
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name),'" + byName.toLowerCase() + "')");
            } else if ("%".equals(searchOperation)) {
                String wildCardRegex = String.format("\\%s", String.valueOf('*'));
                byName = byName.replaceAll(wildCardRegex, "%");
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '" + byName.toLowerCase() + "')");
            } else {
                searchPostfix.append("jcr:like(fn:lower-case(@ibis:name), '%" + byName.toLowerCase() + "%')");
                if (StringUtil.isSet(searchOperation) && i != length - 1) {
                    searchPostfix.append(searchOperation + " ");
                }
            }
        }
        searchPostfix.append("]");
        for (IBISNode parent : parents) {
            List<IBISNode> foundNodes = findNodesByXPath(buildNodeXPathForCli(parent.getIBISPath()) + searchPostfix);
            for (IBISNode foundNode : foundNodes) {
                if (foundNode.getIBISName().equalsIgnoreCase(byNames[0])) {
                    // The content is decoded with the platform's default charset, but re-encoded
                    // below with the node's stored encoding.
                    String fileContent = IOUtils.toString(foundNode.getIBISContentStream(), Charset.defaultCharset());
                    String updatedXsltStyleSheetValue = fileContent;
                    // The rewrite and save happen only when at least one namespace is found, so
                    // stylesheets without namespaces are never saved again.
                    List<String> nameSpaceList = XSLTPropertyConverter.getNameSpaces(updatedXsltStyleSheetValue);
                    if (!nameSpaceList.isEmpty()) {
                        for (int i = 0; i < nameSpaceList.size(); i++) {
                            if (fileContent.contains(nameSpaceList.get(i))) {
                                updatedXsltStyleSheetValue = updatedXsltStyleSheetValue.replaceAll(nameSpaceList.get(i), "java:" + nameSpaceList.get(i));
                                updatedXsltStyleSheetValue = XSLTPropertyConverter.handleMultipleJavaCallOccurrence(updatedXsltStyleSheetValue, nameSpaceList.get(i));
                            }
                        }
                        RepositoryObject repobj = new RepositoryObject();
                        repobj.setName(foundNode.getIBISName());
                        repobj.setPath(foundNode.getIBISPath());
                        repobj.setContentType(foundNode.getIBISContentType().toString());
                        repobj.setContentEncoding(foundNode.getIBISContentEncoding());
                        repobj.setUUID(foundNode.getIBISUUID());
                        repobj.setContentMD5(foundNode.getIBISContentMD5());
                        repobj.setDescription(foundNode.getIBISDescription());
                        repobj.setTagName(foundNode.getIBISTagName());
                        repobj.setContent(updatedXsltStyleSheetValue);
                        InputStream is = new ByteArrayInputStream(updatedXsltStyleSheetValue.getBytes(repobj.getContentEncoding()));
                        this.updateRepositoryObject(repobj, is, foundNode.getIBISVersionComment());
                    }
                }
            }
        }
        return foundObjects;
    }

    public String buildNodeXPath(final String ibisPath) {
        String[] tokens = StringUtil.tokenizeWithTrim(ibisPath, IBISWorkspaceHandler.PATHDELIMITER);
        StringBuilder xpath = new StringBuilder("//ibis:").append(tokens[0]);
        for (int i = 1, size = tokens.length; i < size; i++) {
            xpath.append("/*[@ibis:name='").append(escapeXPathLiteral(tokens[i])).append("']");
        }
        return xpath.toString();
    }

    /**
     * Doubles single quotes for use inside an XPath string literal: "O'Brien" becomes "O''Brien".
     * Null stays null.
     */
    private static String escapeXPathLiteral(final String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public String buildNodeXPathForCli(final String ibisPath) {
        String[] tokens = StringUtil.tokenizeWithTrim(ibisPath, IBISWorkspaceHandler.PATHDELIMITER);
        StringBuilder xpath = new StringBuilder("//ibis:").append(tokens[0]);
        for (int i = 1, size = tokens.length; i < size; i++) {
            xpath.append("/*[@ibis:name='").append(escapeXPathLiteral(tokens[i])).append("']");
        }
        if (tokens[0].equals(IBISWorkspaceHandler.GLOBAL)) {
            xpath.append("/*[@ibis:name='").append("System").append("']");
        }
        return xpath.toString();
    }

    /**
     * Returns the frozen node of the named version, tied back to the live node's parent and
     * carrying its Version, so path and owner lookups work on it. Non-objects and a null version
     * name return the node unchanged. A version without a frozen node raises
     * VersionNotFoundException.
     */
    public static IBISNode getNodeOfVersion(IBISNode node, final String versionName) throws RepositoryException {
        if (!node.isObject() || versionName == null) {
            return node;
        }
        Version v = node.getVersionHistory().getVersion(versionName);
        NodeIterator ni = v.getNodes();
        if (ni.hasNext()) {
            IBISNode ret = IBISNode.valueOf(ni.nextNode());
            ret.setIBISVersion(v);
            ret.forceParent(node.getParent());
            return ret;
        }
        throw new VersionNotFoundException();
    }

    /**
     * Returns the frozen node the tag label points at. It gets the live node's current name, so a
     * label on a version from before a rename still shows today's name, plus the live parent, the
     * tag name and the version. A missing label quietly gives back the live node.
     */
    public static IBISNode getNodeOfTag(final IBISNode node, final String tagName) throws RepositoryException {
        if (node.isObject() && tagName != null) {
            if (!node.getVersionHistory().hasVersionLabel(tagName)) {
                return node;
            }
            Version version = node.getVersionHistory().getVersionByLabel(tagName);
            NodeIterator ni = version.getNodes();
            IBISNode labeledNode = IBISNode.valueOf(ni.nextNode());
            labeledNode.forceIBISName(node.getIBISName());
            labeledNode.forceParent(node.getParent());
            labeledNode.setIBISTagName(tagName);
            labeledNode.setIBISVersion(version);
            return labeledNode;
        }
        return node;
    }

    /**
     * Null gives false; otherwise the node's version history is asked for the label.
     */
    public static boolean isNodeContainsTag(final IBISNode node, final String tagName) throws RepositoryException {
        return null != node && node.getVersionHistory().hasVersionLabel(tagName);
    }

    /**
     * Returns the version name the tag label points at, or null for non-objects, a null tag or a
     * missing label.
     */
    public static String getVersion(final IBISNode node, final String tagName) throws RepositoryException {
        if (node.isObject() && tagName != null) {
            if (!node.getVersionHistory().hasVersionLabel(tagName)) {
                return null;
            }
            Version version = node.getVersionHistory().getVersionByLabel(tagName);
            return version.getName();
        }
        return null;
    }

    /**
     * Resolves a logical path to the live node. /Root and /Global (after one trailing slash is
     * dropped) are returned without a readability check; any other path takes the first XPath
     * match and must pass checkReadable.
     */
    public IBISNode getIBISNodeByPath(String ibisPath) throws RepositoryException {
        if (TRACER.isDebugEnabled()) TRACER.debug("getNodeByPath " + ibisPath);
        if (ibisPath == null) {
            throw new PathNotFoundException("Path is null.");
        }
        if (ibisPath.endsWith(IBISWorkspaceHandler.PATHDELIMITER)) {
            ibisPath = ibisPath.substring(0, ibisPath.length() - 1);
        }
        if ("/Root".equals(ibisPath)) {
            return this.getRootNode();
        } else if ("/Global".equals(ibisPath)) {
            return this.getGlobalNode();
        }

        IBISNode node = this.findNodeByXPath(this.buildNodeXPath(ibisPath));
        this.checkReadable(node);
        if (TRACER.isDebugEnabled()) TRACER.debug("Result: " + node.getIBISInternalPath());
        return node;
    }

    /**
     * Example: an object at /Root/alice/x.xsl maps to "/ibis/servlet/Repository/Root/alice/x.xsl".
     */
    public static String getURLPath(final IBISNode node) throws RepositoryException {
        return "/ibis/servlet/Repository" + node.getIBISPath();
    }

    /**
     * The "/jcr:root" prefix makes the query start at the workspace root. Only the first result is
     * returned, and no result raises PathNotFoundException naming the unprefixed XPath.
     */
    public IBISNode findNodeByXPath(String xpath) throws RepositoryException {
        String xpathWithPrefix = "/jcr:root" + xpath;
        if (TRACER.isDebugEnabled()) TRACER.debug("findNodeByXPath " + xpathWithPrefix);
        QueryResult result = this.qm.createQuery(xpathWithPrefix, "xpath").execute();
        NodeIterator it = result.getNodes();
        if (it.hasNext()) {
            return IBISNode.valueOf(it.nextNode());
        }
        throw new PathNotFoundException("Path not found " + xpath);
    }

    /**
     * Returns every match in query order, possibly none.
     */
    public List<IBISNode> findNodesByXPath(String xpath) throws RepositoryException {
        xpath = "/jcr:root" + xpath;
        if (TRACER.isDebugEnabled()) TRACER.debug("findNodesByXPath " + xpath);
        QueryResult result = this.qm.createQuery(xpath, "xpath").execute();
        List<IBISNode> list = new ArrayList<>();
        NodeIterator it = result.getNodes();
        while (it.hasNext()) {
            list.add(IBISNode.valueOf(it.nextNode()));
        }
        if (TRACER.isDebugEnabled()) TRACER.debug("Number of nodes found: " + list.size());
        return list;
    }

    /**
     * Matches the ibis:uuid property, not the JCR node identifier, so a UUID set by forceIBISUUID
     * is found here.
     */
    private List<IBISNode> findNodesByUUID(final String uuid) throws RepositoryException {
        return this.findNodesByXPath("//ibis:Object[@ibis:uuid='" + escapeXPathLiteral(uuid) + "']");
    }

    /**
     * Picks which entry of the permission map applies to the node's owner and tests that right
     * against the user's role. The first match wins, checked in this order: Global, the user's own
     * node, the primary or switched group, that group's parent group, and any additional group,
     * which uses the GROUP entry. Any other owner gives false.
     */
    public boolean hasUserRightForNode(IBISNode node, final Map<RepositoryLocation, String> permission) throws RepositoryException {
        String userName = this.getUserID();
        IBISUserEntity user = this.userEngine.getUser(userName);
        // A switched user group, when set, takes the place of the user's own primary group for
        // this decision.
        String groupName = StringUtils.isNotBlank(this.switchedUserGroup) ? this.switchedUserGroup : user.getUserGroup();
        String superGroupName = this.userEngine.getUserGroup(groupName).getUserGroup();
        Vector<String> additionalGroupNames = user.getAdditionalUserGroups();
        IBISNode owner = node.getIBISOwner();
        if(owner.isGlobal()) {
            return this.hasRightFor(user, permission.get(RepositoryLocation.GLOBAL));
        }
        if (userName.equals(owner.getIBISName())) {
            return this.hasRightFor(user, permission.get(RepositoryLocation.USER));
        }
        if (groupName.equals(owner.getIBISName())) {
            return this.hasRightFor(user, permission.get(RepositoryLocation.GROUP));
        }
        if (owner.getIBISName().equals(superGroupName)) {
            return this.hasRightFor(user, permission.get(RepositoryLocation.SUPER_GROUP));
        }
        if (additionalGroupNames.contains(owner.getIBISName())) {
            return this.hasRightFor(user, permission.get(RepositoryLocation.GROUP));
        }
        return false;
    }

    protected boolean hasRightFor(final IBISUserEntity user, final String userRight) {
        return this.profileEngine.existsUseRight(user.getRole(), userRight);
    }

    /**
     * ibis:Metainfo sits beside ibis:Root and ibis:Global under the JCR root.
     */
    Node getMetainfoNode() throws RepositoryException {
        return this.getSession().getRootNode().getNode("ibis:Metainfo");
    }

    /**
     * Cached after the first call, so later lookups in the same session skip the JCR lookup.
     */
    public IBISNode getRootNode() throws RepositoryException {
        if (this.rootNode == null) {
            this.rootNode = IBISNode.valueOf(this.getSession().getRootNode().getNode("ibis:Root"));
        }
        return this.rootNode;
    }

    public IBISNode getGlobalNode() throws RepositoryException {
        if (this.globalNode == null) {
            this.globalNode = IBISNode.valueOf(this.getSession().getRootNode().getNode("ibis:Global"));
        }
        return this.globalNode;
    }

    /**
     * Returns null instead of throwing when no owner of that name exists, or when the lookup fails
     * for any other reason.
     */
    public IBISNode getUserNode(final String userName) {
        if (TRACER.isDebugEnabled()) TRACER.debug("getUserNode " + userName);
        try {
            return this.getRootNode().getIBISChildByName(userName);
        } catch (PathNotFoundException ex) {
            TRACER.debug("Usernode not found: " + userName);
        } catch (Exception e) {
            TRACER.debug(e);
        }
        return null;
    }

    /**
     * Returns Root's group and user children together, in JCR order.
     */
    public List<IBISNode> getUserNodes() throws RepositoryException {
        TRACER.debug("getUserNodes");
        List<IBISNode> list = new ArrayList<>();
        for (NodeIterator it = this.getRootNode().getNodes(new String[]{"ibis:Group", "ibis:User"}); it.hasNext(); ) {
            list.add(IBISNode.valueOf(it.nextNode()));
        }
        return list;
    }

    /**
     * Creates an owner node, an ibis:Group when the entity's type is "group" and an ibis:User
     * otherwise, with an Attic child named "Attic", and commits. Soft deletion later depends on
     * that Attic existing. The client event gives the parent path as /Root/<entity's user group>.
     */
    public IBISNode createUserNode(final IBISUserEntity entity) throws RepositoryException {
        TRACER.debug("Creating node " + entity.getUserName() + " " + entity.getUserType());
        IBISNode root = this.getRootNode();
        IBISNode node;
        if ("group".equals(entity.getUserType())) {
            node = root.addNode("ibis:Group");
        } else {
            node = root.addNode("ibis:User");
        }
        node.setIBISName(entity.getUserName());

        // add attic
        IBISNode atticNode = node.addNode("ibis:Attic");
        atticNode.setIBISName("Attic");
        String path = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(node.isGroup() ? IBISWorkspaceHandler.GROUP : "User");
            eventData.addAttribute("name", entity.getUserName());
            eventData.addAttribute("path", path);
            eventData.addAttribute("parentPath", this.getRootNode().getIBISPath() + "/" + entity.getUserGroup());
            this.events.add(new EventData("RepositoryEvent", "ObjectCreation", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirCreate", path));
        }
        this.addNodeChangeEventToList(null, path);
        this.commit();
        return node;
    }

    /**
     * Changes only the visible ibis:name, so the JCR path stays the same while the logical path of
     * the whole subtree changes. Commits at once.
     */
    void renameUserNode(final IBISNode node, final String newName) throws RepositoryException { // Caution.
        TRACER.debug("Rename user node " + newName);
        TRACER.debug("Rename node " + node.getIBISName() + " to " + newName);
        this.checkWritable(node);
        String oldPath = node.getIBISPath();
        node.setIBISName(newName);

        String newPath = node.getIBISPath();

        if (this.clientEvents) {
            AdditionEventData eventData = new AdditionEventData(node.isGroup() ? IBISWorkspaceHandler.GROUP : "User");
            eventData.addAttribute("path", newPath);
            eventData.addAttribute(IBISWorkspaceHandler.OLDPATH, oldPath);
            this.events.add(new EventData("RepositoryEvent", "ObjectRenamed", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirDelete", oldPath));
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirCreate", newPath));
        }
        this.addNodeChangeEventToList(oldPath, newPath);
        this.commit();
    }

    /**
     * Irrevocably deletes everything an owner holds, then the owner node itself, and commits.
     * Client events are turned off while the children are deleted, so clients get one deletion
     * event for the owner, whose payload is built before the node is removed.
     */
    void deleteUserNode(final IBISNode node) throws RepositoryException { // Caution.
        TRACER.debug("deleteUserNode: node " + node.getIBISName());
        if (!node.isGroup() && !node.isUser()) {
            throw new AccessDeniedException("Node is not User/Group.");
        }
        this.checkWritable(node);

        String path = node.getIBISPath();

        AdditionEventData eventData = new AdditionEventData(node.isGroup() ? IBISWorkspaceHandler.GROUP : "User");
        eventData.addAttribute("path", path);

        this.disableClientEvents();

        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            IBISNode childNode = IBISNode.valueOf(it.nextNode());
            if (childNode.isDirectory() || childNode.isAttic()) {
                this.deleteDirectoryInternal(childNode, true);
            } else if (childNode.isObject()) {
                this.deleteObjectInternal(childNode, null, true);
                this.enableClientEvents();
            }
        }
        node.remove();

        this.enableClientEvents();

        if (this.clientEvents) {
            this.events.add(new EventData("RepositoryEvent", "ObjectDeletion", "", "-1", this.getUserID(), eventData.toString(), this.clientUID));
        }
        if (this.auditEvents) {
            this.auditEntries.add(new AuditLogEntry("AuditLogRepositoryDirDelete", path));
        }
        this.addNodeChangeEventToList(path, null);
        this.commit();
    }

    /**
     * Imports a plain zip of files under parent. Each entry becomes an object at the same relative
     * path, with any missing directories created. Existing objects are updated; system elements
     * are skipped unless the user is root. After all entries are written and committed, every
     * stored object gets a new version.
     */
    public void importZip(final IBISNode parent, final InputStream importFile, final boolean anonymous) throws RepositoryException, IOException {
        TRACER.debug("importZip");
        if (!parent.isDirectory() && !parent.isUser() && !parent.isGroup() && !parent.isGlobal()) {
            throw new AccessDeniedException("Node is not Directory/User/Group/Global.");
        }
        this.checkWritable(parent);

        ZipFile zipFile;
        try {
            // The zip is read through a read-only file view of the input stream, with UTF-8 entry
            // names. Anything that cannot be opened as a zip is reported as
            // IllegalArgumentException.
            zipFile = new ZipFile(new StreamReadOnlyFile(importFile), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            TRACER.debug(ex);
            throw new IllegalArgumentException("Illegal file format.");
        }
        try {
            List<IBISNode> storedObjects = new ArrayList<>();
            String parentPath = parent.getIBISPath();
            TRACER.debug("Import root path: " + parentPath);

            for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements(); ) { // for all entries
                ZipEntry entry = en.nextElement();
                TRACER.debug("Zip entry: " + entry.getName());
                Path path = new Path("/" + entry.getName());
                // Only the last segment of the entry name is checked. An entry whose file name has
                // a forbidden character is skipped with a warning.
                if (IBISRegExp.match("/[^-_+a-zA-Z0-9öäüßÄÜÖ\\. ]/i", path.getName())) {
                    TRACER.warn("Skipping file, because of illegal naming. " + entry.getName());
                    continue;
                }
                IBISNode directory = parent;
                if (entry.isDirectory()) {
                    this.createDirectories(parent, path.toString());
                    continue;
                }
                if (path.getParent() != null) {
                    directory = this.createDirectories(parent, path.getParent().toString());
                }

                RepositoryFile newRepositoryFile = new RepositoryFile();
                newRepositoryFile.setName(path.getName());
                newRepositoryFile.setContentType(IBISContentType.newInstance(path.getName()).toString());
                newRepositoryFile.setAnonymousReadable(anonymous);
                IBISNode object = directory.getIBISChildByName(path.getName());
                // Events are off only while the object is created, and the immediate commit stores
                // it before the upload. The upload still queues its own modification event and
                // audit entry.
                if (object == null) {
                    this.disableClientEvents();
                    this.disableAuditEvents();
                    object = this.createObject(directory, newRepositoryFile);
                    this.enableClientEvents();
                    this.enableAuditEvents();
                    this.commit();
                } else {
                    if (!"root".equals(this.sess.getUserID()) && object.isSystemElement()) {
                        TRACER.debug("Node is system element, skipping it from import.");
                        continue;
                    }
                    this.updateObject(object, newRepositoryFile);
                }
                this.uploadData(object, zipFile.getInputStream(entry));
                storedObjects.add(object);
            }
            this.commit();

            // Versions are created only after every entry has been written, so a failure part way
            // leaves unversioned changes rather than half-versioned ones.
            for (IBISNode node : storedObjects) {
                if (!node.isObject()) {
                    continue;
                }
                this.commitNewVersion(node);
            }
            TRACER.debug("importZip finished");
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    // best-effort, nothing to do
                }
            }
        }
    }

    public Map<String, String> importElement(final IBISNode parent, final File importFile, final boolean isDeployment, final String tagName) throws
        RepositoryException, IOException, VelnonexException {
        return this.importElement(null, parent, importFile, isDeployment, tagName, false);
    }

    /**
     * ZipFile needs random access, so the stream is first copied to a temporary file from the
     * handler's factory, which is destroyed afterwards even if the import fails.
     */
    public Map<String, String> importElement(final IBISNode parent, final InputStream importFile, final boolean isDeployment, final String tagName) throws
        RepositoryException, IOException, VelnonexException {
        File file = null;
        try {
            file = this.repositoryHandler.getTmpFileFactory().makeObject();
            IBISPluginStreamUtils.readStream(importFile, new FileOutputStream(file), true);
            return this.importElement(null, parent, file, isDeployment, tagName, false);
        } finally {
            this.repositoryHandler.getTmpFileFactory().destroyObject(file);
        }
    }

    /**
     * Imports an export archive. The zip comment is the export version: empty means the old format
     * (importElement50), and a comment containing "backup" means a full restore. Anything else is
     * imported inside an XA transaction. Each object is an "<name>.xml" metadata entry with an
     * optional "<name>.dat" content entry. The returned map relates imported UUIDs and paths to
     * the local ones that replaced them.
     */
    public Map<String, String> importElement(final WizardProtocol report, final IBISNode parent, final File importFile, final boolean isDeployment, final String tagName, final boolean importWithDeploy) throws
        RepositoryException, IOException, VelnonexException {
        if (TRACER.isDebugEnabled()) TRACER.debug("importElement parent=" + parent.getIBISInternalPath());
        this.checkWritable(parent);

        ZipFile zipFile = null;
        XAResource xaResource = null;
        Xid xid = null;
        boolean xaOpen = false;
        try {
            try {
                zipFile = new ZipFile(new DefaultReadOnlyFile(importFile), StandardCharsets.UTF_8);
            } catch (Exception ex) {
                TRACER.debug(ex);
                throw new IllegalArgumentException("Illegal file format.");
            }

            String exportVersion = zipFile.getComment();

            if (TRACER.isDebugEnabled()) TRACER.debug("Incoming version of export: " + exportVersion);

            if (!StringUtil.isSet(exportVersion)) {
                // old style (compatible 5.0)
                if (TRACER.isDebugEnabled()) TRACER.debug("Import style 5.0");
                return this.importElement50(zipFile, parent, isDeployment);
            } else if (exportVersion.contains("backup")) {
                // The zip is closed before the restore reads the same file; the finally block
                // closes it again and ignores any error.
                zipFile.close();
                IBISWorkspaceRestore restore = new IBISWorkspaceRestore(this);
                restore.restoreRepository(importFile, false);
                return new HashMap<>(0);
            }

            // Entries are placed under the parent's working root, not under the parent itself, so
            // the archive's owner-relative paths land inside the importing owner's tree.
            IBISNode importParentDirectory = parent.getIBISWorkingRoot();
            if (TRACER.isDebugEnabled()) TRACER.debug("Import root path " + importParentDirectory.getIBISInternalPath());
            // start transactional import
            xid = this.createTransactionIdentifier();
            // Flag 0 begins a new transaction branch. xaOpen tells the finally block to end with
            // TMFAIL and roll back if anything throws before the final commit; the commits made
            // during the import are part of this transaction.
            xaResource = this.sess.getXAResource();
            try {
                xaResource.start(xid, 0);
                xaOpen = true;
            } catch (XAException xae) {
                throw new VelnonexException(xae.toString());
            }

            Map<IBISNode, WizardProtocolRepositoryResult> repositoryResultsForNodes = new HashMap<>();
            Map<String, String> migrationMap = new HashMap<>();
            List<IBISNode> importedNodes = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements(); ) { // for all entries
                IBISNode tmpImportParentDirectory = importParentDirectory;
                ZipEntry entry = en.nextElement();
                // Only metadata entries and directories drive the loop; .dat entries are read on
                // demand by name.
                if (!entry.getName().endsWith(".xml") && !entry.isDirectory()) {
                    continue;
                }
                if (TRACER.isDebugEnabled()) TRACER.debug("Processing: " + entry.getName());

                Path targetPath;
                // Directory names end in "/" and metadata names in ".xml", so one or four
                // characters are cut off. Example: "Root/alice/dir/x.xsl.xml" gives
                // "Root/alice/dir/x.xsl".
                if (entry.isDirectory()) {
                    targetPath = Path.valueOf(entry.getName().substring(0, entry.getName().length() - 1));
                } else {
                    targetPath = Path.valueOf(entry.getName().substring(0, entry.getName().length() - 4));
                }

                Path rootPath = targetPath.getRoot();
                // Entries that come from a Global tree are imported under this server's Global
                // node, whatever parent was chosen.
                if (IBISWorkspaceHandler.GLOBAL.equals(rootPath.getName())) {
                    rootPath.getChild().detach();
                    tmpImportParentDirectory = this.getGlobalNode();
                    if (TRACER.isDebugEnabled()) TRACER.debug("Change import root path for this file to Global/");
                } else {
                    rootPath.getChild().getChild().detach();
                }

                // targetPath is now the correct relative path - so
                // continue processing
                if (TRACER.isDebugEnabled()) TRACER.debug("Relative path: " + targetPath.toString());

                // "Branch#" is seven characters, so "Branch#dev" gives the branch name "dev".
                // Branch entries are never imported, and the name is only logged.
                if (targetPath.getRoot().getName().startsWith("Branch#")) {
                    String branchName = targetPath.getRoot().getName().substring(7, targetPath.getRoot().getName().length());
                    if (TRACER.isDebugEnabled()) TRACER.debug("Import node has branch set ('" + branchName + "') - skipping from import.");
                    continue;
                }
                IBISNode importNodeParent;
                if (entry.isDirectory()) {
                    if (TRACER.isDebugEnabled()) TRACER.debug("Creating directories...");
                    this.createDirectories(tmpImportParentDirectory, targetPath.toString());
                    continue;
                } else {
                    if (!targetPath.isRoot()) {
                        importNodeParent = this.createDirectories(tmpImportParentDirectory, targetPath.getParent().toString());
                    } else {
                        importNodeParent = tmpImportParentDirectory;
                    }
                }
                if (TRACER.isDebugEnabled()) TRACER.debug("Parent node for object import: " + importNodeParent.getIBISInternalPath());

                if (importNodeParent.isSystemElement() && !"root".equals(this.sess.getUserID())) {
                    TRACER.info("Node is system element, skipping from import. " + importNodeParent);
                    continue;
                }

                // The metadata XML is turned back into its RepositoryObject subclass. A missing
                // UUID is replaced by a fresh guid.
                RepositoryObject importObject = (RepositoryObject) PropertyHelper.fromElement(XmlUtil.getDocument(zipFile.getInputStream(entry)).getRootElement());
                String importUUID = importObject.getUUID() == null ? Misc.guid() : importObject.getUUID();

                IBISNode importObjectNode = importNodeParent.getIBISChildByName(importObject.getName());
                WorkflowData workflowData = null;
                boolean overWrite = false;
                boolean createNew = false;
                // An existing ordinary object is overwritten. An existing .unittest object is
                // overwritten only when the archive's workflow refers to a test case with a
                // matching name. With no workflow data, a new unit-test object is created beside
                // it instead.
                if (importObjectNode != null) {
                    // Case 1: unit test file
                    if (importObject.getName().endsWith(IBISWorkspaceHandler.UNITTEST_SUFFIX)) {
                        // Check whether the unit test is imported with the workflow (update existing unit test file) or not
                        workflowData = this.getWorkflowDataFromUnitTest(zipFile, entry);
                        if (workflowData != null) {
                            List<String> list = workflowData.getTestCases();
                            for (String unitTestCase : list) {
                                List<IBISNode> testCaseNodes = this.findNodesByUUID(unitTestCase);
                                IBISNode repositotyNode = testCaseNodes.isEmpty() ? null : testCaseNodes.get(0);
                                if (repositotyNode != null) {
                                    String workflowUnitTestCaseName = repositotyNode.getIBISName();
                                    String nametocompare = workflowUnitTestCaseName;
                                    // A test case name with an "-UT" number is reduced to its
                                    // base: "calc-UT2.unittest" becomes "calc.unittest", which is
                                    // then compared with the imported name.
                                    if (workflowUnitTestCaseName.indexOf("-UT") != -1) {
                                        nametocompare = workflowUnitTestCaseName.substring(0, workflowUnitTestCaseName.indexOf("-UT")) + IBISWorkspaceHandler.UNITTEST_SUFFIX;
                                    }
                                    if (StringUtil.isSet(workflowUnitTestCaseName) && nametocompare.equals(importObject.getName())) {
                                        overWrite = true;
                                    }
                                }
                            }
                        } else {
                            // Case 2: unit test file without workflow. Create a new unit test file
                            createNew = true;
                        }
                    } else { //  Other files
                        overWrite = true;
                    }
                    if (overWrite) {
                        if (TRACER.isDebugEnabled()) TRACER.debug("Node at this path exists.");
                        if (!importObjectNode.isObject()) {
                            throw new VelnonexException("Unable to import. Node cannot be updated: " + importObjectNode.getIBISInternalPath());
                        }
                        if (!"root".equals(this.sess.getUserID()) && importObjectNode.isSystemElement()) {
                            TRACER.debug("Node is system element, skipping from import.");
                            continue;
                        }
                        // When the local object at this path has a different UUID, the pair is
                        // recorded so references to the imported UUID can be rewritten later.
                        String localUUID = importObjectNode.getIBISUUID();
                        if (!importUUID.equals(localUUID)) {
                            // UUID clash - remember for migrations fix
                            migrationMap.put(importUUID, localUUID);
                        }
                        this.updateObject(importObjectNode, importObject);
                        addProtocolResult(report, WizardProtocolRepositoryResult.DescriptionType.MODIFIED, repositoryResultsForNodes, importObject, importObjectNode);
                    }
                }
                // With no object at the path, an object with the same UUID is first looked for in
                // the Attic of the target's owner. If found, it is moved back and updated, so its
                // history survives. Otherwise a new object is created with events off. It takes
                // the imported UUID unless that UUID already belongs to another node, in which
                // case the mapping is recorded instead.
                if (importObjectNode == null || createNew) {
                    if (TRACER.isDebugEnabled()) TRACER.debug("Node at this path does NOT exist.");

                    // node at this path does NOT exist - check if UUID exists in repository
                    boolean nodeImported = false;
                    try {
                        String searchPath = this.buildNodeXPath(importNodeParent.getIBISAttic().getIBISPath()) + "//ibis:Object[@ibis:uuid='" + escapeXPathLiteral(importUUID) + "']";
                        importObjectNode = this.findNodeByXPath(searchPath);

                        // Moved out of the Attic under its JCR name ibis:Object; the visible name
                        // comes from updateObject right after.
                        this.sess.move(importObjectNode.getPath(), importNodeParent.getPath() + "/ibis:Object");
                        // need to commit now, the node must exist in persistent store as next round we need it to exist
                        // (the imported object may refer to it)
                        this.commit();

                        this.updateObject(importObjectNode, importObject);
                        addProtocolResult(report, WizardProtocolRepositoryResult.DescriptionType.MODIFIED, repositoryResultsForNodes, importObject, importObjectNode);
                        nodeImported = true;
                    } catch (PathNotFoundException e) {
                        // node not found
                    }
                    if (!nodeImported) {
                        // could not find node by UUID
                        this.disableClientEvents();
                        this.disableAuditEvents();
                        importObjectNode = this.createObject(importNodeParent, importObject);
                        this.enableClientEvents();
                        this.enableAuditEvents();
                        try {
                            // A hit means the imported UUID is already taken by another node, so
                            // the new node keeps its generated UUID and the mapping is recorded.
                            this.findNodeByXPath("//ibis:Object[@ibis:uuid='" + escapeXPathLiteral(importUUID) + "']");
                            migrationMap.put(importUUID, importObjectNode.getIBISUUID());
                        } catch (PathNotFoundException ex) {
                            if (TRACER.isDebugEnabled()) TRACER.debug("Force UUID change: " + importUUID);
                            importObjectNode.forceIBISUUID(importUUID);
                        } catch (AccessDeniedException ex) {
                            migrationMap.put(importUUID, importObjectNode.getIBISUUID());
                        }
                        // need to commit now, the node must exist in persistent store as next round we need it to exist
                        // (the imported object may refer to it)
                        this.commit();
                        addProtocolResult(report, WizardProtocolRepositoryResult.DescriptionType.CREATED, repositoryResultsForNodes, importObject, importObjectNode);
                    }
                }
                InputStream is = null;
                try {
                    // look for the content file belonging to this entry
                    is = zipFile.getInputStream(entry.getName().substring(0, entry.getName().length() - 4) + ".dat");
                    // A metadata entry without a .dat entry leaves the object's content as it is.
                    if (is != null) {
                        if (TRACER.isDebugEnabled()) TRACER.debug("Found data.");
                        // XSD content has its include references adjusted through RepositoryUtils
                        // before it is stored.
                        if (importObjectNode.getIBISPath().endsWith(".xsd")) {
                            is = RepositoryUtils.modifyRepositoryReferenceHavingIncludes(importObject, importObjectNode, is);
                        }
                        this.uploadData(importObjectNode, is);
                    }
                } finally {
                    IBISPluginStreamUtils.close(is);
                }
                // Tag name, version comment and exported version are kept on the node for the
                // versioning and tagging passes below.
                importObjectNode.setIBISTagName(importObject.getTagName());
                importObjectNode.setIBISVersionComment(importObject.getVersionComment());
                importObjectNode.setLastDeployedVersion(importObject.getVersion());
                importedNodes.add(importObjectNode);
                // When the owner's path differs from the exported object path, the pair is
                // recorded as a path migration.
                if (!importObjectNode.getIBISOwner().getIBISInternalPath().equals(importObject.getPath())) {
                    migrationMap.put(importObject.getPath(), importObjectNode.getIBISInternalPath());
                }
            }

            // commit and modify migrations
            this.commit();
            // References are rewritten only after every object exists, and a second commit runs
            // only when something changed.
            if (this.migrateRepositoryReferencesInImportedNodes(importedNodes, migrationMap, tagName)) {
                this.commit();
            }

            // commit versions, which also publishes the client events; this is
            // done as last step to prevent inconsistencies between the version
            // and the content of the nodes, in case anything goes wrong after
            // it.
            for (IBISNode node : importedNodes) {
                // A deployment with at least four "|" parts in its comment gets a readable version
                // comment. Example: "Initial|bob|PROD|D" yields the deploy prefix, then "Initial",
                // "Deploying User:bob", "Server:PROD", the deployed version, the tag if any, and
                // "Export/Deployment:D", one per line.
                if (isDeployment && !importWithDeploy) {
                    String tagNameText = node.getIBISTagName() != null ? "\nTag:" + node.getIBISTagName() : "";
                    List<String> deploymentInformation = StringUtil.explode("|", node.getIBISVersionComment());

                    if (deploymentInformation.size() >= 4) {
                        this.commitNewVersion(node, IBISWorkspaceHandler.DEFAULT_COMMIT_COMMENT_DEPLOY + deploymentInformation.get(0) + "\nDeploying User:" + deploymentInformation.get(1) + "\nServer:" + deploymentInformation.get(2) + "\nVersion:" + node.getLastDeployedVersion() + tagNameText + "\nExport/Deployment:" + deploymentInformation.get(3));
                    } else {
                        this.commitNewVersion(node, IBISWorkspaceHandler.DEFAULT_COMMIT_COMMENT_DEPLOY + node.getIBISVersionComment());

                    }
                } else {
                    this.commitNewVersion(node, "DefaultCommitCommentImport@@@" + node.getIBISVersionComment());

                }
            }

            // add  tags - ignore errors for moving tags during the import (maybe the tag was removed)
            for (IBISNode node : importedNodes) {
                // Each object's exported tag is moved onto its newest version. Failures here do
                // not stop the import.
                if (node.getIBISTagName() == null) {
                    continue;
                }
                try {
                    this.addTag(node, node.getIBISTagName(), (Date) null);
                } catch (RepositoryException rex) {
                    TRACER.debug("Moving of tag failed; reason: " + rex.getMessage());
                }
            }

            // An explicit tag name is applied to every imported object; a failure here aborts the
            // import and rolls the transaction back.
            if (StringUtil.isSet(tagName)) {
                TRACER.debug("Tagging imported objects...");
                for (IBISNode node : importedNodes) {
                    this.addTag(node, tagName, (Date) null);
                }
            }

            // Protocol results are filled with objects read after versioning and tagging, so they
            // show the final state.
            attachRepositoryObjects(repositoryResultsForNodes);

            // end the transaction, actually
            // commit it
            try {
                // The branch is ended as successful and prepared. Commit runs only when prepare
                // returns XA_OK; under the XA standard, XA_RDONLY means there was nothing to
                // commit. Both ways close the transaction for the finally block.
                xaResource.end(xid, XAResource.TMSUCCESS);
                if (xaResource.prepare(xid) == XAResource.XA_OK) {
                    xaResource.commit(xid, false);
                }
                xaOpen = false;
            } catch (XAException xae) {
                throw new VelnonexException(xae.toString());
            }

            TRACER.debug("importElement finished");
            return migrationMap;
        } finally {
            if (xaOpen) {
                try {
                    xaResource.end(xid, XAResource.TMFAIL);
                } catch (XAException xae) {
                    TRACER.debug(xae);
                }
                try {
                    xaResource.rollback(xid);
                } catch (XAException xae) {
                    TRACER.debug(xae);
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    // best-effort, nothing to do
                }
            }
        }
    }

    /**
     * Reads the unit test's .dat entry as XML, takes the workflowName attribute of the document's
     * first child and asks the workflow engine for that workflow. Any failure, or a missing .dat
     * entry, gives null, which the caller treats as an import without a workflow.
     */
    private WorkflowData getWorkflowDataFromUnitTest(ZipFile zipFile, ZipEntry entry) {
        InputStream in = null;
        Document document = null;
        try {
            in = zipFile.getInputStream(entry.getName().substring(0, entry.getName().length() - 4) + ".dat");
            DocumentBuilder builder = XMLProcessorUtil.getDocumentBuilder(false);
            if (in != null) {
                document = builder.parse(new InputSource(new ByteArrayInputStream(in.readAllBytes())));
                return ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflowData(document.getFirstChild().getAttributes().getNamedItem("workflowName").getNodeValue());
            }
        } catch (Exception e) {
            TRACER.debug("Exception in getting workflow data ", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    TRACER.debug("Exception in closing input stream while fetching workflow data ", e);
                }
            }
        }
        TRACER.debug("Fetching unit test data from workflow failed ");
        return null;
    }

    /**
     * Builds a random transaction identifier. The 64-byte global ID and branch qualifier are the
     * largest sizes the XA standard allows.
     */
    private Xid createTransactionIdentifier() {
        SecureRandom random = new SecureRandom();
        random.setSeed(System.currentTimeMillis());
        final int formatId = random.nextInt();
        final byte[] globalTransactionId = new byte[64];
        random.nextBytes(globalTransactionId);
        final byte[] branchQualifier = new byte[64];
        random.nextBytes(branchQualifier);

        return new Xid() {

            @Override
            public int getFormatId() {
                return formatId;
            }

            @Override
            public byte[] getGlobalTransactionId() {
                return globalTransactionId;
            }

            @Override
            public byte[] getBranchQualifier() {
                return branchQualifier;
            }
        };
    }

    /**
     * Records a protocol line only when a report was requested. The node is also remembered so
     * attachRepositoryObjects can fill it in at the end.
     */
    private void addProtocolResult(final WizardProtocol report, final WizardProtocolRepositoryResult.DescriptionType descriptionType, final Map<IBISNode, WizardProtocolRepositoryResult> repositoryResultsForNodes, final RepositoryObject sourceRepositoryObject, final IBISNode targetIbisNode) throws RepositoryException {
        if (report != null) {
            WizardProtocolRepositoryResult result = createWizardProtocolRepositoryInfoResult(descriptionType, sourceRepositoryObject.getPath(), targetIbisNode);
            repositoryResultsForNodes.put(targetIbisNode, result);
            report.addResult(result);
        }
    }

    /**
     * Creates an INFO result naming the target owner and path, with the archive's source path as a
     * property.
     */
    private WizardProtocolRepositoryResult createWizardProtocolRepositoryInfoResult(final WizardProtocolRepositoryResult.DescriptionType descriptionType, final String repositoryObjectSourcePath, final IBISNode targetIbisNode) throws RepositoryException {
        WizardProtocolRepositoryResult result = new WizardProtocolRepositoryResult(WizardProtocolRepositoryResult.ResultType.INFO);
        result.setUser(targetIbisNode.getIBISOwner().getIBISName());
        result.setDescription(descriptionType, targetIbisNode.getIBISPath());
        result.setProperty("repositoryObjectSourcePath", repositoryObjectSourcePath);
        return result;
    }

    /**
     * Attaches the final object state to each result. Any repository failure aborts the whole
     * step.
     */
    private void attachRepositoryObjects(final Map<IBISNode, WizardProtocolRepositoryResult> repositoryResultsForNodes) throws VelnonexException {
        try {
            for (Map.Entry<IBISNode, WizardProtocolRepositoryResult> entry : repositoryResultsForNodes.entrySet()) {
                IBISNode ibisNode = entry.getKey();
                WizardProtocolRepositoryResult repositoryResult = entry.getValue();
                RepositoryObject repositoryObject = deserializeProperty(ibisNode);
                repositoryResult.setRepositoryObject(repositoryObject);
            }
        } catch (RepositoryException e) {
            throw new VelnonexException("attachRepositoryObjects: attaching repository objects failed!", e);
        }
    }

    /**
     * Splits the mixed migration map in two: keys starting with "/" are paths and the rest are
     * UUIDs. Pairs that map to themselves are dropped. Example: {"abc"→"def",
     * "/Root/alice/x"→"/Root/bob/x"} gives one UUID change and one path change. An empty map
     * returns false at once.
     */
    private boolean migrateRepositoryReferencesInImportedNodes(final List<IBISNode> importedNodes, final Map<String, String> changedPathsAndUUIDsMap, String tagName) throws RepositoryException {
        if (changedPathsAndUUIDsMap.isEmpty()) {
            return false;
        }

        Map<String, String> changedPathsMap = new HashMap<>();
        Map<String, String> changedUUIDsMap = new HashMap<>();
        for (Map.Entry<String, String> entry : changedPathsAndUUIDsMap.entrySet()) {
            if (entry.getKey().equals(entry.getValue())) {
                continue;
            }
            if (entry.getKey().startsWith(IBISWorkspaceHandler.PATHDELIMITER)) {
                changedPathsMap.put(entry.getKey(), entry.getValue());
            } else {
                changedUUIDsMap.put(entry.getKey(), entry.getValue());
            }
        }

        return this.migrateRepositoryReferencesInImportedNodes(importedNodes, changedPathsMap, changedUUIDsMap, tagName);
    }

    /**
     * Asks a reference finder built for each node (and tag) to rewrite old paths and UUIDs. Nodes
     * for which no finder is created are left alone. Returns true if any node changed.
     */
    public boolean migrateRepositoryReferencesInImportedNodes(final List<IBISNode> importedNodes, final Map<String, String> changedPathsMap, final Map<String, String> changedUUIDsMap, String tagName) throws
        RepositoryException {
        boolean changed = false;
        for (IBISNode importedNode : importedNodes) {
            // fix references
            TRACER.debug("migrating references in node " + importedNode.getIBISPath());
            BaseInsideRepositoryObjectFinder finder = BaseInsideRepositoryObjectFinder.createRepositoryReferenceFinder(importedNode, tagName);
            if (finder != null) {
                changed |= finder.migrateReferences(changedPathsMap, changedUUIDsMap);
            }
        }

        return changed;
    }

    /**
     * Imports the old archive format, which has no zip comment and no transaction. Entry names are
     * walked segment by segment from parent, and each logical path is mapped to its node. A
     * deployment must target an owner or Global node. A normal import may also target a directory.
     * Objects are versioned only after everything has been written and committed.
     */
    private Map<String, String> importElement50(final ZipFile zipFile, final IBISNode parent, final boolean isDeployment) throws IOException, RepositoryException, VelnonexException {
        if (!isDeployment) {
            TRACER.debug("Import elements");
            if (!parent.isDirectory() && !parent.isUser() && !parent.isGroup() && !parent.isGlobal()) {
                throw new AccessDeniedException("Node is not Directory/User/Group/Global.");
            }
        } else {
            TRACER.debug("Deploy archive");
            if (!parent.isUser() && !parent.isGroup() && !parent.isGlobal()) {
                throw new AccessDeniedException("Node is not Global/User/Group.");
            }
        }
        Map<String, String> uuidMap = new HashMap<>();

        Map<String, IBISNode> pathMapping = new HashMap<>();
        String parentPath = parent.getIBISPath();
        if (TRACER.isDebugEnabled()) TRACER.debug("Import root path: " + parentPath);
        for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements(); ) {
            ZipEntry entry = en.nextElement();
            if (TRACER.isDebugEnabled()) TRACER.debug("Zip entry: " + entry.getName());
            List<String> pathElements = StringUtil.explode(IBISWorkspaceHandler.PATHDELIMITER, entry.getName());
            String currentPath = parentPath;
            // The parent is mapped for every entry, so each walk starts from the import parent.
            pathMapping.put(currentPath, parent);
            for (int i = 0, size = pathElements.size(); i < size; i++) {
                String pathElement = pathElements.get(i);
                // A leading segment equal to the parent's own name is skipped, so archives that
                // include their top folder land directly in parent.
                if (i == 0 && parent.getIBISName().equals(pathElement)) {
                    continue;
                }
                if (i == size - 1) {
                    if ("".equals(pathElement) || entry.isDirectory()) {
                        continue;
                    }
                    if (!pathElement.endsWith(".xml")) {
                        continue;
                    }
                    if (TRACER.isDebugEnabled()) TRACER.debug("Found RepositoryObject " + pathElement);

                    IBISNode importNodeParent = pathMapping.get(currentPath);

                    // The ".xml" suffix is cut off the name. Example: current path /Root/alice/dir
                    // plus "x.xsl.xml" gives /Root/alice/dir/x.xsl.
                    currentPath += IBISWorkspaceHandler.PATHDELIMITER + pathElement.substring(0, pathElement.lastIndexOf(".xml"));
                    RepositoryObject importObject = (RepositoryObject) PropertyHelper.fromElement(XmlUtil.getDocument(zipFile.getInputStream(entry)).getRootElement());

                    String originalUUID = importObject.getUUID() == null ? Misc.guid() : importObject.getUUID();
                    String importUUID = originalUUID;

                    if (importNodeParent.isSystemElement() && !"root".equals(this.sess.getUserID())) {
                        TRACER.debug("Node is system element, skipping from import.");
                        continue;
                    }

                    IBISNode importObjectNode = importNodeParent.getIBISChildByName(importObject.getName());
                    if (importObjectNode != null) {
                        if (TRACER.isDebugEnabled()) TRACER.debug("Node at this path exists.");
                        if (!importObjectNode.isObject()) {
                            throw new VelnonexException("Unable to import. Node cannot be updated: " + importObjectNode.getIBISInternalPath());
                        }
                        String localUUID = importObjectNode.getIBISUUID();
                        if (!importUUID.equals(localUUID)) {
                            // UUID clash - remember for migrations fix
                            uuidMap.put(importUUID, localUUID);
                        }
                        this.updateObject(importObjectNode, importObject);
                    } else {
                        if (TRACER.isDebugEnabled()) TRACER.debug("Node at this path does NOT exist.");

                        // node at this path does NOT exist - check if UUID exists in repository
                        boolean nodeImported = false;
                        try {
                            // As in the current format, an object with a matching UUID in the
                            // owner's Attic is reused instead of creating a new one.
                            String searchPath = this.buildNodeXPath(importNodeParent.getIBISAttic().getIBISPath()) + "//ibis:Object[@ibis:uuid='" + escapeXPathLiteral(importUUID) + "']";
                            importObjectNode = this.findNodeByXPath(searchPath);

                            this.sess.move(importObjectNode.getPath(), importNodeParent.getPath() + "/ibis:Object");
                            this.updateObject(importObjectNode, importObject);
                            nodeImported = true;
                        } catch (PathNotFoundException e) {
                            // node not found
                        }
                        if (!nodeImported) {
                            // could not find node by UUID
                            this.disableClientEvents();
                            this.disableAuditEvents();
                            importObjectNode = this.createObject(importNodeParent, importObject);
                            this.enableClientEvents();
                            this.enableAuditEvents();
                            try {
                                this.findNodeByXPath("//ibis:Object[@ibis:uuid='" + escapeXPathLiteral(importUUID) + "']");
                                uuidMap.put(importUUID, importObjectNode.getIBISUUID());
                            } catch (PathNotFoundException ex) {
                                if (TRACER.isDebugEnabled()) TRACER.debug("Force UUID change: " + importUUID);
                                importObjectNode.forceIBISUUID(importUUID);
                            } catch (AccessDeniedException ex) {
                                uuidMap.put(importUUID, importObjectNode.getIBISUUID());
                            }
                            this.commit();
                        }
                    }
                    InputStream is = null;
                    try {
                        is = zipFile.getInputStream(entry.getName().substring(0, entry.getName().length() - 4) + ".dat");
                        if (is != null) {
                            if (TRACER.isDebugEnabled()) TRACER.debug("Found data.");
                            this.uploadData(importObjectNode, is);
                        }
                    } finally {
                        IBISPluginStreamUtils.close(is);
                    }
                    pathMapping.put(currentPath, importObjectNode);
                    TRACER.debug("Imported object " + currentPath);

                } else {
                    IBISNode parentNode = pathMapping.get(currentPath);

                    currentPath += IBISWorkspaceHandler.PATHDELIMITER + pathElement;
                    TRACER.debug("Current path: " + currentPath);

                    String dirName = pathElement;
                    IBISNode pathElementNode = parentNode.getIBISChildByName(dirName);
                    if (pathElementNode == null) {
                        pathElementNode = pathMapping.get(currentPath);
                    } else if (pathElementNode.isObject() || pathElementNode.isAttic()) {
                        String newName = dirName + ".1";
                        while (true) {
                            IBISNode exNode = parentNode.getIBISChildByName(newName);
                            if (exNode != null && (exNode.isObject() || exNode.isAttic())) {
                                newName += ".1";
                            } else {
                                break;
                            }
                        }
                        dirName = newName;
                    }

                    if (pathElementNode == null) {
                        TRACER.debug("Directory does not exist, creating directory " + dirName);
                        pathElementNode = this.createDirectory(parentNode, dirName);
                    }
                    TRACER.debug("Add directory to path mapping.");
                    pathMapping.put(currentPath, pathElementNode);
                }
            }
        }
        this.commit();

        // Only object entries of the map are versioned; directories and the parent itself are
        // skipped.
        for (IBISNode node : pathMapping.values()) {
            if (!node.isObject()) {
                continue;
            }
            if (isDeployment) {
                this.commitNewVersion(node, IBISWorkspaceHandler.DEFAULT_COMMIT_COMMENT_DEPLOY + node.getIBISVersionComment());
            } else {
                this.commitNewVersion(node, "DefaultCommitCommentImport@@@" + node.getIBISVersionComment());
            }
        }
        TRACER.debug("importElement finished");
        return uuidMap;
    }

    /**
     * Writes the given nodes, at the given tag, into a new zip in the controller's temporary
     * directory and returns that file. The file gets a random name and is deleted when the JVM
     * exits. The stream is always closed, and any failure other than a repository one is wrapped
     * in RuntimeException.
     */
    public File exportElement(final Collection<IBISNode> nodes, final String tagName) throws RepositoryException {
        TRACER.debug("Export elements " + nodes.size());

        OutputStream os = null;
        try {
            File exportFile = new File(IBISController.getIBISTempDirectory(), Misc.guid() + ".repository.export.zip");
            exportFile.deleteOnExit();
            os = new ExportOutputStream(new FileOutputStream(exportFile));

            for (IBISNode node : nodes) {
                ((ExportOutputStream) os).write(node, tagName);
            }

            return exportFile;

        } catch (RepositoryException ex) {
            throw ex;

        } catch (Exception ex) {
            throw new RuntimeException(ex);

        } finally {
            IBISPluginStreamUtils.close(os);
        }
    }

    /**
     * Closing the backup stream finishes its archive but, through the NonClosingOutputStream
     * wrapper, leaves the caller's stream open.
     */
    public void backupElement(final List<IBISNode> nodes, final OutputStream os) throws IOException, RepositoryException, VelnonexException {
        NonClosingOutputStream nos = new NonClosingOutputStream(os);
        try (BackupOutputStream eos = new BackupOutputStream(nos)) {
            for (IBISNode node : nodes) {
                eos.write(node);
            }
        }
    }

    /**
     * Tar headers need the size before the data, so the backup is first written to a temporary
     * file, whose length becomes the entry size. The temporary file is deleted in every case.
     */
    public void backupElementTar(final List<IBISNode> nodes, final TarArchiveOutputStream os, final String tarEntryName) throws IOException, RepositoryException, VelnonexException {
        File tempFile = new File(IBISBackup.getBackupTmpDir().getCanonicalPath(), Misc.guid());
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            try (final BackupOutputStream eos = new BackupOutputStream(fos)) {
                for (IBISNode node : nodes) {
                    eos.write(node);
                }
            }
            TarArchiveEntry tarEntry = new TarArchiveEntry(tarEntryName);
            tarEntry.setSize(tempFile.length());
            os.putArchiveEntry(tarEntry);
            IBISPluginStreamUtils.readStream(new FileInputStream(tempFile), os);
            os.closeArchiveEntry();
        } finally {
            FileUtil.delete(tempFile);
        }
    }

    /**
     * One audit record waiting for commit(): an operation key and the logical path (or a
     * "(new)/(old)" pair for renames).
     */
    private static class AuditLogEntry {

        private String operationKey;
        private String ibisPath;

        public AuditLogEntry(final String operationKey, final String ibisPath) {
            this.operationKey = operationKey;
            this.ibisPath = ibisPath;
        }

        public String getIbisPath() {
            return this.ibisPath;
        }

        public String getOperationKey() {
            return this.operationKey;
        }
    }

    /**
     * Builds the small XML payload of a repository client event: one element named after the item
     * kind, with one attribute per non-null value. Example: kind "Directory" with path
     * "/Root/alice/a" gives an element Directory with path="/Root/alice/a". Attribute order
     * follows the HashMap, so it is not fixed.
     */
    private static class AdditionEventData {

        private static final XMLOutputFactory outputFactory = new WstxOutputFactory();

        private String name;
        private Map<String, String> attributes;

        public AdditionEventData(final String rootElementName) {
            this.name = rootElementName;
            this.attributes = new HashMap<>(2);
        }

        /**
         * Null values are dropped, so callers can pass optional data without checking it first.
         */
        public void addAttribute(final String name, final String value) {
            if (value == null) {
                return;
            }
            this.attributes.put(name, value);
        }

        public void addAttribute(final String name, final boolean value) {
            this.addAttribute(name, String.valueOf(value));
        }

        /**
         * A write error is rethrown unchecked, so an event that cannot be serialized stops the
         * operation that queues it.
         */
        @Override
        public String toString() {
            try {
                StringWriter writer = new StringWriter();
                XMLStreamWriter xmlWriter = AdditionEventData.outputFactory.createXMLStreamWriter(writer);

                xmlWriter.writeStartDocument("UTF-8", "1.0");
                xmlWriter.writeStartElement(this.name);
                for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
                    xmlWriter.writeAttribute(entry.getKey(), entry.getValue());
                }
                xmlWriter.writeEndElement();
                xmlWriter.writeEndDocument();
                xmlWriter.flush();
                xmlWriter.close();

                return writer.toString();

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * This method takes the unit-test file name, which is already present in
     * the repository, and generates the unique name based on a naming
     * convention. The naming convention is: filename-UT&lt;number&gt;.unittest.
     * The number is increased by 1 until the parent node doesn't have a child node
     * with that name.
     */
    private String generateUniqueTestNameForPath(String oldName, IBISNode parentNode) throws RepositoryException {
        if (TRACER.isDebugEnabled()) TRACER.debug("generateUniqueTestNameForPath(oldName=" + oldName);
        String newName = "";
        String temp;
        String filenameNew;
        String filename;
        int count = 1;
        // Worked example: for "calc.unittest" when "calc-UT1.unittest" exists, the first guess is
        // taken, so the number parsed from it (1) is raised to give "calc-UT2.unittest". The loop
        // repeats while that name is also taken. Each pass starts again from the base name, with
        // count set just past the last taken number.
        do {
            filename = oldName.replace(IBISWorkspaceHandler.UNITTEST_SUFFIX, "");
            newName = filename + "-UT" + count + IBISWorkspaceHandler.UNITTEST_SUFFIX;
            if (parentNode.getIBISChildByName(newName) != null) {
                temp = newName.replace(IBISWorkspaceHandler.UNITTEST_SUFFIX, "");
                count = Integer.parseInt(temp.substring(temp.lastIndexOf("-UT") + 3));
                filenameNew = newName.replace("-UT" + count, "-UT" + (count + 1));
                count = count + 1;
                newName = filenameNew;
            }
        } while (parentNode.getIBISChildByName(newName) != null);
        return newName;
    }

    /**
     * Replaces the prefix used for the object type of server-side tag records.
     */
    public void setRepositoryTag(String repositoryTag) {
        this.repositoryTag = repositoryTag;
    }

    /**
     * Called after each saved update. By default it asks the event worker thread to collect events
     * at once; subclasses may override it.
     */
    protected void afterRepositoryObjectUpdated(RepositoryObject repObj) {
        IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

    /**
     * Saves through GenericRepositoryAccess rather than through this session, then reloads the
     * object by UUID as the current user and passes it to the hook. A failure is logged and shown
     * through IBISMessage, not thrown, so the caller carries on.
     */
    private void updateRepositoryObject(RepositoryObject repObj, final InputStream inputStreamRepositoryObject, String comment) {
        RepositoryObject updatedRepObj = null;
        try {
            GenericRepositoryAccess.getInstance().saveRepositoryObject(repObj, inputStreamRepositoryObject, comment);
            updatedRepObj = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getRepositoryObject(repObj.getUUID());
            this.afterRepositoryObjectUpdated(updatedRepObj);
        } catch (VelnonexException e) {
            TRACER.error("updateRepositoryObject()", e);
            IBISMessage.getInstance().showError(e);
        }
    }
}
