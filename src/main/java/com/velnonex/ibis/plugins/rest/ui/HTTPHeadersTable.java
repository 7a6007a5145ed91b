/*
 * Swing table for editing HTTP headers as name/value rows, optionally with a description column.
 * setData fills the model from every property whose name starts with a prefix, using the rest of
 * the name as the header name, and writeDataToPropertyHandler reverses this by clearing that
 * prefix and writing one property per row. Add and edit actions open an EditHTTPHeaderDialog and
 * change the model only when the dialog is not cancelled. With the description column hidden, each
 * row's description appears as a tooltip instead.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

public class HTTPHeadersTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty sorted set and is replaced, not merged, by setDefaultHeaderNames.
     */
    private Set<String> defaultHeaderNames = new TreeSet<>();

    private final HTTPHeadersTableModel tm;

    private final boolean hideDescriptionColumn;

    /**
     * Both actions are created on first request and the same instance is returned afterwards.
     */
    private AddHTTPHeaderAction addHTTPHeaderAction = null;
    private DeleteRowsAction deleteRowsAction = null;

    public HTTPHeadersTable() {
        this(false);
    }

    public HTTPHeadersTable(boolean hideDescriptionColumn) {
        super(false, false);

        this.hideDescriptionColumn = hideDescriptionColumn;

        tm = new HTTPHeadersTableModel(hideDescriptionColumn);

        setModel(tm);

        // Preferred widths add up to 500 in both layouts: 158 + 342 with two columns, 100 + 216 +
        // 184 with three.
        if(hideDescriptionColumn) {

            getColumnModel().getColumn(0).setPreferredWidth(158);
            getColumnModel().getColumn(1).setPreferredWidth(342);

        }
        else {

            getColumnModel().getColumn(0).setPreferredWidth(100);
            getColumnModel().getColumn(1).setPreferredWidth(216);
            getColumnModel().getColumn(2).setPreferredWidth(184);
        }
    }

    public void setDefaultHeaderNames(Set<String> defaultHeaderNames) {
        this.defaultHeaderNames = defaultHeaderNames;
    }

    public Set<String> getDefaultHeaderNames() {
        return defaultHeaderNames;
    }

    public HTTPHeadersTableModel getTM() {
        return tm;
    }

    public void setData(IBISPropertyHandler properties, String headerPropertiesPrefix) {

        // Existing rows are cleared first, so calling setData twice does not duplicate headers.
        tm.deleteAllRows();

        for(String propertyName : properties.getPropertyNames()) {
            if(propertyName.startsWith(headerPropertiesPrefix)) {
                // Example: prefix 'GET.Response.Header.' and property 'GET.Response.Header.Accept'
                // give the header name 'Accept'.
                String headerName = propertyName.substring(headerPropertiesPrefix.length());
                String headerValue = properties.getProperty(propertyName);
                tm.appendRow(new HTTPHeadersTableRow(headerName, headerValue));
            }
        }
    }

    public void writeDataToPropertyHandler(IBISPropertyHandler properties, String headerPropertiesPrefix) {

        // remove all properties that start with headerPropertiesPrefix
        for(String propertyName : properties.getPropertyNames()) {
            if(propertyName.startsWith(headerPropertiesPrefix)) {
                properties.removeProperty(propertyName);
            }
        }

        // add all properties for the HTTP headers
        for(HTTPHeadersTableRow row : tm.getRows()) {
            // Each row is stored as prefix plus header name, the inverse of setData, so loading
            // and writing back without edits yields the same property names.
            properties.setProperty(headerPropertiesPrefix + row.getHeaderName(), row.getHeaderValue());
        }
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        if(addHTTPHeaderAction == null) {
            addHTTPHeaderAction = new AddHTTPHeaderAction();
        }
        return addHTTPHeaderAction;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if(deleteRowsAction == null) {
            deleteRowsAction = new DeleteRowsAction() {

                @Override
                protected BaseTable getTable() {
                    return HTTPHeadersTable.this;
                }
            };
        }
        return deleteRowsAction;
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        // Unlike the append and delete actions, a new edit action is built on every call.
        return new EditHTTPHeaderAction();
    }

    private class AddHTTPHeaderAction extends AppendRowsAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void appendTableRow() {
            addHeader();
        }

    }

    private class EditHTTPHeaderAction extends EditRowAction<HTTPHeadersTableRow> {

        private static final long serialVersionUID = 1L;

        public EditHTTPHeaderAction() {
            putValue(NAME, RESTConnectorClient.getLangString("HTTPHeadersTable.editHeader"));
            putValue(SMALL_ICON, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
        }

        @Override
        public void editRow(HTTPHeadersTableRow itemToEdit) throws VelnonexException {
            editHeader(itemToEdit);
        }

        @Override
        public BaseTable getTable() {
            return HTTPHeadersTable.this;
        }

    }

    public void addHeader() {
        EditHTTPHeaderDialog dialog = new EditHTTPHeaderDialog(this);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        // isCanceled is read as soon as setVisible returns, so the outcome is taken once the
        // dialog has closed.
        if(!dialog.isCanceled()) {
            // The row built by saveHeader is appended and the index returned by appendRow becomes
            // the selection.
            this.setSelectedRow(getTM().appendRow(dialog.saveHeader()));
        }
    }

    public void editHeader(HTTPHeadersTableRow itemToEdit) {
        EditHTTPHeaderDialog dialog = new EditHTTPHeaderDialog(this, itemToEdit);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);

        if(!dialog.isCanceled()) {
            // The result of saveHeader is not used here; the model is then told that the currently
            // selected row changed so the table repaints it.
            dialog.saveHeader();
            getTM().fireTableRowsUpdated(getSelectedRow(), getSelectedRow());
        }
    }

    @Override
    public String getComponentName() {
        return "HTTPHeaders";
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
        // With the description column shown, rendering is left to the base class.
        if(!hideDescriptionColumn) {
            return super.prepareRenderer(renderer, rowIndex, vColIndex);
        }
        else {
            Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
            if(c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                // The tooltip is set or cleared on every render, because Swing reuses renderer
                // components across cells and a component would otherwise keep an earlier row's
                // tooltip.
                String headerDescription = getTM().getRow(rowIndex).getHeaderDescription();
                if(StringUtil.isSet(headerDescription)) {
                    jc.setToolTipText(headerDescription);
                }
                else {
                    jc.setToolTipText(null);
                }
            }
            return c;
        }
    }

}
