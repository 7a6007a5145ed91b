/*
 * Lets the user edit the business-rule link of a single diagram element through a dialog, as one
 * undoable edit. perform makes sure the element has a value, snapshots it, and shows the dialog.
 * If the user confirms, it writes the chosen link into the value, records the new snapshot and
 * posts the edit. It then repaints the surface and updates the model for the element.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.BPDBpmRuleEditDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

public class BPDBpmRuleEditAction extends AbstractToolsetAction
{
  private DrawSurface drawSurface;
  private DrawElement drawElement;

  public BPDBpmRuleEditAction(DrawSurface drawSurface, DrawElement drawElement)
  {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;

    setName(getLangString("BPD.BusinessRule.Edit.menu"));
    setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
  }

  @Override
  @SuppressWarnings("deprecation")
  public void perform(ActionEvent e) throws VelnonexException
  {
    // With no element there is nothing to edit, and no dialog is shown.
    if (drawElement == null) return;
    
    DrawElementValue drawElementValue = drawElement.getDrawElementValue();
    // An element without a value gets a fresh one attached first, so the dialog and the link have
    // a target. This stays attached even if the dialog is later cancelled.
    if (drawElementValue == null)
    {
      drawElementValue = drawSurface.createDrawElementValue();
      drawElement.setDrawElementValue(drawElementValue);
    }
    
    UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
    // The snapshot is taken before the dialog opens, so undo returns to the state the user started
    // from.
    undoableEdit.keepOldDrawElementValues(new DrawElement[] { drawElement });
    BPDBpmRuleEditDialog dialog = new BPDBpmRuleEditDialog(drawSurface, drawElement, drawElementValue);
    dialog.setMinimumSize(new Dimension(500,360));
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    // The cancel flag is read right after this call, so the code relies on it returning only once
    // the dialog has closed.
    dialog.saveAndShowFrame();
    // On cancel the value keeps its old link and no undo edit is posted.
    if (!dialog.isCanceled())
    {
      BpmRuleLink.setBpmRuleLink(dialog.getBpmRuleLink(), drawElementValue);
      drawElement.setDrawElementValue(drawElementValue);
      undoableEdit.keepNewDrawElementValues(new DrawElement[] { drawElement });
      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
      drawSurface.repaintRegion(null);
      drawSurface.repaintDrawSurface();
      drawSurface.getModel().update(drawElement);
    }
  }
}
