/*
 * Action that saves the document shown in the mapper's result panel by delegating to that panel's
 * XmlPanel.save. It does not transform first, so the result is saved exactly as currently
 * displayed, even if the mapping changed since the last run.
 */
package com.velnonex.ibis.configuration.xslt.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * saves the result
 * 
 * 
 */
public abstract class XSLTSaveResultFileAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    Character.toString('\uf56d'), 16, 16);

  protected XSLTSaveResultFileAction() {
    super(BasePanel.getLangString("SaveResultFile"), ICON);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getXsltMapperPanel().getResultPanel().getXmlPanel().save();
  }

  public abstract XsltMapperPanel getXsltMapperPanel();

}
