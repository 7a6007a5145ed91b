/*
 * Wizard page for the incoming MDN settings that hands every model operation to a VerifyPane. It
 * builds the pane in createPane, fills it from the model in edit and view mode, passes it the
 * shared error list during validation, and lets it save into the model.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ASMDNInputPanel extends ConnectorWizardBasePanel
{
  private final static IBISTracer Tracer = IBISTracer.getTracer(ASMDNInputPanel.class);
  /**
   * Package-private and created in createPane; validatePanel, savePanel and setFields all need
   * initializePanel to have run first.
   */
  VerifyPane myVerifyPane;

  public ASMDNInputPanel()
  {
    setTitle(getLangString("ASMDNInputTitle"));
    setDescription(getLangString("ASMDNInputDesc"));
  }

  public void initializePanel()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("initializePanel()");
    JPanel wizardPanel = new JPanel();
    wizardPanel.setLayout(new BorderLayout());
    wizardPanel.add(createPane(), BorderLayout.CENTER);
    add(wizardPanel);
  }

  private JPanel createPane()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("createPane()");
    JPanel panel = new JPanel(new BorderLayout());
    myVerifyPane = new VerifyPane();
    panel.add(myVerifyPane, BorderLayout.CENTER);
    return(panel);
  }

  public void prepareComponents ()
  {

  }

  /**
   * New mode loads nothing, so the pane keeps whatever state its constructor gave it.
   */
  public void prepareElementsForModeNew()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeNew()");
  }

  public void prepareElementsForModeEdit()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeEdit()");
    setFields();
  }

  public void prepareElementsForModeView()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("validatePanel()");
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // The pane adds its own errors to the list this panel returns.
    myVerifyPane.validatePanel(errors);

    return(errors);
  }

  public void savePanel ()
  {
    if(Tracer.isDebugEnabled())Tracer.debug("savePanel()");
    myVerifyPane.savePanel(getModel());
  }

  private void setFields ()
  {
    myVerifyPane.setFields(getModel());
  }
}
