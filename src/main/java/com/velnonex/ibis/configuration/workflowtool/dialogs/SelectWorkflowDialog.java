/*
 * Lets the user pick one workflow from two trees shown on tabs: a server tree loaded for the
 * current user's name, group and super group, and a local tree. Both trees share one leaf filter
 * and one tree filter. The filters read the dialog's type arrays and optional selector, so only
 * workflow names of the wanted types appear, never their versions or tags. Tab index 0 always maps
 * to the server tree and any other index to the local tree. Preselection, the result getter and
 * validation all rely on that mapping, and double-click or Enter on a workflow node confirms the
 * dialog.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowSelector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog to select a Workflow from the server or the local Workflow tree.
 *
 */
public class SelectWorkflowDialog extends AbstractDialog {

  private static final long serialVersionUID = 1L;

  /**
   * Workflow nodes are shown only when their workflow is of one of these types.
   */
  protected final String[] workflowTypes;
  /**
   * Derived from workflowTypes in the constructor; folders of these types are hidden by the tree
   * filter.
   */
  protected final String[] workflowTypesToIgnore;
  /**
   * Extra acceptance test for workflow nodes; when null, the type check alone decides.
   */
  protected final I_WorkflowSelector workflowSelector;

  /**
   * Tab 0 holds the server tree and tab 1 the local tree, in the order createSelectWorkflowPanel
   * adds them.
   */
  private IBISJTabbedPane workflowTreesTabbedPane;
  private WorkflowsTree serverWorkflowsTree;
  private WorkflowsTree localWorkflowsTree;

  /**
   * Creates the dialog without a preselected Workflow.
   *
   * @param parent
   *          The parent component
   * @param workflowTypes
   *          Array of Workflow types to be visible to this SelectWorkflowDialog
   * @param workflowSelector
   *          The I_WorkflowSelector implementation, might be null
   */
  public SelectWorkflowDialog(Component parent, String[] workflowTypes,
      I_WorkflowSelector workflowSelector) {
    this(parent, workflowTypes, workflowSelector, null);
  }
  /**
   * Creates the dialog and preselects the indicated Workflow if it is found.
   *
   * @param parent
   *          The parent component
   * @param workflowTypes
   *          Array of Workflow types to be visible to this SelectWorkflowDialog
   * @param workflowSelector
   *          The I_WorkflowSelector implementation, might be null
   * @param workflowToSelect
   *          The Workflow name to preselect in the corresponding tree
   */
  public SelectWorkflowDialog(Component parent, String[] workflowTypes,
      I_WorkflowSelector workflowSelector, String workflowToSelect) {
    super(parent);
    this.workflowTypes = workflowTypes;
    this.workflowSelector = workflowSelector;
    // The final fields are set before buildDialog because the tree filter reads them, and the
    // trees exist right after that call.
    workflowTypesToIgnore = StringUtil.remainder(workflowTypes, I_Workflow.ALL_TYPES);

    buildDialog();

    // The server tree is searched first and the local tree only on a miss, so a name present in
    // both is selected on the server tab. A name found nowhere leaves tab 0 shown with nothing
    // selected.
    if (StringUtil.isSet(workflowToSelect)) {
      WorkflowsTree activeTree = this.serverWorkflowsTree;
      WorkflowTreeNode preselectWorkflowTreeNode = this.serverWorkflowsTree.getWorkflowTreeNode(workflowToSelect);
      if (preselectWorkflowTreeNode == null) {
        activeTree = this.localWorkflowsTree;
        preselectWorkflowTreeNode = this.localWorkflowsTree.getWorkflowTreeNode(workflowToSelect);
      }
      if (preselectWorkflowTreeNode != null) {
        // Switching to tab 1 is needed because the dialog opens on the server tab.
        if (activeTree == this.localWorkflowsTree) {
          workflowTreesTabbedPane.setSelectedIndex(1);
        }
        TreeUIUtil.selectAndScrollTo(activeTree, preselectWorkflowTreeNode);
      }
    }
  }

  /**
   * Gets the selected Workflow
   *
   * @return Workflow - may be null if no node is selected
   */
  public I_Workflow getSelectedWorkflow() {
    // Reads whichever tree is on the visible tab. The result is null when that tree has no
    // selection, even if the other tab has one.
    WorkflowsTree activeTree = this.workflowTreesTabbedPane.getSelectedIndex() == 0
            ? this.serverWorkflowsTree
            : this.localWorkflowsTree;
    WorkflowTreeNode selectedNode = activeTree.getSelectedNode();
    return (selectedNode != null) ? selectedNode.getWorkflow() : null;
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("workflows.select.dialog.title");
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }
  @Override
  protected JComponent getFirstFocusComponent() {
    // Initial focus goes to the server tree, which sits on the tab shown first.
    return this.serverWorkflowsTree;
  }

  @Override
  protected JComponent createInputPane() {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(createSelectWorkflowPanel(), BorderLayout.CENTER);
    return panel;
  }

  private JComponent createSelectWorkflowPanel() {
    // One filter instance of each kind serves both trees. They are attached before each tree is
    // filled, so both trees apply the same type and selector rules.
    final WorkflowsLeafFilter leafFilter = new WorkflowsLeafFilter();
    final WorkflowsSelectorTreeFilter treeFilter = new WorkflowsSelectorTreeFilter();

    this.serverWorkflowsTree = new WorkflowsTree(getLangString("WorkflowFromUser")+CurrentUser.getName());
    this.serverWorkflowsTree.getTM().setLeafFilter(leafFilter);
    this.serverWorkflowsTree.getTM().setFilter(treeFilter);
    // The server tree is filled for the current user's name, group and super group.
    this.serverWorkflowsTree.setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(),CurrentUser.getSuperGroup());

    this.localWorkflowsTree = new WorkflowsTree(getLangString(WorkflowTypeTreeNode.DIRNAME_LOCAL_DIAGRAMS));
    this.localWorkflowsTree.getTM().setLeafFilter(leafFilter);
    this.localWorkflowsTree.getTM().setFilter(treeFilter);
    this.localWorkflowsTree.setLocalWorkflowsToTree();

    this.workflowTreesTabbedPane = IBISComponentFactory
        .createTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
        .withName("WorkflowTrees");
    // Adding the server tab first makes it index 0, which the index checks elsewhere depend on.
    this.workflowTreesTabbedPane.addTab(getLangString("ServerWorkflowTree"),
        ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER),
        ScrollPaneFactory.createScrollPane(this.serverWorkflowsTree));
    this.workflowTreesTabbedPane.addTab(getLangString("LocalWorkflowTree"),
        ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL),
        ScrollPaneFactory.createScrollPane(this.localWorkflowsTree));

    return this.workflowTreesTabbedPane;
  }

  @Override
  protected boolean validateDialog() {
    // Confirmation succeeds only when the visible tree has a workflow node selected. Otherwise the
    // result of showError with the no-selection message on that tree is returned.
    WorkflowsTree activeTree = this.workflowTreesTabbedPane.getSelectedIndex() == 0
        ? this.serverWorkflowsTree
        : this.localWorkflowsTree;
    WorkflowTreeNode selectedNode = activeTree.getSelectedNode();
    if ((selectedNode != null) && selectedNode.isWorkflow()) {
      return true;
    }
    return showError(activeTree, "workflows.select.dialog.noWorkflowSelected");
  }


  /**
   * {@link javax.swing.JTree} implementation for selecting particular Workflow.
   */
  public class WorkflowsTree extends BaseWorkflowTree {
    private static final long serialVersionUID = 1L;

    /**
     * Inner, not static, so its listeners can call the dialog's doOkAction.
     */
    public WorkflowsTree(String treeName) {
      super(treeName);
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // A left double-click confirms only when the selected node is a workflow. A folder click
          // just toggles as usual.
          if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() >= 2)) {
            WorkflowTreeNode selectedNode = getSelectedNode();
            if ((selectedNode != null) && selectedNode.isWorkflow()) {
              doOkAction();
            }
          }
        }
      });
      addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          // Enter confirms by the same rule as a double-click.
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            WorkflowTreeNode selectedNode = getSelectedNode();
            if ((selectedNode != null) && selectedNode.isWorkflow()) {
              doOkAction();
            }
          }
        }
      });
      // Single selection keeps getSelectedNode and the lead path pointing at one node.
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Uses the lead selection path. It returns null when nothing is selected, when the last
     * component is not a WorkflowTreeNode, or when that node is not a workflow.
     */
    public WorkflowTreeNode getSelectedWorkflowTreeNode() {
      TreePath treePath = getLeadSelectionPath();
      if (treePath != null) {
        Object selectedNodeObject = treePath.getLastPathComponent();
        if (selectedNodeObject instanceof WorkflowTreeNode) {
          WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode)selectedNodeObject;
          if (workflowTreeNode.isWorkflow()) {
            return workflowTreeNode;
          }
        }
      }
      return null;
    }

    @Override
    public String getComponentName() {
      // The "Local" suffix keeps the two trees' component names distinct.
      return "WorkflowSelectionTree" + (isLocalWorkflowTree() ? "Local" : "");
    }

  }
  static class WorkflowsLeafFilter implements TreeLeafFilter {
    @Override
    public boolean isLeaf(TreeNode treeNode) {
      // A workflow node counts as a leaf even when it has children, so it cannot be expanded.
      // Every other node keeps its own leaf state.
      if (treeNode instanceof WorkflowTreeNode) {
        // workflows are shown as leafs, their versions are not expanded
        return ((WorkflowTreeNode)treeNode).isWorkflow() || treeNode.isLeaf();
      }
      return treeNode.isLeaf();
    }
  }
  /**
   * Inner, not static, because it reads the dialog's workflowTypes, workflowTypesToIgnore and
   * workflowSelector.
   */
  class WorkflowsSelectorTreeFilter implements TreeFilter {
    @Override
    public boolean accepts(DefaultMutableTreeNode treeNode) {
      if (treeNode instanceof WorkflowTreeNode) {
        WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode)treeNode;
        if ( workflowTreeNode.isWorkflowVersion() || workflowTreeNode.isWorkflowTag()) { // only up to workflow name level no deeper
          return false;
        }
        // Both conditions must hold: the type must match, and the selector, if present, must
        // accept the workflow. For example, with a null selector only isOfType decides.
        if (workflowTreeNode.isWorkflow()) {
          return workflowTreeNode.getWorkflow().isOfType(workflowTypes) &&
              ((workflowSelector != null) ? workflowSelector.accepts(workflowTreeNode.getWorkflow()) : true);
        }
        // Any other workflow node, such as a folder, is hidden when it is a folder of an ignored
        // type.
        return !workflowTreeNode.isFolderOfType(workflowTypesToIgnore);
      }
      // show all other nodes
      return true;
    }
  }
}
