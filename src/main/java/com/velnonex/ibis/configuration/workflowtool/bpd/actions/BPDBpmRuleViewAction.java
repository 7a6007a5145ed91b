/*
 * Shows a dialog displaying the business-rule information of one diagram element. It attaches a
 * fresh value to the element first if it has none. Unlike the edit action, it records no undo edit
 * and writes nothing back after the dialog.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.BPDBpmRuleViewDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

public class BPDBpmRuleViewAction extends AbstractToolsetAction
{
  private DrawSurface drawSurface;
  private DrawElement drawElement;

  public BPDBpmRuleViewAction(DrawSurface drawSurface, DrawElement drawElement)
  {
    this.drawSurface = drawSurface;
    this.drawElement = drawElement;

    setName(getLangString("BPD.BusinessRule.View.menu"));
    setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException
  {
    // With no element no dialog is shown.
    if (drawElement == null) return;
    
    DrawElementValue drawElementValue = drawElement.getDrawElementValue();
    // Even just viewing attaches a new empty value to an element that had none.
    if (drawElementValue == null)
    {
      drawElementValue = drawSurface.createDrawElementValue();
      drawElement.setDrawElementValue(drawElementValue);
    }
    
    BPDBpmRuleViewDialog dialog = new BPDBpmRuleViewDialog(drawSurface, drawElement, drawElementValue);
    dialog.setMinimumSize(new Dimension(500,200));
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
  }
}
