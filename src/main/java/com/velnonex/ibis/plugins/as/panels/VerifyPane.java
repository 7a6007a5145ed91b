/*
 * Provides the wizard group panel that turns MIME signature verification on or off and takes the
 * verification certificate, either as an uploaded X.509 certificate (static data) or as a keystore
 * alias. The constructor builds the upload button, then the selection area with its radio buttons,
 * and only then attaches the radio listeners, because those buttons do not exist until
 * createSelectionPanel has run. setFields loads the model into x509Property, the alias text box
 * and the radio buttons, and savePanel writes them back. switchToManual and switchToAlias swap
 * which sub-panel sits in keySelectionPanel.
 */
package com.velnonex.ibis.plugins.as.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.as.ASUtils;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Optional;

import javax.swing.ButtonGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyPane extends CheckBoxedGroupPanel {

  private static final Logger LOGGER = LoggerFactory.getLogger(VerifyPane.class);

  /**
   * Created in the constructor before createSelectionPanel runs, because getManualSelectionPanel
   * places this same button in the manual panel.
   */
  private IBISJButton myUploadTruststore;

  private IBISJLabel myTruststoreValidity;

  private IBISJLabel myTruststoreSerialnr;

  private IBISJLabel myTruststoreSubject;

  private DialogPanel manualPanel;

  private DialogPanel aliasSelectionPanel;

  private DialogPanel keySelectionPanel;

  private IBISJTextField aliasTextbox;

  private IBISJRadioButton requireAliasSelection;

  private IBISJRadioButton requireDirectSelection;

  /**
   * Holds the certificate shown in the manual panel; built with the key
   * Options.MIME_VERIFY_CERTIFICATE, so savePanel can store the object directly under that key.
   */
  private X509Property x509Property = new X509Property(Options.MIME_VERIFY_CERTIFICATE);

  public VerifyPane() {
    super(BasePanel.getLangString("ASVerify"));

    LOGGER.debug("VerifyPane: constructor");

    // Ticking or unticking the group checkbox hands control to the inherited
    // setContentEnabledOrDisabled.
    addItemListener(e -> setContentEnabledOrDisabled());

    //upload button
    myUploadTruststore = IBISComponentFactory
        .createButton(BasePanel.getLangString("ASUploadTruststore"))
        .withName("UploadTruststore");
    myUploadTruststore.setEnabled(false);

    myUploadTruststore.addActionListener(e -> {
      // importCertificate may return null, and then the current certificate and the labels are
      // left as they were.
      Optional<X509Certificate> newValue = Optional.ofNullable(
          ASUtils.importCertificate(myUploadTruststore, false));

      if (newValue.isPresent()) {
        x509Property.setValue(newValue.get());
        // Refreshes the validity, serial number and subject labels from the certificate just
        // stored.
        updateValidity();
      }
    });

    // Must run before the listener lines below, since it creates requireDirectSelection and
    // requireAliasSelection.
    addAsRow(createSelectionPanel());

    requireDirectSelection.addActionListener(e -> switchToManual());
    requireAliasSelection.addActionListener(e -> switchToAlias());
  }

  /**
   * creates the panel with all the radiobuttons and both ways of entering the key
   *
   * @return the panel containing the whole key selectionPanel
   */
  private DialogPanel createSelectionPanel() {
    // Uses BorderLayout so the radio row stays at NORTH and only one of the two key panels
    // occupies CENTER at a time.
    keySelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);

    DialogPanel radioButtonSelectionPanel = createRadioButtonSelectionPanel();
    radioButtonSelectionPanel.setEnabled(false);
    radioButtonSelectionPanel.setVisible(true);

    // Both panels are built now, but only manualPanel is added at first, matching the default
    // static-data radio selection; the alias panel is held until switchToAlias adds it.
    manualPanel = getManualSelectionPanel();
    aliasSelectionPanel = getAliasSelectionPanel();

    keySelectionPanel.add(radioButtonSelectionPanel, BorderLayout.NORTH);
    keySelectionPanel.add(manualPanel, BorderLayout.CENTER);
    return keySelectionPanel;
  }

  /**
   * Creates the Panel with the radioButton where you can switch between the aliasSelection and the
   * manaualSelection.
   *
   * @return DialogPanel with the RadioButtons to switch between the key creation.
   */
  private DialogPanel createRadioButtonSelectionPanel() {
    DialogPanel radioButtonPanel = new DialogPanel();
    requireAliasSelection = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasSelectionForVerify");

    requireDirectSelection = IBISComponentFactory
        .createRadioButton("Use static data").withName("requireDirectSelectionForVerify");
    // Static data is the default mode until setFields restores a saved alias flag.
    requireDirectSelection.setSelected(true);

    requireDirectSelection.setEnabled(false);
    requireAliasSelection.setEnabled(false);

    // The group keeps the two modes exclusive, so exactly one of isSelected() on the two buttons
    // is true once the default is set.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(requireDirectSelection);
    radioButtonGroup.add(requireAliasSelection);
    radioButtonPanel
        .add(DialogPanel.createBoxLayoutPanel(new Component[]{requireDirectSelection, requireAliasSelection}));

    return radioButtonPanel;
  }

  /**
   * creates the "manual" key selectionPanelection
   *
   * @return the manual panel
   */
  private DialogPanel getManualSelectionPanel() {
    myTruststoreValidity = new IBISJLabel();
    myTruststoreSerialnr = new IBISJLabel();
    myTruststoreSubject = new IBISJLabel();

    // Labels start empty and stay empty until updateValidity finds a certificate.
    myTruststoreValidity.setText("");
    myTruststoreSerialnr.setText("");
    myTruststoreSubject.setText("");

    DialogPanel dialogPanel = new DialogPanel();

    myUploadTruststore.setEnabled(false);

    dialogPanel.addAsRow(DialogPanel.createKeepPreferredSizePane(myUploadTruststore));
    dialogPanel.addAsRow("ASValidity", myTruststoreValidity);
    dialogPanel.addAsRow("ASSerialnumber", myTruststoreSerialnr);
    dialogPanel.addAsRow("ASSubject", myTruststoreSubject);

    return dialogPanel;
  }

  /**
   * creates the panel with with one can select the verify alias with the aliasChooser dialog.
   *
   * @return selectionPanel containing the aliasChooser selectionPanelection
   */
  private DialogPanel getAliasSelectionPanel() {
    // Assigns the field here as well as returning it, so the field is set even before
    // createSelectionPanel stores the result again.
    aliasSelectionPanel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
    ChooseAliasPanel recipientCertificateAliasPanel = new ChooseAliasPanel("Certificate");
    aliasTextbox = recipientCertificateAliasPanel.getAliasTextBox();

    BrowsableTextComponent aliasBrowsableTextComponent = recipientCertificateAliasPanel
        .getAliasSelection();
    // The alias can only be filled in through the browse component of ChooseAliasPanel, not typed.
    aliasTextbox.setEditable(false);
    aliasBrowsableTextComponent.setEnabled(true);

    aliasSelectionPanel.add(recipientCertificateAliasPanel, BorderLayout.NORTH);

    return aliasSelectionPanel;
  }

  /**
   * In static-data mode a missing certificate is an error only while verification is ticked. In
   * alias mode an empty alias text is reported, likewise only while verification is ticked.
   */
  public void validatePanel(WizardErrors aErrors) {
    // check if a certificate or an alias is available
    if (!requireAliasSelection.isSelected()) {
      if (isSelected() && x509Property.getCertificate() == null) {
        aErrors.addError(BasePanel.getLangString("ASVerifyErrorMissingTruststore"));
      }
    } else if (StringUtil.isNotSet(aliasTextbox.getText()) && isSelected()) {
      aErrors.addError(getLangString("ASErrorMissingVerifyAlias"));
    }
  }

  @Override
  public String getComponentName() {
    return "Verify";
  }

  public void setFields(ModulePropertyHandler aModel) {
    LOGGER.debug("setFields()");

    setSelected(aModel.getBoolProperty(Options.MimeVerify));
    // This check uses the radio state before the saved alias flag is restored further down; on a
    // fresh pane static data is selected, so the certificate is loaded.
    if (!requireAliasSelection.isSelected()) {
      IBISProperty p = aModel.get(Options.MIME_VERIFY_CERTIFICATE);
      // A typed X509Property is copied by value; any other property type is rebuilt from its
      // string form with the X509 type; a missing property leaves x509Property unchanged.
      if (p instanceof X509Property) {
        x509Property.setValue(p.getValue());
      } else if (p != null) {
        x509Property.setValue(
            PropertyHelper.deserializeValue(x509Property.getType(), p.getStringValue()));
      }
    }

    // Without a stored flag the radio buttons and alias text keep their current state, for example
    // the static-data default.
    if (aModel.containsProperty(Options.IS_VERIFY_ALIAS_SELECTED)) {
      requireAliasSelection.setSelected(aModel.getBoolProperty(Options.IS_VERIFY_ALIAS_SELECTED));
      aliasTextbox.setText(aModel.getProperty(Options.VERIFY_ALIAS));
    }

    updateValidity();
    // Shows the sub-panel that matches the radio state just restored.
    if (requireAliasSelection.isSelected()) {
      switchToAlias();
    } else {
      switchToManual();
    }
  }

  private void switchToManual() {
    // Container.remove does nothing if the panel is not a child, so calling this twice in a row is
    // harmless.
    keySelectionPanel.remove(aliasSelectionPanel);
    // add without a constraint places the panel in BorderLayout's CENTER slot, replacing the alias
    // panel there.
    keySelectionPanel.add(manualPanel);
    // Swing does not re-lay out or repaint after adding or removing components until revalidate
    // and repaint are called.
    keySelectionPanel.revalidate();
    keySelectionPanel.repaint();
  }

  private void switchToAlias() {
    keySelectionPanel.remove(manualPanel);
    keySelectionPanel.add(aliasSelectionPanel);
    keySelectionPanel.revalidate();
    keySelectionPanel.repaint();
  }

  public void savePanel(ModulePropertyHandler aModel) {
    // Clearing all three keys first stops a value from the mode not in use, such as an old alias
    // after switching to static data, from staying in the model.
    aModel.removeProperty(Options.VERIFY_ALIAS);
    aModel.removeProperty(Options.IS_VERIFY_ALIAS_SELECTED);
    aModel.removeProperty(Options.MIME_VERIFY_CERTIFICATE);

    aModel.setProperty(Options.MimeVerify, isSelected());

    aModel.setProperty(
        new BooleanProperty(Options.IS_VERIFY_ALIAS_SELECTED, requireAliasSelection.isSelected()));

    // Only the key of the selected mode is written: the certificate in static-data mode, the alias
    // text in alias mode.
    if (!requireAliasSelection.isSelected()) {
      aModel.setProperty(x509Property);
    }

    if (requireAliasSelection.isSelected()) {
      aModel.setProperty(Options.VERIFY_ALIAS, this.aliasTextbox.getText());
    }
  }

  private void updateValidity() {

    // With no certificate the labels keep whatever text they already show.
    if (x509Property.getCertificate() != null) {
      Date today = new Date();

      // A certificate whose notAfter lies before the current time is shown in red, otherwise in
      // black.
      if (null != x509Property.getCertificate() && x509Property.getCertificate().getNotAfter()
          .before(today)) {
        myTruststoreValidity.setForeground(Color.red);
      } else {
        myTruststoreValidity.setForeground(Color.BLACK);
      }

      myTruststoreValidity
          .setText(Formatter.getDateFormattedForBMEcat(x509Property.getCertificate().getNotAfter()));

      BigInteger serialNumber = x509Property.getCertificate().getSerialNumber();
      if (serialNumber != null) {
        // The serial number is shown in the hex format produced by ASUtils.bigIntToHexString.
        myTruststoreSerialnr.setText(ASUtils.bigIntToHexString(serialNumber, 2));
      } else {
        myTruststoreSerialnr.setText("");
      }

      Principal subject = x509Property.getCertificate().getSubjectDN();
      if (subject != null) {
        myTruststoreSubject.setText(subject.toString());
      } else {
        myTruststoreSubject.setText("");
      }
    }
  }



  /**
   * Property keys under which setFields reads and savePanel writes this panel's state in the
   * module model.
   */
  public static final class Options {

    public static final String MimeVerify = "Mime.Verify";
    public static final String MIME_VERIFY_CERTIFICATE = "Mime.Verify.X509";
    public static final String IS_VERIFY_ALIAS_SELECTED = "IsVerifyAliasSelected";
    public static final String VERIFY_ALIAS = "VerifyAlias";
  }
}
