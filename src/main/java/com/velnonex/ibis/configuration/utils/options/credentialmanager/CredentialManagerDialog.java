/*
 * Shows the credential manager panel in a dialog whose only button, OK, just closes it. A static
 * flag records whether a manager dialog is open: the constructor sets it and closeDialog clears
 * it. openNonModalDialog builds a non-modal instance and keeps it in a static field that
 * getCredentialManagerDialog returns.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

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

    /**
     * Shared by all instances, so it reflects the most recent open or close among them, not one
     * dialog's state.
     */
    private static boolean isCredManagerOpen = false;
    private final transient ResourceManager resourceBundle = ResourceManager.getInstance(CredentialManagerDialog.class, "bundle");
    private CredentialManagerPanel credentialManagerPanel;
    private static CredentialManagerDialog credentialManagerDialog;

    private static void setIsCredManagerOpen(boolean isCredManagerOpen) {
        CredentialManagerDialog.isCredManagerOpen = isCredManagerOpen;
    }

    public static boolean isIsCredManagerOpen() {
        return isCredManagerOpen;
    }

    public CredentialManagerDialog(Component parent) {
        super(parent);
        buildDialog();
        setSize(new Dimension(800, 670));
        // The flag is set during construction, before the dialog is shown.
        setIsCredManagerOpen(true);
    }

    @Override
    protected JComponent createInputPane() {
        IBISJPanel panel = new IBISJPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
        this.credentialManagerPanel = new CredentialManagerPanel();
        panel.add(this.credentialManagerPanel, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected List<AbstractButton> createLeftSideButtons() {
        // The left side holds only this OK button, built on a fresh OkAction that replaces the
        // inherited okAction and okButton.
        this.okAction = new OkAction();
        this.okButton = IBISComponentFactory.createButton(this.okAction).withName("Ok");
        return List.of(this.okButton);
    }

    @Override
    protected boolean validateDialog() {
        // There is nothing to check, so validation always passes.
        return true;
    }

    @Override
    protected void closeDialog() {
        // Clears the shared open flag before the base class closes the dialog.
        setIsCredManagerOpen(false);
        super.closeDialog();
    }

    @Override
    protected void doOkAction() {
        closeDialog();
    }

    public static void openNonModalDialog(Component component) {
        CredentialManagerDialog credManagerDialog = new CredentialManagerDialog(component);
        // Stores the new instance before showing it. The field is never cleared on close, so
        // getCredentialManagerDialog can return a closed dialog, or null before the first call.
        credentialManagerDialog = credManagerDialog;
        credManagerDialog.setLocationRelativeToOwner();
        credManagerDialog.setModal(false);
        credManagerDialog.setVisible(true);
        credManagerDialog.requestFocus();
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("CredentialManager.Panel.Description");
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("CredentialManager.Panel.Title");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return this.credentialManagerPanel;
    }

    @Override
    public String getComponentName() {
        return "CredentialManager";
    }


    @Override
    protected String getLangString(String keyString) {
        return resourceBundle.getString(keyString);
    }

    public static CredentialManagerDialog getCredentialManagerDialog() {
        return credentialManagerDialog;
    }
}
