package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog for editing the column list of one XML data source. Every data method forwards to the
 * panel, which is assigned only in createInputPane; until that has run, those methods throw
 * NullPointerException.
 */
public class XMLDataSourcePropertiesDialog extends AbstractDialog {

    private XMLDatasourcePropertiesPanel fDatasourceValuesTablePropertiesPanel;

    public XMLDataSourcePropertiesDialog(Component parent) {
        super(parent);
        buildDialog();
    }

    /**
     * Creates the panel that contains the columns of a particular XML data source of the
     * Complex Lookup.
     *
     * @return the panel that contains the columns of a particular XML data source
     * for the Complex Lookup.
     */
    protected XMLDatasourcePropertiesPanel createDatasourceValuesTablePropertiesPanel() {
        // Subclasses may override this to supply another panel. Whatever it returns is stored and
        // receives every delegated call.
        return new XMLDatasourcePropertiesPanel();
    }

    /**
     * Returns the panel that contains the columns of a particular data source of the
     * Complex Lookup.
     *
     * @return the panel that contains the columns of a particular data source of the
     * Complex Lookup.
     */
    public XMLDatasourcePropertiesPanel getDatasourceValuesTablePropertiesPanel() {
        return this.fDatasourceValuesTablePropertiesPanel;
    }

    /**
     * @see
     * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
     */
    @Override
    protected JComponent createInputPane() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(INPUT_PANE_BORDER);

        // This is the only place the panel field is assigned. getColumnNameList, setColumnNames,
        // validateDialog and getFirstFocusComponent all depend on it.
        this.fDatasourceValuesTablePropertiesPanel = createDatasourceValuesTablePropertiesPanel();
        panel.add(this.fDatasourceValuesTablePropertiesPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Returns a list with the defined column names of the XML data source.
     *
     * @return a list with the defined column names of the XML data source.
     */
    public List<String> getColumnNameList() {
        return this.fDatasourceValuesTablePropertiesPanel.getColumnNameList();
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
     */
    @Override
    protected String getDialogDescription() {
        return IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesDialog.Description");
    }

    /**
     * @see
     * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
     */
    @Override
    protected String getDialogTitle() {
        return IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesDialog.Title");
    }

    /**
     * Return the component that should receive the first input focus.
     *
     * @return the component that should receive the first input focus.
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        return this.fDatasourceValuesTablePropertiesPanel.getFirstFocusComponent();
    }

    /**
     * Delegates the preparation of the components to the properties panel.
     */
    public void prepareComponents() {
        this.fDatasourceValuesTablePropertiesPanel.prepareComponents();
    }

    /**
     * Assigns the column names for the data source.
     *
     * @param columnNames the column names for the data source.
     */
    public void setColumnNames(List<String> columnNames) {
        this.fDatasourceValuesTablePropertiesPanel.setColumnNameList(columnNames);
    }

    /**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
     */
    @Override
    protected boolean validateDialog() {
        // The dialog's validity is exactly the panel's result: at least two rows and no duplicate
        // names.
        return this.fDatasourceValuesTablePropertiesPanel.validatePanel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentName() {
        // The panel and the table return this same name.
        return "XMLDatasourceProperties";
    }
}
