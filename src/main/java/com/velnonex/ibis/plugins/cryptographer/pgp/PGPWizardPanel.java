/*
 * Offers six mutually exclusive PGP operations as radio buttons in a wizard step and routes the
 * wizard to the matching follow-up panel. The buttons share no ButtonGroup; instead,
 * itemStateChanged clears the other five whenever one becomes selected and registers the next
 * panel with the sequence manager. initializePanel must run before any prepare or save method,
 * since those dereference the buttons. The choice is stored as one of six boolean model
 * properties, and savePanel clears all of them before setting one.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class PGPWizardPanel extends ModuleEditorWizardBasePanel implements ItemListener {

	private IBISJRadioButton encryptButton;
	private IBISJRadioButton decryptButton;
	private IBISJRadioButton signButton;
	private IBISJRadioButton verifyButton;
	private IBISJRadioButton signEncryptionButton;
	private IBISJRadioButton decryptVerifyButton;

	public PGPWizardPanel() {
		setTitle(getLangString("PGPDialogTitle"));
		setDescription(getLangString("PGPDialogInfoText"));
	}

	@Override
	public void initializePanel() {
		encryptButton = IBISComponentFactory.createRadioButton(getLangString("PGPDialogEncryptData"))
				.withName("Encrypt");
		encryptButton.addItemListener(this);

		decryptButton = IBISComponentFactory.createRadioButton(getLangString("PGPDialogDecryptData"))
				.withName("Decrypt");
		decryptButton.addItemListener(this);

		signButton = IBISComponentFactory.createRadioButton(getLangString("PGPDialogSignMime"))
				.withName("Sign");
		signButton.addItemListener(this);

		verifyButton = IBISComponentFactory.createRadioButton(getLangString("PGPDialogSignVerification"))
				.withName("Verify");
		verifyButton.addItemListener(this);

		signEncryptionButton = IBISComponentFactory.createRadioButton(getLangString("PGPDialogSignEncryption"))
				.withName("SignEncrypt");
		signEncryptionButton.addItemListener(this);

		decryptVerifyButton = IBISComponentFactory.createRadioButton(getLangString("PGPDialogDecryptSignVerification"))
				.withName("DecryptVerify");
		decryptVerifyButton.addItemListener(this);

		DialogGroupPanel pgpConfigPanel = new DialogGroupPanel(getLangString("PGPDialogTitle"));
		pgpConfigPanel.addAsRow(encryptButton);
		pgpConfigPanel.addAsRow(decryptButton);
		pgpConfigPanel.addAsRow(signButton);
		pgpConfigPanel.addAsRow(verifyButton);
		pgpConfigPanel.addAsRow(signEncryptionButton);
		pgpConfigPanel.addAsRow(decryptVerifyButton);

		JPanel wizardPanel = new JPanel(new RowLayout());
		wizardPanel.add(pgpConfigPanel);

		addScrollable(wizardPanel);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource().equals(encryptButton) && encryptButton.isSelected()) {
			decryptButton.setSelected(false);
			verifyButton.setSelected(false);
			signButton.setSelected(false);
			signEncryptionButton.setSelected(false);
			decryptVerifyButton.setSelected(false);

			getSequenceManager().setNext(getClass().getName(), PGPEncryptionPanel.class.getName());
		} else if (e.getSource().equals(decryptButton) && decryptButton.isSelected()) {
			encryptButton.setSelected(false);
			signButton.setSelected(false);
			verifyButton.setSelected(false);
			signEncryptionButton.setSelected(false);
			decryptVerifyButton.setSelected(false);

			getSequenceManager().setNext(getClass().getName(), PGPDecryptionPanel.class.getName());
		} else if (e.getSource().equals(signButton) && signButton.isSelected()) {
			verifyButton.setSelected(false);
			decryptButton.setSelected(false);
			encryptButton.setSelected(false);
			signEncryptionButton.setSelected(false);
			decryptVerifyButton.setSelected(false);

			getSequenceManager().setNext(getClass().getName(), PGPSignPanel.class.getName());
		} else if (e.getSource().equals(verifyButton) && verifyButton.isSelected()) {
			signButton.setSelected(false);
			encryptButton.setSelected(false);
			decryptButton.setSelected(false);
			signEncryptionButton.setSelected(false);
			decryptVerifyButton.setSelected(false);

			getSequenceManager().setNext(getClass().getName(), PGPVerfiySignPanel.class.getName());
		} else if (e.getSource().equals(signEncryptionButton) && signEncryptionButton.isSelected()) {
			encryptButton.setSelected(false);
			decryptButton.setSelected(false);
			signButton.setSelected(false);
			verifyButton.setSelected(false);
			decryptVerifyButton.setSelected(false);

			getSequenceManager().setNext(getClass().getName(), PGPSignAndEncryptionPanel.class.getName());
		} else if (e.getSource().equals(decryptVerifyButton) && decryptVerifyButton.isSelected()) {
			encryptButton.setSelected(false);
			decryptButton.setSelected(false);
			signButton.setSelected(false);
			verifyButton.setSelected(false);
			signEncryptionButton.setSelected(false);

			getSequenceManager().setNext(getClass().getName(), PGPDecryptAndVerifyPanel.class.getName());
		}
	}

	@Override
	public WizardErrors validatePanel() {
		return null;
	}

	@Override
	public void prepareElementsForModeNew() {
		// Selecting Encrypt fires itemStateChanged, so a new module starts with the encryption
		// panel already set as the next step.
		encryptButton.setSelected(true);
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	@Override
	protected void prepareComponents() {
	}

	/**
	 * Restores the stored choice by checking the boolean properties in a fixed order (sign,
	 * encrypt, verify, decrypt, signEncrypt, decryptVerify) and selecting the first one that is
	 * true. Because savePanel leaves at most one flag true, the order only matters for models with
	 * several set. Selecting a button also routes the wizard through itemStateChanged. If no flag
	 * is true, no button is changed.
	 */
	private void setFields() {
		if (getModel().getBoolProperty("pgp.sign"))
			signButton.setSelected(true);
		else if (getModel().getBoolProperty("pgp.encrypt"))
			encryptButton.setSelected(true);
		else if (getModel().getBoolProperty("pgp.verify"))
			verifyButton.setSelected(true);
		else if (getModel().getBoolProperty("pgp.decrypt"))
			decryptButton.setSelected(true);
		else if (getModel().getBoolProperty("pgp.signEncrypt"))
			signEncryptionButton.setSelected(true);
		else if (getModel().getBoolProperty("pgp.decryptVerify"))
			decryptVerifyButton.setSelected(true);
	}

	@Override
	public void savePanel() {
		// All six flags are reset to null first, so switching from one operation to another leaves
		// no stale true flag behind for setFields to find.
		getModel().setProperty("pgp.decrypt", null);
		getModel().setProperty("pgp.encrypt", null);
		getModel().setProperty("pgp.sign", null);
		getModel().setProperty("pgp.verify", null);
		getModel().setProperty("pgp.signEncrypt", null);
		getModel().setProperty("pgp.decryptVerify", null);

		// itemStateChanged keeps at most one button selected, so exactly one flag is set to true,
		// or none when nothing is selected.
		if (encryptButton.isSelected())
			getModel().setProperty("pgp.encrypt", true);
		else if (decryptButton.isSelected())
			getModel().setProperty("pgp.decrypt", true);
		else if (signButton.isSelected())
			getModel().setProperty("pgp.sign", true);
		else if (verifyButton.isSelected())
			getModel().setProperty("pgp.verify", true);
		else if (signEncryptionButton.isSelected())
			getModel().setProperty("pgp.signEncrypt", true);
		else if (decryptVerifyButton.isSelected())
			getModel().setProperty("pgp.decryptVerify", true);
	}
}
