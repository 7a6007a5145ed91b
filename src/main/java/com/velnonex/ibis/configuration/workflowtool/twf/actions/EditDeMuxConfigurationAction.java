/*
 * Opens the demultiplexer editor for the module at the source of a selected connection line and
 * applies its result as an undoable edit. perform builds the variable scope, a copy of the
 * module's properties and the list of the module's outgoing transitions for the dialog. It records
 * the old values for undo and lets the dialog update the processing order, writing that result
 * into the module before the dialog is shown. On confirmation it writes the final properties,
 * refreshes the model and connected lines, records the new values and publishes undo and save
 * notifications. With a null surface or line it only logs.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Action for editing the properties of demuxes
 * 
 */
public class EditDeMuxConfigurationAction extends AbstractToolsetAction {
  private DrawPanelTechnicalWorkflowBase drawSurface;
  private static IBISTracer Tracer = IBISTracer.getTracer(EditDeMuxConfigurationAction.class);
  private ConnectionLine selectedConnectionLine;

  public EditDeMuxConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine selectedConnectionLine) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = selectedConnectionLine;
    setName(getLangString("EditDemux"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    if (drawSurface != null && selectedConnectionLine != null) {

      // The demux configuration belongs to the line's source module; the cast requires that source
      // to be a TechnicalWorkflowModule.
      TechnicalWorkflowModule currentModule = (TechnicalWorkflowModule) selectedConnectionLine.getSource();
      TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) currentModule.getDrawElementValue();
      I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface,
          currentModule);
      // The dialog edits a copy, so the module's own properties change only where they are written
      // back below.
      IBISPropertyHandler sourcePropertyHandler = new IBISPropertyHandler(drawElementValue.getProperties().copy());
      // The dialog receives every transition that starts at this module, not just the selected
      // one.
      ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(currentModule);
      DeMultiplexerEditorDialog dialogForm = new DeMultiplexerEditorDialog(drawSurface, currentModule,
          sourcePropertyHandler, this.selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions);
      dialogForm.setDialogTitle(getLangString("DeMultiplexerEditorPanelTitle"));
      dialogForm.setDialogDescription(getLangString("DeMultiplexerEditorPanelInfoText"));
      dialogForm.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.DeMuxEditBounds);

      // keep old value for undo
      UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
      // The old values are taken before the processing-order update is written into the module, so
      // undo restores the state from before that write too.
      undoableEdit.keepOldDrawElementValues(new DrawElement[] {currentModule});

      // Update the processing order of the connections before the dialog is shown
      dialogForm.updateProcessingOrder();

      // The properties are replaced as a whole, cleared and then set from the dialog's handler.
      // This write stays even if the dialog is canceled below.
      drawElementValue.getProperties().clear();
      drawElementValue.getProperties().setProperties(dialogForm.getPropertyHandler().toMapProperty());
      // The model updates all outgoing transitions and their connected lines are repainted, so the
      // new order is visible while the dialog is open.
      drawSurface.getModel().update(allConfigurableConnectionLines);
      drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(currentModule));

      dialogForm.saveAndShowFrame();
      // The final properties, model updates, undo entry and save request all happen only when the
      // dialog was not canceled.
      if (!dialogForm.isCanceled()) {
        drawElementValue.getProperties().clear();
        drawElementValue.getProperties().setProperties(dialogForm.getPropertyHandler().toMapProperty());
        // The module itself is now updated in the model along with its transitions, unlike the
        // update before the dialog.
        drawSurface.getModel().update(currentModule);
        drawSurface.getModel().update(allConfigurableConnectionLines);
        drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(currentModule));
        drawSurface.repaintDrawElement(currentModule);

        // The new values are recorded after all writes, so redo restores exactly the confirmed
        // state.
        undoableEdit.keepNewDrawElementValues(new DrawElement[] {currentModule});
        // The undo entry is published before the save request, as in the other diagram actions.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
      }
    } else {
      // Only an info trace is written; the dialog is not opened and nothing changes.
      Tracer.info("One of the following values is null. drawSurface=" + drawSurface + ", selectedConnectionLine="
          + selectedConnectionLine);
    }

  }

}
