/*
 * Lets the user edit one processing rule: its name, six boolean settings, and which data sources
 * it uses. createInputPane builds the fields. setProcessingRule must be called once to load a rule
 * into them and to fill the data-source table, because saveProcessingRule later writes back into
 * that same rule object. validateDialog checks that the name is set and not used by another rule,
 * and that at least one data source is ticked. Only when all checks pass does it copy the field
 * values and the ticked data sources into the rule. On any failure it leaves the rule untouched.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This dialog is to edit the processing rule properties: the name and a list of
 * datasources which used.
 * 
 */
public class EditProcessingRuleDialog extends AbstractDialog {

    /** input field to edit the rule name. */
    private IBISJTextField fTxtProcessingRuleName;

    /**
     * Each of these checkboxes mirrors one boolean flag of the edited ProcessingRule.
     * setProcessingRule loads them and saveProcessingRule writes them back.
     */
    private IBISJCheckBox fCkbActive;

    private IBISJCheckBox fCkbCaseSensitive;

    private IBISJCheckBox fCkbFailFast;

    /**
     * Enabled only while fail-fast is ticked, through the item listener on fCkbFailFast; its
     * selected state is kept when it is disabled.
     */
    private IBISJCheckBox fCkbIgnoringNodeNotFound;

    private IBISJCheckBox fCkbConvertEmptyToNull;

    private IBISJCheckBox fCkbFixedValue;

    /** input field to define a list of datasources which used. */
    private ProcessingRulePropertiesTable fProcessingRulePropertiesTable;

    /** existing rules names to check for uses names for rules. */
    private List<ProcessingRule> fExistingProcessingRules;

    /** old name of edited processing rule. */
    private String fOldProcessingRuleName;
    
    /** the processing rule to edit */
    private ProcessingRule fProcessingRule;

    /** the module model to store datasources and processing rules */
    private ComplexLookupTableModel fModuleModel;

    /**
     * Initializes the processing rule dialog.
     * 
     * @param parent
     *            parent
     * @param model
     *            The module model
     */
    public EditProcessingRuleDialog(Component parent, ComplexLookupTableModel model,
            List<ProcessingRule> existingProcessingRules) {
        super(parent);

        setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());

        // Stored before buildDialog, so the model is already present if the input pane is built
        // there; createInputPane hands fModuleModel to the data-source table.
        fModuleModel = model;
        // Searched case-insensitively by existProcessingRuleWithName when checking whether a new
        // name is taken.
        fExistingProcessingRules = existingProcessingRules;

        buildDialog();
        prepareComponents();
    }

    @Override
    protected JComponent createInputPane() {

        JPanel panel = new JPanel(new PropertyLayout(5, 5));
        panel.setBorder(INPUT_PANE_BORDER);

        /* -- panel with rule name. */

        DialogGroupPanel namePanel = new DialogGroupPanel(
                IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Group.ProcessingRule")); //$NON-NLS-1$

        JLabel lblProcessingRuleName = new JLabel(
                IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Label.ProcessingRuleName") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        fTxtProcessingRuleName = IBISComponentFactory.createTextField().withName("ProcessingRuleName"); //$NON-NLS-1$

        fTxtProcessingRuleName.setAllowWhitespaces(false);
        // The pattern, in slash-delimited form with the i flag, matches a leading dot or any run
        // of characters other than ASCII letters, digits, hyphen, underscore, dot and space.
        fTxtProcessingRuleName.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString")); //$NON-NLS-1$

        namePanel.addAsRow(lblProcessingRuleName, fTxtProcessingRuleName);

        /* -- panel with settings */

        DialogGroupPanel settingsPanel = createProcessingRuleSettingsPanel();
        
        /* -- panel with used datasources. */

        DialogGroupPanel tablePanel = new DialogGroupPanel(IBISComplexLookupClient
                .getLangString("EditProcessingRuleDialog.Group.UsedDatasources"), new BorderLayout()); //$NON-NLS-1$

        // Starts with no rows; setProcessingRule appends one row per data source.
        fProcessingRulePropertiesTable = new ProcessingRulePropertiesTable(fModuleModel);

        tablePanel.add(new TableDecorator(fProcessingRulePropertiesTable, 5), BorderLayout.CENTER);

        /* -- panel properties */

        panel.add(namePanel, "FullRow");
        panel.add(settingsPanel, "FullRow");
        panel.add(tablePanel, "FullRow");

        return panel;
    }

    private DialogGroupPanel createProcessingRuleSettingsPanel() {
        DialogGroupPanel fBackgroundPanel = new DialogGroupPanel(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Group.ProcessingRuleSettings")); //$NON-NLS-1$

        fCkbActive = IBISComponentFactory.createCheckBox(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Checkbox.Active")).withName("Active");

        fCkbFixedValue = IBISComponentFactory.createCheckBox(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Checkbox.UseFixedValues")).withName("FixedValue");

        fCkbCaseSensitive = IBISComponentFactory.createCheckBox(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Checkbox.CaseSensitive")).withName("CaseSensitive");

        fCkbFailFast = IBISComponentFactory.createCheckBox(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Checkbox.FailFast")).withName("FailFast");
        // The listener sets the ignore-node-not-found box enabled exactly when fail-fast is
        // selected. Example: a loaded rule with fail-fast true changes the box state, which fires
        // this listener and enables the box. A rule with fail-fast false fires no change, so the
        // box keeps the disabled state set below.
        fCkbFailFast.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // fCkbIgnoringNodeNotFound is assigned a few lines further down. That works
                // because this listener only runs on later state changes, not while the panel is
                // being built.
                fCkbIgnoringNodeNotFound.setEnabled(fCkbFailFast.isSelected());
            }
        });

        fCkbIgnoringNodeNotFound = IBISComponentFactory.createCheckBox(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Checkbox.IgnoreNodeNotFound")).withName("IgnoreNodeNotFound"); //$NON-NLS-1$
        // Starts disabled to match the initially unticked fail-fast box.
        fCkbIgnoringNodeNotFound.setEnabled(false);
        fCkbConvertEmptyToNull = IBISComponentFactory.createCheckBox(IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Checkbox.ConvertEmpty2Null")).withName("ConvertEmptyToNull"); //$NON-NLS-1$

        fBackgroundPanel.addAsRow(fCkbActive);
        fBackgroundPanel.addAsRow(fCkbFixedValue);
        fBackgroundPanel.addAsRow(fCkbCaseSensitive);
        fBackgroundPanel.addAsRow(fCkbFailFast);
        ComponentUtils.addComponentRelative(fBackgroundPanel, fCkbIgnoringNodeNotFound);
        fBackgroundPanel.addAsRow(fCkbConvertEmptyToNull);

        return fBackgroundPanel;
    }

    @Override
    protected String getDialogDescription() {
        return IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Description"); //$NON-NLS-1$
    }

    @Override
    protected String getDialogTitle() {
        return IBISComplexLookupClient.getLangString("EditProcessingRuleDialog.Title"); //$NON-NLS-1$
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return getProcessingRuleNameTextField();
    }

    /**
     * Prepares the components
     */
    protected void prepareComponents() {
    }

    /**
     * Sets the processing rule that should be edited
     * 
     * @param processingRule
     *            The processing rule that should be edited
     * @param allDatasourcesList
     *            all datasources that can be used by the rule
     */
    public void setProcessingRule(ProcessingRule processingRule, List<AbstractDataSource<? extends DBMappingTableColumn>> allDatasourcesList) {
        this.fProcessingRule = processingRule;
        // The old name lets a rule keep its own name in existProcessingRule, and it is the key for
        // the read-only lookup at the end of this method.
        fOldProcessingRuleName = processingRule.getName();
        
        fTxtProcessingRuleName.setText(fOldProcessingRuleName);
        
        fCkbActive.setSelected(processingRule.getIsActive());
        fCkbFixedValue.setSelected(processingRule.getIsFixed());
        fCkbCaseSensitive.setSelected(processingRule.getIsCaseSensitive());
        fCkbFailFast.setSelected(processingRule.getIsFailFast());
        fCkbIgnoringNodeNotFound.setSelected(processingRule.getIsIgnoringNodeNotFound());
        fCkbConvertEmptyToNull.setSelected(processingRule.getConvertEmptyToNull());
        
        List<DatasourceReference> columnList = processingRule.getColumnList();
        List<String> usedTables = new Vector<String>();
        // Used data sources go in first, ticked, in the order the rule references them. Names are
        // matched ignoring case. A reference with no matching data source is skipped. A name
        // referenced twice yields two ticked rows. Rows are appended, never replaced.
        for (DatasourceReference column : columnList) {
            AbstractDataSource<? extends DBMappingTableColumn> datasource = getDataSource(column.getName(),allDatasourcesList);
            if(datasource != null){
        	        	
            	ProcessingRulePropertiesTableRow row = new ProcessingRulePropertiesTableRow(datasource);
            	row.setUseTable(Boolean.TRUE);
        	    ((ProcessingRulePropertiesTableModel)fProcessingRulePropertiesTable.getBaseTableModel()).appendRow(row);
        	    // Names are lowercased here and in the check below, so the second loop's lookup
        	    // ignores case.
        	    usedTables.add(datasource.getName().toLowerCase());
            }
        }
        
        // Every data source not already listed is appended unticked, in allDatasourcesList order.
        // Example: rule references [b], all sources are [A, B, C]; the rows are then B ticked, A,
        // C.
        for (AbstractDataSource<? extends DBMappingTableColumn> datasource : allDatasourcesList) {
            if(usedTables.contains(datasource.getName().toLowerCase()) == false){
        	        	
            	ProcessingRulePropertiesTableRow row = new ProcessingRulePropertiesTableRow(datasource);
            	row.setUseTable(Boolean.FALSE);
            	        	
        	    ((ProcessingRulePropertiesTableModel)fProcessingRulePropertiesTable.getBaseTableModel()).appendRow(row);;
            }
        }
        // Only a rule that already has a name is checked. The module named by this model's
        // module_name property is looked up in the system diagram. If that module's Rules map
        // lists the old rule name under the module name, the name field becomes read-only.
        if (StringUtil.isSet(fOldProcessingRuleName)) {
            String moduleName = fModuleModel.toPropertyHandler().getProperty(
                    "module_name"); //$NON-NLS-1$
            I_WorkflowModule extSystemModule = SystemDiagramUtil
                    .getConfiguredSystemDiagramModuleForTechnicalWorkflowModule(
                            moduleName, null, null);
            if (extSystemModule != null) {
                MapProperty map = extSystemModule.getProperties().toMapProperty();
                MapProperty rulesMap = (MapProperty) map.get("Rules"); //$NON-NLS-1$
                if (rulesMap != null) {
                    Map<String, List> rules = rulesMap.toMap();
                    if (rules.containsKey(moduleName)) {
                    	List ruleList = rules.get(moduleName);
                        // Unlike the other name comparisons in this dialog, this contains check is
                        // exact and case-sensitive.
                        if (ruleList.contains(fOldProcessingRuleName)) {
                            fTxtProcessingRuleName.setEditable(false);
                        }
                    }
                }
            }
        } 

    }
    
    /**
     * Linear search that returns the first data source whose name equals the given one ignoring
     * case, or null when none matches.
     */
    private AbstractDataSource<? extends DBMappingTableColumn> getDataSource(String name, List<AbstractDataSource<? extends DBMappingTableColumn>> allDatasourcesList){
	    for (AbstractDataSource<? extends DBMappingTableColumn> datasource : allDatasourcesList) {
		if(datasource.getName().equalsIgnoreCase(name)){
		    return datasource;
		}
	    }
	    
	    return null;
    }

    /**
     * The checks run in order: name set, name unused, a data source ticked. The first failure
     * shows its message, moves focus to the offending input and returns false without touching the
     * rule.
     */
    @Override
    protected boolean validateDialog() {
        
        // name is not set

        if (StringUtil.isNotSet(getProcessingRuleName())) {
            IBISMessage.getInstance().showError(
                    this,
                    IBISComplexLookupClient
                            .getLangString(
                                    "EditProcessingRuleDialog.Error.ProcessingRuleNameNotSet")); //$NON-NLS-1$

            ComponentUtils.requestFocus(getProcessingRuleNameTextField());
            return false;
        }

        // new name exist already among other rules

        if (existProcessingRule(getProcessingRuleName())) {
            IBISMessage.getInstance().showError(
                    this,
                    IBISComplexLookupClient
                            .getLangString(
                                    "EditProcessingRuleDialog.Error.ProcessingRuleNameInUse",
                                    new String[] { getProcessingRuleName() })); //$NON-NLS-1$
            ComponentUtils.requestFocus(getProcessingRuleNameTextField());
            return false;
        }

        if (!isDatasourceSelected()) {
            IBISMessage
                    .getInstance()
                    .showError(
                            this,
                            IBISComplexLookupClient
                                    .getLangString("EditProcessingRuleDialog.Error.ChooseDataSource")); //$NON-NLS-1$
            ComponentUtils.requestFocus(fProcessingRulePropertiesTable);
            return false;
        }
        
        // Mutates the rule passed to setProcessingRule in place before reporting success.
        saveProcessingRule();

        return true;
    }

    /**
     * checks, if name of processing rule is in use, exist already. Thereby looks
     * it into the other processing rules.
     * 
     * @param newProcessingRuleName
     */
    private boolean existProcessingRule(String newProcessingRuleName) {

        // name is null
        if (StringUtil.isNotSet(newProcessingRuleName))
            return false;

        // the same name
        if (newProcessingRuleName.equalsIgnoreCase(fOldProcessingRuleName))
            return false;

        // it exists among other processing rules
        if (existProcessingRuleWithName(newProcessingRuleName))
            return true;

        return false;
    }

    private boolean existProcessingRuleWithName(String processingRuleName) {

        // A rename that changes only case, such as Rule1 to RULE1, returns early in
        // existProcessingRule and never reaches this scan. Any other name that matches an existing
        // rule, ignoring case, counts as taken.
        for (ProcessingRule pr : fExistingProcessingRules) {
            if (pr.getName().equalsIgnoreCase(processingRuleName))
                return true;
        }

        return false;
    }

    /**
     * retrieves the contents of the processing rule name text field.
     * 
     * @return the current name of the processing rule
     */
    protected String getProcessingRuleName() {
        return fTxtProcessingRuleName.getText();
    }

    /**
     * retrieves the textfield component of the processing rule name input field.
     * 
     * @return the textfield of the name
     */
    protected IBISJTextField getProcessingRuleNameTextField() {
        return fTxtProcessingRuleName;
    }

    private void saveProcessingRule(){
	    
	    // The name is stored exactly as typed, including its case.
	    fProcessingRule.setName(getProcessingRuleName());
	    
	    fProcessingRule.setIsActive(fCkbActive.isSelected());
	    fProcessingRule.setIsFixed(fCkbFixedValue.isSelected());
	    fProcessingRule.setIsCaseSensitive(fCkbCaseSensitive.isSelected());
	    fProcessingRule.setIsFailFast(fCkbFailFast.isSelected());
	    fProcessingRule.setIsIgnoringNodeNotFound(fCkbIgnoringNodeNotFound.isSelected());
	    fProcessingRule.setConvertEmptyToNull(fCkbConvertEmptyToNull.isSelected());
	    
	    // The reference list is rebuilt from scratch in table-row order. Each ticked row becomes a
	    // reference made from its table name and the type string "table"; unticked rows are
	    // dropped. Example: rows B ticked, A, C ticked produce references [B, C].
	    List<DatasourceReference> columnList = new ArrayList<DatasourceReference>();
	    List<ProcessingRulePropertiesTableRow> tableRows = ((ProcessingRulePropertiesTableModel)fProcessingRulePropertiesTable.getBaseTableModel()).getRows();
	    for (ProcessingRulePropertiesTableRow row : tableRows) {
		if(Boolean.TRUE.equals(row.getUseTable())){
		    columnList.add(new DatasourceReference(row.getTableName(), "table")); //$NON-NLS-1$
		}
	    }
	    
	    fProcessingRule.setColumList(columnList);
    }
    
    /**
     * Checks if at least one datasource is selected for the processing rule.
     * 
     * @return true, if at least on datasource is selected
     */
    private boolean isDatasourceSelected() {

        // Boolean.TRUE.equals treats a null use flag the same as false, so such a row never counts
        // as selected.
        List<ProcessingRulePropertiesTableRow> rows = ((ProcessingRulePropertiesTableModel)fProcessingRulePropertiesTable.getBaseTableModel()).getRows();
        for (ProcessingRulePropertiesTableRow row : rows) {

            if (Boolean.TRUE.equals(row.getUseTable()))
                return true;
        }

        return false;
    }
    
	public String getComponentName() {
		return "EditProcessingRule";
	}

}
