/*
 * Menu action that edits which inner scope a compensate-scope module in a technical workflow
 * diagram refers to. perform gathers the names of the scopes nested inside the scope the module is
 * connected to, lets the user edit a copy of the module's properties in a dialog, and writes the
 * copy back only on confirm. Old and new values are captured around that write so the change can
 * be undone, then the model is updated, the element repainted and a save of the current diagram
 * requested.
 */
package com.velnonex.ibis.plugins.compensatescope;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.event.ActionEvent;
import java.util.List;

public class IBISCompensateScopeSettingsEditAction extends AbstractToolsetAction
{
	private DrawPanelTechnicalWorkflowBase drawSurface;
	private TechnicalWorkflowModule drawElement;

	public IBISCompensateScopeSettingsEditAction(DrawPanelTechnicalWorkflowBase drawSurface, TechnicalWorkflowModule drawElement)
	{
	  this.drawSurface = drawSurface;
	  this.drawElement = drawElement;
	  setName(getLangString("el.compensatescope.settings.menuentry.edit"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException
	{
	  // Without a surface or element there is nothing to edit, so the action returns silently.
	  if(drawSurface==null || drawElement==null)
	  {
	    return;
	  }

	  List<String> useableScopeNames = getUseableScopeNames(drawSurface, drawElement);
	  // A null result means getUseableScopeNames has already shown the user why; an empty list
	  // also returns here without a message.
	  if(useableScopeNames==null || useableScopeNames.isEmpty())
	  {
	    return;
	  }

	  TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
	  // A module that was never edited has no value yet, so a fresh one from the surface is
	  // attached before properties can be written to it.
	  if (drawElementValue == null)
	  {
	    drawElementValue = (TechnicalWorkflowDrawElementValue) drawSurface.createDrawElementValue();
	    drawElement.setDrawElementValue(drawElementValue);
	  }

	  // The dialog edits this copy, so cancelling leaves the module's own properties untouched.
	  MapProperty compensateScopeSettings = drawElementValue.getProperties().copy();

	  UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
	  // Old values are captured before anything is written so undo restores the state before the
	  // edit.
	  undoableEdit.keepOldDrawElementValues(new DrawElement[]{drawElement});

	  IBISCompensateScopeSettingsEditDialog dialog = new IBISCompensateScopeSettingsEditDialog(drawSurface, useableScopeNames, compensateScopeSettings);
	  dialog.pack();
	  dialog.pack();
	  dialog.setLocationRelativeTo(dialog.getOwner());
	  // The isCanceled check below relies on setVisible returning only once the dialog has closed.
	  dialog.setVisible(true);

	  if(!dialog.isCanceled())
	  {
	    // Clearing first means keys missing from the edited copy are removed rather than kept.
	    drawElementValue.getProperties().clear();
	    drawElementValue.getProperties().setProperties(compensateScopeSettings);

	    // New values are captured after the write, and the edit is registered for undo before the
	    // model update, repaint and save request.
	    undoableEdit.keepNewDrawElementValues(new DrawElement[]{drawElement});
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			drawSurface.getModel().update(drawElement);
			drawSurface.repaintDrawElement(drawElement);
			ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
	  }
	}

	/**
	 * Returns the names of the scopes inside the scope that this module's origin scope handler
	 * child belongs to, or null after showing an information message when the module is not
	 * connected to a scope or that scope has no inner scopes.
	 */
	public static List<String> getUseableScopeNames(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement compensateScopeDrawElement)
  {
	  ScopeHandlerChild scopeHandlerChild = ScopeUtil.getOriginScopeHandlerChild(drawSurface, compensateScopeDrawElement);
	  if(scopeHandlerChild==null)
	  {
	    IBISMessage.getInstance().showInformation(BasePanel.getLangString("el.compensatescope.settings.error.notConnectedWithScope"));
	    return null;
	  }

	  Scope scope = scopeHandlerChild.getParent();

	  List<Scope> innerScopes = ScopeUtil.getInnerScopes(drawSurface, scope, false);
	  if(innerScopes.isEmpty())
	  {
	    IBISMessage.getInstance().showInformation(BasePanel.getLangString("el.compensatescope.settings.error.noInnerScopes"));
      return null;
	  }

	  return ScopeUtil.getScopeNames(drawSurface, innerScopes);
  }
}
