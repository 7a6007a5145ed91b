package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Panel holding the column table of an XML data source. All reads and writes go through the
 * table's model, which must be an XMLDatasourcePropertiesTableModel.
 */
public class XMLDatasourcePropertiesPanel extends IBISJPanel {

    private BaseTable fColumnTable;

    public XMLDatasourcePropertiesPanel() {
        super();
        // Called from the constructor, so overridden hooks such as createColumnTable and
        // addToColumnTablePanel run before any subclass field initializers.
        initializePanel();
    }

    /**
     * Hook for an extra component. The default null adds nothing; a non-null result is placed
     * above the table.
     */
    protected Component addToColumnTablePanel() {
        return null;
    }

    /**
     * Creates the table with the columns of the data source.
     * Implementations can override this method to return different tables.
     *
     * @return the table with the columns of the data source.
     */
    protected BaseTable createColumnTable() {
        return new XMLDatasourcePropertiesTable();
    }

    /**
     * Creates the panel with the columns of the table.
     * Subclasses that need to change the presentation of the column panel
     * can invoke this method in their own class.
     *
     * @return the panel with the columns of the table.
     */
    protected DialogGroupPanel createColumnTablePanel() {
        DialogGroupPanel panel = new DialogGroupPanel(IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesPanel.Group.TableStructure"));
        // An overriding createColumnTable must return a table whose model is an
        // XMLDatasourcePropertiesTableModel, or the cast in getXMLDatasourceTableModel fails.
        this.fColumnTable = createColumnTable();

        panel.addAsRow(new TableDecorator(this.fColumnTable));

        return panel;
    }

    /**
     * Returns the list with the column names for the data source.
     *
     * @return the list with the column names for the data source.
     */
    public List<String> getColumnNameList() {
        // Rows whose name is not set are left out. For example, rows "a", "" and "b" give [a, b].
        List<XMLDatasourcePropertiesTableRow> rows = getXMLDatasourceTableModel().getRows();
        List<String> columnNames = new ArrayList<String>(rows.size());

        for (XMLDatasourcePropertiesTableRow row : rows) {
            String columnName = row.getColumnName();
            if (StringUtil.isSet(columnName)) {
                columnNames.add(columnName);
            }
        }
        return columnNames;
    }

    private XMLDatasourcePropertiesTableModel getXMLDatasourceTableModel() {
        return (XMLDatasourcePropertiesTableModel) this.fColumnTable.getBaseTableModel();
    }

    /**
     * Returns the component that should receive the first input focus.
     *
     * @return the table with the columns of the data source.
     */
    public JComponent getFirstFocusComponent() {
        return getDatasourceTable();
    }

    /**
     * Returns the table with the columns of the data source.
     *
     * @return the table with the columns of the data source.
     */
    public BaseTable getDatasourceTable() {
        return this.fColumnTable;
    }

    /**
     * Initialize the panel.
     */
    private void initializePanel() {
        setLayout(new BorderLayout(5, 5));

        // The table panel is built first, so addToColumnTablePanel can already use fColumnTable.
        DialogGroupPanel columnPanel = createColumnTablePanel();

        Component comp = addToColumnTablePanel();
        if (comp != null) {
            add(comp, BorderLayout.NORTH);
        }
        add(columnPanel, BorderLayout.CENTER);
    }

    /**
     * Tests if all columns have a unique name.
     * If a column name is not unique the row will be selected for information of the user.
     * @return true, if all rows have a unique name.
     *   False will be returned if there are columns using a name more than once.
     */
    private boolean checkUniqueColumnNamesAndSelect() {
        List<XMLDatasourcePropertiesTableRow> rowList = getXMLDatasourceTableModel().getRows();
        Set<String> columnNames = new HashSet<String>(rowList.size());

        for (XMLDatasourcePropertiesTableRow row : rowList) {
            String colName = row.getColumnName();
            if (StringUtil.isSet(colName)) {
                // Names are compared in lower case, so "Id" and "ID" clash. The first later row
                // that repeats a name is selected and the check stops there. Rows without a name
                // are skipped.
                if (columnNames.contains(colName.toLowerCase())) {
                    this.fColumnTable.setSelectedRow(getXMLDatasourceTableModel().getRowIdx(row), true);
                    return false;
                } else {
                    columnNames.add(colName.toLowerCase());
                }
            }
        }
        return true;
    }

    /**
     * Hook for preparing the components; does nothing by default.
     */
    public void prepareComponents() {
    }

    /**
     * Assigns the list with the column names for the data source.
     *
     * @param columnNames the column names for the data source.
     */
    public void setColumnNameList(List<String> columnNames) {
        // Rows are appended after any rows already in the model and numbered from 1 in list order.
        // The comment starts out empty.
        for (int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            XMLDatasourcePropertiesTableRow row = new XMLDatasourcePropertiesTableRow(i + 1, columnName, "");
            getXMLDatasourceTableModel().appendRow(row);
        }
    }

    /**
     * Validates if there is more than one defined column and if all column names
     * are unique.
     *
     * @return true if the table could be validated successfully.
     */
    public boolean validatePanel() {
        // Counts every row, named or not. The "2" in the message argument must stay in step with
        // this limit.
        if (getXMLDatasourceTableModel().getRowCount() < 2) {
            String message = IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesPanel.Error.NotEnoughColumnsDefined", new String[]{"2"});
            IBISMessage.getInstance().showError(this, message);
            return false;
        }

        // Runs only after the row count passed, so at most one error message is shown.
        if (!checkUniqueColumnNamesAndSelect()) {
            IBISMessage.getInstance().showError(this, IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesPanel.Error.ColumnNameNotUnique"));
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentName() {
        return "XMLDatasourceProperties";
    }
}
