/*
 * Toolbar action that reruns the transformation and then validates the resulting document against
 * its DTD or schema. The subclass supplies the mapper panel through getXsltMapperPanel, which
 * perform reads twice. The check runs on the result panel's document, so it sees the output of the
 * transform just performed.
 */
package com.velnonex.ibis.configuration.xslt.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Checks the transformation result against its DTD or schema.
 * 
 * 
 */
public abstract class XSLTDoDTDCheckAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    "16x16/colored/fc_dtd_16.png", 16, 16);

  protected XSLTDoDTDCheckAction() {
    super(BasePanel.getLangString("DTDCheck"), ICON);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // Transform first so the check validates fresh output and not an earlier result.
    getXsltMapperPanel().transformUI();

    XmlPanel resultXmlPanel = getXsltMapperPanel().getDependency().getResultPanel().getXmlPanel();
    XsltUtil.checkDocumentAgainstDtdOrSchema(resultXmlPanel, resultXmlPanel.getDocument());

  }

  public abstract XsltMapperPanel getXsltMapperPanel();

}
