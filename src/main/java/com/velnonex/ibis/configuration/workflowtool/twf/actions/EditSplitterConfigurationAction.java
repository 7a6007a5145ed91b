/*
 * Opens a demultiplexer editor for the module at the source end of a selected connection line,
 * with its condition and splitting sections hidden, and applies the result to that module's
 * properties. The dialog works on one copy of the properties while a second copy is kept for
 * cancel. After updateProcessingOrder, and before the dialog is shown, the dialog's values are
 * already written into the module and the outgoing transitions are refreshed. The code checks
 * isCanceled once saveAndShowFrame returns. On accept the values are applied again and an undoable
 * edit is published; on cancel the saved copy is written back and no edit is published.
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

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class EditSplitterConfigurationAction extends AbstractToolsetAction
{
  
  private static IBISTracer Tracer = IBISTracer.getTracer(EditSplitterConfigurationAction.class);
  
  /** The draw surface from which information is taken. */
  private DrawPanelTechnicalWorkflowBase drawSurface;
  /** The selected ConnectionLine for editing the configuration. */
  private ConnectionLine selectedConnectionLine;

  /**
   * Constructs a new EditSplitterConfigurationAction.
   * @param drawSurface
   * - The draw surface from which information is get.
   * @param connectionLine
   * - The selected ConnectionLine for configuration.
   */
  public EditSplitterConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine)
  {
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = connectionLine;
    setName(getLangString("EditSplitter"));
  }
  
  @Override
  public void perform(ActionEvent e) throws VelnonexException
  {
    // Both references come from the constructor; if either is null the action only logs at info
    // level and changes nothing.
    if (drawSurface != null && selectedConnectionLine != null)
    {
      // The cast expects the line's source to be a TechnicalWorkflowModule; any other source type
      // throws ClassCastException here.
      TechnicalWorkflowModule splitter = (TechnicalWorkflowModule)selectedConnectionLine.getSource();
      TechnicalWorkflowDrawElementValue splitterValue = (TechnicalWorkflowDrawElementValue)splitter.getDrawElementValue();
      // The dialog edits a handler wrapped around copy() of the properties, and this method writes
      // into the module only at the three clear-and-set steps below.
      IBISPropertyHandler splitterPropertyHandler = new IBISPropertyHandler(splitterValue.getProperties().copy());
      // These are the transitions leaving the splitter; the dialog receives them, and every write
      // below refreshes them in the model.
      ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(splitter);

      DeMultiplexerEditorDialog dialog = new DeMultiplexerEditorDialog(drawSurface, splitter, 
            splitterPropertyHandler, selectedConnectionLine, allConfigurableConnectionLines, null);
      dialog.setDialogTitle(getLangString("DeMultiplexerSplitterEditorPanelTitle"));
      dialog.setDialogDescription(getLangString("DeMultiplexerSplitterEditorPanelInfoText"));
      dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.SplitterEditBounds);
      dialog.hideConditionsConfiguration(true);
      dialog.hideSplittingConfiguration(true);

      // Old values are captured before the first write below, so undo returns to the state before
      // the dialog, not to the written preview.
      UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
      undoableEdit.keepOldDrawElementValues(new DrawElement[] {splitter});
      // This copy is taken before the preview write, so on cancel it restores the pre-dialog
      // values.
      IBISPropertyHandler originalPropertyHandler = new IBISPropertyHandler(splitterValue.getProperties().copy());
      dialog.updateProcessingOrder();
      
      // Clearing first means keys the dialog's handler lacks are dropped instead of surviving from
      // before.
      splitterValue.getProperties().clear();
      splitterValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
      // The model is updated for the outgoing transitions, then the lines at the splitter are
      // marked for redraw, so the diagram reflects the dialog's values while it is open.
      drawSurface.getModel().update(allConfigurableConnectionLines);
      drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(splitter));
      
      dialog.saveAndShowFrame();
      
      if (!dialog.isCanceled())
      {
        splitterValue.getProperties().clear();
        splitterValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
        drawSurface.getModel().update(splitter);
        drawSurface.getModel().update(allConfigurableConnectionLines);
        drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(splitter));
        drawSurface.repaintDrawElement(splitter);
        // New values are captured only after the final write, so redo reapplies exactly what the
        // dialog returned.
        undoableEdit.keepNewDrawElementValues(new DrawElement[] {splitter});
        // The edit is published only on accept, so a cancelled dialog leaves no undo entry.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
      }
      else
      {
        // Restoring the original copy also removes the preview values written before the dialog
        // was shown.
        splitterValue.getProperties().clear();
        splitterValue.getProperties().setProperties(originalPropertyHandler.toMapProperty());
        drawSurface.getModel().update(splitter);
        drawSurface.getModel().update(allConfigurableConnectionLines);
        drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(splitter));
        drawSurface.repaintDrawElement(splitter);
      }
    }
    else
    {
      Tracer.info("One of the following values is null. drawSurface=" + drawSurface +
          ", selectedConnectionLine=" + selectedConnectionLine);
    }
  }
}
