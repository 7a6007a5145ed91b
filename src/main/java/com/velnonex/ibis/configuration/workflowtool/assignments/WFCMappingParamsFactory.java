/*
 * Builds WFCMappingParams from a module's properties. The WorkflowName property names the linked
 * workflow, and SynchronousMode (default true) decides whether the connector is asynchronous. The
 * workflow is resolved through a fallback chain: first a tree in the workflow panel (skipped when
 * readOnly), then the server tree using the name plus the current diagram's workflow tag, then
 * ServerWorkflows. It stays null if the name is unset or no source finds it.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * creates WFCMappingParams
 */
public class WFCMappingParamsFactory
{
  private WFCMappingParamsFactory()
  {
  }

  public static WFCMappingParams create(DrawPanelTechnicalWorkflowBase drawSurface, MapProperty wfConnectorSettings,
                                        IBISPropertyHandler moduleProperties, boolean readOnly)
  {
    I_Workflow linkedWorkflow = getLinkedWorkflow(drawSurface, moduleProperties, readOnly);
    // Async only when properties exist and SynchronousMode is explicitly false; a missing property
    // or null properties count as synchronous.
    boolean wfConnectorIsAsync = (moduleProperties != null) && !moduleProperties.getBoolProperty("SynchronousMode", true);
    return new WFCMappingParams(linkedWorkflow, wfConnectorSettings, wfConnectorIsAsync);
  }

  private static I_Workflow getLinkedWorkflow(DrawPanelTechnicalWorkflowBase drawSurface,
                                              IBISPropertyHandler moduleProperties, boolean readOnly)
  {
    String linkedWorkflowName = (moduleProperties != null) ? moduleProperties.getProperty("WorkflowName") : null;
    if (StringUtil.isNotSet(linkedWorkflowName))
    {
      // null is valid here (no workflow defined)
      return null;
    }
    I_Workflow linkedWorkflow = null;
    // In read-only mode the panel trees are skipped, so resolution goes straight to the tag and
    // server fallbacks.
    if (!readOnly)
    {
      // The server tree is used only while its tab is selected and the diagram is not being
      // edited; otherwise the local tree is searched.
      if (BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected()
          && !BasePanel.getWorkflowPanel().isDiagramInEditMode())
      {
        linkedWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(linkedWorkflowName);
      }
      else
      {
        linkedWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(linkedWorkflowName);
      }
    }
    // Runs only if earlier lookups failed and the drawn workflow carries a tag; the linked name is
    // paired with that tag to find a matching server tree node.
    if (linkedWorkflow == null && drawSurface.getCurrentWorkflowIdentifier().isWorkflowTagSet())
    {
      // attempt to find workflow with same workflow tag as the current workflow
      String currentWorkflowTag = drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag();
      WorkflowTreeNode linkedWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowTreeNode(new WorkflowIdentifier(linkedWorkflowName, currentWorkflowTag));
      if (linkedWorkflowTreeNode != null)
      {
        linkedWorkflow = linkedWorkflowTreeNode.getWorkflow();
      }
    }
    // Final fallback, reached in read-only mode too; the result may still be null.
    if (linkedWorkflow == null)
    {
      // locate workflow on server
      linkedWorkflow = ServerWorkflows.getInstance().getWorkflow(linkedWorkflowName);
    }
    return linkedWorkflow;
  }
}
