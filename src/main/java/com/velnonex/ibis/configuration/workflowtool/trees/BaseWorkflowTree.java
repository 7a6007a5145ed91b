/*
 * Builds and maintains a Swing tree of workflow diagrams, nested by owner node (super user group,
 * user group, user), then by type folder, then by group folder. The tree is filled either from the
 * local workflows file (setLocalWorkflowsToTree) or from the server lists
 * (setServerWorkflowsToTree). Rights checks on CurrentUser and plugin availability decide which
 * type folders and workflows get nodes. Lookups walk the tree with selectors from
 * WorkflowSelectorFactory and TreeUtil. Observer events are patched into the existing nodes
 * through the tree model. The root, user-group, user and group-list fields are shared state that
 * the fill methods set up and that later lookups, saves and node placement depend on.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.DiagramAddEvent;
import com.velnonex.ibis.configuration.workflowtool.DiagramGroupRenamedEvent;
import com.velnonex.ibis.configuration.workflowtool.DiagramRenamedEvent;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowSelector;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Abstract base for workflow trees; it also receives diagram and tag notifications through
 * eventOccurred. Subclasses may replace the renderer through createWorkflowTreeNodeRenderer.
 * Whether a tree behaves as the local or the server tree depends only on the name it is
 * constructed with.
 */
public abstract class BaseWorkflowTree extends AbstractBaseTree<WorkflowTreeNode> implements ObservationObserver {

  private static final IBISTracer TRACER = IBISTracer.getTracer(BaseWorkflowTree.class);

  /**
   * Event subjects compared in eventOccurred: the added event expects a DiagramAddEvent payload,
   * while the updated, deleted and moved events expect the diagram name as a String.
   */
  public static final String SERVER_DIAGRAM_ADDED_EVENT = "DIAGRAM_ADDED_EVENT";
  public static final String SERVER_DIAGRAM_UPDATED_EVENT = "DIAGRAM_UPDATED_EVENT";
  public static final String SERVER_DIAGRAM_DELETED_EVENT = "DIAGRAM_DELETED_EVENT";
  public static final String SERVER_DIAGRAM_MOVED_EVENT = "DIAGRAM_MOVED_EVENT";
  /**
   * Handled only when the payload is a DiagramRenamedEvent that carries the old and new diagram
   * names.
   */
  public static final String SERVER_DIAGRAM_RENAMED_EVENT = "DIAGRAM_RENAMED_EVENT";

  public static final String SERVER_DIAGRAM_SAXON_ADAPTED_EVENT = "SERVER_DIAGRAM_SAXON_ADAPTED_EVENT";

  /**
   * Handled only when the payload is a DiagramGroupRenamedEvent; the group node is looked up by
   * owner, folder type and old group name.
   */
  public static final String SERVER_DIAGRAM_GROUP_RENAMED_EVENT = "DIAGRAM_GROUP_RENAMED_EVENT";

  /**
   * Tag subjects: the created, moved and deleted events carry a String[] of {diagram name,
   * version, tag name}, and the modified event adds the new tag name at index 3.
   * ACTIVE_TAG_MODIFIED_EVENT carries an owner name as a String instead.
   */
  public static final String DIAGRAM_TAG_MODIFIED_EVENT = "DIAGRAM_TAG_MODIFIED_EVENT";
  public static final String ACTIVE_TAG_MODIFIED_EVENT = "ACTIVE_TAG_MODIFIED_EVENT";
  public static final String DIAGRAM_TAG_CREATED_EVENT = "DIAGRAM_TAG_CREATED_EVENT";
  public static final String DIAGRAM_TAG_MOVED_EVENT = "DIAGRAM_TAG_MOVED_EVENT";
  public static final String DIAGRAM_TAG_DELETED_EVENT = "DIAGRAM_TAG_DELETED_EVENT";

  /**
   * Carries a String[] whose index 1 holds the tag name; every tag node with that name across all
   * diagrams is redrawn.
   */
  public static final String REVISION_TAG_EVENT = "REVISION_TAG_EVENT";

  /**
   * Label of the initial root node, and the value isLocalWorkflowTree compares against the
   * localized local-diagrams folder name.
   */
  private final String treeName;

  /**
   * Root of the tree model, replaced by a new owner node each time setServerWorkflowsToTree runs.
   * In local mode the workflows hang directly under it.
   */
  private WorkflowTreeNode mySuperUserGroupNode;
  /**
   * Stays null until a fill method runs. In server mode it is assigned only when the user group
   * differs from the super user group. In local mode it is the root itself.
   */
  private WorkflowTreeNode myUserGroupNode;
  /**
   * Null until one of the fill methods runs; getAndShowTreeNode (for non-special users) and save
   * without a node dereference it. It may be detached from the tree when an additional user group
   * is in use.
   */
  private WorkflowTreeNode myUserNode = null;
  /**
   * Filled only for special users, with one owner node per server group in list order. While it is
   * non-null, getOrCreateWorkflowGroupNode places groups by user-group name through
   * getGroupTreeNode.
   */
  protected ArrayList<WorkflowTreeNode> myWorkflowNodes;
  /**
   * Workflows of this type never get a node: the selector in addWorkflowsToTree and
   * addWorkflowNode both reject them.
   */
  private static final String DEPRECATED_WORKFLOW_TYPE_BUSINESS = "business";

  /**
   * The initial root is a plain node labelled with the tree name; the fill methods replace or
   * clear it later. For special users the workflow panel is asked to load its tree while this
   * object is still being constructed.
   */
  protected BaseWorkflowTree(String treeName) {
    super(false, true, false);
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("BaseWorkflowTree(treeName=" + treeName + ")");
    }
    this.treeName = treeName;
    mySuperUserGroupNode = new WorkflowTreeNode(treeName);
    setTreeModel(new WorkflowTreeModel(mySuperUserGroupNode));
    setCellRenderer(createWorkflowTreeNodeRenderer());
    if (CurrentUser.isSpecialUser()) {
      BasePanel.getWorkflowPanel().loadTree();
    }
    setMultipleIntervalSelection();
  }

  /**
   * Called from the constructor, so an override runs before any field of a subclass has been
   * initialized.
   */
  protected WorkflowTreeNodeRenderer createWorkflowTreeNodeRenderer() {
    return new WorkflowTreeNodeRenderer();
  }

  /**
   * The cast holds because the constructor installs a WorkflowTreeModel and later code only
   * changes its root, never the model.
   */
  public WorkflowTreeModel getTM() {
    return (WorkflowTreeModel) getTreeModel();
  }

  /**
   * Local nodes pass if the user may manage workflows at any of the three levels. Other nodes are
   * checked against the owner flags in turn. A root owner folder needs the manage right of that
   * level, and any deeper node needs the edit right for its folder type; for example, a "bpd"
   * folder owned by the user group needs canEditWorkflowsInHisUserGroup("bpd"). A node whose owner
   * is none of the three passes.
   */
  public static boolean hasCurrentUserManagementRightsForNode(WorkflowTreeNode node) {
    if (node == null) {
      return false;
    }

    if (node instanceof LocalWorkflowTreeNode) {
      return CurrentUser.canManageWorkflowsInHisSuperUserGroup()
          || CurrentUser.canManageWorkflowsInHisUser()
          || CurrentUser.canManageWorkflowsInHisUserGroup();
    }

    if (node.getOwner().isSuperUserGroup()) {
      if (node.isRootUserOrUsergroupFolder()) {
        if (!CurrentUser.canManageWorkflowsInHisSuperUserGroup()) {
          return false;
        }
      } else {
        if (!CurrentUser.canEditWorkflowsInHisSuperUserGroup(node.getFolderType())) {
          return false;
        }
      }
    }

    if (node.getOwner().isUserGroup()) {
      if (node.isRootUserOrUsergroupFolder()) {
        if (!CurrentUser.canManageWorkflowsInHisUserGroup()) {
          return false;
        }
      } else {
        if (!CurrentUser.canEditWorkflowsInHisUserGroup(node.getFolderType())) {
          return false;
        }
      }
    }

    if (node.getOwner().isUser()) {
      if (node.isRootUserOrUsergroupFolder()) {
        return CurrentUser.canManageWorkflowsInHisUser();
      } else {
        return CurrentUser.canEditWorkflowsInHisUser(node.getFolderType());
      }
    }

    return true;
  }

  /**
   * Same structure as the management check, but with create rights for the super-group and
   * user-group levels. User-owned and local nodes use the user's manage or edit rights, because no
   * user-level create right is consulted here.
   */
  public static boolean hasCurrentUserCreateRightsForNode(WorkflowTreeNode node) {
    if (node == null) {
      return false;
    }

    if (node instanceof LocalWorkflowTreeNode) {
      return CurrentUser.canCreateWorkflowsInHisSuperUserGroup()
          || CurrentUser.canManageWorkflowsInHisUser()
          || CurrentUser.canCreateWorkflowsInHisUserGroup();
    }

    if (node.getOwner().isSuperUserGroup()) {
      if (node.isRootUserOrUsergroupFolder()) {
        if (!CurrentUser.canCreateWorkflowsInHisSuperUserGroup()) {
          return false;
        }
      } else {
        if (!CurrentUser.canCreateWorkflowsInHisSuperUserGroup(node.getFolderType())) {
          return false;
        }
      }
    }

    if (node.getOwner().isUserGroup()) {
      if (node.isRootUserOrUsergroupFolder()) {
        if (!CurrentUser.canCreateWorkflowsInHisUserGroup()) {
          return false;
        }
      } else {
        if (!CurrentUser.canCreateWorkflowsInHisUserGroup(node.getFolderType())) {
          return false;
        }
      }
    }

    if (node.getOwner().isUser()) {
      if (node.isRootUserOrUsergroupFolder()) {
        return CurrentUser.canManageWorkflowsInHisUser();
      } else {
        return CurrentUser.canEditWorkflowsInHisUser(node.getFolderType());
      }
    }

    return true;
  }

  /**
   * Mirrors the create check with delete rights for the two group levels. User-owned nodes again
   * fall back to the user's manage right (root folder) or edit right for the folder type.
   */
  public static boolean hasCurrentUserDeleteRightsForNode(WorkflowTreeNode node) {
    if (node == null) {
      return false;
    }

    if (node instanceof LocalWorkflowTreeNode) {
      return CurrentUser.canDeleteWorkflowsInHisSuperUserGroup()
          || CurrentUser.canManageWorkflowsInHisUser()
          || CurrentUser.canDeleteWorkflowsInHisUserGroup();
    }

    if (node.getOwner().isSuperUserGroup()) {
      if (node.isRootUserOrUsergroupFolder()) {
        if (!CurrentUser.canDeleteWorkflowsInHisSuperUserGroup()) {
          return false;
        }
      } else {
        if (!CurrentUser.canDeleteWorkflowsInHisSuperUserGroup(node.getFolderType())) {
          return false;
        }
      }
    }

    if (node.getOwner().isUserGroup()) {
      if (node.isRootUserOrUsergroupFolder()) {
        if (!CurrentUser.canDeleteWorkflowsInHisUserGroup()) {
          return false;
        }
      } else {
        if (!CurrentUser.canDeleteWorkflowsInHisUserGroup(node.getFolderType())) {
          return false;
        }
      }
    }

    if (node.getOwner().isUser()) {
      if (node.isRootUserOrUsergroupFolder()) {
        return CurrentUser.canManageWorkflowsInHisUser();
      } else {
        return CurrentUser.canEditWorkflowsInHisUser(node.getFolderType());
      }
    }

    return true;
  }

  /**
   * This and the next three checks are null-safe wrappers that pass the node's workflow to the
   * matching WorkflowUtils test and do not first check isWorkflow.
   */
  public static boolean isResourceDiagram(WorkflowTreeNode workflowTreeNode) {
    if (workflowTreeNode != null) {
      return WorkflowUtils.isBusinessObjectDiagram(workflowTreeNode.getWorkflow());
    }
    return false;
  }

  public static boolean isOrganigram(WorkflowTreeNode workflowNode) {
    if (workflowNode != null) {
      return WorkflowUtils.isOrganigram(workflowNode.getWorkflow());
    }
    return false;
  }

  public static boolean isTechnicalWorkflow(WorkflowTreeNode workflowNode) {
    if (workflowNode != null) {
      return WorkflowUtils.isTechnical(workflowNode.getWorkflow());
    }
    return false;
  }

  public static boolean isBusinessProcessDiagram(WorkflowTreeNode workflowNode) {
    if (workflowNode != null) {
      return WorkflowUtils.isBPD(workflowNode.getWorkflow());
    }
    return false;
  }

  /**
   * Unlike the WorkflowUtils wrappers above, this check goes through isDiagramType, so it is false
   * for any node that is not a workflow node.
   */
  public static boolean isProcessMap(WorkflowTreeNode workflowNode) {
    return isDiagramType(workflowNode, "processmap");
  }

  public static boolean isSystemDiagram(WorkflowTreeNode workflowNode) {
    return isDiagramType(workflowNode, "systemdiagram");
  }

  /**
   * The varargs are passed straight to isOfType. A null node, or a folder or version node, yields
   * false before its workflow is read.
   */
  private static boolean isDiagramType(WorkflowTreeNode workflowTreeNode, String... diagramTypes) {
    if (workflowTreeNode != null && workflowTreeNode.isWorkflow()) {
      return workflowTreeNode.getWorkflow().isOfType(diagramTypes);
    }
    return false;
  }

  /**
   * True only for a non-empty list in which every node is a workflow of one of the six recognised
   * kinds. A single folder node, or a workflow of another type, makes the whole answer false.
   */
  public static boolean isDiagramWithMetadata(List<WorkflowTreeNode> workflowNodes) {
    if (workflowNodes == null || workflowNodes.isEmpty()) {
      return false;
    }
    for (WorkflowTreeNode node : workflowNodes) {
      if (!node.isWorkflow()) {
        return false;
      }
      if (!(isResourceDiagram(node) || isBusinessProcessDiagram(node) || isTechnicalWorkflow(node) || isOrganigram(node) || isSystemDiagram(node) || isProcessMap(node))) {
        return false;
      }
    }
    return true;
  }

  public static boolean isTechnicalWorkflowTypeFolder(WorkflowTreeNode node) {
    return isTechnicalWorkflowType(node);
  }

  /**
   * A group folder counts as technical only when its direct parent is the technical type folder.
   * The node itself must be non-null.
   */
  public static boolean isTechnicalWorkflowGroupFolder(WorkflowTreeNode node) {
    return node.isWorkflowGroupFolder()
        && isTechnicalWorkflowTypeFolder((WorkflowTreeNode) node.getParent());
  }

  /**
   * With a single candidate, isOneOf amounts to an equality check of the folder type against
   * "technical".
   */
  private static boolean isTechnicalWorkflowType(WorkflowTreeNode node) {
    return node.isWorkflowTypeFolder()
        && StringUtil.isOneOf(node.getFolderType(), "technical");
  }

  /**
   * same as getWorkflowTreeNode but tries to get and show the node
   */
  public WorkflowTreeNode showTreeNode(String workflowName) {
    // Finds the node by workflow name through the selector lookup, then passes it to the
    // node-based showTreeNode overload. A miss is only logged, and null is returned to the caller.
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("showTreeNode(workflowName=" + workflowName + ")");
    }
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(workflowName);
    if (workflowTreeNode != null) {
      if (TRACER.isDebugEnabled()) {
        TRACER.debug("showTreeNode(workflowName=" + workflowName + ") node (" + workflowTreeNode + ") found!");
      }
      showTreeNode(workflowTreeNode);
    } else {
      TRACER.warnf("showTreeNode(workflowName=%s) node not found!", workflowName);
    }
    return workflowTreeNode;
  }

  /**
   * Finds the node by its path names, falls back to the first workflow node and shows it.
   */
  public WorkflowTreeNode getAndShowTreeNode(String[] pathArray) {
    // First tries an exact match on the path names, then falls back to a workflow node found by
    // TreeUtil.getNode below a start node chosen from the owner fields.
    TRACER.debug("getAndShowTreeNode(pathArray=...)");
    WorkflowTreeNode workflowTreeNode = null;
    WorkflowTreeNode pathNode = (WorkflowTreeNode) TreeUtil.findTreeNodeByNames(this, pathArray);

    if (pathNode != null) {
      workflowTreeNode = pathNode;
    }

    if (workflowTreeNode == null) {
      // Special users search the whole tree from the root, since their group nodes are nested
      // below it.
      if (CurrentUser.isSpecialUser()) {
        workflowTreeNode = (WorkflowTreeNode) TreeUtil.getNode(this, mySuperUserGroupNode,
            (TreeNodeProcessor<WorkflowTreeNode>) node -> node.isWorkflow());
      } else {
        // If the user node has been detached (see setServerWorkflowsToTree), the search starts at
        // the user group node instead. In local mode both fields are the root, whose parent is
        // null, so the search starts at the root.
        workflowTreeNode = (WorkflowTreeNode) TreeUtil.getNode(this, myUserNode.getParent() != null ? myUserNode : myUserGroupNode,
            (TreeNodeProcessor<WorkflowTreeNode>) node -> node.isWorkflow());
      }
    }

    if (workflowTreeNode != null) {
      showTreeNode(workflowTreeNode);
    }
    return workflowTreeNode;
  }

  /**
   * The node may be a folder or group node rather than a workflow; eventOccurred uses this lookup
   * to find a group by its old name.
   */
  public WorkflowTreeNode getWorkflowTreeNodeByBaseData(String user, String userGroup,
      String folderType,
      String folderName) {
    TRACER.debug("getWorkflowTreeNodeByBaseData(user" + user + ", userGroup=" + userGroup
        + ", folderType=" + folderType + ", folderName=" + folderName + ")");
    return (WorkflowTreeNode) TreeUtil.getNode(this,
        WorkflowSelectorFactory.findNodeByBaseData(user, userGroup, folderType, folderName));
  }

  /**
   * Returns null when no node matches, which getWorkflow turns into a null workflow.
   */
  public WorkflowTreeNode getWorkflowOrFolderNode(String name) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflowOrFolderNode(name=" + name + ")");
    }
    return (WorkflowTreeNode) TreeUtil.getNode(this,
        WorkflowSelectorFactory.findNodeByWorkflowOrFolderNameProcessor(name));
  }

  public WorkflowTreeNode getWorkflowVariable(String name) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflowVariable(name=" + name + ")");
    }
    return (WorkflowTreeNode) TreeUtil.getNode(this,
        WorkflowSelectorFactory.findNodeByVariableNameProcessor(name));
  }

  /**
   * Name-based lookup used by most event handlers to find the node a server event refers to.
   */
  public WorkflowTreeNode getWorkflowTreeNode(String workflowName) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflowTreeNode(workflowName=" + workflowName + ")");
    }
    return (WorkflowTreeNode) TreeUtil.getNode(this,
        WorkflowSelectorFactory.findNodeByWorkflowNameProcessor(workflowName));
  }

  public WorkflowTreeNode getWorkflowTreeNodeByUID(WorkflowUID uid) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflowTreeNodeByUID(uid=" + uid + ")");
    }
    return (WorkflowTreeNode) TreeUtil.getNode(this,
        WorkflowSelectorFactory.findNodeByWorkflowUIDProcessor(uid));
  }

  /**
   * Without a tag, the plain name lookup result is returned, which may be a folder-less workflow
   * node or null. With a tag, only server nodes can match, and a workflow found by name whose
   * versions lack the tag still yields null.
   */
  public WorkflowTreeNode getWorkflowTreeNode(WorkflowIdentifier workflowIdentifier) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug(
          "getWorkflowTreeNode(workflowIdentifier=" + workflowIdentifier + ")");
    }
    WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) TreeUtil.getNode(this,
        WorkflowSelectorFactory.findNodeByWorkflowNameProcessor(
            workflowIdentifier.getWorkflowName()));
    if (StringUtil.isNotSet(workflowIdentifier.getWorkflowTag())) {
      return workflowTreeNode;
    }
    if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
      ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) workflowTreeNode;
      // Version children are loaded lazily, so they are loaded here before the scan; otherwise a
      // tag on an unexpanded node could never be found.
      if (!serverWorkflowTreeNode.isChildrenAlreadyLoaded()) {
        serverWorkflowTreeNode.loadChildren(this);
      }
      // Every child of a server workflow node is cast to a version node, and every child of a
      // version node to a tag node. For example, name "Order" with tag "prod" returns the "prod"
      // child of the first version whose tag list contains "prod".
      for (int i = 0; i < serverWorkflowTreeNode.getChildCount(); i++) {
        WorkflowVersionTreeNode versionNode =
            (WorkflowVersionTreeNode) serverWorkflowTreeNode.getChildAt(i);
        if (versionNode.getVersionData().hasTags() && versionNode.getVersionData().getTags()
            .contains(workflowIdentifier.getWorkflowTag())) {
          for (int j = 0; j < versionNode.getChildCount(); j++) {
            WorkflowTagTreeNode tagNode = (WorkflowTagTreeNode) versionNode.getChildAt(j);
            if (tagNode.getTagName().equals(workflowIdentifier.getWorkflowTag())) {
              return tagNode;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Checks only direct children and compares each node's display string, so a workflow nested
   * deeper or shown under a different label is not found.
   */
  private WorkflowTreeNode getWorkflowTreeNodeInGroup(String workflowName,
      WorkflowTreeNode rootNode) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflowTreeNodeInGroup(workflowName=" + workflowName +
          ", rootNode=" + rootNode + ")");
    }

    for (int i = 0; i < rootNode.getChildCount(); i++) {
      WorkflowTreeNode childNode = (WorkflowTreeNode) rootNode.getChildAt(i);
      if (childNode.toString().equals(workflowName)) {
        return childNode;
      }
    }

    return null;
  }

  public I_Workflow getWorkflow(String workflowName) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflow(workflowName=" + workflowName + ")");
    }
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(workflowName);
    return Optional.ofNullable(workflowTreeNode)
        .map(WorkflowTreeNode::getWorkflow)
        .orElse(null);
  }

  public I_Workflow getWorkflow(WorkflowIdentifier workflowIdentifier) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getWorkflow(workflowIdentifier=" + workflowIdentifier + ")");
    }
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(workflowIdentifier);
    return Optional.ofNullable(workflowTreeNode)
        .map(WorkflowTreeNode::getWorkflow)
        .orElse(null);
  }

  /**
   * Types are matched by the selector from WorkflowSelectorFactory; the result keeps the order in
   * which TreeUtil.getNodes visits the tree.
   */
  public List<I_Workflow> getAllWorkflows(String[] workflowTypes) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug(
          "getAllWorkflows(workflowTypes=" + StringUtil.implode(",", workflowTypes) + ")");
    }
    return getAllWorkflows(WorkflowSelectorFactory.onlyOfType(workflowTypes));
  }

  /**
   * When a tag is set, each tree workflow is swapped for the server's tagged copy of the same
   * name, if one exists. For example, with tag "prod", a tree workflow "Order" is replaced by the
   * map's "Order" entry, while a workflow missing from the map stays as the tree's own copy.
   */
  public List<I_Workflow> getAllWorkflows(String[] workflowTypes, String tagName) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug(
          "getAllWorkflows(workflowTypes=" + StringUtil.implode(",", workflowTypes)
              + ", tagName="
              + tagName + ")");
    }
    Map<String, I_Workflow> tagWorkflowsAsMap =
        StringUtil.isSet(tagName) ? ServerWorkflows.getInstance().getTaggedWorkflowsMap(tagName)
            : null;
    List<I_Workflow> result = new ArrayList<I_Workflow>();
    for (DefaultMutableTreeNode treeNode : getAllWorkflowTreeNodes(
        WorkflowSelectorFactory.onlyOfType(workflowTypes))) {
      I_Workflow workflow = ((WorkflowTreeNode) treeNode).getWorkflow();
      I_Workflow workflowForResult = workflow;
      if (tagWorkflowsAsMap != null) {
        I_Workflow taggedWorkflow = tagWorkflowsAsMap.get(workflow.getName());
        if (taggedWorkflow != null) {
          workflowForResult = taggedWorkflow;
        }
      }
      result.add(workflowForResult);
    }
    return result;
  }

  /**
   * A null selector accepts every workflow node (see getAllWorkflowTreeNodes).
   */
  public List<I_Workflow> getAllWorkflows(I_WorkflowSelector selector) {
    List<I_Workflow> result = new ArrayList<I_Workflow>();

    for (DefaultMutableTreeNode treeNode : getAllWorkflowTreeNodes(selector)) {
      WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) treeNode;
      result.add(workflowTreeNode.getWorkflow());
    }

    return result;
  }

  /**
   * Folder, version and tag nodes are never returned; only workflow nodes can pass the selector.
   */
  public List<DefaultMutableTreeNode> getAllWorkflowTreeNodes(I_WorkflowSelector selector) {
    return TreeUtil.getNodes(this, (WorkflowTreeNode workflowTreeNode) -> {
          if (workflowTreeNode.isWorkflow()) {
            return (selector == null || selector.accepts(workflowTreeNode.getWorkflow()));
          }
          return false;
        }
    );
  }

  /**
   * Scans technical workflows and stops at the first one that contains a technical module of this
   * name. An empty list, or a match only in the ignored current workflow, leaves the answer true.
   */
  public boolean moduleIsNotUsedInWorkflows(String moduleName, String currentWorkflowName,
      boolean ignoreCurrentWorkflow) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("moduleIsNotUsedInWorkflows(moduleName=" + moduleName + ", workflowName="
          + currentWorkflowName
          + ", ignoreCurrentWorkflow=" + ignoreCurrentWorkflow + ")");
    }

    boolean returnValue = true;
    List<I_Workflow> workflows = getAllWorkflows(
        new String[] {"technical"});

    I_Workflow workflow = null;
    int cnt = 0;
    int numberOfWorkflows = workflows.size();
    while (cnt < numberOfWorkflows) {
      workflow = workflows.get(cnt);
      if (TRACER.isDebugEnabled()) {
        TRACER.debug(cnt + ".) process workflow = " + workflow.getName());
      }

      // The current workflow is skipped only when the flag is set and the names are equal, so a
      // workflow that is being edited can leave its own stored module usage out of the check.
      boolean ignoreWorkflow = ignoreCurrentWorkflow && workflow.getName()
          .equals(currentWorkflowName);
      if (ignoreWorkflow || (!workflow.containsModuleByNameAndTypes(moduleName,
          new String[] {"technical"}))) {
        ++cnt;
      } else {
        returnValue = false;
        if (TRACER.isDebugEnabled()) {
          TRACER.debug("moduleIsNotUsedInWorkflows ---> module found!");
        }
        break;
      }
    }

    return returnValue;
  }

  /**
   * Picks the owner node, then the matching type folder below it, then the group folder by display
   * name, and creates and appends the group folder when it is missing. For example, type "bpd" and
   * group "Sales" under user group "G1" leads to the G1 node, then its "bpd" folder, then "Sales".
   */
  public WorkflowGroupTreeNode getOrCreateWorkflowGroupNode(I_WorkflowGroup workflowGroup,
      String user,
      String userGroup, String workflowType) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("getOrCreateWorkflowGroupNode(workflowGroupName=" + workflowGroup + ", user="
          + user + ", userGroup=" + userGroup + ", workflowType=" + workflowType + ")");
    }
    WorkflowTreeNode rootNode;

    // For special users the owner node is found by group name alone and the user argument plays no
    // part. Otherwise user-owned workflows, which arrive with an empty group, fall through to the
    // user node.
    if (myWorkflowNodes != null) {
      rootNode = getGroupTreeNode(userGroup);
    } else if (myUserGroupNode != null && myUserGroupNode.getUserGroup().equals(userGroup)) {
      rootNode = myUserGroupNode;
    } else if (mySuperUserGroupNode.getUserGroup().equals(userGroup)) {
      rootNode = mySuperUserGroupNode;
    } else {
      rootNode = myUserNode;
    }
    if (null != rootNode) {
      for (int cnt = 0; cnt < rootNode.getChildCount(); cnt++) {
        WorkflowTreeNode childNode = (WorkflowTreeNode) rootNode.getChildAt(cnt);

        // If no type folder matches, for example because rights hid that folder, rootNode stays
        // the owner node and the group folder is looked up or created directly under it.
        if (childNode.isWorkflowTypeFolder() &&
            childNode.getFolderType().equals(workflowType)) {
          rootNode = childNode;
          break;
        }
      }
    }

    WorkflowGroupTreeNode workflowGroupNode = null;

    if (null != rootNode) {
      for (int cnt = 0; cnt < rootNode.getChildCount(); cnt++) {
        WorkflowTreeNode childNode = (WorkflowTreeNode) rootNode.getChildAt(cnt);
        if (childNode.isWorkflowGroupFolder() && childNode.toString()
            .equals(workflowGroup.getName())) {
          workflowGroupNode = (WorkflowGroupTreeNode) childNode;
          break;
        }
      }
    }

    if (workflowGroupNode == null) {
      if (TRACER.isDebugEnabled()) {
        TRACER.debug(
            "getOrCreateWorkflowGroupNode(...) creating a new workflow group:" + workflowGroup);
      }
      // The new group node is appended through appendNode, so the tree model learns of the
      // insertion.
      workflowGroupNode = new WorkflowGroupTreeNode(user, userGroup, workflowGroup, workflowType);
      appendNode(rootNode, workflowGroupNode);
    }

    return workflowGroupNode;
  }

  /**
   * Returns the first owner node whose user group is equal, or null when none is.
   */
  private WorkflowTreeNode getGroupTreeNode(String userGroup) {
    for (WorkflowTreeNode treeNode : myWorkflowNodes) {
      if (treeNode.getUserGroup().equals(userGroup)) {
        return treeNode;
      }
    }

    return null;
  }

  /**
   * Clears the root and points both the user and user-group fields at it, so group placement and
   * save without a node operate on the root. The type folders are added for the current user with
   * an empty group before the workflows are read.
   */
  public void setLocalWorkflowsToTree() {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("addLocalWorkflowsToTree(): treeName=" + treeName);
    }
    mySuperUserGroupNode.removeAllChildren();

    String user = CurrentUser.getName();

    myUserNode = mySuperUserGroupNode;
    myUserGroupNode = mySuperUserGroupNode;
    addAdditionalFolders(user, "", mySuperUserGroupNode);

    File localWorkflowsFile = WorkflowPanel.getLocalWorkflowsFile();

    // An unreadable file leaves only the type folders. A read failure is logged and also leaves
    // only the folders, with no exception passed on.
    if (localWorkflowsFile.canRead()) {
      try {
        I_Workflows localWorkflows = new DefaultWorkflowsReader().read(localWorkflowsFile);
        addWorkflowsToTree(user, "", localWorkflows);
      } catch (VelnonexException ex) {
        TRACER.error("Could not load the local workflows from '"
            + localWorkflowsFile.getAbsolutePath() + "'.", ex);
      }
    }

    // Children were changed directly on the nodes, so a full reload is needed for the view to pick
    // up the new structure.
    getTreeModel().reload();
  }

  public void setServerWorkflowsToTree(String user, String userGroup, String superUserGroup) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("setServerWorkflowsToTree(user=" + user + ", userGroup=" + userGroup
          + ", superUserGroup=" + superUserGroup + ") treeName=" + treeName);
    }
    mySuperUserGroupNode.removeAllChildren();

    // Special users see every server group: setSelectedNodes builds a chain of owner nodes, each
    // nested inside the previous one, and records them in myWorkflowNodes.
    if (CurrentUser.isSpecialUser()) {
      List<String> groupList = ServerWorkflows.getInstance().getUserGroupsList();
      myWorkflowNodes = new ArrayList<WorkflowTreeNode>(groupList.size());

      mySuperUserGroupNode = setSelectedNodes(mySuperUserGroupNode, groupList);

      // Set root of tree model
      getTreeModel().setRoot(mySuperUserGroupNode);

      List<I_Workflows> workflowsList = ServerWorkflows.getInstance().getUserGroupWorflowsList();

      // Workflows are matched to groups by index, so the two server lists must have the same
      // length and order.
      for (int i = 0; i < groupList.size(); i++) {
        addWorkflowsToTree("", groupList.get(i), workflowsList.get(i));
      }
    } else {
      // Normal users get the super user group as root. The user node goes directly under it when
      // the user's group is the super group; otherwise it sits under a separate user-group node.
      mySuperUserGroupNode = new UserGroupWorkflowTreeNode(superUserGroup);
      addAdditionalFolders("", superUserGroup, mySuperUserGroupNode);
      myUserNode = new UserWorkflowTreeNode(user);
      addAdditionalFolders(user, "", myUserNode);
      if (superUserGroup.equals(userGroup)) {
        mySuperUserGroupNode.add(myUserNode);
      } else {
        myUserGroupNode = new UserGroupWorkflowTreeNode(userGroup);
        addAdditionalFolders("", userGroup, myUserGroupNode);
        mySuperUserGroupNode.add(myUserGroupNode);
        myUserGroupNode.add(myUserNode);
      }

      getTreeModel().setRoot(mySuperUserGroupNode);
      addWorkflowsToTree(user, "", ServerWorkflows.getInstance().getUserWorkflows());
      addWorkflowsToTree("", userGroup, ServerWorkflows.getInstance().getUserGroupWorkflows());
      addWorkflowsToTree("", superUserGroup,
          ServerWorkflows.getInstance().getUserSuperGroupWorkflows());

      // The user node is detached only after its workflows were added. The field still refers to
      // it, which is why getAndShowTreeNode checks whether its parent is null.
      if (CurrentUser.isUsingAdditionalUserGroup()) {
        myUserNode.removeFromParent();
      }
    }

    // With a runtime license, canAddAdditionalFolder admits every type folder, so type folders
    // left empty after filling are removed here. They are collected first and removed after the
    // enumeration, because removing nodes while the breadth-first enumeration runs would disturb
    // it.
    if (CurrentUser.isOnServerWithRuntimeLicense()) {
      ArrayList<WorkflowTreeNode> nodesWithoutChildren = new ArrayList<>();
      Enumeration<TreeNode> enumeration = mySuperUserGroupNode.breadthFirstEnumeration();
      while (enumeration.hasMoreElements()) {
        WorkflowTreeNode node = (WorkflowTreeNode) enumeration.nextElement();
        if (node instanceof WorkflowTypeTreeNode && node.getChildCount() == 0) {
          nodesWithoutChildren.add(node);
        }
      }
      for (WorkflowTreeNode nodeWithoutChild : nodesWithoutChildren) {
        nodeWithoutChild.removeFromParent();
      }
    }

    // Full reload, because the subtree was built and pruned directly on the nodes.
    getTreeModel().reload();
  }

  /**
   * Adds type folders in a fixed order: process maps, BPD, resource diagrams, organigrams, system
   * diagrams, then technical. This order becomes the children's order. Each plugin folder needs
   * the plugin to be usable and the rights check, while the technical folder needs only the rights
   * check.
   */
  private void addAdditionalFolders(String user, String userGroup,
      WorkflowTreeNode workflowTreeNode) {
    if (canUsePlugin("Process Maps")) {
      WorkflowTypeTreeNode workflowTypeNode = new WorkflowTypeTreeNode(user, userGroup,
          "processmap");
      if (canAddAdditionalFolder("Process Maps", workflowTypeNode)) {
        workflowTreeNode.add(workflowTypeNode);
      }
    }
    if (canUsePlugin("BPD")) {
      WorkflowTypeTreeNode workflowTypeNode = new WorkflowTypeTreeNode(user, userGroup,
          "bpd");
      if (canAddAdditionalFolder("BPD", workflowTypeNode)) {
        workflowTreeNode.add(workflowTypeNode);
      }
    }
    if (canUsePlugin("Resource Diagram Designer")) {
      WorkflowTypeTreeNode workflowTypeNode = new WorkflowTypeTreeNode(user, userGroup,
          "constraintsdiagram");
      if (canAddAdditionalFolder("Resource Diagram Designer", workflowTypeNode)) {
        workflowTreeNode.add(workflowTypeNode);
      }
    }
    if (canUsePlugin("Organigram Designer")) {
      WorkflowTypeTreeNode workflowTypeNode = new WorkflowTypeTreeNode(user, userGroup,
          "organigram");
      if (canAddAdditionalFolder("Organigram Designer", workflowTypeNode)) {
        workflowTreeNode.add(workflowTypeNode);
      }
    }
    if (canUsePlugin("System Diagram Designer")) {
      WorkflowTypeTreeNode workflowTypeNode = new WorkflowTypeTreeNode(user, userGroup,
          "systemdiagram");
      if (canAddAdditionalFolder("System Diagram Designer", workflowTypeNode)) {
        workflowTreeNode.add(workflowTypeNode);
      }
    }
    WorkflowTypeTreeNode workflowTypeNode =
        new WorkflowTypeTreeNode(user, userGroup, "technical");
    if (canAddAdditionalFolder("Technical Workflows", workflowTypeNode)) {
      workflowTreeNode.add(workflowTypeNode);
    }
  }


  /**
   * The rights are taken for the folder's own owner and type. A runtime license admits the folder
   * regardless of rights.
   */
  private boolean canAddAdditionalFolder(String pluginType,
         WorkflowTypeTreeNode workflowTypeNode) {
    String workflowType = workflowTypeNode.getFolderType();
    WorkflowAndModuleOwner workflowOwner = workflowTypeNode.getOwner();

    return userHasRights(pluginType, workflowType, workflowOwner) || CurrentUser.isOnServerWithRuntimeLicense();
  }

  public boolean canUsePlugin(String pluginName) {
    return CurrentUser.canUsePlugin(pluginName) || CurrentUser.isOnServerWithRuntimeLicense();
  }

  public boolean hasUseRight(String pluginType) {
    return CurrentUser.hasUseRight(pluginType) || CurrentUser.isOnServerWithRuntimeLicense();
  }

  /**
   * The plugin use right is checked first; only then are the view and edit rights for the type and
   * owner consulted.
   */
  public boolean userHasRights(String pluginType, String workflowType, WorkflowAndModuleOwner workflowOwner) {
    if (hasUseRight(pluginType)) {
      return userHasRights(workflowType, workflowOwner);
    }
    return false;
  }

  /**
   * In the local tree any edit right at any level is enough. In the server tree only the owner's
   * level counts, where a view or an edit right suffices. An owner that is none of the three gets
   * false.
   */
  private boolean userHasRights(String workflowType, WorkflowAndModuleOwner workflowOwner) {
    if (isLocalWorkflowTree()) {

      return CurrentUser.canEditWorkflowsInHisUser(workflowType)
          || CurrentUser.canEditWorkflowsInHisUserGroup(workflowType)
          || CurrentUser.canEditWorkflowsInHisSuperUserGroup(workflowType);

    }
    if (workflowOwner.isUser()) {

      return CurrentUser.canViewWorkflowsInHisUser(workflowType)
          || CurrentUser.canEditWorkflowsInHisUser(workflowType);

    }
    if (workflowOwner.isUserGroup()) {

      return CurrentUser.canViewWorkflowsInHisUserGroup(workflowType)
          || CurrentUser.canEditWorkflowsInHisUserGroup(workflowType);

    }
    if (workflowOwner.isSuperUserGroup()) {

      return CurrentUser.canViewWorkflowsInHisSuperUserGroup(workflowType)
          || CurrentUser.canEditWorkflowsInHisSuperUserGroup(workflowType);

    }
    return false;
  }

  private void addWorkflowsToTree(String user, String userGroup, I_Workflows workflows) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("addWorkflowsToTree(user=" + user + ", userGroup=" + userGroup
          + ", workflows=...) treeName=" + treeName);
    }

    // The owner is derived once from the user and group, and the selector closes over it for every
    // workflow in the list.
    final WorkflowAndModuleOwner workflowOwner = WorkflowAndModuleOwner.getOwner(user, userGroup);

    //filter based on available plugins
    I_WorkflowSelector ws = new I_WorkflowSelector() {
      // Each known type is accepted only when its plugin is usable and the rights check passes;
      // otherwise it falls through to later branches and ends as false. For example, a process map
      // with the plugin unavailable matches no later branch and is rejected. Workflows with no
      // type set are treated as technical, and unknown types are rejected.
      @Override
      public boolean accepts(I_Workflow workflow) {
        if (workflow.isType("processmap") && canUsePlugin(
            "Process Maps")) {
          return userHasRights("Process Maps",
              "processmap", workflowOwner);
        } else if (workflow.isType(BaseWorkflowTree.DEPRECATED_WORKFLOW_TYPE_BUSINESS)) {
          return false;
        } else if (workflow.isType("bpd") && canUsePlugin(
            "BPD")) {
          return userHasRights("BPD", "bpd", workflowOwner);
        } else if (workflow.isType("organigram") && canUsePlugin(
            "Organigram Designer")) {
          return userHasRights("Organigram Designer",
              "organigram", workflowOwner);
        } else if (workflow.isType("systemdiagram") && canUsePlugin(
            "System Diagram Designer")) {
          return userHasRights("System Diagram Designer",
              "systemdiagram", workflowOwner);
        } else if (workflow.isType("constraintsdiagram") && canUsePlugin(
            "Resource Diagram Designer")) {
          return userHasRights("Resource Diagram Designer",
              "constraintsdiagram", workflowOwner);
        } else if ((workflow.isType("technical") || StringUtil.isNotSet(workflow.getType())) && hasUseRight("Technical Workflows")) {
          return userHasRights("Technical Workflows",
                  "technical", workflowOwner);

        } else {
          return false;
        }
      }
    };

    for (I_Workflow workflow : workflows.getWorkflows(ws)) {
      addWorkflowNode(user, userGroup, workflow);
    }

  }

  /**
   * Returns null for a null or nameless workflow, for missing rights on the workflow's own type
   * and owner, and for the deprecated business type. Otherwise it returns the newly created node.
   */
  public WorkflowTreeNode addWorkflowNode(String user, String userGroup, I_Workflow workflow) {
    if (workflow != null && !StringUtil.isNotSet(workflow.getName())) {
      if (!userHasRights(workflow.getType(),
          WorkflowAndModuleOwner.getOwner(user, userGroup))) {
        return null;
      }

      if (TRACER.isDebugEnabled()) {
        TRACER.debug("addWorkflowNode(user=" + user + ", userGroup=" + userGroup + ", workflow= " +
            workflow.getName() + ")");
      }

      if (workflow.isType(BaseWorkflowTree.DEPRECATED_WORKFLOW_TYPE_BUSINESS)) {
        if (TRACER.isDebugEnabled()) {
          TRACER.debug(
              "addWorkflowNode(...) workflow tree node has not been created: deprecated workflow type "
                  + workflow.getType() + " for workflow " + workflow.getName());
        }
        return null;
      }

      // A workflow belongs either to a group or to a user: a set group clears the user, and an
      // unset group becomes the empty string.
      String workflowUser = StringUtil.isSet(userGroup) ?
          "" :
          user;
      String workflowUserGroup = StringUtil.isNotSet(userGroup) ?
          "" :
          userGroup;
      String workflowName = workflow.getName();
      I_WorkflowGroup workflowGroup = workflow.getGroup();
      String workflowType = workflow.getType();

      WorkflowGroupTreeNode workflowGroupTreeNode = getOrCreateWorkflowGroupNode(workflowGroup,
          workflowUser, workflowUserGroup, workflowType);

      WorkflowTreeNode workflowTreeNode = getWorkflowTreeNodeInGroup(workflowName,
          workflowGroupTreeNode);

      boolean isWorkflowSelected = false;

      // An existing node of the same name in the group is deleted and replaced, not updated in
      // place. For example, re-adding "Order" while it is selected removes the old node, appends a
      // new one at the end of the group, and re-selects the new path.
      if (workflowTreeNode != null) {
        isWorkflowSelected = workflowTreeNode.equals(getSelectedNode());

        getTreeModel().deleteNode(workflowTreeNode);
      }

      if (TRACER.isDebugEnabled()) {
        TRACER.debug("addWorkflowNode(...) creating a new workflow tree node: workflowName=" +
            workflowName + ", workflowUser=" + workflowUser +
            ", workflowUserGroup=" + workflowUserGroup);
      }
      workflowTreeNode = createWorkflowTreeNode(workflowUser, workflowUserGroup, workflow);

      getTreeModel().appendNode(workflowGroupTreeNode, workflowTreeNode);

      if (TRACER.isDebugEnabled()) {
        TRACER.debug(
            "Check if workflow was selected before and show if selected. isWorkflowSelected= " +
                isWorkflowSelected);
      }

      if (isWorkflowSelected) {
        getSelectionModel().setSelectionPath(new TreePath(workflowTreeNode.getPath()));
      }
      return workflowTreeNode;
    } else {
      return null;
    }
  }

  /**
   * Local trees get local nodes and server trees get server nodes, which later decides how the
   * rights checks and the tag handling treat them.
   */
  protected WorkflowTreeNode createWorkflowTreeNode(String workflowUser, String workflowUserGroup,
      I_Workflow workflow) {
    if (isLocalWorkflowTree()) {
      return new LocalWorkflowTreeNode(workflowUser, workflowUserGroup, workflow);
    } else {
      return new ServerWorkflowTreeNode(workflowUser, workflowUserGroup, workflow);
    }
  }

  /**
   * The tree counts as local only when its name equals the localized local-diagrams label, so the
   * label must not change between construction and this call.
   */
  public boolean isLocalWorkflowTree() {
    return treeName.equals(BasePanel.getLangString(
        WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS));
  }

  /**
   * With a node, only that workflow is added. Without one, every workflow below the user node is
   * added; in local mode that node is the root, so that covers the whole tree.
   */
  public void save(I_Workflows workflows, WorkflowTreeNode workflowTreeNode) throws VelnonexException {
    TRACER.debug("save(workflows=..., workflowTreeNode=" + workflowTreeNode + ")");
    if (workflowTreeNode != null) {
      addWorkflowTreeNodeToWorkflow(workflowTreeNode, workflows);
    }
    if (workflowTreeNode == null) {
      saveRecursively(workflows, myUserNode);
    }
  }

  /**
   * Workflow nodes are added and not descended into, so their version and tag children are
   * skipped. All other nodes are recursed into.
   */
  private void saveRecursively(I_Workflows workflows, WorkflowTreeNode rootNode)
      throws VelnonexException {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("saveRecursively(workflows=..., rootNode=" + rootNode + ")");
    }

    for (int i = 0; i < rootNode.getChildCount(); i++) {
      WorkflowTreeNode childNode = (WorkflowTreeNode) rootNode.getChildAt(i);
      if (childNode.isWorkflow()) {
        addWorkflowTreeNodeToWorkflow(childNode, workflows);
      } else {
        saveRecursively(workflows, childNode);
      }
    }
  }

  /**
   * The target must be a DefaultWorkflows, because the group is added through that class. A group
   * with the workflow's group name, or the empty name when it has none, is added with the
   * workflow's type. Portal process roles are copied from the existing group; a workflow without a
   * group is attached to the new one.
   */
  private static void addWorkflowTreeNodeToWorkflow(WorkflowTreeNode workflowTreeNode,
      I_Workflows workflows)
      throws VelnonexException {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("addWorkflowTreeNodeToWorkflow(workflowTreeNode=" + workflowTreeNode +
          ", workflows=...)");
    }

    String groupName = "";
    TranslatableText name = new TranslatableText(groupName);
    if (workflowTreeNode.getWorkflow().getGroup() != null) {
      groupName = workflowTreeNode.getWorkflow().getGroup().getName();
      name = workflowTreeNode.getWorkflow().getGroup().getTranslatableName();
    }
    String type = workflowTreeNode.getWorkflow().getType();

    I_WorkflowGroup newGroup = ((DefaultWorkflows) workflows).addWorkflowGroup(groupName, name,
        type);
    if (workflowTreeNode.getWorkflow().getGroup() != null) {
      newGroup.setPortalProcessRoles(
          workflowTreeNode.getWorkflow().getGroup().getPortalProcessRoles());
    } else {
      // a workflow without a group is saved in the unnamed group
      workflowTreeNode.getWorkflow().setGroup(newGroup);
    }
    workflows.addFreeWorkflow(workflowTreeNode.getWorkflow());
  }

  /**
   * The node is deleted from the model before the designer is closed by workflow name. An empty
   * group folder left behind is not removed here, unlike in removeDiagram.
   */
  public void removeWorkflowTreeNode(WorkflowTreeNode workflowTreeNode, boolean closeSoftly) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("removeWorkflowTreeNode(workflowTreeNode=" + workflowTreeNode + ", closeSoftly="
          + closeSoftly + ")");
    }
    getTreeModel().deleteNode(workflowTreeNode);
    String name = workflowTreeNode.getWorkflow().getName();
    BasePanel.getWorkflowPanel().closeCurrentWorkflowDesigner(name, closeSoftly);
  }

  /**
   * Server nodes first refresh the children they have already loaded, so version and tag nodes
   * match the current workflow; then the node's subtree is reloaded.
   */
  public void nodeChanged(WorkflowTreeNode workflowTreeNode) {
    if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
      ((ServerWorkflowTreeNode) workflowTreeNode).reloadAlreadyLoadedChildren(this);
    }
    getTreeModel().reload(workflowTreeNode);
  }

  /**
   * Bubble sort by compareTo, done directly on the parent. DefaultMutableTreeNode.insert first
   * removes a child from its current parent, so inserting the previous child at j and then the
   * last child at j-1 swaps them. For example, [B, A] becomes [A, B] in one step.
   */
  public void sortChildren(TreePath path) {
    WorkflowTreeNode parent = (WorkflowTreeNode) path.getLastPathComponent();

    int size = parent.getChildCount();

    for (int i = 0; i < (size - 1); i++) {
      for (int j = (size - 1); j > i; j--) {
        WorkflowTreeNode lastChild = (WorkflowTreeNode) parent.getChildAt(j);
        WorkflowTreeNode previousChild = (WorkflowTreeNode) parent.getChildAt(j - 1);

        if (previousChild.compareTo(lastChild) > 0) {
          parent.insert(previousChild, j);
          parent.insert(lastChild, j - 1);
        }
      }
    }

    // The children were moved on the nodes without model events, so the whole UI is refreshed
    // instead.
    updateUI();
  }

  /**
   * Each subject is tested in its own if, not an else-if chain, so exactly the handlers whose
   * subject and payload match run. The created, moved and modified tag handlers cast the payload
   * without checking, so they require a String[] with at least three entries, or four for
   * modified.
   */
  @Override
  public void eventOccurred(String subject, Object object) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("eventOccurred(subject=" + subject + ", object="
          + (object instanceof String[] ? Arrays.toString((String[]) object)
          : object) + ")");
    }
    // The user is the current user's name unless the event names a group, which matches the owner
    // normalization in addWorkflowNode.
    if (SERVER_DIAGRAM_ADDED_EVENT.equals(subject) && (object instanceof DiagramAddEvent)) {
      DiagramAddEvent diagramAddEvent = (DiagramAddEvent) object;
      String workflowUser = StringUtil.isSet(diagramAddEvent.getUserGroup()) ?
          "" :
          CurrentUser.getName();
      String workflowUserGroup = StringUtil.isNotSet(diagramAddEvent.getUserGroup()) ?
          "" :
          diagramAddEvent.getUserGroup();
      addWorkflowNode(workflowUser, workflowUserGroup, diagramAddEvent.getWorkflow());
    }
    // The node keeps its place but gets the server's current workflow object, then refreshes its
    // loaded children and redraws.
    if (SERVER_DIAGRAM_UPDATED_EVENT.equals(subject) && object instanceof String) {
      String diagramName = (String) object;
      WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
      if (workflowTreeNode != null) {
        if (workflowTreeNode.isWorkflow()) {
          I_Workflow updatedWorkflow = ServerWorkflows.getInstance().getWorkflow(diagramName);
          workflowTreeNode.setWorkflow(updatedWorkflow);
          this.nodeChanged(workflowTreeNode);
        }
      }
    }
    if (SERVER_DIAGRAM_DELETED_EVENT.equals(subject) && object instanceof String) {
      String diagramName = (String) object;
      removeDiagram(diagramName);
    }
    if (SERVER_DIAGRAM_MOVED_EVENT.equals(subject) && object instanceof String) {
      String diagramName = (String) object;
      moveDiagram(diagramName);
    }
    // If the old name is not found, renameDiagram receives null and does nothing.
    if (SERVER_DIAGRAM_RENAMED_EVENT.equals(subject) && object instanceof DiagramRenamedEvent) {
      DiagramRenamedEvent diagramRenamedEvent = (DiagramRenamedEvent) object;
      WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(
          diagramRenamedEvent.getOldDiagramName());
      String newDiagramName = diagramRenamedEvent.getNewDiagramName();
      renameDiagram(workflowTreeNode, newDiagramName);
    }
    // Only a group folder found under the old name is renamed; any other kind of node, or no node
    // at all, is ignored.
    if (SERVER_DIAGRAM_GROUP_RENAMED_EVENT.equals(subject) && object instanceof DiagramGroupRenamedEvent) {
      DiagramGroupRenamedEvent diagramGroupRenamedEvent = (DiagramGroupRenamedEvent) object;
      WorkflowTreeNode workflowTreeNode = getWorkflowTreeNodeByBaseData(
          diagramGroupRenamedEvent.getUser(),
          diagramGroupRenamedEvent.getUserGroup(), diagramGroupRenamedEvent.getFolderType(),
          diagramGroupRenamedEvent.getOldDiagramGroupName());
      String newDiagramGroupName = diagramGroupRenamedEvent.getNewDiagramGroupName();
      if (workflowTreeNode instanceof WorkflowGroupTreeNode) {
          WorkflowGroupTreeNode renamedWorkflowGroupTreeNode = (WorkflowGroupTreeNode) workflowTreeNode;
        renameDiagramGroup(renamedWorkflowGroupTreeNode, newDiagramGroupName);
      }
    }
    // Looks for a root owner folder whose owner name matches and, if found, fires nodeChanged on
    // it so its display is refreshed.
    if (ACTIVE_TAG_MODIFIED_EVENT.equals(subject) && object instanceof String) {
      String userOrUserGroupName = (String) object;
      TreeNode userOrUserGroupNode = TreeUtil.getNode(this, (WorkflowTreeNode node) -> {
        if (node.isRootUserOrUsergroupFolder()) {
          return userOrUserGroupName.equals(node.getOwnerName());
        }
        return false;
      });
      if (userOrUserGroupNode != null) {
        getTreeModel().nodeChanged(userOrUserGroupNode);
      }
    }
    if (DIAGRAM_TAG_CREATED_EVENT.equals(subject)) {
      String[] parts = (String[]) object;
      String diagramName = parts[0];
      String diagramVersion = parts[1];
      String createdTagName = parts[2];
      createTagOnDiagram(diagramName, diagramVersion, createdTagName);
    }
    if (DIAGRAM_TAG_MOVED_EVENT.equals(subject)) {
      String[] parts = (String[]) object;
      String diagramName = parts[0];
      String newDiagramVersion = parts[1];
      String movedTagName = parts[2];
      moveTagOnDiagram(diagramName, newDiagramVersion, movedTagName);
    }
    // Index 1 (the version) is unused: the tag is removed from whichever loaded version carries
    // it.
    if (DIAGRAM_TAG_DELETED_EVENT.equals(subject) && object instanceof String[]) {
      String[] parts = (String[]) object;
      String diagramName = parts[0];
      String deletedTagName = parts[2];
      removeTagFromDiagram(diagramName, deletedTagName);
    }
    if (DIAGRAM_TAG_MODIFIED_EVENT.equals(subject)) {
      String[] parts = (String[]) object;
      String diagramName = parts[0];
      String diagramVersion = parts[1];
      String oldTagName = parts[2];
      String newTagName = parts[3];
      renameTagOnDiagram(diagramName, diagramVersion, oldTagName, newTagName);
    }
    if (REVISION_TAG_EVENT.equals(subject) && object instanceof String[]) {
      String[] parts = (String[]) object;
      String tagName = parts[1];
      // Every tag node with this name is notified, across all diagrams whose versions are already
      // loaded.
      List<DefaultMutableTreeNode> allWorkflowTagTreeNodes = TreeUtil.getNodes(this, treeNode -> {
        if (treeNode instanceof WorkflowTagTreeNode) {
          WorkflowTagTreeNode tagNode = (WorkflowTagTreeNode) treeNode;
          return tagNode.getTagName().equals(tagName);
        }
        return false;
      });
      if (!allWorkflowTagTreeNodes.isEmpty()) {
        for (TreeNode workflowTagTreeNode : allWorkflowTagTreeNodes) {
          getTreeModel().nodeChanged(workflowTagTreeNode);
        }
      }
    }
  }

  /**
   * Updates the node label and both the workflow id and name, then refreshes. The node is not
   * re-sorted, so it keeps its old position among its siblings.
   */
  private void renameDiagram(WorkflowTreeNode renamedWorkflowTreeNode, String newDiagramName) {
    if (renamedWorkflowTreeNode != null) {
      renamedWorkflowTreeNode.setUserObject(newDiagramName);
      I_Workflow workflow = renamedWorkflowTreeNode.getWorkflow();
      workflow.setId(newDiagramName);
      workflow.setName(newDiagramName);
      this.nodeChanged(renamedWorkflowTreeNode);
    }
  }

  /**
   * The parent is read first because the sort at the end runs on the parent's children.
   */
  private void renameDiagramGroup(WorkflowGroupTreeNode renamedWorkflowGroupTreeNode,
      String newDiagramGroupName) {
    WorkflowTreeNode parentTreeNode = (WorkflowTreeNode) renamedWorkflowGroupTreeNode.getParent();


    // The group object is taken from the server's copy of the first workflow in the group, which
    // already carries the new name. Only an empty group has its own group object renamed directly.
    if (renamedWorkflowGroupTreeNode.getChildCount() > 0) {
      WorkflowTreeNode workflowTreeNodeOfRenamedGroup = (WorkflowTreeNode) renamedWorkflowGroupTreeNode.getChildAt(
          0);
      // take the renamed group from the server copy of the first workflow in the group
      I_WorkflowGroup newGroup = ServerWorkflows.getInstance()
          .getWorkflow(workflowTreeNodeOfRenamedGroup.getWorkflow().getName()).getGroup();
      renamedWorkflowGroupTreeNode.setWorkflowGroup(newGroup);
    } else {
      // no workflow to look the group up from, so rename the group directly
      renamedWorkflowGroupTreeNode.getWorkflowGroup().setName(newDiagramGroupName);
    }

    // Every workflow in the group is pointed at the same group object and redrawn, so none keeps a
    // reference to the old group.
    for (int i = renamedWorkflowGroupTreeNode.getChildCount() - 1; i >= 0; i--) {
      WorkflowTreeNode workflowTreeNodeOfRenamedGroup = (WorkflowTreeNode) renamedWorkflowGroupTreeNode.getChildAt(
          i);
      workflowTreeNodeOfRenamedGroup.getWorkflow()
          .setGroup(renamedWorkflowGroupTreeNode.getWorkflowGroup());
      this.nodeChanged(workflowTreeNodeOfRenamedGroup);
    }
    // After the data refresh, the label is set to the new name and the parent's children are
    // sorted so that the renamed group moves into compareTo order.
    renamedWorkflowGroupTreeNode.refreshData();
    renamedWorkflowGroupTreeNode.setUserObject(newDiagramGroupName);
    this.nodeChanged(renamedWorkflowGroupTreeNode);
    sortChildren(new TreePath(parentTreeNode));
  }

  /**
   * Only acts when the version children are already loaded. addTag returns false for a tag the
   * version already has, so a duplicate event adds no second tag node. Every loaded version is
   * checked against the given version.
   */
  private void createTagOnDiagram(String diagramName, String diagramVersion,
      String createdTagName) {
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
    if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
      ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) workflowTreeNode;
      if (serverWorkflowTreeNode.isChildrenAlreadyLoaded()) {
        int n = serverWorkflowTreeNode.getChildCount();
        for (int i = 0; i < n; i++) {
          WorkflowVersionTreeNode versionTreeNode =
              (WorkflowVersionTreeNode) serverWorkflowTreeNode.getChildAt(i);
          VersionData versionData = versionTreeNode.getVersionData();
          if (versionData != null && versionData.isVersion(diagramVersion)) {
            if (versionData.addTag(createdTagName)) {
              WorkflowTagTreeNode tagTreeNode = new WorkflowTagTreeNode(createdTagName);
              getTreeModel().appendNode(versionTreeNode, tagTreeNode);
              getTreeModel().nodeChanged(versionTreeNode);
            }
          }
        }
      }
    }
  }

  /**
   * The new tag node is added only if the old tag was present and the new one was not. Old-named
   * tag nodes are then removed scanning backwards, so removals do not shift the children still to
   * be visited. The version node is redrawn whenever its version matches, even if nothing changed.
   */
  private void renameTagOnDiagram(String diagramName, String diagramVersion, String oldTagName,
      String renamedTagName) {
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
    if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
      ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) workflowTreeNode;
      if (serverWorkflowTreeNode.isChildrenAlreadyLoaded()) {
        int n = serverWorkflowTreeNode.getChildCount();
        for (int i = 0; i < n; i++) {
          WorkflowVersionTreeNode versionTreeNode =
              (WorkflowVersionTreeNode) serverWorkflowTreeNode.getChildAt(i);
          VersionData versionData = versionTreeNode.getVersionData();
          if (versionData != null && versionData.isVersion(diagramVersion)) {
            if (versionData.removeTag(oldTagName)) {
              if (versionData.addTag(renamedTagName)) {
                WorkflowTagTreeNode tagTreeNode = new WorkflowTagTreeNode(renamedTagName);
                getTreeModel().appendNode(versionTreeNode, tagTreeNode);
              }
              for (int j = versionTreeNode.getChildCount() - 1; j >= 0; j--) {
                WorkflowTagTreeNode tagTreeNode =
                    (WorkflowTagTreeNode) versionTreeNode.getChildAt(j);
                if (tagTreeNode.getTagName().equals(oldTagName)) {
                  getTreeModel().removeNodeFromParent(tagTreeNode);
                }
              }
            }
            getTreeModel().nodeChanged(versionTreeNode);
          }
        }
      }

    }
  }

  /**
   * First updates the version data: the tag is removed from every version that had it and added to
   * the target version.
   */
  private void moveTagOnDiagram(String diagramName, String newDiagramVersion, String movedTagName) {
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
    if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
      ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) workflowTreeNode;
      if (serverWorkflowTreeNode.isChildrenAlreadyLoaded()) {
        WorkflowVersionTreeNode oldNodeWithTag = null;
        WorkflowVersionTreeNode newNodeWithTag = null;
        int n = serverWorkflowTreeNode.getChildCount();
        for (int i = 0; i < n; i++) {
          WorkflowVersionTreeNode versionTreeNode =
              (WorkflowVersionTreeNode) serverWorkflowTreeNode.getChildAt(i);
          VersionData versionData = versionTreeNode.getVersionData();
          if (versionData != null) {
            if (versionData.removeTag(movedTagName)) {
              oldNodeWithTag = versionTreeNode;
              getTreeModel().nodeChanged(versionTreeNode);
            }
            if (versionData.isVersion(newDiagramVersion)) {
              if (versionData.addTag(movedTagName)) {
                newNodeWithTag = versionTreeNode;
                getTreeModel().nodeChanged(versionTreeNode);
              }
            }
          }
        }
        // The existing tag node is reused rather than recreated, so one is appended only when both
        // an old holder and a new holder were found. For example, moving "prod" from v2 to v3
        // detaches the node from v2 and appends it to v3. Moving it onto its own version removes
        // it and re-appends it at the end.
        WorkflowTagTreeNode existingTagTreeNodeToMove = null;
        if (oldNodeWithTag != null) {
          for (int i = oldNodeWithTag.getChildCount() - 1; i >= 0; i--) {
            WorkflowTagTreeNode tagTreeNode = (WorkflowTagTreeNode) oldNodeWithTag.getChildAt(i);
            if (tagTreeNode.getTagName().equals(movedTagName)) {
              existingTagTreeNodeToMove = tagTreeNode;
              getTreeModel().deleteNode(tagTreeNode);
              break;
            }
          }
        }
        if (newNodeWithTag != null && existingTagTreeNodeToMove != null) {
          // The tag node's workflow is cleared before it is reattached under the new version.
          existingTagTreeNodeToMove.setWorkflow(null);
          getTreeModel().appendNode(newNodeWithTag, existingTagTreeNodeToMove);
        }
      }

    }
  }

  /**
   * Only already-loaded version children are touched. Tag nodes are removed only under a version
   * whose data actually dropped the tag, scanning backwards so removals do not skip children.
   */
  private void removeTagFromDiagram(String diagramName, String deletedTagName) {
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
    if (workflowTreeNode instanceof ServerWorkflowTreeNode) {
      ServerWorkflowTreeNode serverWorkflowTreeNode = (ServerWorkflowTreeNode) workflowTreeNode;
      if (serverWorkflowTreeNode.isChildrenAlreadyLoaded()) {
        for (int i = 0; i < serverWorkflowTreeNode.getChildCount(); i++) {
          WorkflowVersionTreeNode versionTreeNode =
              (WorkflowVersionTreeNode) serverWorkflowTreeNode.getChildAt(i);
          VersionData versionData = versionTreeNode.getVersionData();
          if (versionData != null && versionData.removeTag(deletedTagName)) {
            for (int j = versionTreeNode.getChildCount() - 1; j >= 0; j--) {
              WorkflowTagTreeNode tagTreeNode = (WorkflowTagTreeNode) versionTreeNode.getChildAt(j);
              if (tagTreeNode.getTagName().equals(deletedTagName)) {
                getTreeModel().removeNodeFromParent(tagTreeNode);
              }
            }
            getTreeModel().nodeChanged(versionTreeNode);
          }
        }
      }
    }
  }

  /**
   * Removes the node, then re-adds the server's workflow under the owner the server reports. The
   * owner is mapped to the current user's name, group or super group; any other owner leaves both
   * the user and the group empty.
   */
  private void moveDiagram(String diagramName) {
    this.removeDiagram(diagramName);
    I_Workflow workflow = ServerWorkflows.getInstance().getWorkflow(diagramName);
    WorkflowAndModuleOwner owner = ServerWorkflows.getInstance().getOwner(diagramName);
    String workflowUser = "";
    String workflowUserGroup = "";
    if (WorkflowAndModuleOwner.USER.equals(owner)) {
      workflowUser = CurrentUser.getName();
    } else if (WorkflowAndModuleOwner.USER_GROUP.equals(owner)) {
      workflowUserGroup = CurrentUser.getGroup();
    } else if (WorkflowAndModuleOwner.SUPERUSER_GROUP.equals(owner)) {
      workflowUserGroup = CurrentUser.getSuperGroup();
    }
    addWorkflowNode(workflowUser, workflowUserGroup, workflow);
  }

  /**
   * The parent is read before deletion, because deleting the node detaches it and its parent is no
   * longer reachable.
   */
  private void removeDiagram(String diagramName) {
    WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode(diagramName);
    if (workflowTreeNode != null) {
      WorkflowTreeNode parentNode = (WorkflowTreeNode) workflowTreeNode.getParent();
      getTreeModel().deleteNode(workflowTreeNode);
      removeEmptyGroup(parentNode);
    }
  }

  /**
   * Only a group folder left without children is deleted; type folders and owner nodes stay even
   * when empty.
   */
  private void removeEmptyGroup(WorkflowTreeNode emptyGroupNode) {
    if (emptyGroupNode.isWorkflowGroupFolder() && emptyGroupNode.isLeaf()) {
      getTreeModel().deleteNode(emptyGroupNode);
    }
  }

  /**
   * Builds a nested chain of owner nodes: for [A, B, C], A holds its type folders plus B, and B
   * holds its folders plus C. A, B and C are appended to myWorkflowNodes in that order. The clone,
   * which has neither parent nor children, is returned only when the list is empty.
   */
  private WorkflowTreeNode setSelectedNodes(WorkflowTreeNode userGroupNode,
      List<String> groups) {
    WorkflowTreeNode newUserGroupNode = (WorkflowTreeNode) userGroupNode.clone();
    newUserGroupNode.removeAllChildren();

    // The list is copied at each level, so removing the head does not change the caller's list or
    // the server's list.
    List<String> groupList = new ArrayList<String>(groups);

    if (!groupList.isEmpty()) {
      String groupName = groupList.get(0);

      newUserGroupNode = new UserGroupWorkflowTreeNode(groupName);
      addAdditionalFolders("", groupName, newUserGroupNode);

      myWorkflowNodes.add(newUserGroupNode);

      groupList.remove(groupName);

      if (!groupList.isEmpty()) {
        newUserGroupNode.add(setSelectedNodes(newUserGroupNode, groupList));
      }
    }

    return newUserGroupNode;
  }

  /**
   * Each action getter returns null, so this class supplies no append, delete, edit, copy, cut or
   * paste action; a subclass must override a getter to provide one.
   */
  @Override
  public AppendTreeNodeAction<WorkflowTreeNode> getAppendNodeAction() {
    return null;
  }

  @Override
  public DeleteTreeNodesAction<WorkflowTreeNode> getDeleteSelectedNodesAction() {
    return null;
  }

  @Override
  public EditTreeNodeAction<WorkflowTreeNode> getEditSelectedNodeAction() {
    return null;
  }

  @Override
  public CopyTreeNodesAction<WorkflowTreeNode> getCopyAction() {
    return null;
  }

  @Override
  public CutTreeNodesAction<WorkflowTreeNode> getCutAction() {
    return null;
  }

  @Override
  public PasteTreeNodesAction<WorkflowTreeNode> getPasteAction() {
    return null;
  }
}
