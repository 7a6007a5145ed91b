/*
 * Edits the loop condition of a While element, reached from one of its children or from a
 * transition leaving that child. perform follows the same path as the switch editor: collect
 * transitions from the child, preselect the first if needed, copy the parent's properties into a
 * handler and show a DeMultiplexerEditorDialog. The dialog is an anonymous subclass that focuses
 * the condition description first. It is configured to hide module choice, the otherwise condition
 * and splitting. On confirmation the While properties are replaced under an undo edit, the model
 * and lines are refreshed, and the diagram is saved.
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
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.WhileChild;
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

import javax.swing.JComponent;

public class EditWhileConfigurationAction extends AbstractToolsetAction {

  private static IBISTracer Tracer = IBISTracer.getTracer(EditWhileConfigurationAction.class);

  private DrawPanelTechnicalWorkflowBase drawSurface;
  /**
   * Transition preselected in the dialog; the child-based constructor leaves it null until perform
   * picks one.
   */
  private ConnectionLine selectedConnectionLine;
  /**
   * Child whose outgoing transitions are edited; its parent is the While element whose properties
   * change.
   */
  private WhileChild whileChildModule;

  public EditWhileConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface,
      ConnectionLine selectedConnectionLine) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = selectedConnectionLine;
    // The cast limits this constructor to lines whose source is a WhileChild; any other source
    // throws ClassCastException.
    this.whileChildModule = (WhileChild) this.selectedConnectionLine.getSource();
    setName(getLangString("EditWhileConfiguration"));
  }
  public EditWhileConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface,
      WhileChild whileChildModule) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = null;
    this.whileChildModule = whileChildModule;
    setName(getLangString("EditWhileConfiguration"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    if (drawSurface == null) {
      Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
      return;
    }
    ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface
        .getModuleTransitionsWithSource(whileChildModule);

    // No outgoing transitions means nothing to configure: a message is shown and perform returns
    // before any dialog is built.
    if (allConfigurableConnectionLines == null || allConfigurableConnectionLines.isEmpty()) {
      IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.edit.noConfiguration"));
      return;
    }

    // Opened from the child, the first transition is preselected and added to the selection; with
    // one transition, that single line is used.
    if (selectedConnectionLine == null) {
      selectedConnectionLine = allConfigurableConnectionLines.get(0);
      drawSurface.getSelectionModel().add(selectedConnectionLine);
    }

    While whileModule = whileChildModule.getParent();
    TechnicalWorkflowDrawElementValue whileModuleValue = (TechnicalWorkflowDrawElementValue) whileModule
        .getDrawElementValue();
    I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
    CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow,
        drawSurface, whileModule);

    // The dialog edits a copy, so a cancelled dialog leaves the live properties untouched.
    IBISPropertyHandler whilePropertyHandler = new IBISPropertyHandler(whileModuleValue.getProperties().copy());

    // An anonymous subclass is used only to change which component receives focus first.
    DeMultiplexerEditorDialog editorDialog = new DeMultiplexerEditorDialog(
        drawSurface, whileModule, whilePropertyHandler, selectedConnectionLine,
        allConfigurableConnectionLines, currentVariableDefinitions) {
      
        @Override
        protected JComponent getFirstFocusComponent() {
          // Focus starts in the condition description field, the first input in this layout
          // because module choice is hidden.
          return conditionDescriptionField;
        }
      };
    editorDialog.setDialogTitle(getLangString("WhileEditorPanel.title"));
    editorDialog.setDialogDescription(getLangString("WhileEditorPanel.edit.description"));
    editorDialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.WhileEditBounds);
    // Compared with the switch editor, the module and details areas swap places, and both the
    // module chooser and the otherwise condition are hidden.
    editorDialog.switchModuleAndDetailsPosition();
    editorDialog.hideChooseModule(true);
    editorDialog.hideConditionsConfiguration(false);
    editorDialog.hideOtherwiseCondition(true);
    editorDialog.hideSplittingConfiguration(true);
    editorDialog.saveAndShowFrame();

    if (!editorDialog.isCanceled()) {
      UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
      // Old values must be captured before clearing, or the undo step would restore the edited
      // properties.
      undoableEdit.keepOldDrawElementValues(new DrawElement[] { whileModule });

      whileModuleValue.getProperties().clear();
      whileModuleValue.getProperties().setProperties(editorDialog.getPropertyHandler().toMapProperty());

      drawSurface.getModel().update(whileModule);
      // The transitions are refreshed with the While element, and all its connected lines are
      // marked damaged for redrawing.
      drawSurface.getModel().update(allConfigurableConnectionLines);

      drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(whileModule));

      undoableEdit.keepNewDrawElementValues(new DrawElement[] { whileModule });
      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

      drawSurface.repaintDrawSurface();

      // Saving follows publishing the undo edit and repainting, the same order as in the switch
      // editor.
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
    }
  }
}
