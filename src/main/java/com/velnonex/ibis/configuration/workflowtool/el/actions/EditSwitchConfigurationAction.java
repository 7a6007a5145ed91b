/*
 * Edits the conditions of a switch element, reached either from one of its children or from a
 * transition leaving that child. perform collects the module transitions that start at the child
 * and preselects the first one if none was given. It then builds variable definitions for the
 * switch and shows a DeMultiplexerEditorDialog with conditions shown and splitting hidden. On
 * confirmation the switch properties are replaced under an undo edit, the switch and its
 * transitions are refreshed, and the diagram is saved.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.SwitchChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class EditSwitchConfigurationAction extends AbstractToolsetAction {

  private static IBISTracer Tracer = IBISTracer.getTracer(EditSwitchConfigurationAction.class);

  private DrawPanelTechnicalWorkflowBase drawSurface;
  /**
   * Transition preselected in the dialog; the child-based constructor leaves it null until perform
   * picks one.
   */
  private ConnectionLine selectedConnectionLine;
  /**
   * Child whose outgoing transitions are edited; its parent is the Switch whose properties change.
   */
  private SwitchChild switchChildModule;

  public EditSwitchConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface,
      ConnectionLine selectedConnectionLine) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = selectedConnectionLine;
    // The cast means this constructor accepts only lines whose source is a SwitchChild; any other
    // source throws ClassCastException.
    this.switchChildModule = (SwitchChild) this.selectedConnectionLine.getSource();
    setName(getLangString("EditSwitchConfiguration"));
  }

  public EditSwitchConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface,
      SwitchChild switchChildModule) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = null;
    this.switchChildModule = switchChildModule;
    setName(getLangString("EditSwitchConfiguration"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    if (drawSurface == null) {
      Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
      return;
    }

    ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface
        .getModuleTransitionsWithSource(switchChildModule);

    // Without transitions from the child there is nothing to configure, so only an information
    // message is shown and no dialog opens.
    if (allConfigurableConnectionLines == null || allConfigurableConnectionLines.isEmpty()) {
      IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.edit.noConfiguration"));
      return;
    }

    // Opened from the child, the first transition is preselected; with two outgoing transitions,
    // index 0 is chosen and added to the selection.
    if (selectedConnectionLine == null) {
      selectedConnectionLine = allConfigurableConnectionLines.get(0);
      drawSurface.getSelectionModel().add(selectedConnectionLine);
    }

    Switch switchModule = switchChildModule.getParent();
    TechnicalWorkflowDrawElementValue switchModuleValue = (TechnicalWorkflowDrawElementValue) switchModule
        .getDrawElementValue();

    I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
    CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow,
        drawSurface, switchModule);

    // The dialog edits a copy, so cancelling leaves the switch's live properties unchanged.
    IBISPropertyHandler switchPropertyHandler = new IBISPropertyHandler(switchModuleValue.getProperties().copy());

    DeMultiplexerEditorDialog editorDialog = new DeMultiplexerEditorDialog(drawSurface, switchModule,
        switchPropertyHandler, selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions);
    editorDialog.setDialogTitle(getLangString("SwitchEditorPanel.title"));
    editorDialog.setDialogDescription(getLangString("SwitchEditorPanel.edit.description"));
    // Dialog bounds are persisted under the switch-specific option key, separate from the while
    // editor's key.
    editorDialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.SwitchEditBounds);
    // The same dialog class also serves the while editor; these flags pick the switch layout, with
    // conditions shown and splitting hidden.
    editorDialog.hideConditionsConfiguration(false);
    editorDialog.hideSplittingConfiguration(true);
    editorDialog.saveAndShowFrame();

    if (!editorDialog.isCanceled()) {
      UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
      // Old values must be captured before the clear below, or undo would restore the edited
      // state.
      undoableEdit.keepOldDrawElementValues(new DrawElement[] { switchModule });

      switchModuleValue.getProperties().clear();
      // The live map is emptied and refilled, so it ends up holding exactly what the dialog's
      // handler returns.
      switchModuleValue.getProperties().setProperties(editorDialog.getPropertyHandler().toMapProperty());

      drawSurface.getModel().update(switchModule);
      // All configurable transitions are refreshed along with the switch, and every line connected
      // to the switch is marked damaged so it is redrawn.
      drawSurface.getModel().update(allConfigurableConnectionLines);

      drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(switchModule));

      undoableEdit.keepNewDrawElementValues(new DrawElement[] { switchModule });
      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

      drawSurface.repaintDrawSurface();

      // The diagram is saved right after the undo edit is published and the surface repainted.
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
  }
}
