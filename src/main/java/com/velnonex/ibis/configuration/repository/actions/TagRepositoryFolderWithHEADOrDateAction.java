/*
 * Base action for tagging repository tree nodes or repository objects, either at HEAD or at a
 * chosen date. The base class calls doTagResourceDate or doTagResourceHEAD, and both lead into
 * doTagResource with a date or with null. Subclasses supply two selections, tree nodes and
 * repository objects. Tree nodes take precedence whenever their list is non-null, and in
 * canPerform only when it is also non-empty. Each call to getClient builds a new client for the
 * current user, and events are fetched right after tagging.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.TaggingDialog;
import com.velnonex.ibis.configuration.versioning.TaggingWithHEADOrDateDialog;
import com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class TagRepositoryFolderWithHEADOrDateAction extends AbstractTaggingWithHEADOrDateAction {

  /**
   * Constructor.
   */
  public TagRepositoryFolderWithHEADOrDateAction() {
    // Uses the same title key as getDialogTitle, with an ellipsis appended for the action's label.
    super(BasePanel.getLangString("Tagging.MoveTag.Title") + "...");
  }


  @Override
  public void doTagResourceDate(final String tagName, final Date taggingDate) throws VelnonexException {
    this.doTagResource(tagName, taggingDate);
  }

  @Override
  public void doTagResourceHEAD(final String tagName) throws VelnonexException {
    // A null date is how HEAD tagging is passed to doTagResource and on to the client.
    this.doTagResource(tagName, null);
  }

  @Override
  public void doTagResource(String tagName) throws VelnonexException {

  }

  /**
   * @see com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction#createDialog()
   */
  @Override
  protected TaggingDialog createDialog() {
    // An anonymous dialog subclass extends the generated tag name document with the first selected
    // tree node. The node is written through String.valueOf, so its toString text is what the
    // generator sees.
    return new TaggingWithHEADOrDateDialog(BasePanel.myIBISConfigurationSuite, this.getTagList()) {
      @Override
      protected Document getTagNameGeneratorDocument() {
        Document doc = super.getTagNameGeneratorDocument();
        Element root = doc.getRootElement();
        List<RepositoryTreeNode> selectedRepositoryTreeNodes =
            TagRepositoryFolderWithHEADOrDateAction.this.getSelectedRepositoryTreeNodes();
        // With no selected nodes, as when plain repository objects are tagged, the document is
        // returned unchanged.
        if (selectedRepositoryTreeNodes != null && !selectedRepositoryTreeNodes.isEmpty()) {
          Element ownerElement = root.addElement("UserOrGroupName");
          ownerElement.setText(String.valueOf(selectedRepositoryTreeNodes.get(0)));
        }
        return doc;
      }
    };
  }

  /**
   * Return the repository client.
   * @return the repository client.
   */
  protected RepositoryClient getClient() {
    // A new blocking client is created on each call, carrying the current user's name, client id
    // and additional group.
    return new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
        CurrentUser.getUsedAdditionalUserGroup());
  }

  /**
   * Tag the selected repository object with a tag name.
   * @param tagName The tag name.
   * @param taggingDate The tagging date.
   * @throws VelnonexException
   */
  protected void doTagResource(final String tagName, final Date taggingDate) throws VelnonexException {
    RepositoryClient client = this.getClient();
    // One client and one comment serve all targets of this call.
    client.setTagcomment(getTagNameDescription());
    // A non-null node list wins even when it is empty; then nothing is tagged and the repository
    // objects are not consulted.
    if (this.getSelectedRepositoryTreeNodes()!=null) {
      List<RepositoryTreeNode> nodes = this.getSelectedRepositoryTreeNodes();
      for (RepositoryTreeNode node: nodes) {
        client.addTag(
            node.getRepositoryPath(), tagName,taggingDate);
      }
    } else {
      // Assumes a non-null object list, which canPerform checks when no nodes are selected.
      for (RepositoryObject object: this.getSelectedRepositoryObjects()) {
        client.addTag(object.getPath(), tagName, taggingDate);
      }
    }
    // Fetched once after all tags have been added, not once per target.
    IBISEventWorkerThread.getInstance().getEventsImmediately();
  }

  /**
   * Checks, if the selected tree nodes may be tagged, or else if repository objects are set.
   *
   * @see com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction#canPerform()
   */
  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      // The selected nodes must pass the write, location and tag_create checks; for example, a
      // node inside the attic disables the action even when write rights are present.
      if (this.getSelectedRepositoryTreeNodes() != null
          && !this.getSelectedRepositoryTreeNodes().isEmpty()) {
        List<RepositoryTreeNode> selectedNodes =
            this.getSelectedRepositoryTreeNodes();
        return RepositoryTreeUtil.hasWritableRights(selectedNodes)
            && !RepositoryTreeUtil.isInsideAtticDirectory(selectedNodes)
            && !RepositoryTreeUtil.isRootNode(selectedNodes)
            && !RepositoryTreeUtil.isGlobalNode(selectedNodes)
            && !RepositoryTreeUtil.isInsideGlobalDirectory(selectedNodes)
            && CurrentUser.hasVersioningUseRightInRepository("tag_create", selectedNodes);
      } else if (this.getSelectedRepositoryObjects() != null) {
        // Objects are accepted without rights checks, and an empty but non-null list also counts.
        return true;
      }
    }
    return false;
  }

  /**
   * @see com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    try {
      // Errors are shown to the user, not propagated. An VelnonexException is shown by its error
      // key. Anything else goes to the toolset messages, with the action command when an event is
      // present.
      if (this.canPerform()) {
        // perform runs only if canPerform still holds when the event arrives; otherwise the event
        // is dropped without a message.
        this.perform(e);
      }
    } catch (VelnonexException ex) {
      IBISMessage.getInstance().showErrorByKey(ex.getErrorKey(), ex);
    } catch (Exception ex) {
      InstantMessagingDialog.addToolsetException(
          e != null ? "Could not perform the action " + e.getActionCommand() + "." : "Could not perform an action.", ex);
    }
  }

  /**
   *
   * @see com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction#getTagList()
   */
  @Override
  protected TagList getTagList() {
    // The tags offered in the dialog come from the selected tree nodes only, even when repository
    // objects are being tagged.
    return RepositoryTreeUtil.getTaglist(this.getSelectedRepositoryTreeNodes());
  }

  /**
   * Return the selected repository objects.
   * @return the selected repository objects.
   */
  public abstract List<RepositoryObject> getSelectedRepositoryObjects();

  /**
   * @return the selected {@link RepositoryTreeNode}s
   */
  public abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();

  /**
   *
   * @see com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithHEADOrDateAction#getDialogTitle()
   */
  @Override
  protected String getDialogTitle() {
    return getLangString("Tagging.MoveTag.Title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("Tagging.CreateTag.dialog.description.withversion");
  }

}
