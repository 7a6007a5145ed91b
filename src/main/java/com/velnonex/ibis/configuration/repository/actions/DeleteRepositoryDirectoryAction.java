/*
 * Deletes the selected repository directories, or empties attic directories when the action's name
 * is the clear-attic label. canPerform enables it for two kinds of selection. The first is
 * writable nodes that are all attic directories. The second contains no attic directory and has
 * only writable nodes, none of them a root, group, user or global node; a mix of attic and other
 * nodes disables it. Normal deletion refuses to run when the user lacks rule-management rights and
 * a selected directory or a subnode holds business rules. After one confirmation it deletes the
 * directories one by one and reports errors for each node separately. Both modes fetch pending
 * events afterwards, and the attic mode also refreshes the tree.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.DirectoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.apache.commons.collections4.CollectionUtils;

public class DeleteRepositoryDirectoryAction extends DeleteTreeNodesAction<RepositoryTreeNode> {

   private static final IBISTracer TRACER = IBISTracer.getTracer(DeleteRepositoryDirectoryAction.class);
   private final RepositoryTree repositoryTree;

   public DeleteRepositoryDirectoryAction(RepositoryTree repositoryTree) {
      super(BasePanel.getLangString("Repository.DeleteDirectory.ContextMenu"));
      this.repositoryTree = repositoryTree;
   }

   private RepositoryTree getRepositoryTree() {
      return repositoryTree;
   }

   @Override
   public void perform(final ActionEvent event) throws VelnonexException {
      final List<RepositoryTreeNode> selectedNodes = getBaseTree().getSelectedNodes();
      // The mode depends on the action's NAME property equalling the localized clear-attic label,
      // so the same class serves both menu entries.
      if (isClearAttic()) {
         clearAtticDirectories(selectedNodes);
         getRepositoryTree().refresh();
      } else {
         deleteDirectories(selectedNodes);
      }

   }

   private boolean isClearAttic() {
      return getValue(Action.NAME).equals(getLangString("Repository.ClearAttic.ContextMenu"));
   }

   private void clearAtticDirectories(final List<RepositoryTreeNode> selectedNodes) {
      // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so a Yes answer passes this test.
      if (IBISMessage.getInstance().showQuestion(getLangString("Repository.ClearAttic.question"), JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
         for (RepositoryTreeNode attic : selectedNodes) {
            try {
               RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                     CurrentUser.getUsedAdditionalUserGroup());
               if (attic.hasWriteableRights()) {
                  // Clearing deletes the attic directory's own repository path on the server; an
                  // attic without write rights gets a message and is skipped.
                  client.deleteDirectory(attic.getRepositoryPath());
               } else {
                  IBISMessage.getInstance().showInformation(getRepositoryTree(),
                        getLangString("Repository.ClearAttic.noRights", new String[] { attic.getRepositoryPath() }));
               }
            } catch (Exception ex) {
               TRACER.error("Could not clear the selected attic directory.", ex);
               IBISMessage.getInstance().showError(getRepositoryTree(), ex);
            }
         }
         // Events are fetched once after the whole loop, and only when the user confirmed.
         IBISEventWorkerThread.getInstance().getEventsImmediately();
      }
   }

   private void deleteDirectories(final List<RepositoryTreeNode> selectedNodes) {
      // The right is checked first, so users with rule-management rights never trigger the server
      // lookups in containsRuleFiles.
      if (!CurrentUser.hasUseRight("bpm_rules_manage_in_toolset") && containsRuleFiles(selectedNodes)) {
         IBISMessage.getInstance().showErrorByKey("BusinessRules.CannotDeleteDirWithRules");
         return;
      }

      String question = getLangString("Repository.DeleteDirectories.question.single");
      // One node gets the single-form question; two or more get the plural form.
      if (selectedNodes.size() > 1) {
         question = getLangString("Repository.DeleteDirectories.question.multiple");
      }
      if (IBISMessage.getInstance().showQuestion(getRepositoryTree(), question, JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
         for (RepositoryTreeNode repositoryTreeNode : selectedNodes) {
            // A node that is not a DirectoryTreeNode, or lacks write rights, is named in an
            // information message and skipped while the loop goes on.
            if (isDeletable(repositoryTreeNode)) {
               try {
                  RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                        CurrentUser.getUsedAdditionalUserGroup());
                  final String directoryRepositoryPath = repositoryTreeNode.getRepositoryPath();
                  client.deleteDirectory(directoryRepositoryPath);
               } catch (VelnonexException e) {
                  TRACER.error("Could not delete the selected repository directories.", e);
                  IBISMessage.getInstance().showError(getRepositoryTree(), e);
               }
            } else {
               String message = getLangString("Repository.DeleteDirectories.noRights", new String[] { repositoryTreeNode.getName() });
               IBISMessage.getInstance().showInformation(getRepositoryTree(), message);
            }
         }
         IBISEventWorkerThread.getInstance().getEventsImmediately();
      }
   }

   @Override
   public boolean canPerform() {
      if (super.canPerform() && getRepositoryTree().getSelectedNodeCount() > 0) {
         final List<RepositoryTreeNode> selectedNodes = getRepositoryTree().getSelectedNodes();
         // For example, two writable attic directories enable the action, while one attic
         // directory plus one normal directory fails both branches and returns false.
         if (onlyAtticDirectories(selectedNodes)) {
            return RepositoryTreeUtil.hasWritableRights(selectedNodes);
         } else if (!containsAtticDirectory(selectedNodes)) {
            return RepositoryTreeUtil.hasWritableRights(selectedNodes) && !RepositoryTreeUtil.isRootNode(selectedNodes)
                  && !RepositoryTreeUtil.isGroupNode(selectedNodes) && !RepositoryTreeUtil.isUserNode(selectedNodes)
                  && !RepositoryTreeUtil.isGlobalNode(selectedNodes);
         }
      }
      return false;
   }

   private boolean containsAtticDirectory(final List<RepositoryTreeNode> selectedNodes) {
      for (RepositoryTreeNode node : selectedNodes) {
         if (RepositoryTreeUtil.isAtticDirectory(node)) {
            return true;
         }
      }
      return false;
   }

   private boolean onlyAtticDirectories(final List<RepositoryTreeNode> selectedNodes) {
      // An empty list counts as not all-attic, so it falls through to the other branch.
      if (selectedNodes.isEmpty()) {
         return false;
      }

      for (RepositoryTreeNode selectedNode : selectedNodes) {
         if (!RepositoryTreeUtil.isAtticDirectory(selectedNode)) {
            return false;
         }
      }
      return true;
   }

   private boolean isDeletable(final RepositoryTreeNode repositoryTreeNode) {
      return repositoryTreeNode instanceof DirectoryTreeNode && repositoryTreeNode.hasWriteableRights();
   }

   @Override
   public AbstractBaseTree<RepositoryTreeNode> getBaseTree() {
      return getRepositoryTree();
   }

   /**
    * The objects of each node and of its subdirectories are checked. A node whose lookup fails is
    * logged and treated as holding no rules.
    */
   private boolean containsRuleFiles(final List<RepositoryTreeNode> repositoryTreeNodes) {
      // Empty or null input yields false, which also ends the recursion at nodes without children.
      if (CollectionUtils.isEmpty(repositoryTreeNodes)) {
         return false;
      }
      for (RepositoryTreeNode node : repositoryTreeNodes) {
         try {
            final RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
                  CurrentUser.getUsedAdditionalUserGroup());
            final List<RepositoryObject> objects = client.getObjects(node.getRepositoryPath());
            for (RepositoryObject repositoryObject : objects) {
               // The first RepositoryRule found ends the whole search with true.
               if (repositoryObject instanceof RepositoryRule) {
                  return true;
               }
            }
         } catch (VelnonexException e) {
            // The failure is only logged, and the node's children are still searched.
            TRACER.warn("containRuleFiles()", e);
         }
         final List<RepositoryTreeNode> children = new ArrayList<>();
         // Only the tree's current children of type RepositoryTreeNode are searched; other child
         // types are ignored.
         for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i) instanceof RepositoryTreeNode) {
               children.add((RepositoryTreeNode) node.getChildAt(i));
            }
         }
         if (containsRuleFiles(children)) {
            return true;
         }
      }
      return false;
   }
}
