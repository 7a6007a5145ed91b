/*
 * Static helpers that classify repository tree nodes by their class and by the nearest
 * structure-level node (root, global, user or group) on their path, and that build TagLists for
 * those nodes. Most path checks start from getParentStructureLevelNode, and the user and group
 * checks then compare that node's name with the CurrentUser values. Tag lists for user and group
 * nodes come from the ServerTaglists singleton, which is asked to download from the server when it
 * has no entry yet. getTaglistFromRepositoryObjects instead reads tags from every version of each
 * object through a RepositoryClient. The list overloads of the is-checks answer true when any node
 * matches, whereas hasWritableRights needs every node to match.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

public final class RepositoryTreeUtil {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryTreeUtil.class);

    /**
     * Scans the node's path from the node itself (last index) toward the root and returns the
     * first root, global, user or group node it meets, so a structure-level node returns itself.
     * For a directory under a user node under the root, the user node is returned, not the root.
     * Null gives null, and a path with no structure-level node gives the node itself. Every path
     * component is cast, so each must be a RepositoryTreeNode.
     */
    public static RepositoryTreeNode getParentStructureLevelNode(RepositoryTreeNode node) {
        if (node == null) {
            return null;
        }
        final TreePath path = new TreePath(node.getPath());
        final int pathCount = path.getPathCount();
        for (int i = pathCount - 1; i >= 0; i--) {
            final RepositoryTreeNode pathComponent = (RepositoryTreeNode) path.getPathComponent(i);
            if (isRootNode(pathComponent) || isGlobalNode(pathComponent) || isUserNode(pathComponent)
                    || isGroupNode(pathComponent)) {
                return pathComponent;
            }
        }
        return node;
    }

    /**
     * Never returns null. A node whose structure level is not a user or group node, including
     * global and root, gets a new empty TagList. For user and group nodes the list is looked up by
     * the node's name; on a miss one download is tried and the lookup repeated, a failure is only
     * traced as a warning, and a list that is still missing falls back to an empty one.
     */
    public static TagList getTaglist(RepositoryTreeNode node) {
        TagList tagList = new TagList();
        final RepositoryTreeNode repositoryNode = getParentStructureLevelNode(node);

        if (null != repositoryNode) {
            if (isUserNode(repositoryNode) || isGroupNode(repositoryNode)) {
                tagList = ServerTaglists.getInstance().getTaglist(repositoryNode.getName());
                if (tagList == null) {
                    // Download Taglist
                    try {
                        ServerTaglists.getInstance().downloadFromServer(repositoryNode.getName());
                        tagList = ServerTaglists.getInstance().getTaglist(repositoryNode.getName());
                    } catch (final Exception ex) {
                        Tracer.warn(ex);
                    }
                    if (tagList == null)
                        tagList = new TagList();
                }
            }
            return tagList;
        }

        return tagList;
    }

    /**
     * Tag names accumulate across the nodes, but descriptions, release states and the active tag
     * name are set anew on each pass, so the last node's values win. An empty list gives an empty
     * TagList.
     */
    public static TagList getTaglist(List<RepositoryTreeNode> nodes) {
        TagList tagList = new TagList();

        for (final RepositoryTreeNode node : nodes) {
            TagList list = getTaglist(node);
            tagList.addTagNames(list.getTagNames());
            tagList.setTagDescriptions(list.getTagDescriptions());
            tagList.setTagReleaseStates(list.getTagReleaseStates());
            tagList.setActiveTagName(list.getActiveTagName());
        }

        return tagList;
    }

    /**
     * Keeps the descriptions and other attributes from the tree node's list but deletes each name
     * that appears on no version of the given objects.
     */
    public static TagList getTaglistWithAllAttrsFromRepositoryObjects(List<RepositoryObject> repositoryObjects,
            RepositoryTreeNode treeNode) {
        TagList tagList = getTaglistFromRepositoryObjects(repositoryObjects);
        // Only the copy is trimmed, so the deletions below do not reach the object returned by
        // getTaglist, which for user and group nodes comes from ServerTaglists.
        TagList tagListWithAllAttrs = DeepCopy.copy(getTaglist(treeNode));

        List<String> tagNameList = tagList.getTagNames();
        List<String> tagNameListWithAttrs = tagListWithAllAttrs.getTagNames();

        for (int i = 0; i < tagNameListWithAttrs.size(); i++) {
            if (!tagNameList.contains(tagNameListWithAttrs.get(i))) {
                tagListWithAllAttrs.deleteTagName(tagNameListWithAttrs.get(i));
            }
        }
        return tagListWithAllAttrs;
    }

    /**
     * Gives the same deep copy of the node's list, with no filtering by repository objects.
     */
    public static TagList getTaglistWithAllAttrsFromRepositoryObjects(RepositoryTreeNode treeNode) {
        return DeepCopy.copy(getTaglist(treeNode));
    }

    /**
     * Collects tag names from every version of every object, once per name. Order is lost through
     * the HashSet. An object whose version lookup throws VelnonexException adds nothing, and an
     * empty list gives an empty TagList.
     */
    public static TagList getTaglistFromRepositoryObjects(List<RepositoryObject> repositoryObjects) {
        Set<String> tagNameList = new HashSet<String>();
        for (RepositoryObject repositoryObject : repositoryObjects) {
            // A new client is built for each object from the current user's name, client UID and
            // additional group. A VelnonexException for one object is swallowed, and the loop goes
            // on with the next object.
            RepositoryClient client = new RepositoryClient(IBISClient.getInstance(), CurrentUser.getName(),
                    CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

            try {
                List<RepositoryVersion> versions = client.getObjectVersions(repositoryObject.getPath());
                for (RepositoryVersion repositoryVersion : versions) {
                    tagNameList.addAll(repositoryVersion.getTagNames());
                }
            } catch (VelnonexException e) {
            }
        }
        TagList tagList = new TagList();
        for (String tagName : tagNameList) {
            tagList.addTagName(tagName);
        }

        return tagList;
    }

    /**
     * Returns the group node's name only when the nearest structure-level node is a group node; a
     * node under a user, global or root node, or null, gives an empty string.
     */
    public static String getUserGroupName(RepositoryTreeNode repositoryTreeNode) {
        final RepositoryTreeNode parentNode = getParentStructureLevelNode(repositoryTreeNode);
        if (null != parentNode && isGroupNode(parentNode)) {
            return parentNode.getName();
        }
        return "";
    }

    /**
     * Mirrors getUserGroupName for user nodes; any other structure level gives an empty string.
     */
    public static String getUserName(RepositoryTreeNode repositoryTreeNode) {
        final RepositoryTreeNode parentNode = getParentStructureLevelNode(repositoryTreeNode);
        if (null != parentNode && isUserNode(parentNode)) {
            return parentNode.getName();
        }
        return "";
    }

    /**
     * A node inside Global yields an empty string first. After that the current user's group is
     * tried before the current user's own node. A group or user node that does not match
     * CurrentUser also yields an empty string, not its name.
     */
    private static String getUserOrGroupName(RepositoryTreeNode repositoryTreeNode) {
        if (repositoryTreeNode == null) {
            return "";
        }
        if (isInsideGlobalDirectory(repositoryTreeNode)) {
            return "";
        }
        if (isInsideUserGroup(repositoryTreeNode)) {
            return getUserGroupName(repositoryTreeNode);
        } else if (isInsideUser(repositoryTreeNode)) {
            return getUserName(repositoryTreeNode);
        }
        return "";
    }

    public static boolean isAtticDirectory(final RepositoryTreeNode treeNode) {
        return treeNode instanceof AtticTreeNode;
    }

    public static boolean isDirectory(final RepositoryTreeNode repositoryTreeNode) {
        return repositoryTreeNode instanceof DirectoryTreeNode;
    }

    /**
     * Null or empty lists give false; otherwise the result is true as soon as one node is a global
     * node. The other list overloads below follow the same pattern.
     */
    public static boolean isGlobalNode(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (isGlobalNode(selectedNode)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGlobalNode(final RepositoryTreeNode selectedNode) {
        return selectedNode instanceof GlobalTreeNode;
    }

    public static boolean isGroupNode(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (isGroupNode(selectedNode)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGroupNode(final RepositoryTreeNode node) {
        return node instanceof GroupTreeNode;
    }

    public static boolean isInsideAtticDirectory(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (isInsideAtticDirectory(selectedNode)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInsideAtticDirectory(final RepositoryTreeNode selectedNode) {
        if (selectedNode == null) {
            return false;
        }
        if (isAtticDirectory(selectedNode)) {
            return true;
        }
        return isInsideAtticDirectory(new TreePath(selectedNode.getPath()));
    }

    /**
     * Scans every component from the root down and does not stop at root, global, user or group
     * nodes, so an attic anywhere above the node counts. Each component is cast to
     * RepositoryTreeNode.
     */
    public static boolean isInsideAtticDirectory(final TreePath path) {
        if (path == null) {
            return false;
        }
        final int pathCount = path.getPathCount();
        for (int i = 0; i < pathCount; i++) {
            final RepositoryTreeNode pathComponent = (RepositoryTreeNode) path.getPathComponent(i);
            if (isAtticDirectory(pathComponent)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInsideGlobalDirectory(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (isInsideGlobalDirectory(selectedNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the nearest structure-level node decides. A node under a user node that itself sits
     * under a global node gives false, because the user node is found first. Null gives false
     * through the instanceof test.
     */
    public static boolean isInsideGlobalDirectory(final RepositoryTreeNode repositoryTreeNode) {
        final RepositoryTreeNode parentNode = getParentStructureLevelNode(repositoryTreeNode);
        return isGlobalNode(parentNode);
    }

    /**
     * True only inside the node of the user who is logged in; another user's node gives false. The
     * group and super-group checks below work the same way against CurrentUser.getGroup and
     * getSuperGroup.
     */
    public static boolean isInsideUser(final RepositoryTreeNode repositoryTreeNode) {
        final RepositoryTreeNode parentNode = getParentStructureLevelNode(repositoryTreeNode);
        return null != parentNode && isUserNode(parentNode) && CurrentUser.getName().equals(parentNode.getName());
    }

    public static boolean isInsideUserGroup(final RepositoryTreeNode repositoryTreeNode) {
        final RepositoryTreeNode parentNode = getParentStructureLevelNode(repositoryTreeNode);
        return null != parentNode && isGroupNode(parentNode) && CurrentUser.getGroup().equals(parentNode.getName());
    }

    public static boolean isInsideSuperGroup(final RepositoryTreeNode repositoryTreeNode) {
        final RepositoryTreeNode parentNode = getParentStructureLevelNode(repositoryTreeNode);
        return null != parentNode && isGroupNode(parentNode) && CurrentUser.getSuperGroup().equals(parentNode.getName());
    }

    public static boolean isRootNode(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (isRootNode(selectedNode)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRootNode(final RepositoryTreeNode node) {
        return node instanceof RootTreeNode;
    }

    public static boolean isUserNode(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (isUserNode(selectedNode)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUserNode(final RepositoryTreeNode node) {
        return node instanceof UserTreeNode;
    }

    /**
     * Unlike the other list checks, this needs every node to be writable. A null or empty list, or
     * a null element, gives false.
     */
    public static boolean hasWritableRights(final List<RepositoryTreeNode> selectedNodes) {
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        for (RepositoryTreeNode selectedNode : selectedNodes) {
            if (!hasWritableRights(selectedNode)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasWritableRights(final RepositoryTreeNode selectedNode) {
        if (selectedNode != null) {
            return selectedNode.hasWriteableRights();
        }
        return false;
    }

    /**
     * Only nodes whose insideGlobal() is true count, and only when CurrentUser.isUserRoot() is
     * false; a null node gives false.
     */
    public static boolean isReadonlySystemTreeNode(final RepositoryTreeNode repositoryTreeNode) {
        // Not for "Global" and inside "Global" without sufficient rights!

        if (repositoryTreeNode != null) {
            if (repositoryTreeNode.insideGlobal()) {
                if (!CurrentUser.isUserRoot()) {
                    return true;
                }
            }
        }

        return false;
    }

    private RepositoryTreeUtil() {
        // hidden
    }

}
