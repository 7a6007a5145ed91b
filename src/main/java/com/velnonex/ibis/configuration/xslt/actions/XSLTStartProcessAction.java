/*
 * Action that runs the mapper's transformation on demand, bound to F5 with no modifier keys.
 * Whether it is available depends on the subclass returning a panel, which canUseAction checks, so
 * perform calls transformUI without a null test of its own.
 */
package com.velnonex.ibis.configuration.xslt.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Runs the transformation.
 * 
 * 
 */
public abstract class XSLTStartProcessAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(
    Character.toString('\uf04b'), 16, 16);

  protected XSLTStartProcessAction() {
    super(BasePanel.getLangString("XsltRun"), ICON);
    setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
  }

  @Override
  public boolean canUseAction() {
    // Both conditions must hold. The base check is evaluated first and short-circuits the panel
    // lookup when it fails.
    return super.canUseAction() && getXsltMapperPanel() != null;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getXsltMapperPanel().transformUI();
  }

  public abstract XsltMapperPanel getXsltMapperPanel();
}
