/*
 * Asks for the master password and checks it with the server through getObject with the
 * "validateMasterPassword" key before OK is accepted. After a valid entry, the OK action either
 * opens the credential manager or, in connector mode, opens an alias picker and stores the chosen
 * alias for getSelectedAlias. The static openNonModalDialog chooses the mode from isFromConnector,
 * and for non-connector calls uses the source name to decide whether the open credential manager
 * is also brought to the front.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.alias.SelectExistingAliasDialog;
import com.velnonex.ibis.configuration.utils.credentialmanager.CredentialManagerDialog;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Asks for the master password.
 *
 */
public class UseMasterPasswordDialog extends AbstractDialog {

    /**
     * One key serves as the title string key, the field name, the row label and the component
     * name.
     */
    private static final String MASTER_PASSWORD = "MasterPassword";
    /**
     * Fixed at construction; doOkAction reads it to choose between the credential manager and the
     * alias picker.
     */
    private final boolean isFromConnector;
    private IBISJPasswordField masterPassword;
    /**
     * Set only in connector mode after the alias picker closes without being cancelled; it stays
     * null until then.
     */
    private String selectedAlias;

    /**
     * Creates a new instance of UseMasterPasswordDialog and initializes the dialog
     *
     * @param parent owner of the dialog
     * @param isFromConnector
     */
    public UseMasterPasswordDialog(Component parent, boolean isFromConnector) {
        super(parent);
        this.isFromConnector = isFromConnector;
        // masterPassword is assigned in createInputPane, and the other methods use that field.
        buildDialog();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString(MASTER_PASSWORD);
    }

    @Override
    protected String getDialogDescription() {
        return ""; //$NON-NLS-1$
    }

    /**
     * returns the Master Password
     *
     * @return String password
     */
    public String getMasterPassword() {
        // Surrounding spaces are trimmed, so "  abc " is sent for validation as "abc".
        return new String(masterPassword.getPassword()).trim();
    }

    /**
     * returns the selected Alias Name
     *
     * @return String the selected alias name
     */
    public String getSelectedAlias() {
        return selectedAlias;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return masterPassword;
    }

    @Override
    protected boolean validateDialog() {
        I_IBISClientInterface client = IBISClient.getInstance();
        // With no client instance, validation fails with no message and the focus goes back to the
        // field.
        if (client == null) {
            requestFocus(masterPassword);
            masterPassword.selectAll();
            return false; // not connected
        }
        try {
            String result = client.getObject(CurrentUser.getName(), getMasterPassword(), "validateMasterPassword"); //$NON-NLS-1$
            // Only a server answer of "true" (any case) passes; any other answer, including null,
            // falls through to the wrong-password warning.
            if (Boolean.parseBoolean(result)) {
                return true;
            }
        } catch (VelnonexException e) {
            // A server error is shown as a warning and keeps the dialog open with the field
            // selected for retyping.
            IBISMessage.getInstance().showWarning(this, e);
            requestFocus(masterPassword);
            masterPassword.selectAll();
            return false;
        }
        IBISMessage.getInstance().showWarning(this, getLangString("WrongMasterPassword")); //$NON-NLS-1$
        requestFocus(masterPassword);
        masterPassword.selectAll();
        return false;
    }

    @Override
    protected JComponent createInputPane() {
        // The field is 25 columns wide.
        masterPassword = IBISComponentFactory.createPasswordField(25,
                getLangString(MASTER_PASSWORD)).withName(MASTER_PASSWORD);
        masterPassword.setMandatory(true);
        masterPassword.setDefaultHint();
        final DialogPanel panel = new DialogPanel();
        panel.setBorder(INPUT_PANE_BORDER);
        /*
         * add components
         */
        panel.addAsRow(MASTER_PASSWORD);

        panel.addAsRow(masterPassword);

        return panel;
    }

    /**
     * method to open the master password dialog
     *
     * @param parent
     * @param isFromConnector
     * @param source
     *
     */
    public static void openNonModalDialog(Component parent, boolean isFromConnector, String source) {
        // Connector requests open the dialog in connector mode without looking at source.
        if (isFromConnector) {
            openMasterPasswordDialog(parent, true);
            return;
        }

        // Every non-connector branch opens the dialog in credential-manager mode. For example, a
        // source of "Other", or a named manager that is already open, reaches the last branch,
        // which also brings the credential manager to the front.
        if (shouldOpenNewCredentialsManager(source)) {
            openMasterPasswordDialog(parent, false);
        } else if (shouldOpenNewMasterPasswordDialog(source)) {
            openMasterPasswordDialog(parent, false);
        } else {
            openMasterPasswordDialog(parent, false);
            CredentialManagerDialog.getCredentialManagerDialog().toFront();
        }
    }

    private static boolean shouldOpenNewCredentialsManager(String source) {
        // source is dereferenced only when the password manager is closed, so a null source throws
        // NullPointerException only in that case.
        return !PasswordManagerDialog.isIsPasswordManagerOpen()
                && source.equalsIgnoreCase("PasswordManager");
    }

    private static boolean shouldOpenNewMasterPasswordDialog(String source) {
        return !CredentialManagerDialog.isIsCredManagerOpen()
                && source.equalsIgnoreCase("CredentialManager");
    }

    private static void openMasterPasswordDialog(Component parent, boolean isFromConnector) {
        UseMasterPasswordDialog masterPasswordDialog = new UseMasterPasswordDialog(parent, isFromConnector);
        masterPasswordDialog.pack();
        masterPasswordDialog.pack();
        masterPasswordDialog.setLocationRelativeToOwner();
        masterPasswordDialog.setVisible(true);
    }

    /**
     * if isFromConnector is false then credentialManagerdialog is opened directly else
     * selectExistingAliasDialog is opened.
     */
    @Override
    protected void doOkAction() {
        // A failed check keeps the dialog open and in front so the password can be entered again.
        if (!validateDialog()) {
            toFront();
            return;
        }
        if (!isFromConnector) {
            // The credential manager is opened with this dialog as its owner before this dialog
            // closes.
            CredentialManagerDialog.openNonModalDialog(this);
            setCanceled(false);
            closeDialog();
        } else {
            // This dialog closes first, and the alias picker below uses it as its owner.
            closeDialog();
            final SelectExistingAliasDialog dialog = new SelectExistingAliasDialog(this, null, ""); //$NON-NLS-1$
            // The previous choice is preselected; on the first run it is null.
            dialog.setSelectedAliasName(selectedAlias);
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);

            if (dialog.isCanceled()) {
                // Cancelling the picker keeps the previously selected alias.
                return;
            }
            selectedAlias = dialog.getSelectedAliasName();
        }
    }

    /**
     * Returns the component name of the dialog.
     *
     */
    @Override
    public String getComponentName() {
        // Returns the same key used as the password field's name.
        return MASTER_PASSWORD;
    }
}
