package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Base for remove-tag actions. It lets the user pick one tag, leaves the removal to the subclass,
 * then refreshes events.
 */
public abstract class RepositoryUnTaggingAction extends AbstractToolsetAction {

  /**
   * Constructor.
   */
  public RepositoryUnTaggingAction() {
    super(BasePanel.getLangString("Tagging.RemoveTag.MenuEntry"));
  }

  /**
   *
   * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
   */
  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // The tag list is fetched again here, so the dialog shows the tags as they are when the action
    // runs, not when canPerform ran.
    RepositoryUnTagChooseTagDialog tagsDialog =
        new RepositoryUnTagChooseTagDialog(BasePanel.getRepositoryPanel(),this.getTagList());
    tagsDialog.pack();
    tagsDialog.pack();
    tagsDialog.setLocationRelativeToOwner();
    tagsDialog.setVisible(true);
    // Cancelling leaves the repository untouched and also skips the event refresh.
    if (tagsDialog.isCanceled()) {
      return;
    }

    String tagName = tagsDialog.getTagName();
    this.doRemoveTag(tagName);
    // Pulls pending events at once so views show the removed tag. This is not reached if
    // doRemoveTag throws.
    IBISEventWorkerThread.getInstance().getEventsImmediately();
  }

  /**
   * Checks, if a tag name is set.
   * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
   */
  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      // Requires a selected tree node and at least one tag. isSetTagName builds the full tag list,
      // which may query the repository on every check.
      return this.getSelectedRepositoryTreeNode() != null && this.isSetTagName();
    }
    return false;
  }

  /**
   * Return the selected tree node.
   * @return the selected tree node.
   */
  protected abstract RepositoryTreeNode getSelectedRepositoryTreeNode();

  /**
   * Returns the taglist.
   * @return the taglist.
   */
  protected abstract TagList getTagList();

  /**
   * Remove a tag from an object version.
   * @param tagName The name of the tag.
   * @throws VelnonexException
   */
  protected abstract void doRemoveTag(String tagName) throws VelnonexException;

  /**
   *
   * @return true if a tag name is set, else false.
   */
  private boolean isSetTagName() {
    return !getTagList().getTagNames().isEmpty();
  }

  /**
   * Return the repository client.
   * @return the repository client.
   */
  public RepositoryClient getRepositoryClient() {
    // A new client is built on every call from the current user's name, client UID and additional
    // user group.
    return new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
        CurrentUser.getUsedAdditionalUserGroup());
  }

}
