/*
 * Wizard page that asks for the certificate password twice and stores it as the reader's Password
 * property. initializePanel builds the two password fields through createPane, so it must run
 * before the edit, view, validate or save methods touch them. Edit and view modes fill both fields
 * from the stored property, validatePanel requires the two to match, and savePanel writes only the
 * first field.
 */
package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CertificateReaderWizardPanel extends ConnectorWizardBasePanel {

  private static IBISTracer Tracer = IBISTracer.getTracer(CertificateReaderWizardPanel.class);
  
  /**
   * IBISCertificateReaderClient sets this shared bundle's locale to the platform default.
   */
  static final ResourceManager RES = ResourceManager.getInstance(CertificateReaderWizardPanel.class, "bundle");

  private IBISJPasswordField edPwd1;
  private IBISJPasswordField edPwd2;

  public CertificateReaderWizardPanel() {
    setTitle(getLangString("CertificateReaderWizardPanelTitle"));
    setDescription(getLangString("CertificateReaderWizardPanelDescription"));
  }

  @Override
  protected void initializePanel() {
    Tracer.debug("initializePanel()");
    JPanel wizardPanel = new JPanel();
    wizardPanel.setLayout(new BorderLayout());
    wizardPanel.add(createPane(), BorderLayout.CENTER);
    add(wizardPanel);
  }

  private JPanel createPane() {
    Tracer.debug("createPane()");
    JLabel lbPw1 = new JLabel(getLangString("CertificateReaderPasswordLabel1"));
    JLabel lbPw2 = new JLabel(getLangString("CertificateReaderPasswordLabel2"));

    edPwd1 = IBISComponentFactory.createPasswordField().
    	      withName("Password1");
    edPwd1.setDefaultHint();
    edPwd2 = IBISComponentFactory.createPasswordField().
    	      withName("Password2");
    edPwd2.setDefaultHint();
  

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("CertificateReaderPasswordSetting"));
    panel.addAsRow(lbPw1, edPwd1);
    panel.addAsRow(lbPw2, edPwd2);

    return panel;
  }

  @Override
  protected void prepareComponents() {
    // Nothing to prepare here; setFields fills the fields in edit and view modes.
    Tracer.debug("prepareComponents()");
    
  }

  public void savePanel() {
    Tracer.debug("savePanel()");
    savePanel(getModel());
  }


  public ResourceManager getResourceManager() {
    return RES;
  }

  public void prepareElementsForModeEdit() {
    Tracer.debug("prepareElementsForModeEdit()");
    setFields();
  }

  public void prepareElementsForModeView() {
	Tracer.debug("prepareElementsForModeView()");
    setFields();
  }

  public WizardErrors validatePanel() {
	Tracer.debug("validatePanel()");
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // Compares the two entries as strings. On a mismatch the error is attached to the first field
    // and both fields are emptied, so the user must retype. Matching entries, including two empty
    // ones, add no error.
    if (!(new String(edPwd1.getPassword()).equals(new String(edPwd2.getPassword())))) {
      errors.addError(getLangString("CertificateReaderPasswordNotEqual"), edPwd1);
      edPwd1.setText("");
      edPwd2.setText("");
    }
    return errors;
  }

  private void setFields() {
	Tracer.debug("setFields()");
    ModulePropertyHandler model = getModel();
    // Both fields receive the same stored value, defaulting to empty, so an untouched page passes
    // validatePanel.
    edPwd1.setText(model.getProperty(IBISCertificateReader.Options.CertificatePassword, ""));
    edPwd2.setText(model.getProperty(IBISCertificateReader.Options.CertificatePassword, ""));
  }

  private void savePanel(ModulePropertyHandler model) {
    // Only the first field is saved; this relies on validatePanel having found the second one
    // equal.
    model.setProperty(new PasswordProperty(IBISCertificateReader.Options.CertificatePassword, edPwd1.getPassword()));
  }
}
