/*
 * Action that opens a source document into the mapper's source panel through the open method of
 * its inner XmlPanel. The subclass binds it to a concrete mapper panel through getXsltMapperPanel.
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
 * opens the source
 * 
 * 
 */
public abstract class XSLTSetSourceFileAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    Character.toString('\uf319'), 16, 16);

  protected XSLTSetSourceFileAction() {
    // Three dots are appended to the localized SetSourceFile label.
    super(BasePanel.getLangString("SetSourceFile") + "...", ICON);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getXsltMapperPanel().getSourcePanel().getXmlPanel().open();
  }

  public abstract XsltMapperPanel getXsltMapperPanel();

}
