/*
 * Module editor plugin for lookup tables, offering a processing rules tab and a data sources tab
 * that both work on one LookupTableModel. refreshPanelAfterLoadingProperties builds that model
 * from the property handler, registers this panel as its change listener and hands it to both
 * tabs. preparePropertiesBeforeSaving pulls each tab's edits into the model and writes the model
 * back into the property handler. Switching tabs saves the tab being left and reselects the entry
 * in the target tab, and model change events refresh the list of the affected tab. initialize must
 * run before the other methods, because it creates both tab panels.
 */
package com.velnonex.ibis.plugins.lookup.ui.module;

import com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.AbstractLookupTableModelChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.DataSourceChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.ProcessingRuleChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.interfaces.I_LookupModelChangeListener;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;

public class LookupModulePanel extends AbstractIBISModuleEditorClientPluginPanel
        implements I_LookupModelChangeListener {
    private static final String PLUGIN_NAME = "Lookup Table";
    
    /**
     * Stays null until refreshPanelAfterLoadingProperties runs, and preparePropertiesBeforeSaving
     * dereferences it.
     */
    private LookupTableModel moduleModel;
    
    
    private ProcessingRulePanel processingRulePanel;
    private DataSourcePanel dataSourcePanel;
    
    
    private Component createDatasourceTab() {
	dataSourcePanel = new DataSourcePanel();
	return dataSourcePanel;
    }
    
    DataSourcePanel getDataSourcePanel() {
	return dataSourcePanel;
    }
    
    private JPanel createProcessingRuleTab() {
	// Rule tests then see the current data source edits: the data source panel stores its shown
	// details and its full list into the test model instead of the module model.
	processingRulePanel = new ProcessingRulePanel() {
	    @Override
	    protected LookupTableModel getTestModel(List<ProcessingRule> ruleList) {
		LookupTableModel testModel = super.getTestModel(ruleList);
		getDataSourcePanel().saveProperties(testModel);
		return testModel;
	    }
	};
	return processingRulePanel;
    }
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#getImageName()
     */
    @Override
    public String getImageName() {
	// No image name is supplied for this plugin.
	return null;
    }
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#getPluginName()
     */
    @Override
    public String getPluginName() {
	return PLUGIN_NAME;
    }
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#initialize()
     */
    @Override
    public void initialize() {
	setLayout(new BorderLayout(5, 5));
		
	IBISJTabbedPane tabs = new IBISJTabbedPane() {
	    /**
	     * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#getComponentName()
	     */
	    @Override
	    public String getComponentName() {
	        return "Details";
	    }

	    @Override
	    public boolean willSwitchToTab(int currentIndex, int targetIndex) {
		// if the super method does not allow to switch, do nothing.
		if (!super.willSwitchToTab(currentIndex, targetIndex)) {
		    return false;
		}
		
		// If we are here either the processing rule panel or the datasource panel is selected.
		saveTab(getComponentAt(currentIndex));
		prepareTargetTab(getComponentAt(targetIndex)); 
		return true;
	    }
	    
	    private void saveTab(Component comp) {
		// Any component other than these two panels is neither saved nor prepared.
		if (comp instanceof ProcessingRulePanel) {
		    ((ProcessingRulePanel) comp).saveProperties();
		} else if (comp instanceof DataSourcePanel) {
		    ((DataSourcePanel) comp).saveProperties();
		}
	    }

	    private void prepareTargetTab(Component comp) {
		if (comp instanceof DataSourcePanel) {
		    DataSourcePanel dsPanel = (DataSourcePanel) comp;
		    dsPanel.reselectEntry();
		} else if (comp instanceof ProcessingRulePanel) {
		    ProcessingRulePanel prPanel = (ProcessingRulePanel) comp;
		    prPanel.reselectEntry();
		}
	    }
	    
	};
	// Processing rules come first at index 0 and data sources second; the create methods also
	// assign the panel fields that the other methods use.
	tabs.addTab(IBISLookupClient.getLangString("LookupModulePanel.Tab.ProcessingRules"),
		createProcessingRuleTab());
	tabs.addTab(IBISLookupClient.getLangString("LookupModulePanel.Tab.DataSources"),
		createDatasourceTab());
	add(tabs, BorderLayout.CENTER);
    }
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#initializeToolBar(com.velnonex.ibis.configuration.ui.components.IBISJToolBar)
     */
    @Override
    public void initializeToolBar(IBISJToolBar toolBar) {
	addStandardToolBarItems(this, toolBar);
    }
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#initializeServerSideToolBar(com.velnonex.ibis.configuration.ui.components.IBISJToolBar)
     */
    @Override
    public void initializeServerSideToolBar(IBISJToolBar toolBar) {
	addStandardServerSideToolBarItems(this, toolBar);
    }

    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#initializeToolBarInModuleEditorWizard(com.velnonex.ibis.configuration.ui.components.IBISJToolBar,
     *      boolean)
     */
    @Override
    public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar,
	    boolean isInEditMode) {
	
    }
    
    /**
     * @see com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel#isShowModuleEditorInWizard()
     */
    @Override
    public boolean isShowModuleEditorInWizard() {
	// The module editor is also shown inside the module editor wizard.
	return true;
    }
    
    /**
     * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#setEditable(boolean)
     */
    @Override
    public void setEditable(boolean editable) {
	// Both panels must exist, so this needs initialize to have run.
	processingRulePanel.setEditable(editable);
	getDataSourcePanel().setEditable(editable);
    }
    
    /**
     * @see com.velnonex.ibis.configuration.ui.save.ISaveAble#preparePropertiesBeforeSaving()
     */
    @Override
    public void preparePropertiesBeforeSaving() {
	// Clearing the handler first means that afterwards it holds only what toPropertyHandler
	// produces, and both panels store their edits into moduleModel before it is serialized.
	getModel().clear();
	savePanelProperties();
	getModel().setProperties(moduleModel.toPropertyHandler());
    }
    
    /**
     * @see com.velnonex.ibis.configuration.ui.save.ISaveAble#refreshPanelAfterLoadingProperties()
     */
    @Override
    public void refreshPanelAfterLoadingProperties() {
	IBISPropertyHandler model = getModel();
	moduleModel = new LookupTableModel(model);
	// Removing before adding keeps this panel from being added twice as a listener, so data source
	// and rule changes on the new model reach modelChanged.
	moduleModel.removeModelChangeListener(this);
	moduleModel.addModelChangeListener(this);
	prepareComponents();
    }
    
    private void prepareComponents() {
	// Each tab gets the new model and then reselects an entry, which loads its details from that
	// model.
	getDataSourcePanel().setLookupModuleModel(moduleModel);
	processingRulePanel.setLookupModuleModel(moduleModel);
    }
    
    /**
     * Stores the current state of the panel in the moduleModel.
     * 
     * @return The moduleModel with the changed values.
     * 
     */
    private LookupTableModel savePanelProperties() {
	// Data sources are saved before processing rules; both write into the shared moduleModel.
	getDataSourcePanel().saveProperties();
	processingRulePanel.saveProperties();
	return moduleModel;
    }

    /**
     * @see com.velnonex.ibis.plugins.lookup.core.module.model.interfaces.I_LookupModelChangeListener#modelChanged(com.velnonex.ibis.plugins.lookup.core.module.model.events.AbstractLookupTableModelChangedEvent)
     */
    @Override
    public void modelChanged(AbstractLookupTableModelChangedEvent event) {
	// Each event type refreshes only its own tab's list, and any other event type is ignored.
	if (event instanceof DataSourceChangedEvent) {
	    getDataSourcePanel().updateDataSourceList();
	} else if (event instanceof ProcessingRuleChangedEvent) {
	    processingRulePanel.updateProcessingRuleList();
	}
    }

    /**
     * @return a name, unique within its namespace. For example, the name of the
     *         component within its super component
     */
    @Override
    public String getComponentName() {
        return "Lookup";
    }
}
