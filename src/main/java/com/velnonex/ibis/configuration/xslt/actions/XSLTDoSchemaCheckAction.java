package com.velnonex.ibis.configuration.xslt.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.Icon;

/**
 * Performs a schema check on the transformation result.
 * 
 * 
 */
public abstract class XSLTDoSchemaCheckAction extends AbstractToolsetAction {

  /**
   * Loaded once when the class is initialised and shared by every instance of every subclass.
   */
  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    "16x16/colored/icon_schema-file_16.png", 16, 16);

  protected XSLTDoSchemaCheckAction() {
    super(BasePanel.getLangString("SchemaCheck"), ICON);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // A MalformedURLException from either step is wrapped, so callers only deal with
    // VelnonexException. The message is always "Error"; the details are in the cause.
    try {
      // Transforms first so the schema check runs against a freshly produced result document.
      getXsltMapperPanel().transformUI();
      getXsltMapperPanel().getDependency().checkResultPanelDocumentAgainstSchema();
    } catch (MalformedURLException exc) {
      throw new VelnonexException("Error", exc);
    }
  }

  /**
   * Must return a panel whenever the action runs; perform does not check it for null.
   */
  public abstract XsltMapperPanel getXsltMapperPanel();

}
