/*
 * Shows credentials in a five-column table: alias, type, expiry, updated by and updated on.
 * loadDataFromServer clears the model and refills it from the XML objects the server lists for the
 * current user, while refresh only fires a change event after rows are added elsewhere. The add,
 * edit and delete actions are created on first request, reused afterwards, and bound to this table
 * through anonymous subclasses. prepareRenderer tints the expiry cell when its date lies in the
 * past.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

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
import java.time.Clock;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Overview table for Credentials.
 */
public class CredentialManagerTable extends BaseTable {

    private static final int MAX_WIDTH = 200;
    private static final int PREFERRED_WIDTH = 140;
    /**
     * Header texts come from the AddCredentialDialog bundle, and prepareRenderer finds the expiry
     * column by the same header text, so both lookups must use one key.
     */
    private final transient ResourceManager resourceBundle;
    private AddCredentialAction addAction;
	private EditCredentialsAction editAction;
	private DeleteCredentialsAction deleteAction;
    private static final Color ERROR_COLOR = new Color(255, 200, 200);

    /**
     * Expiry strings are parsed with this pattern in the default locale; a value in any other
     * shape, or with day and month names from another locale, is never tinted.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm", Locale.getDefault());

    /**
     * Constructor
     */
    public CredentialManagerTable() {
        super(false, false);

        resourceBundle = ResourceManager.getInstance(AddCredentialDialog.class, "bundle");

        setModel(new CredentialManagerTableModel(new String[]{
            getLangString("CredentialManagerTable.Header.AliasName"),
            getLangString("CredentialManagerTable.Header.TypeName"),
            getLangString("CredentialManagerTable.Header.ExpiryDate"),
            getLangString("CredentialManagerTable.Header.UpdatedBy"),
            getLangString("CredentialManagerTable.Header.UpdatedOn")
        }));

        // Column 1 holds the type, capped at 200 pixels wide with 140 preferred.
        TableColumn tableColumn = getColumnModel().getColumn(1);
        tableColumn.setMaxWidth(MAX_WIDTH);
        tableColumn.setPreferredWidth(PREFERRED_WIDTH);

        getColumnModel().getColumn(4).setPreferredWidth(200);

        // Only the updated-on column uses the instant renderer, converting to the system default
        // zone.
        getColumnModel().getColumn(4).setCellRenderer(new CredentialManagerCellRenderer(Clock.systemDefaultZone()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        // Created lazily and cached, so every call returns the same action, whose getTable returns
        // this table.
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
     * Fires TableModel change event.
     */
    public void refresh() {
        CredentialManagerTableModel model = (CredentialManagerTableModel) getBaseTableModel();
        // The model set in the constructor is a CredentialManagerTableModel, which this cast
        // relies on.
        model.fireTableDataChanged();
    }

    /**
     * Loads all credentials from server and update table.
     */
    public void loadDataFromServer() {
        CredentialManagerTableModel model = (CredentialManagerTableModel) getBaseTableModel();
        // Rows are removed before the server call, so a reload never duplicates entries, and a
        // failed call leaves the model without the earlier rows.
        model.deleteAllRows();

        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();

            List<String> credentialsList = client.getObjectList(CurrentUser.getName(), "", "alias");
            for (String credential : credentialsList) {
                final PasswordManagerData passwordManagerData = PasswordManagerData.createFromXMLString(credential);
                // The row keeps the value returned by PropertyHelper.decipherPassword, not the
                // stored form.
                passwordManagerData.setPassword(PropertyHelper.decipherPassword(passwordManagerData.getPassword()));

                // CredentialRow throws IllegalArgumentException for an unset alias or type; the
                // catch below then ends the loop, and rows appended before it stay in the model.
                model.appendRow(new CredentialRow(
                		passwordManagerData.getAlias(),passwordManagerData.getType(), passwordManagerData.getUserName(),
                    passwordManagerData.getPassword(), passwordManagerData.getTruststore(),passwordManagerData.getKeystore(),
                    passwordManagerData.getExpiryDate(),passwordManagerData.getDescription(), passwordManagerData.getTruststorePassword(),
                	passwordManagerData.getTruststoreFile(), passwordManagerData.getKeystorePassword(), passwordManagerData.getKeystoreFile(),
                	passwordManagerData.getCertificate(), passwordManagerData.getCertificateFile(), passwordManagerData.getKeypair(),
                	passwordManagerData.getKeypairFile(), passwordManagerData.getKeypairPassword(), passwordManagerData.getKeypairAliasName(),
                	passwordManagerData.getKeypairAliasPassword(), passwordManagerData.getUpdatedBy(), passwordManagerData.getUpdatedOn()
                ));
            }
            // One change event after the loop repaints all new rows at once.
            model.fireTableDataChanged();
        } catch (Exception e) {
            IBISMessage.getInstance().showError(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentName() {
        return "CredentialsManagerTable";
    }

    private String getLangString(final String keyString) {
        return resourceBundle.getString(keyString);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component prepareRenderer(final TableCellRenderer renderer, final int rowIndex, final int vColIndex) {
        final Component component = super.prepareRenderer(renderer, rowIndex, vColIndex);

        // Only the expiry column is checked; it is found by its header text and compared through
        // its model index.
        if (vColIndex == getColumn(getLangString("CredentialManagerTable.Header.ExpiryDate")).getModelIndex()) {

            Object value = getValueAt(rowIndex, vColIndex);
            // Null and non-string values skip the check and keep the colors from
            // super.prepareRenderer.
            if (value instanceof String expiryDateValue) {

                // A date earlier than the moment of rendering sets the light red ERROR_COLOR; a
                // later date, or one that fails to parse, leaves the background as
                // super.prepareRenderer set it. For example, an expiry one minute in the past is
                // tinted on the next repaint.
                Optional.of(expiryDateValue)
                        .flatMap(str -> {
                            try {
                                return Optional.of(dateFormat.parse(str));
                            } catch (ParseException ignored) {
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
