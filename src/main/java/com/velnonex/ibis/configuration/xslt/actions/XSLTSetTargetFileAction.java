/*
 * Action that opens a target through the mapper's target panel. Unlike the source action, it calls
 * open directly on the target panel and not on an inner XmlPanel, so the target panel's own open
 * decides what happens.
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
 * Opens the target
 * 
 * 
 */
public abstract class XSLTSetTargetFileAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    Character.toString('\uf15c'), 16, 16);

  protected XSLTSetTargetFileAction() {
    // Three dots are appended to the localized SetTargetFile label.
    super(BasePanel.getLangString("SetTargetFile") + "...", ICON);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getXsltMapperPanel().getTargetPanel().open();
  }

  public abstract XsltMapperPanel getXsltMapperPanel();

}
