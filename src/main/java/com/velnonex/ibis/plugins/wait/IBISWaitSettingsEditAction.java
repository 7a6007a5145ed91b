/*
 * Opens the wait settings dialog for one module shape in a technical workflow diagram and, on
 * accept, writes the result back into that shape. perform hands the dialog a copy of the shape's
 * properties, so a cancel leaves them untouched. On accept it replaces the properties, refreshes
 * the global variable usage cache and publishes an undoable edit with the before and after states.
 * It then updates, repaints and saves the diagram.
 */
package com.velnonex.ibis.plugins.wait;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

public class IBISWaitSettingsEditAction extends AbstractToolsetAction
{
  private DrawPanelTechnicalWorkflowBase drawSurface;
  private TechnicalWorkflowModule drawElement;

  public IBISWaitSettingsEditAction(final DrawPanelTechnicalWorkflowBase drawSurface, final TechnicalWorkflowModule drawElement)
  {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;
    setName(getLangString("wait.settings.menuentry.edit"));
  }

  @Override
  public void perform(ActionEvent ev) throws VelnonexException
  {
    // Without both a surface and a module there is nothing to edit, so the action does nothing.
    if (drawSurface != null && drawElement != null)
    {
      DrawElementValue drawElementValue = drawElement.getDrawElementValue();
      // A shape may have no value object yet; one is created and attached here, and it stays
      // attached even if the dialog is then canceled.
      if (drawElementValue == null)
      {
        drawElementValue = drawSurface.createDrawElementValue();
        drawElement.setDrawElementValue(drawElementValue);
      }
      // The dialog edits a copy, so nothing typed before a cancel reaches the shape.
      MapProperty waitSettings = drawElementValue.getProperties().copy();

      // backup
      UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
      // The old state must be captured before the properties are replaced below, or undo would
      // have nothing earlier to restore.
      undoableEdit.keepOldDrawElementValues(new DrawElement[]{drawElement});

      final I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      final CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, drawElement);
      final WorkflowSchemas currentWorkflowSchemas = currentWorkflow.getSchemas();

      final IBISWaitSettingsEditDialog dialog
              = new IBISWaitSettingsEditDialog(drawSurface, waitSettings, currentWorkflow, currentVariableDefinitions, currentWorkflowSchemas);
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.saveAndShowFrame();

      if (!dialog.isCanceled())
      {
        // Clearing first drops keys of a previously chosen wait mode, since the dialog returns
        // only the keys of the current mode.
        drawElementValue.getProperties().clear();
        drawElementValue.getProperties().setProperties(dialog.getWaitSettings());

        IBISPropertyHandler propHandler = new IBISPropertyHandler(drawElementValue.getProperties());
        GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(propHandler, drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), drawElementValue.getId(), drawElement.getWorkflowModuleIdentifier());

        // backup
        undoableEdit.keepNewDrawElementValues(new DrawElement[]{drawElement});
        // The after state is taken only once the new properties are in place, and then the paired
        // edit is published for the undo history.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

        drawSurface.getModel().update(drawElement);
        drawSurface.repaintDrawElement(drawElement);
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
      }
    }
  }

}
