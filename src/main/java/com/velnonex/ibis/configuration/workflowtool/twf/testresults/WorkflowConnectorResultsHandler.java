/*
 * Records, for each workflow reached through a workflow connector module, which calling workflow
 * and connector led there and whether that call was asynchronous. process resolves the caller's
 * workflow and module through the server workflow and module trees. For workflow connector plugins
 * it stores a WorkflowConnectorInfo keyed by the target workflow identifier; if any lookup fails,
 * it logs and stores nothing. The two query methods read that map later, and reset clears it.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.Hashtable;

public class WorkflowConnectorResultsHandler
{
   private static IBISTracer Tracer = IBISTracer.getTracer(WorkflowConnectorResultsHandler.class);

   /**
    * Keyed by the target workflow, with the value naming the caller. Hashtable rejects null keys
    * and values, and process always builds both as new objects.
    */
   private Hashtable<WorkflowIdentifier, WorkflowConnectorInfo> usedWorkflowConnectors;

   public WorkflowConnectorResultsHandler()
   {
      this.usedWorkflowConnectors = new Hashtable<WorkflowIdentifier, WorkflowConnectorInfo>();
   }

   public void reset()
   {
      Tracer.debug("reset()");
      this.usedWorkflowConnectors.clear();
   }

   /**
    * Reports whether the recorded call into toWorkflowIdentifier came from an asynchronous
    * connector. fromWorkflowIdentifier is not compared, so the record counts whatever the caller
    * was, and an unknown target gives false.
    */
   public boolean isCalledFromAsynchronousWorkflowConnector(WorkflowIdentifier fromWorkflowIdentifier,
                                                            WorkflowIdentifier toWorkflowIdentifier)
   {
      Tracer.debug("isCalledFromAsynchronousWorkflowConnector(fromWorkflowIdentifier="+fromWorkflowIdentifier+", toWorkflowIdentifier="+toWorkflowIdentifier+")");
      if(this.usedWorkflowConnectors.containsKey(toWorkflowIdentifier))
      {
         WorkflowConnectorInfo workflowConnectorInfo = this.usedWorkflowConnectors.get(toWorkflowIdentifier);
         return workflowConnectorInfo.isAsynchron();
      }

      return false;
   }

   /**
    * True only when the recorded caller of the target equals fromWorkflowIdentifier and its
    * connector was synchronous; an asynchronous record, a different caller or an unknown target
    * gives false. fromWorkflowIdentifier must be non-null because equals is called on it.
    */
   public boolean isCalledFromWorkflowConnector(WorkflowIdentifier fromWorkflowIdentifier,
                                                            WorkflowIdentifier toWorkflowIdentifier)
   {
      Tracer.debug("isCalledFromWorkflowConnector(fromWorkflowIdentifier="+fromWorkflowIdentifier+", toWorkflowIdentifier="+toWorkflowIdentifier+")");
      if(this.usedWorkflowConnectors.containsKey(toWorkflowIdentifier))
      {
         WorkflowConnectorInfo workflowConnectorInfo = this.usedWorkflowConnectors.get(toWorkflowIdentifier);
         if(fromWorkflowIdentifier.equals(workflowConnectorInfo.getWorkflowIdentifier()) && !workflowConnectorInfo.isAsynchron())
         {
            return true;
         }
      }

      return false;
   }

   /**
    * Each lookup, from workflow tree node to workflow to module to module tree node, must succeed;
    * the first that fails is logged at info level and ends the call. Only modules whose tree node
    * is the "Workflow Connector" plugin and that have a property handler are recorded.
    */
   public void process(WorkflowIdentifier workflowIdentifier, String moduleId)
   {
      Tracer.debug("process(workflowIdentifier="+workflowIdentifier+", moduleId="+moduleId+")");
      WorkflowTreeNode workflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(workflowIdentifier);
      if(workflowTreeNode == null)
      {
         Tracer.info("Could not find the workflow tree node for "+workflowIdentifier);
         return;
      }

      I_Workflow workflow = workflowTreeNode.getWorkflow();
      if(workflow == null)
      {
         Tracer.info("Could not get the workflow from the tree node for "+workflowIdentifier);
         return;
      }

      I_WorkflowModule workflowModule = workflow.getModuleById(moduleId);
      if(workflowModule == null)
      {
         Tracer.info("Could not find the module with the id "+moduleId+" in the workflow "+workflowIdentifier);
         return;
      }

      ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(workflowModule.getName(), null);
      if(moduleTreeNode == null)
      {
         Tracer.info("Could not get the module tree node for the module with the id "+moduleId+" in the workflow "+workflowIdentifier);
         return;
      }

      if(moduleTreeNode.isPlugin("Workflow Connector"))
      {
         ModulePropertyHandler modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(
                 new ModuleKey(workflowModule.getName(), workflowModule.getVersion()));
         if(modulePropertyHandler != null)
         {
            // Without a SynchronousMode property the connector counts as synchronous. With it, the
            // flag is the negation, so SynchronousMode=false gives asynchronous true.
            boolean asynchronousWorkflowConnector = false;
            if(modulePropertyHandler.containsProperty("SynchronousMode"))
            {
               asynchronousWorkflowConnector = !modulePropertyHandler.getBoolProperty("SynchronousMode");
            }

            // The target workflow name comes from the module's WorkflowName property, while the
            // tag is first taken from the caller.
            String targetWorkflowName = modulePropertyHandler.getProperty("WorkflowName");
            String targetWorkflowTag = workflowIdentifier.getWorkflowTag();
            // fall back to the untagged target workflow if no tagged one exists
            if(BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(new WorkflowIdentifier(targetWorkflowName, targetWorkflowTag)) == null)
            {
               targetWorkflowTag = null;
            }

            // Example: for caller (A, tag T) and WorkflowName B, the key is (B, T) if B with tag T
            // is in the server tree, otherwise (B, null).
            WorkflowIdentifier targetWorkflowIdentifier = new WorkflowIdentifier(targetWorkflowName, targetWorkflowTag);
            // put replaces any earlier record for this target, so only the latest connector that
            // points at it is kept.
            this.usedWorkflowConnectors.put(targetWorkflowIdentifier, new WorkflowConnectorInfo(workflowIdentifier,
                    workflowModule.getName(), moduleId, asynchronousWorkflowConnector));
         }
      }
   }

   /**
    * Holds one recorded connector call: the calling workflow, the connector module's name and id,
    * and its asynchronous flag, all set only in the constructor.
    */
   private static class WorkflowConnectorInfo
   {
      private WorkflowIdentifier workflowIdentifier;
      private String workflowConnectorName;
      private String workflowConnectorId;
      private boolean asynchron;

      public WorkflowConnectorInfo(WorkflowIdentifier workflowIdentifier, String workflowConnectorName,
                                   String workflowConnectorId, boolean asynchron)
      {
         this.workflowIdentifier = workflowIdentifier;
         this.workflowConnectorName = workflowConnectorName;
         this.workflowConnectorId = workflowConnectorId;
         this.asynchron = asynchron;
      }

      public WorkflowIdentifier getWorkflowIdentifier()
      {
         return workflowIdentifier;
      }

      public String getWorkflowConnectorName()
      {
         return workflowConnectorName;
      }

      public String getWorkflowConnectorId()
      {
         return workflowConnectorId;
      }

      public boolean isAsynchron()
      {
         return asynchron;
      }
   }
}
