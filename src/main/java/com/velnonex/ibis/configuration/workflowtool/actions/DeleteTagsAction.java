package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * {@link AbstractToolsetAction} to delete tags.
 */
public class DeleteTagsAction extends AbstractToolsetAction {

  /**
   * Attribute that holds the ServerWorkflowTree which is shown in this frame
   */
  private final ServerWorkflowTree workflowTree;

  /**
   * Creates a new instance of this Action
   * 
   * @param workflowTree
   *          The ServerWorkflowTree to which this Action belongs to
   */
  public DeleteTagsAction(ServerWorkflowTree workflowTree) {
    super(BasePanel.getLangString("Tagging.DeleteTags.MenuEntry"));
    this.workflowTree = workflowTree;
  }

  /**
   * Returns the Server Workflow Tree to which this Action belongs to
   */
  public ServerWorkflowTree getWorkflowTree() {
    return workflowTree;
  }

  /**
   * Removes the selected tag (if the action is currently named as the remove tag entry) or opens a dialog to delete multiple tags
   * from {@link TagList}.
   */
  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    // The branch depends on the name that updateActionName set during the last canPerform call, so
    // canPerform must have run for the current selection. Both sides are localized strings from
    // the same key.
    if (getValue(Action.NAME).equals(getLangString("Tagging.RemoveTag.MenuEntry"))) {
      removeTag();
    }
    else {
      removeTags();
    }
  }

  /**
   * Deletes the selected tag and selects the parent of this tag.
   */
  private void removeTag() {
    // The parent is read before the delete so the tree can show it once the tag node is gone.
    WorkflowTreeNode nodeToSelect = (WorkflowTreeNode) getWorkflowTree().getSelectedNode().getParent();
    // Removing a single tag goes through the regular delete action for the selected node, called
    // with a null event.
    new ServerWorkflowDeleteAction(getWorkflowTree()).actionPerformed(null);
    getWorkflowTree().showTreeNode(nodeToSelect);
  }

  /**
   * Opens a dialog to delete multiple tags from the current {@link TagList}.
   * 
   * @throws VelnonexException
   *           thrown by {@link VersioningClient#deleteTags(String, List)}
   */
  private void removeTags() throws VelnonexException {
    WorkflowTreeNode workflowTreeNode = getWorkflowTree().getSelectedNode();
    String userOrUserGroupName = workflowTreeNode.getOwnerName();
    // Tag lists are kept per owner, so only the tags of the selected node's user or user group are
    // offered.
    TagList tagList = ServerTaglists.getInstance().getTaglist(userOrUserGroupName);

    if (tagList == null || !tagList.hasTagNames()) {
      IBISMessage.getInstance().showInformation(getLangString("Tagging.DeleteTags.errors.NoTags"));
    }
    else {
      DeleteTagsDialog dialog = new DeleteTagsDialog(getWorkflowTree(), tagList);
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // validateDialog rejects an empty selection, so a confirmed dialog always names at least one
      // tag.
      if (!dialog.isCanceled()) {
        List<String> tagNamesToDelete = dialog.getSelectedTagNames();
        VersioningClient.deleteTags(userOrUserGroupName, tagNamesToDelete);
        IBISEventWorkerThread.getInstance().getEventsImmediately(); // fetch pending server events right away
      }
    }
  }

  /**
   * Returns true if the {@link ServerWorkflowTree} {@link ServerWorkflowTree#getSelectedNodeCount() has only one node selected} and
   * that node {@link #isActiveTag(WorkflowTreeNode) is not a active tag}.
   */
  @Override
  public boolean canPerform() {
    // Side effect: this switches the action name, and perform relies on that name.
    updateActionName();
    if (super.canPerform() && getWorkflowTree().getSelectedNodeCount() == 1) {
      // The active tag of its list can never be removed through this action.
      return !isActiveTag(getWorkflowTree().getSelectedNode());
    }
    return false;
  }

  /**
   * Returns true if the {@link ServerWorkflowTree} {@link ServerWorkflowTree#getSelectedNodeCount() has only one node selected},
   * that node is a tag node or a root user/user group folder, and the current user has the rights checked by
   * {@link #hasRights(WorkflowTreeNode)} on it.
   */
  @Override
  public boolean canUseAction() {
    if (super.canUseAction() && getWorkflowTree().getSelectedNodeCount() == 1) {
      WorkflowTreeNode node = getWorkflowTree().getSelectedNode();
      // Any other node type hides the action, even when it is the only selection.
      if (!node.isWorkflowTag() && !node.isRootUserOrUsergroupFolder()) {
        return false;
      }
      return hasRights(node);
    }
    return false;
  }

  /**
   * Returns true if the user has at least the "tag_delete" right for the given node and an user management right on the node. Does not
   * check if the node is active!
   * 
   * @param node
   *          The {@link WorkflowTreeNode} to check.
   */
  private boolean hasRights(WorkflowTreeNode node) {
    return BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)
           && CurrentUser.hasVersioningUseRight("tag_delete", node);
  }

  /**
   * Returns true of the {@link WorkflowTreeNode} is a leaf tag node AND it is the active tag within its {@link TagList}. To get the
   * related {@link TagList} of the node {@link ServerTaglists} is used.
   * 
   * @param node
   *          The {@link WorkflowTreeNode} to check
   * @return True if {@link WorkflowTreeNode} is an tag node AND it is the active tag
   */
  private boolean isActiveTag(WorkflowTreeNode node) {
    if (node.isWorkflowTag() && node.isLeaf()) {
      // The tag name is the string form of the node's user object.
      String tagName = node.getUserObject().toString();
      String userOrUserGroupName = node.getOwnerName();
      TagList tagList = ServerTaglists.getInstance().getTaglist(userOrUserGroupName);
      if (tagList != null && tagName != null) {
        return tagName.equals(tagList.getActiveTagName());
      }
    }
    return false;
  }

  /**
   * Updates the name of this action. If one node is selected AND it is a {@link WorkflowTreeNode#isWorkflowTag() tag node} the
   * name will be changed to the remove tag entry, else to the delete tags entry.
   */
  private void updateActionName() {
    if (getWorkflowTree().getSelectedNodeCount() == 1 && getWorkflowTree().getSelectedNode().isWorkflowTag()) {
      putValue(Action.NAME, getLangString("Tagging.RemoveTag.MenuEntry"));
    }
    else {
      putValue(Action.NAME, getLangString("Tagging.DeleteTags.MenuEntry"));
    }
  }

  /**
   * A dialog to select multiples tags from a {@link TagList}.
   */
  private static class DeleteTagsDialog extends AbstractDialog {

    private static final int DIALOG_WIDTH = 450;
    private static final int DIALOG_HEIGHT = 320;

    /**
     * Null until createInputPane runs. getSelectedTagNames and the focus component depend on it
     * being built.
     */
    private SelectTagTable selectTagTable = null;

    /**
     * Attribute that holds the {@link TagList} this {@link DeleteTagsDialog} is working on.
     */
    private final TagList tagList;

    /**
     * Creates a new {@link DeleteTagsDialog} for the given TagList as child of the given parent component.
     * 
     * @param parent
     *          The Component to which this dialog "belongs" to.
     * @param tagList
     *          The {@link TagList} of which the tags will be deleted.
     */
    public DeleteTagsDialog(Component parent, TagList tagList) {
      super(parent);
      // Assigned before buildDialog, because createInputPane reads tagList when the dialog is
      // built.
      this.tagList = tagList;
      buildDialog();
      setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    }

    @Override
    protected String getDialogTitle() {
      return getLangString("Tagging.DeleteTags.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
      return getLangString("Tagging.DeleteTags.dialog.description");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
      return selectTagTable;
    }

    /**
     * Gets the names of the selected tags
     * 
     * @return A List that contains all the names of the selected tags in the {@link TagList}.
     */
    public List<String> getSelectedTagNames() {
      return selectTagTable.getSelectedTagNames();
    }

    @Override
    protected boolean validateDialog() {
      if (getSelectedTagNames().isEmpty()) {
        return showError(null, "Tagging.DeleteTags.validation.NoTagsSelected");
      }
      return true;
    }

    @Override
    protected JComponent createInputPane() {
      selectTagTable = new SelectTagTable(true);
      for (String tagName : tagList.getTagNames()) {
        // The active tag is shown as the default and made unselectable, so the dialog can't delete
        // it.
        boolean isDefault = tagList.isActiveTagNameSet() && tagList.getActiveTagName().equals(tagName);
        selectTagTable.addEntry(tagName, tagList.getDescriptionOfTag(tagName),
                                tagList.getTagReleaseStates().get(tagName), isDefault);
        if (isDefault) selectTagTable.setTagUnselectable(tagName);
        // With revisions enabled, any tag that carries a release state is locked as well.
        if (ServerConfiguration.isRevisionEnabled()
            && tagList.getTagReleaseStates() != null
            && tagList.getTagReleaseStates().get(tagName) != null) {
          selectTagTable.setTagUnselectable(tagName);
        }
      }

      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(INPUT_PANE_BORDER);
      panel.add(new TableDecorator(selectTagTable), BorderLayout.CENTER);

      return panel;
    }

    @Override
    public String getComponentName() {
      return "DeleteTags";
    }
  }
}
