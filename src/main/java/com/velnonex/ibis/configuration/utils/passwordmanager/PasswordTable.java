/*
 * Shows the current user's stored credentials as alias, user name and password rows in a Swing
 * table backed by PasswordTableModel. loadDataFromServer clears the model, then fetches one XML
 * string per entry from the client, parses it, deciphers the password and appends a row. The edit
 * and delete actions are built on first request and ask for confirmation through
 * validateAliasUsage. Each one sends its change to the server first and updates the local model
 * only when that call returns without an exception, so the table keeps matching the server.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.PasswordCellRenderer;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;

/**
 * Table for the password manager.
 */
public class PasswordTable extends BaseTable {

    /**
     * Receives the failures caught in loadDataFromServer and in the outer catch of editRow.
     */
    private static final IBISTracer LOGGER = IBISTracer.getTracer(PasswordTable.class);

    /**
     * Both widths apply only to the user name column; the alias and password columns keep their
     * default sizing.
     */
    private final static int MAX_WIDTH = 200;
    private final static int PREFERRED_WIDTH = 140;

    /**
     * Built eagerly in the constructor because it is handed this table; the other two actions are
     * created lazily.
     */
    private final AddPasswordAction addAction;

    /**
     * Stays null until the first getEditSelectedRowAction call, then that single instance is
     * reused.
     */
    private EditPasswordAction editAction;

    private DeletePasswordAction deleteAction;

    /**
     * Constructor.
     */
    public PasswordTable() {
        super(false, false);

        // The model has to be installed before the column lookups below, because column 1 is the
        // user name and column 2 the password in PasswordTableModel.getValueAt.
        setModel(new PasswordTableModel());

        // tweak the width of the user column
        final TableColumn userColumn = getColumnModel().getColumn(1);
        userColumn.setMaxWidth(MAX_WIDTH);
        userColumn.setPreferredWidth(PREFERRED_WIDTH);

        // make the password field unreadable
        final TableColumn passwordColumn = getColumnModel().getColumn(2);
        // Only the rendering changes; the model still holds the deciphered password text that
        // loadDataFromServer put there.
        passwordColumn.setCellRenderer(new PasswordCellRenderer());

        setComponentName("PasswordTable");
        addAction = new AddPasswordAction(
                IBISConfigurationSuite.getLangString("PasswordManagerTable.Action.Add"), this);
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // Lazy creation means every caller shares one edit action instance.
        if (editAction == null) {
            editAction = new EditPasswordAction();
        }
        return editAction;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return addAction;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteAction == null) {
            deleteAction = new DeletePasswordAction();
        }
        return deleteAction;
    }

    @Override
    public PasswordTableModel getBaseTableModel() {
        // The cast holds because the constructor installs a PasswordTableModel; installing another
        // model type would make this throw ClassCastException.
        return (PasswordTableModel) super.getBaseTableModel();
    }

    /**
     * Refreshes the GUI representation of the existing table. Does not do any operations
     * on the contents of the table.
     */
    public void refresh() {
        final PasswordTableModel model = (PasswordTableModel) getModel();
        // Only tells the view to repaint every row; no server call is made and no row is added or
        // removed.
        model.fireTableDataChanged();
    }

    @Override
    public String getComponentName() {
        return "Test";
    }


    /**
     * Reloads the Password Manager Entries and shows them in the Table
     *
     * @return boolean flag indicator
     */
    public boolean loadDataFromServer() {
        final PasswordTableModel model = (PasswordTableModel) getModel();
        // The rows are cleared before the fetch, so if the fetch fails the table is left empty
        // rather than showing stale entries.
        model.deleteAllRows();
        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            // Each element is expected to be a String holding XML; any other type fails the cast
            // below and is handled by the generic catch.
            Vector<?> objectList = client.getObjectList(CurrentUser.getName(), "", "alias");

            for (Object obj : objectList) {
                PasswordManagerData pwdPasswordData = PasswordManagerData.createFromXMLString((String) obj);
                String encryptedPwd = pwdPasswordData.getPassword();
                // Rows carry the deciphered password. PasswordRow throws IllegalArgumentException
                // when the alias or user name is not set, which ends the whole load at that entry.
                PasswordTableModel.PasswordRow row = new PasswordTableModel.PasswordRow(pwdPasswordData.getAlias(),
                        pwdPasswordData.getUserName(), PropertyHelper.decipherPassword(encryptedPwd));
                model.appendRow(row);
            }

            // A single notification is sent after all rows are appended, instead of one per row.
            model.fireTableDataChanged();
            return true;
        } catch (Exception e) {
            // Any failure, whether from the client, the XML parsing or row validation, is logged
            // and shown, and false is returned. Rows appended before the failure stay in the
            // model.
            LOGGER.error("appendToTable()", e);
            IBISMessage.getInstance().showError(this, e);
            return false;
        }
    }



    /**
     * the row edit action used to edit a row in the password table.
     */
    class EditPasswordAction extends EditRowAction<PasswordTableModel.PasswordRow> {

        @Override
        public void editRow(final PasswordTableModel.PasswordRow rowToEdit) throws VelnonexException {
            try {

                // The confirmation comes before the dialog opens; a no answer ends the edit with
                // no dialog and no server call.
                if (!validateAliasUsage(true)) {
                    return;
                }

                final EditPasswordDialog dialog = new EditPasswordDialog(ComponentUtils.getTopParentFrame(PasswordTable.this));

                // The dialog is prefilled from the row being edited, including its deciphered
                // password.
                dialog.setAliasName(rowToEdit.getAlias());
                dialog.setUserName(rowToEdit.getUserName());
                dialog.setPassword(rowToEdit.getPassword());
                // make the alias name unmodifiable
                dialog.setAliasFieldEditable(false);

                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);

                // Cancelling leaves both the server entry and the table row unchanged.
                if (dialog.isCanceled()) {
                    return;
                }

                PasswordManagerData pwdManagerData = new PasswordManagerData();
                pwdManagerData.setAlias(dialog.getAliasName());
                pwdManagerData.setUserName(dialog.getUserName());
                pwdManagerData.setPassword(dialog.getPassword());
                pwdManagerData.setAttributes();

                try {
                    I_IBISClientInterface client = IBISClient.getBlockingInstance();
                    // The server is updated first; the local row below is replaced only if
                    // modifyObject returns normally.
                    client.modifyObject(CurrentUser.getName(), "", "alias###" + CurrentUser.getClientUID(), "",
                            pwdManagerData.toXMLString());
                    // The row replaced is the one selected at this moment, not a stored index of
                    // rowToEdit.
                    final int selectedRow = getSelectedRow();

                    // first create new model row
                    final PasswordTableModel.PasswordRow updatedRowData =
                            new PasswordTableModel.PasswordRow(dialog.getAliasName(), dialog.getUserName(), dialog.getPassword());
                    // now recreate the model and refresh table
                    final PasswordTableModel pwdTableModel = getBaseTableModel();
                    // PasswordTableModel.setValueAt replaces the whole row object at rowIndex and
                    // ignores the column argument.
                    pwdTableModel.setValueAt(updatedRowData, selectedRow, 0); // 0 -> dummy value not used

                    refresh();
                } catch (VelnonexException ex) {
                    // The decoded exception supplies the key and parameters for the specific
                    // message, which follows the generic edit-failure heading. It is not rethrown,
                    // so the table is simply left as it was.
                    VelnonexException e = ex.getExceptionFromEncodedMessage();
                    String message = IBISUtilsHandler.getErrorLangString("EditingAliasFailed") + "\n"
                            + IBISUtilsHandler.getErrorLangString(e.getErrorKey(), e.getParams());
                    IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, message);
                }

            } catch (VelnonexException ex) {
                // Reached by a VelnonexException thrown outside the inner try, for example from
                // validateAliasUsage.
                LOGGER.error("editRow()", ex);
                IBISMessage.getInstance().showError(PasswordTable.this, ex);
            }
        }

        @Override
        public BaseTable getTable() {
            return PasswordTable.this;
        }
    }

/**
     * the delete action used to delete a row in the password table.
     */
    class DeletePasswordAction extends DeleteRowsAction {

        /**
         * Joins the selected aliases into the single string passed to deleteObject.
         */
        public static final String SET_SEPARATOR = " ";


        @Override
        protected BaseTable getTable() {
            return PasswordTable.this;
        }

        @Override
        protected void deleteRows(final int[] index) throws VelnonexException {
            // The set drops duplicate aliases, and because a HashSet has no defined order, the
            // joined string's order can vary.
            final Set<String> aliases = new HashSet<String>();
            for (int rowIndex : index) {
                final PasswordTableModel.PasswordRow rowValue = getBaseTableModel().getRow(rowIndex);
                aliases.add(rowValue.getAlias());
            }

            try {
                I_IBISClientInterface client = IBISClient.getBlockingInstance();
                // One server call deletes every selected alias; for example, aliases a and b are
                // sent as "a b" or "b a".
                client.deleteObject(CurrentUser.getName(), serializeStringSet(aliases),
                        "alias" + "###" + CurrentUser.getClientUID());
            } catch (VelnonexException ex) {
                VelnonexException e = ex.getExceptionFromEncodedMessage();
                String message = IBISUtilsHandler.getErrorLangString("DeletingAliasFailed") + "\n"
                        + IBISUtilsHandler.getErrorLangString(e.getErrorKey(), e.getParams());
                IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, message);
                // Rethrowing after the message is shown lets perform skip the local row removal.
                throw ex;
            }
        }

        @Override
        public void perform(ActionEvent event) throws VelnonexException {
            // The selected row indices are passed unchanged to the model's getRow and deleteRows.
            final int[] index = getSelectedRows();
            if (index.length == 0) {
                // nothing to do.
                return;
            }

            // Confirmation is asked only when at least one row is selected.
            if (!validateAliasUsage(false)) {
                return;
            }

            try {
                deleteRows(index); // delete alias objects if user confirmed
            } catch (VelnonexException ex) {
                // the error was already shown; keep the rows so the table matches the server
                return;
            }
            // Rows are removed from the model only after the server delete succeeds.
            getBaseTableModel().deleteRows(index);

            refresh();
        }

        /**
         * Creates new String which comprising the string representation of the given <code>Set</code>,
         * joined with {@link PasswordTable.DeletePasswordAction#SET_SEPARATOR}.
         *
         * @param aliasNames the set of strings to serialize.
         * @return the serialized string representation.
         */
        private String serializeStringSet(final Set<String> aliasNames) {
            // Reached only with a non-empty set, because perform returns early when nothing is
            // selected.
            return StringUtils.join(aliasNames, SET_SEPARATOR);
        }
    }

    /**
     * Validation dialog for edit or delete mode
     *
     * @param isEdit
     * @return boolean
     * @throws com.velnonex.ibis.utils.VelnonexException
     *
     */
    private boolean validateAliasUsage(boolean isEdit) throws VelnonexException {

        int result;
        if (isEdit) {
            // Only the question text differs between modes; the answer is checked the same way for
            // both.
            result = IBISMessage.getInstance()
                    .showQuestion(IBISConfigurationSuite.getLangString("IBISAliasTable.Edit"));
        } else {
            result = IBISMessage.getInstance()
                    .showQuestion(IBISConfigurationSuite.getLangString("IBISAliasTable.Delete"));
        }
        // Only a yes answer counts as confirmation; any other return value from showQuestion
        // cancels the edit or delete.
        return result == JOptionPane.YES_OPTION;
    }
}
