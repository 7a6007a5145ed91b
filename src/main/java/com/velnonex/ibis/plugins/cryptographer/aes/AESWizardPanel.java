/*
 * Builds the Swing panel that edits the AES settings and moves them between the module's property
 * model and its controls. createPane, called from initializePanel, must run first, because
 * setFields, validatePanel and savePanel all use the components it assigns. In edit and view mode,
 * setFields loads stored values and falls back to defaults for missing or unknown ones.
 * validatePanel compares the two password entries and checks the raw key length, and savePanel
 * writes every setting back under the keys the handler reads. An item listener keeps the encoding
 * label in step with the chosen direction.
 */
package com.velnonex.ibis.plugins.cryptographer.aes;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Cryptographer Connector Wizard
 */
public class AESWizardPanel extends ConnectorWizardBasePanel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(AESWizardPanel.class);

    /**
     * The stored value that switches the message digest off. setFields compares the property
     * against its string form, "false".
     */
    public static final boolean IS_AES_MESSAGE_DIGEST = false;

    private IBISJPasswordField myPwd;

    /**
     * A repeat entry, used only for the equality check in validatePanel and never saved.
     */
    private IBISJPasswordField myPwd1;

    private IBISJRadioButton myEncrypt;

    private IBISJRadioButton myDecrypt;

    private IBISJRadioButton utf8;

    private IBISJRadioButton base64;

    private IBISJRadioButton hex;

    private IBISJCheckBox messageDigest;

    /**
     * Holds the AES_KEY_LENGTH strings. The selected one is stored unchanged and decides the
     * handler's key size.
     */
    private IBISJComboBox AESKeyLength;

    /**
     * Its text switches between output type and input type with the chosen direction.
     */
    private IBISJLabel aesIOType_lbl;

    private IBISJLabel mode_lbl;

    /**
     * new instance
     */
    public AESWizardPanel() {
        setTitle(getLangString("CryptographerAESTitle"));
        // Title and description are taken from the same language key.
        setDescription(getLangString("CryptographerAESTitle"));
    }

    @Override
    public void initializePanel() {
        TRACER.debug("initializePanel()");
        JPanel wizardPanel = new JPanel();
        wizardPanel.setLayout(new BorderLayout());
        wizardPanel.add(createPane(), BorderLayout.CENTER);
        add(wizardPanel);
    }

    /**
     * creates the main panel
     *
     * @return the main panel
     */
    private JPanel createPane() {
        TRACER.debug("createPane()");
        myEncrypt = IBISComponentFactory.createRadioButton(getLangString("CryptographerAESEncrypt"))
                .withName("Encrypt");
        // Encrypt starts selected, so a new module begins in encryption mode. The ButtonGroup
        // keeps exactly one direction selected.
        myEncrypt.setSelected(true);
        myDecrypt = IBISComponentFactory.createRadioButton(getLangString("CryptographerAESDecrypt"))
                .withName("Decrypt");
        myPwd = IBISComponentFactory.createPasswordField().withName("Password1");
        myPwd.setDefaultHint();
        myPwd1 = IBISComponentFactory.createPasswordField().withName("Password2");
        myPwd1.setDefaultHint();
        ButtonGroup bg = new ButtonGroup();
        bg.add(myEncrypt);
        bg.add(myDecrypt);
        // Both buttons get a listener. A group change fires on the deselected and the selected
        // button, and each event reads the current state, so the label ends up the same.
        myEncrypt.addItemListener(new MyItemListener());
        myDecrypt.addItemListener(new MyItemListener());
        // add AES key length possibility
        AESKeyLength = (IBISJComboBox) IBISComponentFactory.createComboBox(AESCryptoConstants.AES_KEY_LENGTH)
        .withName(AESPropertyKeys.AES_KEY_LENGTH);
        AESKeyLength.setRenderer(new MyCellRenderer());
        
        utf8 = IBISComponentFactory.createRadioButton(AESCryptoConstants.AES_IOTYPE_UTF8)
                .withName(AESCryptoConstants.AES_IOTYPE_UTF8);
        // UTF8 starts selected, matching the fallback in setFields and savePanel.
        utf8.setSelected(true);
        base64 = IBISComponentFactory.createRadioButton(AESCryptoConstants.AES_IOTYPE_BASE64)
                .withName(AESCryptoConstants.AES_IOTYPE_BASE64);
        hex = IBISComponentFactory.createRadioButton(AESCryptoConstants.AES_IOTYPE_HEX)
                .withName(AESCryptoConstants.AES_IOTYPE_HEX);

        ButtonGroup bgIOType = new ButtonGroup();
        bgIOType.add(utf8);
        bgIOType.add(base64);
        bgIOType.add(hex);
		// Checkbox for AES Message-digest
		messageDigest = IBISComponentFactory.createCheckBox("").withName("messageDigest");
		// A fixed label, because the handler always uses ECB whatever is chosen here.
		mode_lbl = IBISComponentFactory.createLabel("(Mode:ECB)").withName("mode_lbl");

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("CryptographerAESSettings"));
        panel.addAsRow(DialogGroupPanel.createBoxLayoutPanel(new Component[] {myEncrypt, myDecrypt }), mode_lbl);
        panel.addAsRow("CryptographerAESKeySize", AESKeyLength);
        panel.addAsRow("CryptographerAESPassword", myPwd, "CryptographerAESStandardKeyLength");
        panel.addAsRow("CryptographerAESPasswordAgain", myPwd1);
        panel.addAsRow("CryptographerAESMessageDigest", messageDigest, "CryptographerAESMessageDigestTip");
        // Starts with the output-type text, which matches the preselected Encrypt button.
        aesIOType_lbl = IBISComponentFactory
        .createLabel(getLangString("CryptographerOutputType"))
        .withName("aesIOType_lbl");
        panel.addAsRow(aesIOType_lbl,
        DialogGroupPanel.createBoxLayoutPanel(new Component[] {
                utf8, base64, hex }));
        return panel;
    }

    @Override
    public void prepareComponents() {

    }

    @Override
    public void prepareElementsForModeNew() {
        // Nothing is loaded, so the createPane defaults stay, with Encrypt and UTF8 selected.
        TRACER.debug("prepareElementsForModeNew()");
    }

    @Override
    public void prepareElementsForModeEdit() {
        TRACER.debug("prepareElementsForModeEdit()");
        // Edit and view mode both load the stored settings into the controls.
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        TRACER.debug("prepareElementsForModeView()");
        setFields();
    }

    @Override
    public WizardErrors validatePanel() {
        TRACER.debug("validatePanel()");
        // The errors object is returned whether or not any error was added.
        WizardErrors errors = new WizardErrors(this.getLangString("MissingInput"));

        if (!new String(myPwd.getPassword()).equals(new String(myPwd1.getPassword()))) {
            // After a mismatch both fields are cleared so the user retypes them. Because of the
            // else-if chain, no length check runs in that case.
            errors.addError(this.getLangString("CryptographerAESErrorPwdNotEqual"), myPwd);
            myPwd.setText("");
            myPwd1.setText("");
        } // key length checks are disabled if message digest selected
        else if (AESCryptoConstants.AES_128.equals(AESKeyLength
                .getSelectedItemString())
                && (new String(myPwd.getPassword())).length() != 16
                && !messageDigest.isSelected()
                && (new String(myPwd.getPassword())).length() != 0) {
            // Reached for AES-128 when the digest is unchecked and the password is non-empty but
            // not 16 characters. A 20-character password gives an error naming 16, and with the
            // digest checked it passes. An empty password is never length-checked here.
            errors.addError(this
                    .getLangString("CryptographerAESKeyLengthValidation",
                            AESCryptoConstants.AES_128, "16"), AESKeyLength);
        } else if (AESCryptoConstants.AES_256.equals(AESKeyLength
                .getSelectedItemString())
                && (new String(myPwd.getPassword())).length() != 32
                && !messageDigest.isSelected()
                && (new String(myPwd.getPassword())).length() != 0) {
            // The same check for AES-256 with 32: a 16-character password fails when the digest is
            // unchecked.
            errors.addError(this
                    .getLangString("CryptographerAESKeyLengthValidation",
                            AESCryptoConstants.AES_256, "32"), AESKeyLength);
        }
        return errors;
    }

    /**
     * Set the fields
     */
    private void setFields() {
        TRACER.debug("setFields()");
        final ModulePropertyHandler model = getModel();

        // Both fields get the stored password, so an unchanged pair passes the equality check in
        // validatePanel.
        myPwd.setText(model.getProperty(AESPropertyKeys.PASSWORD, ""));
        myPwd1.setText(model.getProperty(AESPropertyKeys.PASSWORD, ""));

        if (model.isProperty(AESPropertyKeys.SUBTYPE, AESCryptoConstants.SUBTYPE_ENCRYPT)) {
            myEncrypt.setSelected(true);
        } else {
            // Any subtype other than ENCRYPT, including none, selects Decrypt.
            myDecrypt.setSelected(true);
        }

        if (!Arrays.asList(AESCryptoConstants.AES_KEY_LENGTH).contains(model.getProperty(AESPropertyKeys.AES_KEY_LENGTH))) {
            // A missing or unknown key length falls back to AES-128. contains is false for null,
            // so an absent property also lands here.
            AESKeyLength.setSelectedItem(AESCryptoConstants.AES_128);
        } else {
            AESKeyLength.setSelectedItem(model.getProperty(AESPropertyKeys.AES_KEY_LENGTH));
        }

        if (model.isProperty(AESPropertyKeys.AES_IO_TYPE, AESCryptoConstants.AES_IOTYPE_HEX)) {
            hex.setSelected(true);
        } else if (model.isProperty(AESPropertyKeys.AES_IO_TYPE, AESCryptoConstants.AES_IOTYPE_BASE64)) {
            base64.setSelected(true);
        } else {
            // UTF8 is used when the io type is absent or unrecognised.
            utf8.setSelected(true);
        }
		// message digest is enabled unless explicitly switched off
		if (null == model.getProperty(AESPropertyKeys.IS_AES_MESSAGE_DIGEST)) {
			messageDigest.setSelected(true);
		} else if (model.isProperty(AESPropertyKeys.IS_AES_MESSAGE_DIGEST,
				Boolean.toString(IS_AES_MESSAGE_DIGEST))) {
			messageDigest.setSelected(false);
		} else {
			// Any other stored value, such as "true", keeps the box checked, matching the
			// handler's default of true.
			messageDigest.setSelected(true);
		}
	}

  private class MyCellRenderer extends BasicComboBoxRenderer {

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                  final boolean isSelected, final boolean cellHasFocus) {
        // The superclass renders the value first. Only the two known lengths have their text
        // replaced, and other values keep the text the superclass set.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (AESCryptoConstants.AES_128.equals(value)) {
            setText(AESCryptoConstants.AES_128);
        } else if (AESCryptoConstants.AES_256.equals(value)) {
            setText(AESCryptoConstants.AES_256);
        }
        return this;

    }
  }

  private class MyItemListener implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent e) {

      // When encrypting, the handler applies the chosen encoding to its output; when decrypting,
      // it applies it to its input. The label names whichever side is affected.
      if (myEncrypt.isSelected()) {
        aesIOType_lbl.setText(getLangString("CryptographerOutputType"));
      } else {
        aesIOType_lbl.setText(getLangString("CryptographerInputType"));
      }

    }

  }

  /**
   * save the panel into the model
   *
   * @param model
   *            the model object to store into
   */
  private void savePanel(final ModulePropertyHandler model) {
    // Stores AESHandler.TYPE under the Type key.
    model.setProperty(AESPropertyKeys.TYPE, AESHandler.TYPE);
    // Only the first password field is saved, wrapped as a PasswordProperty.
    model.setProperty(new PasswordProperty(AESPropertyKeys.PASSWORD, myPwd.getPassword()));

    if (myEncrypt.isSelected()) {
        model.setProperty(AESPropertyKeys.SUBTYPE, AESCryptoConstants.SUBTYPE_ENCRYPT);
    } else {
        model.setProperty(AESPropertyKeys.SUBTYPE, AESCryptoConstants.SUBTYPE_DECRYPT);
    }

    // The cast holds because the combo box is filled from the String constants in AES_KEY_LENGTH.
    model.setProperty(AESPropertyKeys.AES_KEY_LENGTH, (String) AESKeyLength
            .getSelectedItem());

    // The group keeps exactly one encoding selected, and UTF8 is the fallback branch.
    if (hex.isSelected()) {
        model.setProperty(AESPropertyKeys.AES_IO_TYPE, AESCryptoConstants.AES_IOTYPE_HEX);
    } else if (base64.isSelected()) {
        model.setProperty(AESPropertyKeys.AES_IO_TYPE, AESCryptoConstants.AES_IOTYPE_BASE64);
    } else {
        model.setProperty(AESPropertyKeys.AES_IO_TYPE, AESCryptoConstants.AES_IOTYPE_UTF8);
    }

	// setFields treats a stored value equal to "false" as unchecked and any other value as
	// checked.
	if (messageDigest.isSelected()) {
		model.setProperty(AESPropertyKeys.IS_AES_MESSAGE_DIGEST, true);
	} else {
		model.setProperty(AESPropertyKeys.IS_AES_MESSAGE_DIGEST, false);
	}
}

@Override
public void savePanel() {
    TRACER.debug("savePanel()");
    // Delegates to the private overload, passing the panel's own model.
    this.savePanel(getModel());
  }

}
