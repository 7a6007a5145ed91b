/*
 * Presents a wizard page with two radio buttons for choosing between signing an XML document and
 * verifying its signature, and points the wizard at the panel for the chosen mode. initializePanel
 * builds the buttons and registers this panel as their item listener. prepareComponents loads both
 * selections from the module model, itemStateChanged keeps the pair exclusive and sets the next
 * panel, and savePanel writes the selections back and saves the model. All texts come from this
 * class's own resource bundle through the getLangString overrides.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The graphical representation of the wizard panel
 */
public class XMLSignerPluginWizardPanel extends ModuleEditorWizardBasePanel
    implements ItemListener {

  private IBISJRadioButton signButton;
  private IBISJRadioButton unSignButton;

  /**
   * Field initializers run before the constructor body, so the bundle is ready when the
   * constructor reads the title and description through getLangString.
   */
  private final transient ResourceManager bundle = ResourceManager
      .getInstance(XMLSignerPluginWizardPanel.class, "bundle");

  public XMLSignerPluginWizardPanel() {
    this.setTitle(getLangString("XMLSignerDialogTitle"));
    this.setDescription(getLangString("XMLSignerDialogInfoText"));
  }

  /**
   * Initializes the components of this sign/verify selection panel and sets the layout.
   */
  @Override
  public void initializePanel() {

    /*
     * Add the dialogue panel
     */
    DialogGroupPanel xmlSignatureConfigPanel =
        new DialogGroupPanel(getLangString("XMLSignerDialogTitle"));

    // Create a radioButton to Sign the received XML document.
    signButton = IBISComponentFactory
        .createRadioButton(getLangString("XMLSignerDialogSignXML"))
        .withName("SignXML");
    // Both buttons report to itemStateChanged, which is where the next wizard panel is decided.
    signButton.addItemListener(this);

    // Create a radioButton to verify the signature of the received XML document.
    unSignButton = IBISComponentFactory
        .createRadioButton(getLangString("XMLSignerDialogSignVerify"))
        .withName("VerifyXML");
    unSignButton.addItemListener(this);

    xmlSignatureConfigPanel.addAsRow(signButton);
    xmlSignatureConfigPanel.addAsRow(unSignButton);

    DialogPanel wizardPanel = new DialogPanel();
    wizardPanel.addAsRow(xmlSignatureConfigPanel);
    addScrollable(wizardPanel);
  }

  /**
   * Triggered when the user changes the state of the RadioButton
   * @param e
   *        {@link ItemEvent}
   */
  @Override
  public void itemStateChanged(ItemEvent e) {
    // The isSelected checks make deselection events do nothing. Selecting one button clears the
    // other, and the next panel is keyed by this class name; for example, choosing verify sets
    // XMLSignerPluginSignVerifierPanel as next.
    if (e.getSource().equals(signButton) && signButton.isSelected()) {
      unSignButton.setSelected(false);
      getSequenceManager().setNext(this.getClass().getName(),
          XMLSignerPluginSignPanel.class.getName());
    } else if (e.getSource().equals(unSignButton) && unSignButton.isSelected()) {
      signButton.setSelected(false);
      getSequenceManager().setNext(this.getClass().getName(),
          XMLSignerPluginSignVerifierPanel.class.getName());
    }
  }

  @Override
  public void prepareComponents() {
    final XMLSignerPluginWizardModel model =
        new XMLSignerPluginWizardModel(this.getModel());
    // Both flags come from the stored properties; if neither is set, neither button is selected.
    signButton.setSelected(model.isSignXML());
    unSignButton.setSelected(model.isSignVerifyXML());
  }

  @Override
  public WizardErrors validatePanel() {
    // No checks are made, so any combination of selections, including none, passes.
    return new WizardErrors();
  }

  @Override
  public void savePanel() {
    final XMLSignerPluginWizardModel signerPluginModel =
        new XMLSignerPluginWizardModel(signButton.isSelected(), unSignButton.isSelected());
    final ModulePropertyHandler model = this.getModel();
    // Properties are replaced before save is called, so the saved state reflects the current
    // button selections.
    model.setProperties(signerPluginModel.getPropertyHandler());
    model.save();
  }

  @Override
  protected String getLangString(String i18nKey) {
    return bundle.getString(i18nKey);
  }

  @Override
  protected String getLangString(String i18nKey, Object... params) {
    return bundle.getMessage(i18nKey, params);
  }
}
