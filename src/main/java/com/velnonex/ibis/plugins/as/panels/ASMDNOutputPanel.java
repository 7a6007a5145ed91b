/*
 * Builds the wizard page that combines a SignPane with a header group holding one
 * content-type-folding checkbox, and moves both between the form and the module model.
 * initializePanel must run first, because it creates mySignPane and the checkbox that every later
 * method uses. Edit and view modes fill the form from the model through setFields, while new mode
 * reads nothing. Validation is left to the sign pane, and savePanel writes the sign settings and
 * then the checkbox as a boolean.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ASMDNOutputPanel extends ConnectorWizardBasePanel {

  /**
   * One tracer is shared by all instances, and each debug call is guarded by isDebugEnabled, so no
   * message is built when debug is off.
   */
  static IBISTracer Tracer = IBISTracer.getTracer(ASMDNOutputPanel.class);

  /**Key constants.
   */
  public static final class Options {
      /**
       * This key is both the checkbox's component name and the model property key that setFields
       * and savePanel use.
       */
      public static final String MDNHEADERCONTENTTYPEFOLDING    = "EnableContentTypeFolding";
   }

  public static class PartnerManagementOptions
  {
    /**
     * Prefixes the same key, giving "ISPartnerProtocol.EnableContentTypeFolding"; this panel never
     * reads it.
     */
    public static final String MDNHEADERCONTENTTYPEFOLDING    = "ISPartnerProtocol." + Options.MDNHEADERCONTENTTYPEFOLDING;
  }

  /**
   * Null until createPane runs from initializePanel.
   */
  SignPane mySignPane;
  protected IBISJCheckBox enableMDNHeaderContentTypeFolding;

  public ASMDNOutputPanel() {
    setTitle(this.getLangString("ASMDNOutputTitle"));
    setDescription(this.getLangString("ASMDNOutputDesc"));
  }

  public void initializePanel() {
    if(Tracer.isDebugEnabled()) Tracer.debug("initializePanel()");

    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());

    DialogGroupPanel headerParameterPanel = createHeaderParametersPanel();
    // The sign pane is added before the header group, so it appears above it in the row layout.
    wizardPanel.add(createPane(), BorderLayout.CENTER);
    wizardPanel.add(headerParameterPanel);

    add(wizardPanel);
  }

  private JPanel createPane() {
    if(Tracer.isDebugEnabled()) Tracer.debug("createPane()");
     JPanel panel = new JPanel(new BorderLayout());


     mySignPane = new SignPane();
    panel.add(mySignPane, BorderLayout.CENTER);

     return panel;
  }

  private DialogGroupPanel createHeaderParametersPanel()
  {
    this.enableMDNHeaderContentTypeFolding = IBISComponentFactory
      .createCheckBox(getLangString("ASMDNHeaderContentTypeFolding"))
      .withName(Options.MDNHEADERCONTENTTYPEFOLDING);
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("ASMDNHeaders"));
    panel.addAsRow(this.enableMDNHeaderContentTypeFolding);
    return panel;
  }

  public void prepareComponents() {
  }

  /**
   * New mode loads no stored values, so the controls keep whatever state they were created with.
   */
  public void prepareElementsForModeNew() {
    if(Tracer.isDebugEnabled()) Tracer.debug("prepareElementsForModeNew()");
  }

  public void prepareElementsForModeEdit() {
    if(Tracer.isDebugEnabled()) Tracer.debug("prepareElementsForModeEdit()");
    setFields();
  }

  public void prepareElementsForModeView() {
    if(Tracer.isDebugEnabled()) Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel() {
    if(Tracer.isDebugEnabled()) Tracer.debug("validatePanel()");
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

    // Only the sign pane can report errors; the checkbox has no invalid state.
    mySignPane.validatePanel(errors);


    return errors;
  }

  public void savePanel() {
    if(Tracer.isDebugEnabled()) Tracer.debug("savePanel()");

    mySignPane.savePanel(this.getModel());
    getModel().setProperty(Options.MDNHEADERCONTENTTYPEFOLDING, this.enableMDNHeaderContentTypeFolding.isSelected());
  }

  private void setFields() {
    mySignPane.setFields(this.getModel());
    // A model with no folding property shows the box unchecked.
    this.enableMDNHeaderContentTypeFolding.setSelected(getModel().getBoolProperty(Options.MDNHEADERCONTENTTYPEFOLDING, false));
  }

}
