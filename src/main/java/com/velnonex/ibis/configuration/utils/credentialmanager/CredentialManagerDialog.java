/*
 * Hosts the credential manager panel in a dialog whose only button, Ok, closes it. A static flag
 * records whether a credential manager dialog is open: each constructor sets it after building the
 * dialog, and each closeDialog clears it before the inherited close runs. openNonModalDialog
 * builds, records and shows an instance non-modally, and getCredentialManagerDialog returns the
 * last instance it recorded.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class CredentialManagerDialog extends AbstractDialog {

	private final transient ResourceManager resourceBundle = ResourceManager.getInstance(
		CredentialManagerDialog.class, "bundle");

	private CredentialManagerPanel credentialManagerPanel;

	/**
	 * One flag shared by all instances, so it reflects the most recent constructor or closeDialog
	 * call rather than a count of open dialogs.
	 */
	private static boolean isCredManagerOpen = false;

	/**
	 * Sets the isCredManagerOpen.
	 *
	 * @param isCredManagerOpen The isCredManagerOpen to set.
	 */
	private static void setIsCredManagerOpen(final boolean isCredManagerOpen) {
		CredentialManagerDialog.isCredManagerOpen = isCredManagerOpen;
	}

	/**
	 * @return the isCredManagerOpen.
	 */
	public static boolean isIsCredManagerOpen() {
		return isCredManagerOpen;
	}

	/**
	 * @param parent parent Component
	 */
	public CredentialManagerDialog(Component parent) {
		super(parent);

		buildDialog();
		setSize(new Dimension(800, 670));
		setIsCredManagerOpen(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JComponent createInputPane() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));

		// Constructing the panel immediately loads the credential list from the server.
		credentialManagerPanel = new CredentialManagerPanel();
		panel.add(credentialManagerPanel, BorderLayout.CENTER);

		return panel;
	}

	@Override
	protected List<AbstractButton> createLeftSideButtons() {
		// okAction and okButton are fields inherited from AbstractDialog, assigned here as the
		// dialog's only button.
		okAction = new OkAction();
		okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
		return List.of(okButton);
	}

	@Override
	protected boolean validateDialog() {
		// There is no input to check, so the dialog always validates.
		return true;
	}

	@Override
	protected void closeDialog() {
		setIsCredManagerOpen(false);
		super.closeDialog();
	}

	@Override
	protected void doOkAction() {
		closeDialog();
	}

	/**
	 * @param component component
	 */
	public static void openNonModalDialog(Component component) {
		// create and show the dialog
		CredentialManagerDialog credertialManagerDialog = new CredentialManagerDialog(component);
		// The static reference is replaced on every call, so getCredentialManagerDialog returns
		// the most recently opened instance; dialogs built directly with the constructor are not
		// recorded.
		credentialManagerDialog = credertialManagerDialog;
		credertialManagerDialog.setLocationRelativeToOwner();
		// Non-modal, so setVisible returns at once and other windows stay usable while the manager
		// is open.
		credertialManagerDialog.setModal(false);
		credertialManagerDialog.setVisible(true);
		credertialManagerDialog.requestFocus();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("CredentialManager.Panel.Description");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("CredentialManager.Panel.Title");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return credentialManagerPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getComponentName() {
		return "CredentialManager";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getLangString(String keyString) {
		return resourceBundle.getString(keyString);
	}

	public static CredentialManagerDialog getCredentialManagerDialog() {
		return credentialManagerDialog;
	}

	private static CredentialManagerDialog credentialManagerDialog;
}
