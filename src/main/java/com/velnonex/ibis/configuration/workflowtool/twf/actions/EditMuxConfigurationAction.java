/*
 * Opens the multiplexer editor for the module at the target end of a selected connection line and
 * writes the accepted settings back to that module. The constructor records whether the line
 * starts at a scope handler child. perform uses that to pick which connection lines the dialog may
 * configure and which of two commit branches runs. The dialog works on a copy of the module's
 * properties, so a cancelled dialog leaves the module unchanged, and each accepted edit is
 * registered as one undoable step.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MultiplexerEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class EditMuxConfigurationAction extends AbstractToolsetAction {

  private static IBISTracer Tracer = IBISTracer.getTracer(EditMuxConfigurationAction.class);

  /**
   * Null when the line's source is not a scope handler child; this choice selects both the line
   * set and the commit branch in perform.
   */
  private ScopeHandlerChild scopeHandlerChild;
  private DrawPanelTechnicalWorkflowBase drawSurface;
  private ConnectionLine selectedConnectionLine;

public EditMuxConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine selecetedconLine){	
	this.drawSurface = drawSurface;
	selectedConnectionLine = selecetedconLine;
	try {
		// A failed cast or a null selected line is caught and leaves the field null, so a plain
		// module source falls back to the module branch.
		scopeHandlerChild = (ScopeHandlerChild) selectedConnectionLine.getSource();
	} catch (Exception e) {
		scopeHandlerChild = null;
	}
	setName(getLangString("EditMux"));
  }
  
@Override
  public void perform(ActionEvent e) throws VelnonexException {
	// Both references are checked only here, not in the constructor; when either is null nothing
	// is edited and the case is only logged.
	if ((drawSurface != null) && (selectedConnectionLine != null)) {
      TechnicalWorkflowModule mux = (TechnicalWorkflowModule) selectedConnectionLine.getTarget();

      TechnicalWorkflowDrawElementValue muxValue = (TechnicalWorkflowDrawElementValue)mux.getDrawElementValue();
      // Copying keeps the dialog's edits away from the live properties until the user confirms.
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler(muxValue.getProperties().copy());
      ArrayList<? extends ConnectionLine> allConfigurableConnectionLines;
      Scope scopeElement = null;
      
      // With a scope handler child the dialog gets the transitions that start at that child;
      // otherwise it gets every transition ending at the multiplexer.
      if (scopeHandlerChild != null) {
  		scopeElement = scopeHandlerChild.getParent();
		allConfigurableConnectionLines = drawSurface.getScopeTransitionConnectedWithScopeHandlerChildAsSource(scopeHandlerChild);
      } else {
        // get all transitions whose target is the mux
        allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithTarget(mux);
      }
      MultiplexerEditorDialog muxDlg = new MultiplexerEditorDialog(
          drawSurface, mux, propertyHandler, muxValue.getName().getDefaultLanguageText(), selectedConnectionLine,
          allConfigurableConnectionLines);
      muxDlg.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.MuxEditBounds);
      muxDlg.saveAndShowFrame();
      if ((!muxDlg.isCanceled()) && (scopeHandlerChild == null)) {
        // create undo entry
        UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
        // The old snapshot is taken before the properties are cleared; taken afterwards, undo
        // would restore the new values instead.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] { mux });

        // change values of target module
        muxValue.getProperties().clear();
        // Because the property set is cleared first, keys removed in the dialog do not survive,
        // and the dialog's whole property set replaces them.
        muxValue.getProperties().setProperties(muxDlg.getPropertyHandler().toMapProperty());

        drawSurface.getModel().update(mux);
        // update the configurable connection lines
        drawSurface.getModel().update(allConfigurableConnectionLines);
        // and redraw the elements
        drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(mux));
        drawSurface.repaintDrawElement(mux);

        // The new snapshot is taken only after the model update, and together with the old one it
        // forms the undo entry.
        undoableEdit.keepNewDrawElementValues(new DrawElement[] { mux });
      
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
      } else if ((!muxDlg.isCanceled()) && (scopeHandlerChild != null)) {
        UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
        // In the scope branch the undo snapshot covers the scope element and the mux whose
        // properties are written.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] { scopeElement, mux });
        muxValue.getProperties().clear();
        muxValue.getProperties().setProperties(muxDlg.getPropertyHandler().toMapProperty());
        
        drawSurface.getModel().update(scopeElement);
        // update the configurable connection lines
        drawSurface.getModel().update(allConfigurableConnectionLines);
        // and redraw the elements
        drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(scopeElement));
        undoableEdit.keepNewDrawElementValues(new DrawElement[] { scopeElement, mux });
        
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        drawSurface.repaintDrawSurface();
      }
      }else{
		Tracer.info("One of the following values is null. drawSurface="+ drawSurface+", selectedConnectionLine="+selectedConnectionLine);
      }
    }
  }
