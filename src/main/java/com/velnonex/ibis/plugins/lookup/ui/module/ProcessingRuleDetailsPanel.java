/*
 * Edits the action rows of one processing rule in a table: the data-source column edits through a
 * combo box of the module's data sources, and the XPath column through a text field with a button
 * that opens the XPath assistant on the owning panel's source document. setProcessingRule installs
 * a fresh table model and keeps only the rule's name, so storeDetails later looks the rule up by
 * that name in the module model and writes the table rows back. validateProcessingRule requires at
 * least one row, an XPath and a data source name in every row, and at least one active row. It
 * reports only the first failure and selects the row at fault where it can.
 */
package com.velnonex.ibis.plugins.lookup.ui.module;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.LookupMappingTable;
import com.velnonex.ibis.plugins.lookup.ui.module.tables.LookupMappingTableModel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ProcessingRuleDetailsPanel extends IBISJPanel {

    /**
     * Created by init through createProcessingRuleConfigurationTablePanel during construction;
     * every other method assumes it is already set.
     */
    private LookupMappingTable lookupMappingTable;
    /**
     * Owning panel, used only to fetch the current source document for the XPath assistant.
     */
    private final ProcessingRulePanel processingRulePanel;

    @SuppressWarnings("java:S110")
    private class XPathCellEditor extends DefaultCellEditor {

        private final BrowsableTextComponent xPathButtonComponent;

        public XPathCellEditor() {
            super((JTextField) IBISComponentFactory.createTextField().withName("xPath"));
            IBISJTextField txtXPath = (IBISJTextField) getComponent();

            // The action disables itself while setXPath runs, so its button cannot start a second
            // assistant until the call returns.
            Action actionXPath = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    this.setEnabled(false);
                    setXPath(txtXPath);
                    this.setEnabled(true);
                }
            };
            xPathButtonComponent = new BrowsableTextComponent(txtXPath, BasePanel.getLangString("PDLXPathButton"), actionXPath);
            xPathButtonComponent.setBorder(BorderFactory.createEmptyBorder());
            ComponentUtils.setEnableComponents(xPathButtonComponent, true);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The super call loads the cell value into the text field before the wrapper holding
            // that field and the button is returned for display.
            super.getTableCellEditorComponent(table, value, isSelected, row, column);
            return xPathButtonComponent;
        }
    }

    /**
     * Name of the rule now shown, and the only link back to it; it stays empty until the first
     * non-null rule is set, and storeDetails writes nothing when the module model has no rule of
     * this name.
     */
    private String processingRuleName = "";

    /**
     * Creates a new instance of ProcessingRuleDetailsPanel.
     */
    public ProcessingRuleDetailsPanel(ProcessingRulePanel processingRulePanel) {
        this.processingRulePanel = processingRulePanel;
        // init has to run here because setProcessingRule and every table access rely on
        // lookupMappingTable being created.
        init();
    }


    private Component createProcessingRuleConfigurationTablePanel() {
        lookupMappingTable = new LookupMappingTable();
        return new TableDecorator(lookupMappingTable);
    }

    private void init() {
        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(createProcessingRuleConfigurationTablePanel(), BorderLayout.CENTER);
    }

    /**
     * Each combo item is the data source's toString text. The editor is rebuilt on every
     * setProcessingRule call, so the choices follow the list passed in that call.
     */
    private void layoutColumnMappingTable(TableColumn column, List<AbstractDataSource> dataSources) {
        List<String> list = dataSources.stream().map(AbstractDataSource::toString).toList();
        IBISJComboBox<String> cmbAction = IBISComponentFactory.createComboBox(list).withName("Datasources");
        column.setCellEditor(new DefaultCellEditor(cmbAction));
    }

    /**
     * Only the table-name, XPath and row-number columns get special handling, one each because of
     * the else-if chain; any other column keeps the table's default editor.
     */
    private void layoutColumns(TableColumnModel columnModel, LookupMappingTableModel model, List<AbstractDataSource> dsList) {
        for (int i = 0; i < columnModel.getColumnCount(); ++i) {
            TableColumn column = columnModel.getColumn(i);

            if (model.isColumnTableName(i)) {
                layoutColumnMappingTable(column, dsList);
            }
            else if (model.isColumnXPath(i)) {
                layoutColumnXPath(column);
            }
            else if (model.isColumnRowNumber(i)) {
                layoutColumnRowNumber(column);
            }
        }
    }

    private void layoutColumnRowNumber(TableColumn column) {
        // Caps the row-number column at 25 pixels so it does not take width from the editable
        // columns.
        column.setMaxWidth(25);
    }

    private void layoutColumnXPath(TableColumn column) {
        column.setCellEditor(new XPathCellEditor());
    }

    /**
     * A null rule is ignored: the previous rows and processingRuleName stay as they were.
     */
    public void setProcessingRule(ProcessingRule processingRule, List<AbstractDataSource> dsList) {
        if (processingRule == null) {
            return;
        }

        processingRuleName = processingRule.getName();

        // A new model is installed on every call, so edits still in the old model are lost unless
        // storeDetails ran first, as ProcessingRulePanel does before changing selection.
        LookupMappingTableModel model = new LookupMappingTableModel();
        lookupMappingTable.setBaseTableModel(model);
        // The column layout is applied after the model is installed, to the column model the table
        // reports at that point.
        layoutColumns(lookupMappingTable.getColumnModel(), model, dsList);


        // Rows are added only after the editors are in place.
        model.appendRows(processingRule.getActionList());
        lookupMappingTable.invalidate();
        lookupMappingTable.repaint();
    }

    /**
     * Opens the XPath-Assistant-Dialog
     */
    void setXPath(IBISJTextField field) {
        // The assistant starts from the field's current text and the owning panel's source
        // document.
        XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder();

        //pass values to xpath assistant
        builder.setXPath(field.getText());
        builder.setSrcDocument(processingRulePanel.getSourceDocument());

        XPathAssistantDialog dialog = builder.build(this, false);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.saveAndShowFrame();

        // On cancel the field is left untouched. A returned path that is not set also leaves the
        // previous text in place.
        if (dialog.isCanceled()) {
            return;
        }
        //put the chosen xpath into the field
        String xpath = dialog.getXPath();
        if (StringUtil.isSet(xpath)) {
            field.setText(xpath);
        }
    }

    /**
     * For a rule shown only as a placeholder, such as the "Dummy" rule ProcessingRulePanel uses to
     * clear the table, the lookup fails and nothing is stored.
     */
    public void storeDetails(LookupTableModel moduleModel) {
        ProcessingRule processingRule = moduleModel.getProcessingRule(processingRuleName);
        if (processingRule == null) {
            return;
        }
        saveProcessingRule(processingRule);
    }

    private void saveProcessingRule(ProcessingRule processingRule) {
        // Ends an edit in progress first, so a value still held by a cell editor reaches the model
        // before the rows are read.
        lookupMappingTable.stopCellEditing();
        LookupMappingTableModel model = (LookupMappingTableModel) lookupMappingTable.getBaseTableModel();
        List<TaskAction> rows = model.getRows();
        processingRule.setActions(rows);
    }

    public boolean validateProcessingRule() {
        // Same commit step as in saveProcessingRule, so validation sees what the user last typed.
        lookupMappingTable.stopCellEditing();
        LookupMappingTableModel model = (LookupMappingTableModel) lookupMappingTable.getBaseTableModel();
        List<TaskAction> rows = model.getRows();
        if (rows.isEmpty()) {
            String message = IBISLookupClient.getLangString("ProcessRuleDetailsPanel.Error.NoDeclaredRow");
            IBISMessage.getInstance().showError(this, message);
            return false;
        }

        // Validate every mapper-row
        for (TaskAction row : rows) {
            if (!isValidRow(row)) {
                return false;
            }
        }

        // Check that at least one row is active
        if (getActiveRows(rows).isEmpty()) {
            // No single row is at fault here, so the first row is selected. The list is known to
            // be non-empty at this point, so index 0 exists.
            lookupMappingTable.setSelectedRow(0);
            String message = IBISLookupClient.getLangString("ProcessRuleDetailsPanel.Error.NoActiveRow");
            IBISMessage.getInstance().showError(this, message);
            return false;
        }
        return true;
    }

    private List<TaskAction> getActiveRows(List<TaskAction> rows) {
        return rows.stream().filter(TaskAction::getIsActive).toList();
    }

    private boolean isValidRow(TaskAction row) {
        // XPath is checked before the data source name, so a row missing both reports only the
        // missing XPath.
        if (StringUtil.isNotSet(row.getXPath())) {
            setSelectedTableRows(row);
            String message = IBISLookupClient.getLangString("ProcessRuleDetailsPanel.Error.XPathNotSet");
            IBISMessage.getInstance().showError(this, message);
            return false;
        }
        if (StringUtil.isNotSet(row.getDataSourceName())) {
            setSelectedTableRows(row);
            String message = IBISLookupClient.getLangString("ProcessRuleDetailsPanel.Error.DataSourceNameNotSet");
            IBISMessage.getInstance().showError(this, message);
            return false;
        }
        return true;
    }

    private void setSelectedTableRows(TaskAction row) {
        // The row's index is looked up in the base model. The bounds check skips selection for a
        // negative index (such as a not-found row) or one at or beyond the table's current row
        // count.
        int rowIdx =
            ((LookupMappingTableModel) lookupMappingTable.getBaseTableModel()).getRowIdx(row);
        if (rowIdx >= 0 && rowIdx < lookupMappingTable.getRowCount()) {
            lookupMappingTable.setSelectedRow(rowIdx, true);
        }
    }

    @Override
    public String getComponentName() {
        return "ProcessingRuleDetails";
    }
}
