/*
 * Action that asks the mapper panel's dependency to mark the source nodes that take part in the
 * mapping. It does not run a transformation first, so the marks reflect whatever mapping state the
 * dependency already holds.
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
 * Marks the mapped source nodes
 * 
 * 
 */
public abstract class XSLTMarkMappedSourceNodesAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    Character.toString('\uf591'), 16, 16);

  /**
   * The label is the localized text under the key XsltMarkMappedSourceNodes.
   */
  protected XSLTMarkMappedSourceNodesAction() {
    super(BasePanel.getLangString("XsltMarkMappedSourceNodes"), ICON);
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getXsltMapperPanel().getDependency().markMappedSourceNodes();
  }

  public abstract XsltMapperPanel getXsltMapperPanel();

}
