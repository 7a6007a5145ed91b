/*
 * Provides a wizard page where the user enters a password and imports a PGP private key from a
 * file, for a module that decrypts incoming messages. In new and edit modes the activation
 * checkbox is forced on and locked. Edit and view modes fill the fields from the module properties
 * pgp.private.key and pgp.password, both of which are stored through Encoder. savePanel first
 * removes every pgp.* property, including the encrypt, sign and verify ones. It then writes back
 * only the decryption settings, so saving leaves the module configured for decryption alone.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class PGPDecryptionPanel extends ModuleEditorWizardBasePanel {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(PGPDecryptionPanel.class);
	/**
	 * The key text is shown read-only and changes only through importPrivateKey or setFields.
	 */
	private final IBISJTextArea privateKey = IBISComponentFactory.createTabTextArea(20).withName("Info");
	protected IBISJCheckBox decryptButton;
	private CheckBoxedGroupPanel decryptPanel;
	private IBISJPasswordField password;
	
	public PGPDecryptionPanel() {
		super();
		setTitle(getLangString("PGPDecryptDialogTitle"));
	}
	
	@Override
	public String getDescription() {
		return getLangString("PGPDecryptDialogDesc");
	}

	/**
	 * Initialize the PGP Decryption Panel
	 */
	@Override
	public void initializePanel() {
		
		decryptPanel = new CheckBoxedGroupPanel(getLangString("PGPDecryptDialogActivateButton"))
        {
            @Override
            public String getComponentName()
            {
                return "ActivateDecryption";
            }
        };
		decryptButton = decryptPanel.getCheckBox();
		// Any change to the activation checkbox re-applies the enabled state of the group content.
		decryptButton.addItemListener(e -> updateDecryptPanel());
		
		password = new IBISJPasswordField();
		decryptPanel.addAsRow(new JLabel(getLangString("PGPEncryptDialogDecryptPassword")), password);
		
		decryptPanel.addAsRow(createPrivateKeyPanel());
		
		decryptPanel.addAsRow(createPrivateKeyViewPanel());

		addScrollable(decryptPanel);
	}
	
	private DialogGroupPanel createPrivateKeyPanel(){
		DialogGroupPanel panel = new DialogGroupPanel("", new BorderLayout(5, 5), false);
		IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("PGPPrivateKeyButton")).withName("AddPrivateKey");
		addPublicKeyButton.addActionListener(e -> importPrivateKey());
		panel.add(addPublicKeyButton, BorderLayout.WEST);
		
		return panel;
	}
	
	/**
	 * A cancelled dialog returns before the text area is touched, so an earlier key stays in
	 * place.
	 */
	private void importPrivateKey() {
		IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SMIMEDialogUploadCertificate"));
		if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return;
		}
		
		// Clearing the area first means a rejected or unreadable file leaves it empty, which
		// validatePanel then reports as a missing key.
		privateKey.setText("");
		File f = fileChooser.getSelectedFile();
	
		try (FileInputStream fis = new FileInputStream(f)) {
			// validatePrivateKey consumes fis, so a fresh stream is opened to read the file text
			// for display.
			if (PGPProcessor.validatePrivateKey(fis)) {
				privateKey.setText(FileUtil.readInputStream(new FileInputStream(f), true));
			} else {
				IBISMessage.getInstance().showWarning(getLangString("PGPEncryptDialogPrivateKeyMissing"), "Hint");
			}
		} catch (Exception ex) {
			Tracer.error("importPrivateKey()", ex);
			IBISMessage.getInstance().showWarning(getLangString("PGPEncryptDialogPrivateKeyMissing"), "Hint");
		}
	}
	
	
	private DialogGroupPanel createPrivateKeyViewPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("PGPDecryptPrivateKeyData"), new BorderLayout(5, 5), false);
		privateKey.setEditable(false);
		panel.add(ScrollPaneFactory.createScrollPane(privateKey), BorderLayout.CENTER);
		
		return panel;
	}

	/**
	 * Called on every checkbox change and from prepareComponents; it forces the key area back to
	 * read-only after the group content has been enabled or disabled.
	 */
	void updateDecryptPanel() {
		decryptPanel.setContentEnabledOrDisabled();
		privateKey.setEditable(false);
	}
	
	@Override
	public void prepareComponents() {
		updateDecryptPanel();
	}
	
	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		// Decryption is always selected and cannot be unticked while a module is being created or
		// edited.
		decryptButton.setSelected(true);
		decryptButton.setEnabled(false);
	}
	
	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
		decryptButton.setSelected(true);
		decryptButton.setEnabled(false);
		setFields();
	}
	
	@Override
	public void prepareElementsForModeView() {
		// View mode loads the stored values but leaves the checkbox state as the base class sets
		// it.
		setFields();
	}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		
		// Password and key are required only while decryption is ticked; with it off, an empty
		// error list is returned.
		if (decryptButton.isSelected()) {
			if (StringUtil.isNotSet(String.valueOf(password.getPassword()))) {
				errors.addError(getLangString("PGPDecryptDialogPasswordMissing"));
			}
			if (StringUtil.isNotSet(privateKey.getText())) {
				errors.addError(getLangString("PGPDecryptDialogPrivateKeyMissing"));
			}
		}
		return errors;
	}
	
	/**
	 * Nothing is filled unless pgp.decrypt is true and both the key and password properties exist.
	 */
	private void setFields(){
		ModulePropertyHandler model = getModel();
		if (isPGPPropertiesSet(model)) {
			try {
				// The key is stored as US-ASCII text of its encoded form, so it is turned back
				// into bytes before decoding.
				byte[] decodedPrivateKey = Encoder.decode(model.getProperty("pgp.private.key").getBytes(StandardCharsets.US_ASCII));
				privateKey.setText(new String(decodedPrivateKey));
				byte[] passwordDecoded = Encoder.decode(model.getProperty("pgp.password"));
				password.setText(new String(passwordDecoded));
				decryptButton.setSelected(true);
			} catch (Exception ex) {
				Tracer.error("setFields()", ex);
			}
		}
	}
	
	private boolean isPGPPropertiesSet(ModulePropertyHandler model) {
		return model.getBoolProperty("pgp.decrypt", false)
		&& model.containsProperty("pgp.private.key")
		&& model.containsProperty("pgp.password");
	}
	
	@Override
	public void savePanel() {
		ModulePropertyHandler model = getModel();
		// All PGP properties for every mode are cleared first, so no encryption or signing setting
		// from an earlier configuration survives a save.
		model.removeProperty("pgp.public.key");
		model.removeProperty("pgp.encrypt");
		model.removeProperty("pgp.encryption.algo");
		model.removeProperty("pgp.password");
		model.removeProperty("pgp.private.key");
		model.removeProperty("pgp.decrypt");
		model.removeProperty("pgp.hashing.algo");
		model.removeProperty("pgp.sign");
		model.removeProperty("pgp.verify");
		model.removeProperty("pgp.sign.remove");
		model.removeProperty("pgp.sign.type");
		model.removeProperty("pgp.output.mode");
		model.removeProperty("pgp.signEncrypt");
		model.removeProperty("pgp.decryptVerify");

		// When unticked, nothing is written back, so the module is left with no pgp.* properties
		// at all.
		if (decryptButton.isSelected()) {
			try {
				byte[] encodeprivateKey = Encoder.encode(privateKey.getText().getBytes());
				model.setProperty("pgp.private.key", new String(encodeprivateKey, StandardCharsets.US_ASCII));
				byte[] encodedPassword = Encoder.encode(String.valueOf(password.getPassword()).getBytes());
				model.setProperty("pgp.password", new String(encodedPassword));
				model.setProperty("pgp.decrypt", true);
			} catch (Exception ex) {
				Tracer.error("savePanel()", ex);
			}
		}
	}

    @Override
    public String getComponentName()
    {
        return "PGPDecryptionSettings";
    }
}
