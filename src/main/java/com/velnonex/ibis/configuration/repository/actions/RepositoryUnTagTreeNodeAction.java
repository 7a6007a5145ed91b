/*
 * Removes a tag from the single node selected in a repository tree. The tree given at construction
 * is the only state, and every check reads its current selection. canPerform demands exactly one
 * selected node, write rights, the tag_delete right and a position outside the attic, the root and
 * the global areas. The offered tags come from the selected nodes, and doRemoveTag strips the
 * chosen tag from that node's repository path.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public class RepositoryUnTagTreeNodeAction extends RepositoryUnTaggingAction {

  /**
   * Kept for the action's lifetime and read on every call, so the checks follow whatever is
   * selected at the moment.
   */
  private final RepositoryTree repositoryTree;

  /**
   * Constructor.
   * @param repositoryTree The repository tree whose node should be untagged.
   */
  public RepositoryUnTagTreeNodeAction(RepositoryTree repositoryTree) {
    this.repositoryTree = repositoryTree;
  }

  /**
   * Return the repository tree.
   *
   * @return the repository tree.
   */
  private RepositoryTree getRepositoryTree() {
    return this.repositoryTree;
  }

  /**
   * Checks, if only one node is selected, the user has writeable rights on these node and the node should be untagged.
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#canPerform()
   */
  @Override
  public boolean canPerform() {
    // The base check runs first and already requires a selected node and at least one tag; a count
    // of zero or of two disables the action.
    if (super.canPerform() && this.getRepositoryTree().getSelectedNodeCount() == 1) {
      List<RepositoryTreeNode> selectedNodes = this.getRepositoryTree().getSelectedNodes();
      return RepositoryTreeUtil.hasWritableRights(selectedNodes)
          && !RepositoryTreeUtil.isInsideAtticDirectory(selectedNodes)
          && !RepositoryTreeUtil.isRootNode(selectedNodes)
          && !RepositoryTreeUtil.isGlobalNode(selectedNodes)
          && !RepositoryTreeUtil.isInsideGlobalDirectory(selectedNodes)
          && CurrentUser.hasVersioningUseRightInRepository("tag_delete", selectedNodes);
    } else {
      return false;
    }
  }


  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#doRemoveTag(java.lang.String)
   */
  @Override
  protected void doRemoveTag(String tagName) throws VelnonexException {
      // Relies on canPerform having seen exactly one selected node, so getSelectedNode refers to
      // that node.
      this.getRepositoryClient().removeTag(this.getSelectedRepositoryTreeNode().getRepositoryPath(), tagName);
  }

  /**
   *
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#getTagList()
   */
  @Override
  protected TagList getTagList() {
    return RepositoryTreeUtil.getTaglist(this.getRepositoryTree().getSelectedNodes());
  }

  /**
   * @see com.velnonex.ibis.configuration.repository.actions.RepositoryUnTaggingAction#getSelectedRepositoryTreeNode()
   */
  @Override
  protected RepositoryTreeNode getSelectedRepositoryTreeNode() {
    return this.getRepositoryTree().getSelectedNode();
  }

}
