/*
 * Migrates the selected server workflows, or folders of them, for Saxon 10 through a Swing tree
 * action that sends one server call from a progress dialog. Availability is checked in two layers.
 * canUseAction requires management rights on every selected node. canPerform also requires that no
 * selected version's diagram is blocked and that every selected node is a technical diagram or a
 * technical folder. perform then goes through the protected-diagram, checkout and local-overwrite
 * prompts, saves the open diagram, and passes the selected node list to an inner runnable that the
 * dialog drives. After the server call, the runnable notifies the tree that each node changed.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.servercalls.AdaptWorkflowsToSaxon10ServerCall;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.utils.DiagramBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;
import javax.swing.JOptionPane;

public class ServerWorkflowMigrationToSaxonAction extends AbstractServerWorkflowEditAction {
   
   private static final IBISTracer TRACER = IBISTracer.getTracer(ServerWorkflowMigrationToSaxonAction.class);
   
   /**
    * Its selection feeds canPerform, perform and the runnable, and it is also returned as the base
    * tree.
    */
   private final ServerWorkflowTree workflowTree;
   
   public ServerWorkflowMigrationToSaxonAction(ServerWorkflowTree workflowTree) {
      super(BasePanel.getLangString("MigrationToSaxon"));
      this.workflowTree = workflowTree;
   }
   
   public ServerWorkflowTree getWorkflowTree() {
      return workflowTree;
   }

   /**
    * Checks that the current user has management rights for all selected nodes.
    */
   @Override
   public boolean canUseAction() {
      // Stops at the first node without management rights. Once the superclass allows the action,
      // an empty selection passes.
      if(super.canUseAction()) {
         List<WorkflowTreeNode> nodes = getSelectedNodes();
         for (WorkflowTreeNode node : nodes) {
            if(!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
               return false;
            }
         }
         return true;
      }
      return false;
   }
   
   @Override
   public boolean canPerform() {
      // The checks short-circuit in order, so the technical-type test only runs when the nodes are
      // editable and nothing is blocked.
      return this.canEditNodes() && isNotBlocked() && containsOnlyTechnicalDiagrams(getWorkflowTree().getSelectedNodes());
   }

   @Override
   protected boolean canEditNodes() {
      // Overridden to check management rights and blocked diagrams only
      final List<WorkflowTreeNode> nodes = getSelectedNodes();
      // A null or empty selection returns true here, which leaves the decision to the other
      // checks.
      if (nodes != null && !nodes.isEmpty()) {
         for (final WorkflowTreeNode node : nodes) {
            if (!isValidNode(node)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Only workflow version nodes are tested for blocking, through the workflow of their parent
    * node. A version without a parent counts as not blocked.
    */
   private boolean isValidNode(final WorkflowTreeNode node) {
      if (!BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)) {
         return false;
      }

      // a version is invalid if its diagram is blocked
      if (node.isWorkflowVersion()) {
         final WorkflowTreeNode parent = (WorkflowTreeNode) node.getParent();
         DiagramBlockedDetector detector = null;
         if (parent != null) {
            detector = new DiagramBlockedDetector(parent.getWorkflow());
         }
         if (detector != null) {
            if (detector.isBlocked()) {
               return false;
            }
         }         
      }
      return true;
   }

    @Override
    public AbstractBaseTree<WorkflowTreeNode> getBaseTree() {
      return workflowTree;
    }

    /**
     * An empty list returns true. A single node that is neither a diagram nor a group folder
     * rejects the whole selection. Types are compared case-sensitively with "technical", so a
     * diagram of any other type, or a folder of another folder type, returns false.
     */
    private boolean containsOnlyTechnicalDiagrams(final List<WorkflowTreeNode> nodes) {      
       for (final WorkflowTreeNode node : nodes) {
          // check if its a diagram or a folder
          if((!node.isWorkflow() && !node.isWorkflowGroupFolder())) {
             return false;
          }
          // check diagrams
          if(node.isWorkflow() && !node.getWorkflow().getType().equals("technical")) {
             return false;
          }
          // check folders
          if(node.isWorkflowGroupFolder() && !node.getFolderType().equals("technical")) {
             return false;
          }
       }
       return true;
    }
   
    @Override
    public void perform(ActionEvent e) throws VelnonexException {
       
       // The protected-diagram check runs first and ends the action with only an information
       // message.
       if (isProtectedWorkflowSelected()) {
          IBISMessage.getInstance().showInformation(getBaseTree(), 
                getLangString("RuntimeLicense.ProtectedDiagram.NoEdit"));
          return;
       }
       
       // If the server option to block diagrams is on, a checkout by another user stops the action
       // with an error. Otherwise the user may answer yes to continue.
       if (isAtLeastOneDiagramCheckedOutByDifferentUser()) {
          if (isServerBlockDiagramOptionEnabled()){
             //Error
             String message = getLangString("Workflow.AlreadyCheckedOut.Error", new String[] {getFirstDifferentCheckoutUser()});
             IBISMessage.getInstance().showError(this.getBaseTree(), message);
             return;
          }
          else {
             //Question
             final String question = getLangString("EditWorkflowWarningAlreadyCheckedOut", new String[] {getFirstDifferentCheckoutUser()});
             int result = IBISMessage.getInstance().showQuestion(this.getBaseTree(), question);
             if (result != JOptionPane.YES_OPTION) {
                return;
             }
          }
       }

       final List<WorkflowTreeNode> workflowNodes = getWorkflowTree().getSelectedNodes();
       if( existsLocalNodes(workflowNodes) ) {
          final String question;
          // The overwrite prompt names the first selected node: its workflow name if it has a
          // workflow, otherwise the text of its first child, as for a folder.
          if(workflowNodes.get(0).getWorkflow() != null) {
             question = getLangString("EditWorkflowWarningOverwrite", 
                   new String[] { workflowNodes.get(0).getWorkflow().getName() });
          } else {
             question = getLangString("EditWorkflowWarningOverwrite", 
                   new String[] { workflowNodes.get(0).getChildAt(0).toString() });
          }

          final int result = IBISMessage.getInstance().showQuestion(question, JOptionPane.YES_NO_CANCEL_OPTION);
          // No and Cancel stop the action, and a no answer also empties the selection list. Any
          // other answer goes on to the migration.
          if(result == JOptionPane.CANCEL_OPTION) {
             return;
          } else if(result == JOptionPane.NO_OPTION) {
             workflowNodes.clear();
             return;
          }
       }

       // The notification is synchronous, so observers handling the diagram save finish before the
       // migration starts.
       ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

       final ProgressDialogRunnable migrateToSaxonRunnable = new MigrateXsltToSaxon10Runnable(workflowNodes);

       // The anonymous subclass gives the dialog a fixed component name and uses the action's own
       // language key for its title.
       final ProgressDialog dialog = new ProgressDialog(getWorkflowTree(), migrateToSaxonRunnable) {

          @Override
          public String getComponentName() {
             return "AdaptWorkflowForSaxon10Progress";
          }

          @Override
          protected String getDialogTitle() {
             return ServerWorkflowMigrationToSaxonAction.this.getLangString("MigrationToSaxon");
          }
       };

       dialog.pack();

       dialog.pack();
       dialog.setLocationRelativeToOwner();

       dialog.setVisible(true);
    }

    /**
     * Carries the selected node list into the progress dialog. The same list sets the progress
     * maximum, is sent to the server and gets change notifications afterwards.
     */
    private class MigrateXsltToSaxon10Runnable extends ProgressDialogRunnable {

         private final List<WorkflowTreeNode> fWorkflowTreeNodes;

         public MigrateXsltToSaxon10Runnable(final List<WorkflowTreeNode> workflowNodes) {
            this.fWorkflowTreeNodes = workflowNodes;
         }

         @Override
         public int getMaximumStepSize() {
            // One step per selected node, so three selected nodes give a maximum of 3.
            return this.fWorkflowTreeNodes.size();
         }

         @Override
         public void startProgress() {
            boolean workflowUpdated = migrateXsltModulesToSaxon10(this.fWorkflowTreeNodes);

            if(workflowUpdated) {
               // Notify changed diagrams
               for (WorkflowTreeNode selectedTreeNode : this.fWorkflowTreeNodes) {
                  ServerWorkflowMigrationToSaxonAction.this.getWorkflowTree().nodeChanged(selectedTreeNode);
               }
            }
         }

         /**
          * Sends all nodes in one blocking server call rather than one call per node. A
          * VelnonexException is logged and shown to the user by message key.
          */
         private boolean migrateXsltModulesToSaxon10(final List<WorkflowTreeNode> workflowTreeNodes) {
            if(ServerWorkflowMigrationToSaxonAction.TRACER.isDebugEnabled()) {
               ServerWorkflowMigrationToSaxonAction.TRACER.debug("migrateXsltModulesToSaxon10(node=" + workflowTreeNodes + ")");
            }

            try {
               AdaptWorkflowsToSaxon10ServerCall call = new AdaptWorkflowsToSaxon10ServerCall(workflowTreeNodes);
               call.sendWithBlockingInstance();

            } catch(final VelnonexException exception) {
               ServerWorkflowMigrationToSaxonAction.TRACER.error("Could not migrate the server workflows!", exception);
               IBISMessage.getInstance().showErrorByKey("MigrateWorkflowsFailed", exception);
               return true;
            } finally {
               // Runs whether the call succeeded or failed, so pending worker events are fetched
               // immediately in both cases.
               IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
            return true;
         }
    }
}
