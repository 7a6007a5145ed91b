/*
 * Shows stored credentials, fetched for CurrentUser's name, in a table of alias, type and expiry
 * date, and supplies add, edit and delete actions bound to this table. loadDataFromServer clears
 * the model, parses each server entry, deciphers its password and appends one CredentialRow, so
 * every row carries all credential fields though only three are displayed. prepareRenderer reads
 * the expiry text back through the model and tints the cell once that date has passed.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.Color;
import java.awt.Component;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CredentialManagerTable extends BaseTable {

    private static final int MAX_WIDTH = 200;
    private static final int PREFERRED_WIDTH = 140;
    private final transient ResourceManager resourceBundle;
    private AddCredentialAction addAction;
    private EditCredentialsAction editAction;
    private DeleteCredentialsAction deleteAction;
    private static final Color ERROR_COLOR = new Color(255, 200, 200);
    /**
     * One formatter per table instance; expiry text must match this pattern (short day name, day,
     * short month name, year, hours and minutes in the default locale) to be parsed, otherwise the
     * cell keeps its normal background.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());

    /**
     * Initializes credential table column header and applies column width constraints.
     */
    public CredentialManagerTable() {
        super(false, false);
        // The bundle is looked up relative to AddCredentialDialog, so the header keys here come
        // from that dialog's bundle.
        resourceBundle = ResourceManager.getInstance(AddCredentialDialog.class, "bundle");
        setModel(new CredentialManagerTableModel(new String[]{
            getLangString("CredentialManagerTable.Header.AliasName"),
            getLangString("CredentialManagerTable.Header.TypeName"),
            getLangString("CredentialManagerTable.Header.ExpiryDate")
        }));
        // Column 1 is the type column (see CredentialManagerTableModel.getValueAt); it is capped
        // at 200 pixels with 140 preferred, leaving the remaining width to alias and expiry.
        TableColumn tableColumn = getColumnModel().getColumn(1);
        tableColumn.setMaxWidth(MAX_WIDTH);
        tableColumn.setPreferredWidth(PREFERRED_WIDTH);
    }

    /**
     * Add credential action
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        // Created on first request and reused afterwards; the anonymous subclass binds getTable to
        // this table. The edit and delete getters follow the same pattern.
        if (addAction == null) {
            addAction = new AddCredentialAction() {
                @Override
                protected CredentialManagerTable getTable() {
                    return CredentialManagerTable.this;
                }
            };
        }
        return addAction;
    }

    /**
     * Edit credential action
     */
    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        if (editAction == null) {
            editAction = new EditCredentialsAction() {
                @Override
                public BaseTable getTable() {
                    return CredentialManagerTable.this;
                }
            };
        }
        return editAction;
    }

    /**
     * Delete credential action
     */
    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteAction == null) {
            deleteAction = new DeleteCredentialsAction() {
                @Override
                protected CredentialManagerTable getTable() {
                    return CredentialManagerTable.this;
                }
            };
        }
        return deleteAction;
    }

    /**
     * This method notifies the tableModel that it has changed
     * so that the table can be redrawn.
     */
    public void refresh() {
        CredentialManagerTableModel model = (CredentialManagerTableModel) getBaseTableModel();
        model.fireTableDataChanged();
    }

    /**
     * This method sends request for getting given Credentials list from the Server and display in table
     */
    public void loadDataFromServer() {
        CredentialManagerTableModel model = (CredentialManagerTableModel) getBaseTableModel();
        // Clearing first makes a reload replace rows instead of duplicating them; if loading fails
        // midway, rows appended before the failing entry stay in the model.
        model.deleteAllRows();
        try {
            String censoredCredential;
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            List<String> credentialsList = client.getObjectList(CurrentUser.getName(), "", "alias");
            for (String credential : credentialsList) {
                // Each list entry is an XML string; the stored password is deciphered before it is
                // placed in the row.
                PasswordManagerData passwordManagerData = PasswordManagerData.createFromXMLString(credential);
                passwordManagerData.setPassword(PropertyHelper.decipherPassword(passwordManagerData.getPassword()));
                censoredCredential = passwordManagerData.getPassword();
                // Argument order follows CredentialRow's constructor (username, password,
                // truststore, keystore, expiry, description, then truststore password and file,
                // keystore password and file); an entry with no alias or type makes that
                // constructor throw, which ends the loop.
                model.appendRow(new CredentialRow(passwordManagerData.getAlias(), passwordManagerData.getType(), passwordManagerData.getUserName(), censoredCredential,
                        passwordManagerData.getTruststore(), passwordManagerData.getKeystore(), passwordManagerData.getExpiryDate(), passwordManagerData.getDescription(), passwordManagerData.getTruststorePassword()
                        , passwordManagerData.getTruststoreFile(), passwordManagerData.getKeystorePassword(), passwordManagerData.getKeystoreFile()));
            }
            model.fireTableDataChanged();
        } catch (Exception e) {
            // Any failure, whether from the connection, parsing or row construction, is shown in a
            // dialog over the table instead of being propagated.
            IBISMessage.getInstance().showError(this, e);
        }
    }

    @Override
    public String getComponentName() {
        return "CredentialsManagerTable";
    }

    private String getLangString(String keyString) {
        return resourceBundle.getString(keyString);
    }

    /**
     * Custom renderer is used to inform user that the alias has expired.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        Component component = super.prepareRenderer(renderer, rowIndex, vColIndex);
        // Only the expiry column is checked; its index is found by header text, so it depends on
        // the same bundle key used for the header in the constructor.
        if (vColIndex == getColumn(getLangString("CredentialManagerTable.Header.ExpiryDate")).getModelIndex()) {
            Object date = this.getValueAt(rowIndex, vColIndex);
            if (date instanceof String) {
                // A value that fails to parse yields an empty Optional and leaves the background
                // untouched; a parsed date before the current time tints the cell with
                // ERROR_COLOR.
                Optional.of((String) date)
                        .flatMap(dateStr -> {
                            try {
                                return Optional.of(dateFormat.parse(dateStr));
                            } catch (ParseException e) {
                                return Optional.empty();
                            }
                        })
                        .filter(expiryDate -> expiryDate.before(new Date()))
                        .ifPresent(expired -> component.setBackground(ERROR_COLOR));
            }
        }
        return component;
    }
}
