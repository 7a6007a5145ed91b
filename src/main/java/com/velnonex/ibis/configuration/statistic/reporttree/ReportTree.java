/*
 * Shows the reports visible to the current user as a Swing tree of owner nodes, folder nodes and
 * report nodes, and passes selections to an optional statistics panel. Owner nodes are the super
 * group, group and user, or for special users a chain of all user groups. reloadTree drives a
 * rebuild: it derives each owner's folder list from the report configs, builds the owner nodes and
 * their folders in initTreeStructure, then inserts each report in name order under its folder or
 * parent report. It finally reselects the node whose path names match the previous selection. Most
 * context-menu and key-binding actions are created on first use and cached for the life of the
 * tree.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.AppendReportAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.AssignUserRolesAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.CancelReportAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.CompareChartsAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.CopyChartAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.CreateReportFolderAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.CutChartAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.DeleteReportAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.EditReportAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ExportChartsAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ExportChartsAsCSVAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ExportChartsAsPictureAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ExportChartsAsXMLAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ExportReportTextsAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ImportChartsAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.PasteChartAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ReportDrillDownAction;
import com.velnonex.ibis.configuration.statistic.reporttree.actions.ReportDrillUpAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.actions.ImportReportTextsAction;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowSelector;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Nodes are typed as ReportTreeNode; owner, folder and report nodes are told apart by instanceof
 * checks throughout the class.
 */
public class ReportTree extends AbstractBaseTree<ReportTreeNode>
{

  private static final IBISTracer TRACER = IBISTracer.getTracer(ReportTree.class);

  private final StatistikPanel statistikPanel;
  /**
   * Group nodes built for special users whose group has a folder list; addReport checks them last,
   * so a matching entry here wins over the super group, group and user nodes.
   */
  private final List<ReportTreeUserNode> userGroupNodeList = new ArrayList<ReportTreeUserNode>();
  /**
   * Top of the current owner-node chain, set by initTreeStructure or loadTreeStructure and
   * installed as the model root by reloadTree.
   */
  private ReportTreeUserNode rootNode = null;
  private ReportTreeUserNode userNode = null;
  private ReportTreeUserNode groupNode = null;
  private ReportTreeUserNode superGroupNode = null;
  /**
   * These three lists are filled by reloadTree before initTreeStructure reads them to create
   * folder nodes; a null list means no folders are created for that owner.
   */
  private List<String> userReportFolders = null;
  private List<String> groupReportFolders = null;
  private List<String> superGroupReportFolders = null;
  /**
   * Report list from the last reloadTree call; addReportsHierarchical searches it for parent
   * reports, so it must be set before that method runs.
   */
  private transient List<ReportConfig> reports;
  /**
   * Maps each user group name to its sorted, distinct report folders; used only when building the
   * tree for special users.
   */
  private Map<String, List<String>> userGroupReportsFolders = null;

  /**
   * Each action field below is filled on first use by its getter and then reused, so key bindings
   * and menus share one instance per action.
   */
  private DeleteReportAction deleteReportAction;
  private AppendReportAction appendReportAction;
  private ExportChartsAction exportChartsAction;
  private CompareChartsAction compareAction;
  private ImportChartsAction importChartsAction;
  private CreateReportFolderAction createReportFolderAction;
  private AssignUserRolesAction assignUserRolesAction;
  private EditReportAction editReportAction;
  private ReportDrillDownAction createDrillDownAction;
  private ReportDrillUpAction createDrillUpAction;
  private PasteChartAction pasteChartAction;
  private CopyChartAction copyChartAction;
  private CutChartAction cutChartAction;
  private CancelReportAction cancelReportAction;

  /**
   * Constructs a ReportTree that is not hooked to a StatistikPanel.
   */
  public ReportTree()
  {
    // Without a panel, selections change nothing outside the tree and report names use the default
    // language text.
    this(null);
  }

  /**
   * Constructs a ReportTree that is hooked to the given StatistikPanel.
   * Changes in the ReportTree may result in changes to the StatistikPanel
   * like showing a certain report.
   */
  @SuppressWarnings("serial")
  public ReportTree(final StatistikPanel statistikPanel)
  {
    super(false, true, false, true);
    TRACER.debug("ReportTree");
    this.statistikPanel = statistikPanel;
    // Placeholder root that reloadTree replaces with the owner-node chain.
    setTreeModel(new AbstractBaseTreeModel<ReportTreeNode>(new ReportTreeNode("root")) {

      @Override
      protected Class<ReportTreeNode> getNodeClass()
      {
        return ReportTreeNode.class;
      }
    });

    Timer selectionTimer = new Timer(400, e -> doLeftMouseButtonClicked());
    selectionTimer.setRepeats(false);
    // Clicks and selection changes both lead to doLeftMouseButtonClicked, so keyboard navigation
    // also updates the panel.
    addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (SwingUtilities.isLeftMouseButton(e))
        {
          doLeftMouseButtonClicked();
        }
      }
    });
    addTreeSelectionListener(e -> doLeftMouseButtonClicked());
  }

  /**
   * Binds keys to the same cached action instances that the context menu adds.
   */
  @Override
  public void registerKeyBindings()
  {
    super.registerKeyBindings();
    registerKeyBinding(getAssignUserRolesAction());
    registerKeyBinding(getCreateDrillDownAction());
    registerKeyBinding(getCreateDrillUpAction());
    registerKeyBinding(getExportChartsAction());
    registerKeyBinding(getImportChartsAction());
    registerKeyBinding(getCreateReportFolder());
  }

  /**
   * Rebuilds the whole tree from the given reports, replacing the root, and tries to keep the
   * user's selection.
   */
  public void reloadTree(List<ReportConfig> reports)
  {
    this.reports = reports;
    // Folder lists are computed first because initTreeStructure creates the folder nodes from
    // them.
    this.superGroupReportFolders = getSuperGroupFolders(reports);
    this.groupReportFolders = getGroupFolders(reports);
    this.userReportFolders = getUserFolders(reports);
    this.userGroupReportsFolders = getUserGroupFolders(reports);
    // Taken before the root is replaced; the old path is later matched by node names, not node
    // identity.
    TreePath oldSelectionPath = getSelectionPath();
    try
    {
      initTreeStructure();

      getTreeModel().setRoot(this.rootNode);
      setCellRenderer(new ReportTreeNodeRenderer());
      // Reports whose owner node or parent report cannot be found are left out without error;
      // addReport just returns null for them.
      for (ReportConfig report : reports)
      {
        if (TRACER.isDebugEnabled())
          TRACER.debug("call addReportsHierarchical(" + report.getName() + ")");
        addReportsHierarchical(report);
      }

    }
    catch (Exception e)
    {
      TRACER.error("reloadTree()", e);
    }
    // Runs even after a failed rebuild; yields null when the new tree has no path with the same
    // names, and then the selection is left as the model change left it.
    TreePath newSelectionPath = findTreePath(oldSelectionPath);
    if (newSelectionPath != null)
    {
      setSelectionPath(newSelectionPath);
      makeVisible(newSelectionPath);
      scrollPathToVisible(newSelectionPath);
    }

  }

  /**
   * When addReport finds no target and the report has a parent ID, this first adds every listed
   * report whose ID equals that parent ID ignoring case, recursing up the parent chain, then tries
   * again. addReport returns an existing node instead of inserting a second one, so reports
   * reached along several chains appear once.
   */
  public void addReportsHierarchical(ReportConfig reportConfig)
  {
    if (TRACER.isDebugEnabled())
      TRACER.debug("begin addReportsHierarchical(" + reportConfig.getName() + ")");
    ReportTreeNode node = addReport(reportConfig);
    if (node == null && reportConfig.getParentID() != null)
    {
      for (ReportConfig config : reports)
      {
        if (reportConfig.getParentID().equalsIgnoreCase(config.getID()))
        {
          addReportsHierarchical(config);
        }
      }
      // Second attempt once the parent exists; its result is discarded, and it still yields
      // nothing if no owner node matches.
      addReport(reportConfig);
    }
    TRACER.debug("end addReportsHierarchical()");
  }

  /**
   * Adds a folder node for every folder in the list and every ancestor of those folders under the
   * owner node. For example "/a/b" and "/a/c" expand to "/a", "/a/b", "/a/c"; "/a" goes under the
   * owner node and the other two under it. Each call creates new nodes, so it is meant for a
   * freshly built owner node.
   */
  public void createFolders(ReportTreeUserNode userNode, List<String> folderNames)
  {
    TRACER.debug("createFolders()");
    // Collects each prefix of each path once; "/" alone produces no tokens and so adds no folder.
    List<String> canonicalFolders = new ArrayList<String>();
    for (String completeFolderPath : folderNames)
    {
      StringTokenizer tokenizer = new StringTokenizer(completeFolderPath, "/");
      String currentFolderPath = "";
      while (tokenizer.hasMoreElements())
      {
        String token = tokenizer.nextToken();
        currentFolderPath = currentFolderPath + "/" + token;
        if (!canonicalFolders.contains(currentFolderPath))
        {
          canonicalFolders.add(currentFolderPath);
        }
      }
    }
    // A parent path is a prefix of its children's paths and so sorts before them, which makes sure
    // the parent node exists when the child is attached.
    Collections.sort(canonicalFolders);
    for (int i = 0; i < canonicalFolders.size(); i++)
    {
      String folderPath = canonicalFolders.get(i);
      int index = folderPath.lastIndexOf("/");
      String shortFolderName = folderPath.substring(index + 1);
      // For "/a/b" this gives short name "b" and parent "/a"; a top-level folder such as "/a"
      // gives an empty parent.
      String parentFolderName = folderPath.substring(0, index);
      ReportTreeFolderNode node = new ReportTreeFolderNode(shortFolderName);
      if (parentFolderName.equals(""))
      {
        userNode.add(node);
      }
      else
      {
        // The parent is looked up by name from the owner node; if it is not found, the folder is
        // left out.
        ReportTreeFolderNode parent = getFolderTreeNode(userNode, parentFolderName);
        if (null != parent)
        {
          parent.add(node);
        }
      }
    }
  }

  /**
   * Removing through the model notifies listeners; an unknown ID does nothing.
   */
  public void deleteReport(String reportID)
  {
    ReportTreeNode node = getReportNode(reportID);
    if (node != null)
    {
      getTreeModel().removeNodeFromParent(node);
    }
  }

  /**
   * Refreshes label and type of an existing report node from the config; the node keeps its
   * position, so a renamed report is not re-sorted until the next reload.
   */
  public void udpateReport(ReportConfig config)
  {
    if (TRACER.isDebugEnabled())
      TRACER.debug("updateReport: ");
    ReportTreeReportNode node = getReportNode(config.getID());
    if (node != null)
    {
      String text = getTranslatedConfigName(config);
      node.setUserObject(text);
      node.setReportType(config.getReportType());
      // Tells the model the node changed so the tree repaints its label.
      getTreeModel().nodeChanged(node);
    }

  }

  /**
   * Changes only the stored report type of the node, without a model change event.
   */
  public void updateReportType(ReportConfig config)
  {
    if (TRACER.isDebugEnabled())
      TRACER.debug("updateReportType: ");
    ReportTreeReportNode node = getReportNode(config.getID());
    if (node != null)
    {
      node.setReportType(config.getReportType());
    }
  }

  public void selectReportTreeNode(ReportTreeNode reportTreeNode)
  {
    if (reportTreeNode != null)
    {
      // The path from the model root to the node is selected and scrolled into view; a null node
      // does nothing.
      TreePath newTreePath = new TreePath(getTreeModel().getPathToRoot(reportTreeNode));
      setSelectionPath(newTreePath);
      scrollPathToVisible(newTreePath);
    }
  }

  /**
   * Joins the names of the folder nodes above and including the node, from the root down; owner
   * and report nodes add nothing. A report under folders "sales" then "2020" gives "/sales/2020";
   * a node with no folder above it gives "/".
   */
  public String getFolderPath(ReportTreeNode node)
  {
    TreeNode[] treeNodePath = node.getPath();

    final StringBuilder path = new StringBuilder();
    for (TreeNode treeNode : treeNodePath)
    {
      if (treeNode instanceof ReportTreeFolderNode)
      {
        path.append("/").append(treeNode);
      }
    }
    if (path.toString().equals(""))
    {
      return "/";
    }
    else
    {
      return path.toString();
    }
  }

  /**
   * Returns the existing ReportTreeReportNode for the given report ID if that
   * exists, null otherwise.
   */
  public ReportTreeReportNode getReportNode(final String reportID)
  {
    if (TRACER.isDebugEnabled())
      TRACER.debug("getReportNode(" + reportID + ")");
    ReportTreeReportNode node = null;
    if (getRootNode() != null)
    {
      // Breadth-first search over the whole tree, so a report nested under another report is still
      // found; the first node with a matching ID is returned.
      Enumeration<TreeNode> e = getRootNode().breadthFirstEnumeration();
      while (e.hasMoreElements())
      {
        DefaultMutableTreeNode current = (DefaultMutableTreeNode) e.nextElement();
        if (current instanceof ReportTreeReportNode)
        {
          if (((ReportTreeReportNode) current).getID().equalsIgnoreCase(reportID))
          {
            node = (ReportTreeReportNode) current;
            break;
          }
        }
      }
    }
    return node;
  }

  /**
   * Because owner nodes can be nested inside each other, the nearest one above the node is its
   * owner; returns null when no node on the path is an owner node.
   */
  public ReportTreeUserNode getUserNode(final ReportTreeNode node)
  {
    // Walks up from the node to the nearest user node
    TreeNode[] nodePath = node.getPath();

    for (int i = nodePath.length - 1; i > -1; i--)
    {
      TreeNode n = nodePath[i];
      if (n instanceof ReportTreeUserNode)
      {
        return (ReportTreeUserNode) n;
      }
    }
    return null;
  }

  /**
   * Shows the selected report, or the folder path of the selected owner or folder node, in the
   * statistics panel. Nothing happens with no selection or with a node outside any owner node;
   * exceptions are logged, not thrown.
   */
  public void doLeftMouseButtonClicked()
  {
    try
    {
      ReportTreeNode node = getSelectedNode();
      String path = "";
      String reportID = null;

      if (node == null)
      {
        return;
      }

      ReportTreeUserNode userNode = getUserNode(node);
      if (userNode == null)
      {
        return;
      }
      // Owner name of the nearest owner node, passed to the panel together with the report ID or
      // folder path.
      String user = userNode.getOwner();

      if (node instanceof ReportTreeReportNode)
      {
        reportID = ((ReportTreeReportNode) node).getID();
      }
      else if (node instanceof ReportTreeUserNode)
      {
        path = "/";
      }
      else if (node instanceof ReportTreeFolderNode)
      {
        // Prepends each folder ancestor's name, so a folder "2020" inside "sales" yields
        // "sales/2020" and then "/sales/2020"; the same value getFolderPath would return.
        path = node.toString();
        while (node.getParent() != null)
        {
          if (TRACER.isDebugEnabled())
            TRACER.debug("node " + node);
          node = (ReportTreeNode) node.getParent();
          if (node instanceof ReportTreeFolderNode)
            path = node + "/" + path;
        }
        path = "/" + path;
      }

      if (statistikPanel != null)
      {
        // Drill-down state is cleared before anything new is shown.
        statistikPanel.deleteDrillDownData();

        // Defines the selected report
        if (reportID != null)
        {
          statistikPanel.showReport(user, reportID, false);
        }
        else
        {
          // Defines the selected folder
          statistikPanel.showReportFolder(user, path, false);
        }
      }

    }
    catch (Exception e)
    {
      TRACER.error("doLeftMouseButtonClicked()", e);
    }
  }

  /**
   * Inserts a node for the report under the right owner, folder or parent report and returns it.
   * Returns the existing node if the ID is already in the tree, and null when no owner node
   * matches the config's owner or the target node does not exist.
   */
  public ReportTreeReportNode addReport(ReportConfig config)
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("addReport: (" + config.getID() + ")");
      if (config.getParentID() != null)
      {
        TRACER.debug("parent: " + config.getParentID());
      }
    }
    if (getReportNode(config.getID()) != null)
    {
      TRACER.debug("chart already there");
      return getReportNode(config.getID());
    }
    ReportTreeUserNode userNode = null;
    // Later checks override earlier ones: super group, then group, then user, then the first
    // matching special-user group node.
    if (superGroupNode != null && superGroupNode.getOwner().equals(config.getOwner()))
    {
      userNode = superGroupNode;
    }
    if (groupNode != null && groupNode.getOwner().equals(config.getOwner()))
    {
      userNode = groupNode;
    }
    if (this.userNode != null && this.userNode.getOwner().equals(config.getOwner()))
    {
      userNode = this.userNode;
    }
    if (!userGroupNodeList.isEmpty())
    {
      for (ReportTreeUserNode myUserGroupNode : userGroupNodeList)
      {
        if (myUserGroupNode.getOwner().equals(config.getOwner()))
        {
          userNode = myUserGroupNode;
          break;
        }
      }
    }

    if (userNode == null)
      return null;
    DefaultMutableTreeNode node = null;
    int index = 0;
    ReportTreeReportNode reportNode = null;

    // Folder "/" means directly under the owner node; any other folder is looked up by path and
    // may be null.
    if (config.getReportFolder().equals("/"))
    {
      node = userNode;
    }
    else
    {
      node = getFolderTreeNode(userNode, config.getReportFolder());
    }

    // A report with a parent ID goes under that parent report node, ignoring its folder; null here
    // makes the insert fail and lets addReportsHierarchical add the parent first.
    if (config.getParentID() != null)
    {
      node = getReportNode(config.getParentID());
    }

    if (node != null)
    {
      TRACER.debug("FolderTreeNode found");

      int childCount = node.getChildCount();
      // Default position is the end, but one slot earlier when the last child is an owner node, so
      // nested owner nodes stay at the bottom.
      index = childCount;
      if (index != 0 && node.getChildAt(index - 1) instanceof ReportTreeUserNode)
      {
        TRACER.debug("last node is user node");
        index--;
        TRACER.debug("index is: " + index);
      }

      String text = getTranslatedConfigName(config);
      reportNode = new ReportTreeReportNode(text, config.getID(), config.getReportType());

      // Finds the sorted position by case-insensitive name: each smaller child moves the index
      // past itself, and the first child that is not smaller stops the loop with the index at that
      // child. For children "Alpha", "Delta" and new "Beta", Alpha gives 1, then Delta stops at 1,
      // so Beta is inserted between them.
      for (int i = 0; i < childCount; i++)
      {
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) node.getChildAt(i);
        if (n instanceof ReportTreeNode)
        {
          TRACER.debug("current Node: " + n.toString());
          TRACER.debug("new Node:" + reportNode.toString());
          if (reportNode.toString().compareToIgnoreCase(n.toString()) > 0)
          {
            TRACER.debug("index set to: " + i + "1");
            index = i + 1;
          }
          else
          {
            if (TRACER.isDebugEnabled())
              TRACER.debug("lesser, than index set to: " + i);
            index = i;
            i = childCount;
          }
        }
      }
      getTreeModel().insertNodeInto(reportNode, node, index);
    }
    else
    {
      if (TRACER.isDebugEnabled())
      {
        TRACER.debug("FolderTreeNode not found");
      }
    }
    return reportNode;
  }

  /**
   * Uses the panel's current language when there is a panel, otherwise the default language text
   * of the report name.
   */
  private String getTranslatedConfigName(ReportConfig config)
  {
    if (statistikPanel != null)
    {
      String language = statistikPanel.getLanguage();
      return config.getTranslatableName().getText(language);
    }
    return config.getTranslatableName().getDefaultLanguageText();
  }

  /**
   * Walks from the owner node down one folder name per path segment, matching folder children by
   * exact name. For "/sales/2020" it finds folder "sales" under the owner and then "2020" under
   * it. Returns null as soon as a segment has no matching folder child.
   */
  private ReportTreeFolderNode getFolderTreeNode(ReportTreeUserNode root, String path)
  {
    if (TRACER.isDebugEnabled())
      TRACER.debug("getFolderTreeNode:" + path);
    DefaultMutableTreeNode currentNode = root;
    DefaultMutableTreeNode foundNode = null;
    try
    {
      StringTokenizer tokenizer = new StringTokenizer(path, "/");
      while (tokenizer.hasMoreElements())
      {
        boolean found = false;
        String folderName = tokenizer.nextToken();
        int childs = currentNode.getChildCount();
        for (int i = 0; i < childs; i++)
        {
          TreeNode n = currentNode.getChildAt(i);
          if (n instanceof ReportTreeFolderNode)
          {
            ReportTreeFolderNode folderNode = (ReportTreeFolderNode) n;
            if (folderNode.toString().equals(folderName))
            {
              foundNode = folderNode;
              found = true;
            }
          }
        }
        if (!found)
        {
          return null;
        }
        currentNode = foundNode;
      }
    }
    catch (Exception e)
    {
      TRACER.error(e);
    }
    // An empty path or "/" yields no segment, so the owner node itself is reached and null is
    // returned because it is not a folder node.
    if (currentNode instanceof ReportTreeFolderNode)
    {
      return (ReportTreeFolderNode) currentNode;
    }
    else
    {
      return null;
    }
  }

  /**
   * Builds nested group nodes for all given user groups, the first group of the
   * list becoming the root. Groups with report folders get their folders and
   * are remembered as targets for reports.
   */
  private void loadTreeStructure(List<String> userGroupList)
  {
    // Reversed on a copy so the caller's list is unchanged; each new group node takes the previous
    // chain as its child.
    List<String> userGroups = new ArrayList<String>(userGroupList);
    Collections.reverse(userGroups);
    for (String userGroup : userGroups)
    {
      ReportTreeUserNode userGroupNode = new ReportTreeUserNode(
          BasePanel.getLangString("ChartChartsForGroup") + userGroup, "group", userGroup);
      if (userGroupReportsFolders.get(userGroup) != null)
      {
        createFolders(userGroupNode, userGroupReportsFolders.get(userGroup));
        userGroupNodeList.add(userGroupNode);
      }
      // For groups [A, B, C] the loop runs C, B, A and ends with A as root, B inside A and C
      // inside B.
      if (rootNode != null)
        userGroupNode.add(rootNode);
      rootNode = userGroupNode;
    }
  }

  /**
   * Builds the owner-node chain for the current user, without reports. All owner fields are reset
   * first so nodes from the previous reload are not reused.
   */
  private void initTreeStructure()
  {
    rootNode = null;
    userNode = null;
    groupNode = null;
    superGroupNode = null;
    userGroupNodeList.clear();
    // Special users get one nested node per user group instead of super group, group and user
    // nodes.
    if (CurrentUser.isSpecialUser())
    {
      List<String> usergroupList = ServerWorkflows.getInstance().getUserGroupsList();
      loadTreeStructure(usergroupList);
    }
    else
    {
      boolean superUserGroupRight = CurrentUser.hasUseRight("reporting_view_supergroupdirectory");
      // The super group node appears only with its right, when it is non-empty and differs from
      // the user's own group, and then becomes the root.
      if (superUserGroupRight && !CurrentUser.getGroup().equals(CurrentUser.getSuperGroup())
          && !CurrentUser.getSuperGroup().equals(""))
      {
        superGroupNode = new ReportTreeUserNode(BasePanel.getLangString("ChartChartsForGroup") + CurrentUser.getSuperGroup(),
            "superGroup", CurrentUser.getSuperGroup());
        rootNode = superGroupNode;
        if (superGroupReportFolders != null)
        {
          createFolders(superGroupNode, superGroupReportFolders);
        }
      }
      boolean userGroupRight = CurrentUser.hasUseRight("reporting_view_groupdirectory");
      if (userGroupRight)
      {
        groupNode = new ReportTreeUserNode(BasePanel.getLangString("ChartChartsForGroup") + CurrentUser.getGroup(), "group",
            CurrentUser.getGroup());
        if (groupReportFolders != null)
        {
          createFolders(groupNode, groupReportFolders);
        }
        if (rootNode != null)
        {
          rootNode.add(groupNode);
        }
        else
        {
          rootNode = groupNode;
        }
      }
      boolean userRight = CurrentUser.hasUseRight("reporting_view_userdirectory");
      // The personal node is left out while an additional user group is in use; it nests under the
      // group node if present, otherwise under the root, otherwise it becomes the root.
      if (userRight && !CurrentUser.isUsingAdditionalUserGroup())
      {
        userNode = new ReportTreeUserNode(BasePanel.getLangString("ChartChartsForUser") + CurrentUser.getName(), "user",
            CurrentUser.getName());
        if (userReportFolders != null)
        {
          createFolders(userNode, userReportFolders);
        }
        if (groupNode != null)
        {
          groupNode.add(userNode);
        }
        else if (rootNode != null)
        {

          rootNode.add(userNode);
        }
        else
        {
          rootNode = userNode;
        }
      }
    }
  }

  /**
   * Converts the old path to node names and searches the new tree for the same sequence of names
   * starting at the root.
   */
  private TreePath findTreePath(TreePath oldSelectionPath)
  {
    if (oldSelectionPath == null)
    {
      return null;
    }
    Object[] nodes = oldSelectionPath.getPath();
    String[] nodeNames = new String[nodes.length];
    for (int i = 0; i < nodes.length; i++)
    {
      nodeNames[i] = nodes[i].toString();
    }
    TreeNode rootNode = (TreeNode) getModel().getRoot();
    return findTreePath(new TreePath(rootNode), nodeNames, 0);
  }

  /**
   * Depth-first: the node at depth must have the name at that index; on the last name the current
   * path is returned, otherwise each child is tried in order and the first full match wins.
   * Returns null if any level differs or the tree is shallower than the name list.
   */
  private TreePath findTreePath(TreePath parent, Object[] nodes, int depth)
  {
    // return null if nodes don't match
    // return TreePath for nodes if all match
    TreeNode node = (TreeNode) parent.getLastPathComponent();
    Object o = node.toString();

    // If equal, go down the branch
    if (o.equals(nodes[depth]))
    {
      // If at end, return match
      if (depth == nodes.length - 1)
      {
        return parent;
      }

      // Traverse children
      if (node.getChildCount() >= 0)
      {
        Enumeration<? extends TreeNode> e = node.children();
        while (e.hasMoreElements())
        {
          TreeNode n = e.nextElement();
          TreePath path = parent.pathByAddingChild(n);
          TreePath result = findTreePath(path, nodes, depth + 1);
          // Found a match
          if (result != null)
          {
            return result;
          }
        }
      }
    }

    // No match at this branch
    return null;
  }

  /**
   * Distinct folders of reports owned by the current user's name, sorted; "/" is included when
   * such a report lies at top level.
   */
  protected List<String> getUserFolders(List<ReportConfig> reports)
  {
    List<String> userChartFolders = new ArrayList<String>();
    for (ReportConfig reportConfig : reports)
    {
      if (reportConfig.getOwner().equals(CurrentUser.getName()) && !userChartFolders.contains(reportConfig.getReportFolder()))
      {
        userChartFolders.add(reportConfig.getReportFolder());
      }
    }
    Collections.sort(userChartFolders);
    return userChartFolders;
  }

  protected List<String> getGroupFolders(List<ReportConfig> reports)
  {
    List<String> groupChartFolders = new ArrayList<String>();
    for (ReportConfig reportConfig : reports)
    {
      if (reportConfig.getOwner().equals(CurrentUser.getGroup()) && !groupChartFolders.contains(reportConfig.getReportFolder()))
      {
        groupChartFolders.add(reportConfig.getReportFolder());
      }
    }
    Collections.sort(groupChartFolders);
    return groupChartFolders;
  }

  /**
   * One entry per user group from the server list, holding that group's distinct sorted folders;
   * groups without reports map to an empty list.
   */
  private Map<String, List<String>> getUserGroupFolders(List<ReportConfig> reports)
  {
    Map<String, List<String>> groupChartFolders = new HashMap<String, List<String>>();
    List<String> userGroupList = ServerWorkflows.getInstance().getUserGroupsList();
    for (String userGroup : userGroupList)
    {
      List<String> groupChartFolderList = new ArrayList<String>();
      for (ReportConfig reportConfig : reports)
      {
        if (reportConfig.getOwner().equals(userGroup) && !groupChartFolderList.contains(reportConfig.getReportFolder()))
        {
          groupChartFolderList.add(reportConfig.getReportFolder());
        }
      }
      Collections.sort(groupChartFolderList);
      groupChartFolders.put(userGroup, groupChartFolderList);
    }
    return groupChartFolders;
  }

  /**
   * Stays empty unless the super group is non-empty and differs from the user's group, the same
   * condition initTreeStructure uses for creating the super group node.
   */
  protected List<String> getSuperGroupFolders(List<ReportConfig> reports)
  {
    List<String> superGroupChartFolders = new ArrayList<String>();
    for (ReportConfig reportConfig : reports)
    {
      if (!CurrentUser.getGroup().equals(CurrentUser.getSuperGroup()) && !CurrentUser.getSuperGroup().equals("")
          && reportConfig.getOwner().equals(CurrentUser.getSuperGroup())
          && !superGroupChartFolders.contains(reportConfig.getReportFolder()))
      {
        superGroupChartFolders.add(reportConfig.getReportFolder());
      }
    }
    Collections.sort(superGroupChartFolders);
    return superGroupChartFolders;
  }

  /**
   * Create and reuse one action per tree; the delete, edit, cut, copy and paste getters below
   * follow the same pattern.
   */
  @Override
  public AppendReportAction getAppendNodeAction()
  {
    if (appendReportAction == null)
    {
      appendReportAction = new AppendReportAction(this);
    }
    return appendReportAction;
  }

  @Override
  public DeleteTreeNodesAction<ReportTreeNode> getDeleteSelectedNodesAction()
  {
    if (deleteReportAction == null)
    {
      deleteReportAction = new DeleteReportAction(this);
    }
    return deleteReportAction;
  }

  @Override
  public EditReportAction getEditSelectedNodeAction()
  {
    if (editReportAction == null)
    {
      editReportAction = new EditReportAction(this);
    }
    return editReportAction;
  }

  /**
   * Folder and drill-down creation items for the context menu, using the cached action instances.
   */
  @Override
  protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu)
  {
    popupMenu.addActionMenuItem(getCreateReportFolder());
    popupMenu.addOrNotActionMenuItem(getCreateDrillUpAction());
    popupMenu.addActionMenuItem(getCreateDrillDownAction());
  }

  private ReportDrillUpAction getCreateDrillUpAction()
  {
    if (createDrillUpAction == null)
    {
      createDrillUpAction = new ReportDrillUpAction(this);
    }
    return createDrillUpAction;
  }

  private ReportDrillDownAction getCreateDrillDownAction()
  {
    if (createDrillDownAction == null)
    {
      createDrillDownAction = new ReportDrillDownAction(this);
    }
    return createDrillDownAction;
  }

  private CreateReportFolderAction getCreateReportFolder()
  {
    if (createReportFolderAction == null)
    {
      createReportFolderAction = new CreateReportFolderAction(this);
    }
    return createReportFolderAction;
  }

  public CancelReportAction getCancelReportAction()
  {
    if (cancelReportAction == null)
    {
      cancelReportAction = new CancelReportAction(this);
    }
    return cancelReportAction;
  }


  @Override
  protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu)
  {
    popupMenu.addSeparator();
    addImportMenu(popupMenu);
    addExportMenu(popupMenu);
    popupMenu.addActionMenuItem(getCompareAction());
  }

  /**
   * The report-text import action is created on each menu build, unlike the cached chart import
   * action.
   */
  private void addImportMenu(ISPopupMenu menu)
  {
    ISMenu importMenu = menu.addMenu(BasePanel.getLangString("WorkflowImportMenu.Top"));
    importMenu.addOrNotActionMenuItem(getImportChartsAction());
    importMenu.addSeparator();
    importMenu.addOrNotActionMenuItem(new ImportReportTextsAction());
  }

  /**
   * The picture, CSV, XML and text export actions are created on each menu build; only the general
   * chart export action is cached.
   */
  private void addExportMenu(ISPopupMenu menu)
  {
    ISMenu exportMenu = menu.addMenu(BasePanel.getLangString("WorkflowExportMenu.Top"));
    exportMenu.addOrNotActionMenuItem(getExportChartsAction());
    exportMenu.addOrNotActionMenuItem(new ExportChartsAsPictureAction(this));
    exportMenu.addOrNotActionMenuItem(new ExportChartsAsCSVAction(this));
    exportMenu.addOrNotActionMenuItem(new ExportChartsAsXMLAction(this));
    exportMenu.addSeparator();
    exportMenu.addOrNotActionMenuItem(new ExportReportTextsAction());
  }

  /**
   * Adds a workflows submenu and the cancel action only when exactly one report node is selected.
   */
  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu)
  {
    if (getSelectedNodeCount() == 1 && getSelectedNode() instanceof ReportTreeReportNode)
    {
      popupMenu.addSeparator();
      ISMenu workflowsMenu = new ISMenu(BasePanel.getLangString("ReportLinks.WorkflowMenu"));
      popupMenu.add(workflowsMenu);
      ReportTreeReportNode node = (ReportTreeReportNode) getSelectedNode();
      final String reportID = node.getID();
      // One selector drives both lookups, so the server and local lists hold only workflows that
      // link to this report.
      I_WorkflowSelector selector = WorkflowSelectorFactory.containsLinksToReport(reportID);
      Collection<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(selector);
      Collection<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(selector);
      // With links in at least one list, both submenus are added, and the one without workflows is
      // disabled.
      if (!serverWorkflows.isEmpty() || !localWorkflows.isEmpty())
      {
        ISMenu serverWorkflowsSubmenu = new ISMenu(BasePanel.getLangString("ReportLinks.WorkflowMenuServer"));
        workflowsMenu.add(serverWorkflowsSubmenu);
        serverWorkflowsSubmenu.setEnabled(!serverWorkflows.isEmpty());
        if (!serverWorkflows.isEmpty())
        {
          for (I_Workflow workflow : serverWorkflows)
          {
            Collection<I_WorkflowModule> modules = workflow
                .getModules(ModuleSelectorFactory.onlyModulesWithLinksToReport(reportID));
            // Each entry carries the modules that link to this report; the boolean differs between
            // server entries and local entries.
            serverWorkflowsSubmenu.addActionMenuItem(new ShowAnotherWorkflowAction(workflow, null, modules, true));
          }
        }
        ISMenu localWorkflowsSubmenu = new ISMenu(BasePanel.getLangString("ReportLinks.WorkflowMenuLocal"));
        workflowsMenu.add(localWorkflowsSubmenu);
        localWorkflowsSubmenu.setEnabled(!localWorkflows.isEmpty());
        if (!localWorkflows.isEmpty())
        {
          for (I_Workflow workflow : localWorkflows)
          {
            Collection<I_WorkflowModule> modules = workflow
                .getModules(ModuleSelectorFactory.onlyModulesWithLinksToReport(reportID));
            localWorkflowsSubmenu.addActionMenuItem(new ShowAnotherWorkflowAction(workflow, null, modules, false));
          }
        }
      }
      else
      {
        // No linking workflow anywhere leaves the submenu visible but disabled.
        workflowsMenu.setEnabled(false);
      }
      popupMenu.addOrNotActionMenuItem(getCancelReportAction());
      
    }

  }

  /**
   * Only role assignment is added here, through the cached action.
   */
  @Override
  protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu)
  {
    popupMenu.addOrNotActionMenuItem(getAssignUserRolesAction());
  }

  private AssignUserRolesAction getAssignUserRolesAction()
  {
    if (assignUserRolesAction == null)
    {
      assignUserRolesAction = new AssignUserRolesAction(this);
    }
    return assignUserRolesAction;
  }

  private ExportChartsAction getExportChartsAction()
  {
    if (exportChartsAction == null)
    {
      exportChartsAction = new ExportChartsAction(this);
    }
    return exportChartsAction;
  }

  private CompareChartsAction getCompareAction()
  {
    if (compareAction == null)
    {
      compareAction = new CompareChartsAction(this);
    }
    return compareAction;
  }

  private ImportChartsAction getImportChartsAction()
  {
    if (importChartsAction == null)
    {
      importChartsAction = new ImportChartsAction(this);
    }
    return importChartsAction;
  }

  @Override
  public CutTreeNodesAction<ReportTreeNode> getCutAction()
  {
    if (cutChartAction == null)
    {
      cutChartAction = new CutChartAction(this);
    }
    return cutChartAction;
  }

  @Override
  public PasteTreeNodesAction<ReportTreeNode> getPasteAction()
  {
    if (pasteChartAction == null)
    {
      pasteChartAction = new PasteChartAction(this);
    }
    return pasteChartAction;
  }

  @Override
  public CopyTreeNodesAction<ReportTreeNode> getCopyAction()
  {
    if (copyChartAction == null)
    {
      copyChartAction = new CopyChartAction(this);
    }
    return copyChartAction;
  }

  /**
   * Fixed name of this component, returned as "Reports".
   */
  @Override
  public String getComponentName()
  {
    return "Reports";
  }
}
