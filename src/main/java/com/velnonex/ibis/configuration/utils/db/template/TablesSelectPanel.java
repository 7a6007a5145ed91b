/*
 * Wizard page of a query template builder where the user picks a database connection module, the
 * SQL operation and the tables the query uses. prepareComponents refills the module list, and
 * initValues restores the choices from the query document's module and type attributes and its
 * already selected tables. Choosing a module runs ModuleChangesAction, which loads table metadata
 * and the source table list. For Oracle modules it also fills a schema chooser and limits the
 * operations to that schema's privileges. The arrow buttons move tables between the sorted source
 * list and the alias table; validatePanel gates savePanel, and setNextPanel picks the following
 * page from the chosen operation.
 */
package com.velnonex.ibis.configuration.utils.db.template;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Shares the query document and table metadata with the other wizard pages through
 * getQuery/setQuery and getMetadata/setMetadata of the base class.
 */
public class TablesSelectPanel extends TemplateWizardBasePanel
{
	/**
	 * Each operation constant is both an item of the operation combo box and the value compared in
	 * validatePanel and setNextPanel; the query document receives it lowercased.
	 */
	private static final String SQL_DELETE = "DELETE";
	private static final String SQL_SELECT = "SELECT";
	private static final String SQL_INSERT = "INSERT";
	private static final String SQL_UPDATE = "UPDATE";
	private static IBISTracer Tracer = IBISTracer.getTracer(TablesSelectPanel.class);
    private IBISJComboBox existingModulesComboBox =  null;
    private IBISJComboBox<String> operationComboBox = null;
    private JList sourceTables = null;
    private AliasTable targetTables = null;
    private IBISJButton toSelectedButton = null;
    private IBISJButton fromSelectedButton = null;
    /**
     * Kept in a field so prepareComponents can detach it while it repopulates the module combo box
     * and attach it again afterwards.
     */
    private ModuleChangesAction moduleChangesAction = null;
    private static final String ORACLE = "Oracle";
    private IBISJComboBox<String> schemasComboBox = null;
    /**
     * Holds the schema label; prepareComponents hides it and it is shown again once an Oracle
     * module's tables are loaded.
     */
    private JLabel schemaPanel = null;

	public TablesSelectPanel()
	{
		setTitle(getLangString("query.wizard.tables.panel.title"));
		setDescription(getLangString("query.wizard.tables.panel.description"));
	}

	@Override
    protected void initializePanel()
    {
		final JLabel existingModulesLabel = new JLabel(getLangString("query.wizard.tables.module") + ":");
		final JLabel queryLabel = new JLabel(getLangString("query.wizard.tables.statment") + ":");
		existingModulesComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("ExistingModules");
		DialogGroupPanel existingModulesPanel = new DialogGroupPanel(getLangString("query.wizard.tables.connection.title"));
		existingModulesPanel.addAsRow(existingModulesLabel, existingModulesComboBox);
		// The listener is stored while it is registered so the same instance can later be removed
		// and re-added.
		existingModulesComboBox.addActionListener(moduleChangesAction = new ModuleChangesAction());

        final JLabel schema = new JLabel(getLangString("db.wizard.dialog.group.dbinfo.schemaname") + ":");
        schemaPanel = schema;
        // Starts without items; createSchemaCombobox gives it a model once an Oracle module is
        // chosen.
        schemasComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{}).withName("Schemas");
        existingModulesPanel.addAsRow(schema,schemasComboBox);

        /*
         * creating the sql-statment combo box
         * the standard value is empty
         * the values are select, insert, update, delete
         */
		operationComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{"", SQL_SELECT, SQL_INSERT, SQL_UPDATE, SQL_DELETE}).withName("Operations");
        // Only the SELECTED event is handled, so the DESELECTED event fired for the previous item
        // does not overwrite the query type; for example, picking "UPDATE" stores "update" and
        // recomputes the next page.
        operationComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    TemplateHelper.setQueryType(getQuery(), ((String) e.getItem()).toLowerCase());
                    setNextPanel();
                }

            }
        });
		final DialogGroupPanel operationPanel = new DialogGroupPanel(getLangString("query.wizard.tables.statment.title"));
		operationPanel.addAsRow(queryLabel, operationComboBox);

		// Single selection matches addToSelected, which moves exactly one index per click.
		sourceTables = new JList();
        sourceTables.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		targetTables = new AliasTable();

		toSelectedButton = IBISComponentFactory.createButton(ImageServer.getInstance().
                getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST)).withName("ToSelected");
		toSelectedButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					addToSelected();
				}
			});
		fromSelectedButton = IBISComponentFactory.createButton(ImageServer.getInstance().
                getImageIcon(IconConstants. CONTEXT_MENU_ARROW_WEST)).withName("FromSelected");
		fromSelectedButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						removeFromSelected();
					}
				});

		final DialogGroupPanel tablesDialog = new DialogGroupPanel(getLangString("query.wizard.tables.tableSelection.title"), new GridBagLayout());

		// Source list in column 0 and alias table in column 2 each span four rows with equal
		// weightx, so they share extra width evenly; the two buttons in column 1 each span two
		// rows and are anchored south and north so they sit together in the middle.
		tablesDialog.add(ScrollPaneFactory.createScrollPane(sourceTables),
				 new GridBagConstraints(0, 0, 1, 4, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

		tablesDialog.add(toSelectedButton, new GridBagConstraints(1, 0, 1, 2, 0.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 2, 0), 0, 0));
		tablesDialog.add(fromSelectedButton, new GridBagConstraints(1, 2, 1, 2, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
		tablesDialog.add(targetTables.getPanel(),
				 new GridBagConstraints(2, 0, 1, 4, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));


        DialogPanel.normalizeDividerPosition(existingModulesPanel, operationPanel);

        final JPanel wizardPanel = new JPanel(new RowLayout());
        wizardPanel.add(existingModulesPanel);
        wizardPanel.add(operationPanel);
        wizardPanel.add(tablesDialog, "fill");

        addCentered(wizardPanel);

    }

	/**
	 * When no metadata is held yet but the query names a module, metadata is fetched for it with
	 * an empty schema; if that fails an error is shown and the query is replaced by a fresh one,
	 * so the page starts empty.
	 */
	@Override
    protected void prepareComponents()
    {
        super.prepareComponents();
        if (getMetadata() == null) {
            String module = getQuery().getRootElement().attributeValue("module", "");
            if (!"".equals(module)) {
                try {
                    Document meta = DBUtils.getTableMetadata(module, "");
                    this.setMetadata(meta);
                } catch (Exception e) {
                    IBISMessage.getInstance().showErrorByKey(getLangString("query.wizard.tables.error.canNotConnect",
                            new String[]{module}));
                    Document query = TemplateHelper.createQuery();
                    this.setQuery(query);
                }
            }

        }
        // Detaching the listener stops removeAllItems, addItem and the setSelectedItem call in
        // initValues from running fillTables, which would reconnect and clear the selected tables.
        existingModulesComboBox.removeActionListener(moduleChangesAction);
        existingModulesComboBox.removeAllItems();
        existingModulesComboBox.addItem("");
        // After the blank entry, this fixed entry is offered first; connector modules are appended
        // only when a module editor panel exists and returns a non-empty list.
        existingModulesComboBox.addItem("IS Log Database");
        if (BasePanel.getModuleEditorPanel() != null) {
            Vector<String> existingModules = BasePanel.getModuleEditorPanel().
                    getServerModuleTree().
                    getModuleNamesOfPlugin("Database Connector");

            if (!(existingModules == null || existingModules.isEmpty())) {
                existingModulesComboBox.setEnabled(true);
                for (String existingModule : existingModules) {
                    existingModulesComboBox.addItem(existingModule);

                }
            }

        }
        initValues();
        existingModulesComboBox.addActionListener(moduleChangesAction);
        // Called after initValues so the page routing matches the operation restored from the
        // query.
        setNextPanel();
        schemaPanel.setVisible(false);
    }

    /**
     * Clears both lists, then restores the selections stored as attributes of the query root;
     * nothing beyond the clearing happens when the query has no module.
     */
    private void initValues() {
        sourceTables.setListData(new Vector());
        ((AliasTableModel) targetTables.getModel()).deleteAllRows();
        Document query = getQuery();
        String module = query.getRootElement().attributeValue("module", "");
        if (!"".equals(module)) {
            existingModulesComboBox.setSelectedItem(module);
        }
        String type = query.getRootElement().attributeValue("type", "");
        // The type is kept lowercase in the query, so it is uppercased to match the combo items; a
        // missing type selects the blank entry.
        operationComboBox.setSelectedItem(type.toUpperCase());
        if (!"".equals(module)) {
            try {
                Document meta = getMetadata();
                // Uses the metadata already held by the wizard and only queries the database when
                // none is present.
                if (meta == null) {
                    meta = DBUtils.getTableMetadata(module, "");
                }
                List<List<String>> st = TemplateHelper.getSelectedTables(getQuery());
                // Names already in the query are excluded from the source list so no table appears
                // on both sides.
                Set<String> names = TemplateHelper.getSelectedNames(st);
                sourceTables.setListData(getSouceTables(meta, names).toArray());
                sourceTables.setSelectedIndex(0);
                targetTables.setValues(st);
            } catch (Exception e) {
                Tracer.error("initValues()", e);
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned, each tied to the component to
     * highlight; null means the page is valid. For example, UPDATE with two selected tables fails
     * the last check and points at the remove button.
     */
    @Override
    public WizardErrors validatePanel() {
        if (existingModulesComboBox.getSelectedItem().equals("")) {
            WizardErrors error = new WizardErrors(getLangString("Error"));
            error.addError(getLangString("query.wizard.tables.error.selectModule"), existingModulesComboBox);
            return error;
        } else if (operationComboBox.getSelectedItem().equals("")) {
            WizardErrors error = new WizardErrors(getLangString("Error"));
            error.addError(getLangString("query.wizard.tables.error.selectStatment"), operationComboBox);
            return error;
        } else if (((AliasTableModel) targetTables.getModel()).getValues().size() == 0) {
            WizardErrors error = new WizardErrors(getLangString("Error"));
            error.addError(getLangString("query.wizard.tables.error.selectTables"), toSelectedButton);
            return error;
        } else if (!operationComboBox.getSelectedItem().equals(SQL_SELECT) &&
                ((AliasTableModel) targetTables.getModel()).getValues().size() > 1) {

            WizardErrors error = new WizardErrors(getLangString("Error"));
            error.addError(getLangString("query.wizard.tables.error.oneTableAllowed"), fromSelectedButton);
            return error;
        } else {
            return null;
        }
    }

    /**
     * Stores the serialized metadata under the "meta" model property, then writes the table
     * aliases to the query, passing the selected schema only for Oracle modules and an empty
     * schema otherwise.
     */
    @Override
    public void savePanel() {
        getModel().setProperty("meta", XmlUtil.serialize(getMetadata()));
        List list = ((AliasTableModel) targetTables.getModel()).getValues();
        if (!isOracleDB()) {
            TemplateHelper.saveTableAlias(getQuery(), list, "");
        } else {
            TemplateHelper.saveTableAlias(getQuery(), list, schemasComboBox.getSelectedItem());
        }
        super.savePanel();
    }

    /**
     * Loads metadata again for the selected module and schema on every call and compares the
     * reported product name with "Oracle" ignoring case.
     */
    private boolean isOracleDB() {
        String moduleName = (String) existingModulesComboBox.getSelectedItem();
        Document meta = DBUtils.getTableMetadata(moduleName, schemasComboBox.getSelectedItemString());
        return DBUtils.getDBProductName(meta).equalsIgnoreCase("Oracle");
    }

    /**
     * Moves the selected source entry to the alias table and rebuilds the source list from a
     * TreeSet without that index, so it stays sorted. Selection moves to the preceding entry:
     * selecting index 2 of [A, B, C, D] moves C, leaves [A, B, D] and selects index 1 (B); index 0
     * stays at 0.
     */
    protected void addToSelected() {
        int selectedIndex = sourceTables.getSelectedIndex();
        if (selectedIndex > -1) {
            Object tbl = sourceTables.getModel().getElementAt(selectedIndex);
            String tableName = (String) tbl;
            targetTables.addSelectedItem(tableName);
            Set v = new TreeSet();
            for (int i = 0; i < sourceTables.getModel().getSize(); i++) {
                if (selectedIndex != i) {
                    v.add(sourceTables.getModel().getElementAt(i));
                }
            }
            sourceTables.setListData(v.toArray());
            if (--selectedIndex < 0) {
                selectedIndex = 0;
            }
            // An empty list gets no selection.
            if (sourceTables.getModel().getSize() > 0) {
                sourceTables.setSelectedIndex(selectedIndex);
            }
        }
    }

    /**
     * removeSelectedItem returns null when nothing was removed, in which case nothing changes.
     * Otherwise the table returns to the source list, which is re-sorted through a TreeSet that
     * also drops duplicates, and it is removed from the query document at once, whereas added
     * tables reach the query only in savePanel.
     */
    protected void removeFromSelected() {



        String item = targetTables.removeSelectedItem();
        if (item != null) {
            int selectedIndex = sourceTables.getSelectedIndex();
            Set v = new TreeSet();
            for (int i = 0; i < sourceTables.getModel().getSize(); i++) {
                v.add(sourceTables.getModel().getElementAt(i));
            }
            v.add(item);
            sourceTables.setListData(v.toArray());
            // The previous selection index is kept, so after re-sorting it may point at a
            // different table.
            if (selectedIndex > -1) {
                sourceTables.setSelectedIndex(selectedIndex);
            } else {
                sourceTables.setSelectedIndex(v.size());
            }
            TemplateHelper.removeSelectedTable(getQuery(), item);
        }
    }

    /**
     * DELETE skips field selection and goes straight to the condition page; every other value,
     * including the blank entry, leads to the field page.
     */
    @Override
    public void setNextPanel() {
        String type = operationComboBox.getSelectedItem();
        if (!type.equals(SQL_DELETE)) {
            getSequenceManager().setNext("TablesSelectPanel", "FieldSelectPanel");
        } else {
            getSequenceManager().setNext("TablesSelectPanel", "ConditionSelectPanel");
        }
    }

    /**
     * Children of /MetaData are treated as schema elements and their children as tables. Tables
     * already selected or reported by DBUtils as system tables are skipped, and the unprefixed
     * name is used for both checks.
     */
    protected Set getSouceTables(Document meta, Set<String> selectedTables) {
        Set<String> items = new TreeSet<String>();

    	/* table nodes named 'InvalidXmlName' are skipped */
    	List<Node> schemaNodes = meta.selectNodes("/MetaData/*");
        for (Node sNode : schemaNodes) {
            String _schema = sNode.getName();
            Tracer.debug("1 schema: " + _schema);
            List<Node> tableNodes = sNode.selectNodes("./*[name(.)!='InvalidXmlName']");
            for (Node tNode : tableNodes) {
                String tableName = tNode.getName();
                Tracer.debug("1 t name: " + tableName);
                if (!selectedTables.contains(tableName) && !DBUtils.isVelnonexSystemTable(tableName)
                ) {
                    // Names are qualified with the schema unless the schema element is
                    // NO_SCHEMAS_SUPPORTED: table EMP under HR becomes "HR.EMP", under
                    // NO_SCHEMAS_SUPPORTED it stays "EMP".
                    if (!_schema.equals("NO_SCHEMAS_SUPPORTED")) {
                    	tableName = _schema + "." + tableName;
                    }
                    items.add(tableName);
                }
            }
        }
        return items;
    }

    /**
     * Listener on the module combo box; it also holds the helpers that rebuild the schema and
     * operation combo boxes.
     */
    private class ModuleChangesAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            fillTables();
        }

        /**
         * The module combo box is disabled while loading and enabled again on the success paths
         * and in the catch block. Whenever metadata is returned, the table selection is cleared,
         * because those tables belong to the previous module.
         */
        public void fillTables() {
            String moduleName = null;
            moduleName = (String) existingModulesComboBox.getSelectedItem();
            try {
                existingModulesComboBox.setEnabled(false);

                Document meta = null;
                if (TablesSelectPanel.this.isOracleDB()) {
                    // For Oracle, the schema list is built first so its selected schema decides
                    // both the offered operations and the tables loaded below.
                    createSchemaCombobox(DBUtils.getOracleSchemas(moduleName));
                    // Privileges are only read when a schema is selected; otherwise the operation
                    // list keeps its previous items.
                    if (!StringUtil.isNotSet(schemasComboBox.getSelectedItem())) {
                        createSqlStatementCombobox(DBUtils.getOracleSchemaPrivileges(moduleName,schemasComboBox.getSelectedItem()));
                    }
                    meta = DBUtils.getTableMetadata(moduleName, schemasComboBox.getSelectedItem());
                    TablesSelectPanel.this.setMetadata(meta);
                    if (meta != null) {
                        sourceTables.removeAll();
                        ((AliasTableModel) targetTables.getModel()).deleteAllRows();
                        schemaPanel.setVisible(true);
                        sourceTables.setListData((Vector) DBUtils.getTablesFromDatasource(moduleName, schemasComboBox.getSelectedItem()));
                        sourceTables.setSelectedIndex(0);
                    }
                    existingModulesComboBox.setEnabled(true);
                } else {
                    schemaPanel.setVisible(false);
                    // Non-Oracle modules get the fixed operation list back, undoing any privilege
                    // filtering left from an Oracle module.
                    createNonOracleSqlStatementCombobox();
                    meta = DBUtils.getTableMetadata(moduleName, "");
                    TablesSelectPanel.this.setMetadata(meta);

                    if (meta != null) {
                        sourceTables.removeAll();
                        ((AliasTableModel) targetTables.getModel()).deleteAllRows();
                        sourceTables.setListData((Vector) DBUtils.getTablesFromDatasource(moduleName, ""));
                        sourceTables.setSelectedIndex(0);
                    }
                    existingModulesComboBox.setEnabled(true);
                }

            } catch (Exception e) {
                existingModulesComboBox.setEnabled(true);
                Tracer.error("fillTables()", e);
                IBISMessage.getInstance().showErrorByKey(getLangString("query.wizard.tables.error.canNotConnect",
                        new String[]{moduleName}));
            }
        }
        /**
         * Runs when the schema combo box fires. It repeats the Oracle branch of fillTables for the
         * current schema without rebuilding the schema list or disabling the module combo box.
         */
        public void fillOracleTables() {
            String moduleName = (String) existingModulesComboBox.getSelectedItem();
            try {

                Document meta = null;
                if (!StringUtil.isNotSet(schemasComboBox.getSelectedItem())) {
                    createSqlStatementCombobox(DBUtils.getOracleSchemaPrivileges(moduleName,schemasComboBox.getSelectedItem()));
                }
                meta = DBUtils.getTableMetadata(moduleName, schemasComboBox.getSelectedItemString());
                TablesSelectPanel.this.setMetadata(meta);
                if (meta != null) {
                    sourceTables.removeAll();
                    ((AliasTableModel) targetTables.getModel()).deleteAllRows();
                    schemaPanel.setVisible(true);
                    sourceTables.setListData((Vector) DBUtils.getTablesFromDatasource(moduleName, schemasComboBox.getSelectedItem()));
                    sourceTables.setSelectedIndex(0);
                }

            } catch (Exception e) {
                Tracer.error("fillTables()", e);
                IBISMessage.getInstance().showErrorByKey(getLangString("query.wizard.tables.error.canNotConnect",
                        new String[]{moduleName}));
            }
        }

        /**
         * The schemas arrive as one comma-separated string. The combo box is disabled when it
         * holds a single schema, since there is nothing to choose.
         */
        private void createSchemaCombobox(String oracleSchemas) {
            schemasComboBox.removeAllItems();
            List<String> schemas = Arrays.asList(oracleSchemas.split(","));
            DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<String>();
            for (String schema : schemas) {
                comboBoxModel.addElement(schema);
            }
            schemasComboBox.setModel(comboBoxModel);
            schemasComboBox.setEnabled(true);
            if (schemasComboBox.getItemCount() == 1) {
                schemasComboBox.setEnabled(false);
            }
            // Changing the schema reloads the operations and tables for that schema.
            schemasComboBox.addActionListener(e -> {
                moduleChangesAction.fillOracleTables();
            });
        }

        private void createSqlStatementCombobox(String oracleSchemaPrivileges) {
            operationComboBox.removeAllItems();
            // Copied into an ArrayList because Arrays.asList is fixed-size and getValidPrivileges
            // removes entries through the iterator.
            List<String> schemaPrivilege = new ArrayList<String>(Arrays.asList(oracleSchemaPrivileges.split(",")));
            String [] schemasPrivileges = getValidPrivileges(schemaPrivilege);
            DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<String>();
            for (String schemasPrivilege : schemasPrivileges) {
                comboBoxModel.addElement(schemasPrivilege);
            }

            operationComboBox.setModel(comboBoxModel);
        }
        /**
         * Rebuilds the same five items the operation combo box was created with in
         * initializePanel.
         */
        private void createNonOracleSqlStatementCombobox() {
            operationComboBox.removeAllItems();
            for (String str : new String[]{"", SQL_SELECT, SQL_INSERT, SQL_UPDATE, SQL_DELETE}) {
                operationComboBox.addItem(str);
            }
        }

        /**
         * Removes, in place and with case-sensitive matching, every privilege that is not one of
         * the four operations, then prepends the blank entry that validatePanel rejects. For
         * example, "SELECT,ALTER,INSERT" yields ["", "SELECT", "INSERT"], keeping the privilege
         * order.
         */
        private String[] getValidPrivileges(List<String> privilages) {
            List<String> schemaPrivilages = privilages;
            for (Iterator<String> schemaPrivilage = schemaPrivilages.iterator(); schemaPrivilage.hasNext();) {
                if (!Arrays.asList(new String []{SQL_SELECT,SQL_INSERT,SQL_UPDATE,SQL_DELETE}).contains(schemaPrivilage.next())) {
                    schemaPrivilage.remove();
                }
            }

            String [] schemas = new String[schemaPrivilages.size() + 1];
            schemas[0] = "";
            for (int i = 0; i < schemaPrivilages.size(); i++) {
                schemas[i+1] = schemaPrivilages.get(i);
            }
            return schemas;
        }
    }
}
