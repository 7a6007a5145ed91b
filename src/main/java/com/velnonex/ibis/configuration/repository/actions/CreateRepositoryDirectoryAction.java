/*
 * Creates a subdirectory under the single selected node of a repository tree. canPerform enables
 * the action only for exactly one writable node that is neither the root nor inside the attic.
 * perform checks write rights again, then hands over to the append-node superclass, which calls
 * createNewNode. That method shows a dialog whose validation rejects blank names and names the
 * server already has under the parent. After a confirmed dialog it asks the server to create the
 * directory and requests pending events at once. It returns null rather than a tree node.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class CreateRepositoryDirectoryAction extends AppendTreeNodeAction<RepositoryTreeNode> {

   private static final IBISTracer TRACER = IBISTracer.getTracer(CreateRepositoryDirectoryAction.class);
   /**
    * The tree this action works on; getBaseTree returns it, so the selection is always read from
    * here.
    */
   private final RepositoryTree repositoryTree;

   public CreateRepositoryDirectoryAction(RepositoryTree repositoryTree) {
      super(BasePanel.getLangString("Repository.CreateDirectory.ContextMenu"));
      this.repositoryTree = repositoryTree;
   }

   @Override
   public void perform(final ActionEvent event) throws VelnonexException {
      final RepositoryTreeNode node = getBaseTree().getSelectedNode();
      // Write rights are rechecked at run time; when they are missing, an information message is
      // shown and no dialog appears.
      if (!node.hasWriteableRights()) {
         IBISMessage.getInstance().showInformation(getLangString("Repository.CreateDirectory.noRights"));
         return;
      }
      super.perform(event);
   }

   @Override
   public boolean canPerform() {
      // Selecting several nodes, or none, disables the action.
      if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
         final RepositoryTreeNode node = getBaseTree().getSelectedNode();
         return node.hasWriteableRights() && !RepositoryTreeUtil.isInsideAtticDirectory(node) && !RepositoryTreeUtil.isRootNode(node);
      } else {
         return false;
      }
   }

   @Override
   protected RepositoryTreeNode createNewNode() throws VelnonexException {
      final CreateRepositoryDirectoryDialog dialog = new CreateRepositoryDirectoryDialog(getBaseTree(), getBaseTree().getSelectedNode());
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      // A cancelled dialog sends nothing to the server.
      if (!dialog.isCanceled()) {
         try {
            // construct parent repository path + directory name
            final String parentRepositoryPath = getBaseTree().getSelectedNode().getRepositoryPath();
            final String directoryName = dialog.getDirectoryName();
            // create directory
            final RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                  CurrentUser.getUsedAdditionalUserGroup());
            client.createDirectory(parentRepositoryPath, directoryName);
            // Asks the event worker for pending server events right after the directory is
            // created.
            IBISEventWorkerThread.getInstance().getEventsImmediately();
         } catch (VelnonexException e) {
            // Failures are logged and shown over the tree; the method still returns null.
            TRACER.error("Could not create the repository directory.", e);
            IBISMessage.getInstance().showError(getBaseTree(), e);
         }

      }
      return null;
   }

   /**
    * An inner, non-static class, so it uses the outer action's getLangString and getBaseTree.
    */
   private class CreateRepositoryDirectoryDialog extends AbstractDialog {

      private IBISJTextField directoryNameField;
      private final RepositoryTreeNode selectedNode;

      public CreateRepositoryDirectoryDialog(final Component parent, final RepositoryTreeNode selectedNode) {
         super(parent);
         this.selectedNode = selectedNode;
         buildDialog();
         setTitle(getDialogTitle());
      }

      @Override
      protected JComponent createInputPane() {
         IBISJLabel lblParentDirectoryName = new IBISJLabel(getLangString("Repository.CreateDirectory.dialog.parentDirName") + ":");
         // The parent's repository path is shown indented by three spaces as a read-only label.
         IBISJLabel lblParentDirectory = new IBISJLabel("   " + selectedNode.getRepositoryPath());
         IBISJLabel lblDirectoryName = new IBISJLabel(getLangString("Repository.CreateDirectory.dialog.dirName") + ":");
         directoryNameField = IBISComponentFactory.createTextField("", 30).withName("DirectoryName");
         // The pattern matches a leading dot or any run of characters other than letters, digits,
         // hyphen, underscore, dot and space, ignoring case. For example, ".cfg" and "a/b" match
         // it, while "my-dir_2" does not.
         directoryNameField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
         directoryNameField.setAllowWhitespaces(false);
         directoryNameField.setMaxChars(200);
         DialogPanel panel = new DialogPanel();
         panel.setBorder(INPUT_PANE_BORDER);
         panel.addAsRow(lblParentDirectoryName, lblParentDirectory);
         panel.addAsRow(lblDirectoryName, directoryNameField);
         return panel;
      }

      @Override
      protected String getDialogDescription() {
         return null;
      }

      @Override
      protected String getDialogTitle() {
         return getLangString("Repository.CreateDirectory.dialog.title");
      }

      public String getDirectoryName() {
         // Trimmed, so validation and creation both see the name without surrounding spaces.
         return directoryNameField.getText().trim();
      }

      @Override
      protected JComponent getFirstFocusComponent() {
         return directoryNameField;
      }

      @Override
      protected boolean validateDialog() {
         final String directoryName = getDirectoryName();
         // A name that is empty after trimming fails validation before any server call is made.
         if (StringUtil.isNotSet(directoryName)) {
            return showError(directoryNameField, "Repository.CreateDirectory.dialog.validation.noInput");
         }

         // check if the directory already exists
         try {
            // The existence check uses the non-blocking client, while the creation in
            // createNewNode uses the blocking one.
            final RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                  CurrentUser.getUsedAdditionalUserGroup());
            if (client.existsChild(selectedNode.getRepositoryPath(), directoryName)) {
               return showError(directoryNameField, "Repository.CreateDirectory.dialog.validation.directoryExistsAlready");
            }
            return true;
         } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(CreateRepositoryDirectoryAction.this.getBaseTree(), e);
            requestFocus(directoryNameField);
         }
         return false;
      }

      @Override
      public String getComponentName() {
         return "CreateRepositoryDirectory";
      }
   }

   @Override
   public AbstractBaseTree<RepositoryTreeNode> getBaseTree() {
      return repositoryTree;
   }
}
