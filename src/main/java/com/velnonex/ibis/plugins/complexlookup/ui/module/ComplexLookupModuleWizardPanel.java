/*
 * Swing plugin panel that edits a complex lookup module in two tabs, processing rules and data
 * sources, both bound to one ComplexLookupTableModel built from the module's property handler
 * returned by getModel(). On load, refreshPanelAfterLoadingProperties rebuilds that model and
 * passes it to both tab panels. On save, preparePropertiesBeforeSaving writes the panels' state
 * back into the handler and rebuilds the model; saveIfNecessary then compares the result with the
 * earlier module data. It keeps the old values when nothing differs, and otherwise stores the new
 * ones and drops deleted rules from the system diagram's "Rules" map. Switching tabs saves the tab
 * being left and prepares the tab being opened, and model change events refresh the matching list.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module;

import com.velnonex.ibis.configuration.module.plugins.AbstractIBISModuleEditorClientPluginPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.events.AbstractComplexLookupTableModelChangeEvent;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.events.DataSourceChangedEvent;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.events.ProcessingRuleChangedEvent;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.interfaces.I_ComplexLookupModelChangeListener;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class ComplexLookupModuleWizardPanel extends AbstractIBISModuleEditorClientPluginPanel implements I_ComplexLookupModelChangeListener {
	
	private static final String PLUGIN_NAME = "Complex Lookup Table";
	private static final String PROPERTY_KEY_SOURCEPATH = "complexlookup.source.file";
	private static final String MODULE_NAME = "module_name";
	
	private ComplexLookupTableModel moduleModel;
	
	private ProcessingRulePanel processingRulePanel;
	private DataSourcePanel dataSourcePanel;
	private IBISJToolBar localToolBar;
	
	/**
	 * The field is assigned only here, during initialize, so getDataSourcePanel returns null
	 * before initialize has run.
	 */
	private JPanel createDatasourceTab() {
		dataSourcePanel = new DataSourcePanel();
		return dataSourcePanel;
	}
	
	DataSourcePanel getDataSourcePanel(){
		return dataSourcePanel;
	}

	private JPanel createProcessingRuleTab() {
		// The anonymous subclass makes both a validated save and a test run carry the current data
		// source settings as well, so they see the state of both tabs rather than the rules alone.
		processingRulePanel = new ProcessingRulePanel() {
			
			@Override
			protected boolean savePropertiesWithValidation(ComplexLookupTableModel model, List<ProcessingRule> ruleList) {
				// If the rule validation fails, the data source settings are not saved and false
				// is passed on to the caller.
				if (!super.savePropertiesWithValidation(model, ruleList)) {
					return false;
				}
				getDataSourcePanel().saveProperties(model);
				return true;
			}
			
			@Override
			protected ComplexLookupTableModel getTestModel(List<ProcessingRule> processingRulesToExecute) {
				ComplexLookupTableModel testModel = super.getTestModel(processingRulesToExecute);
				getDataSourcePanel().saveProperties(testModel);
				return testModel;
			}
		};
		return processingRulePanel;
	}

	@Override
	public String getImageName() {
		return null;
	}
	
	@Override
	public String getPluginName() {
		return PLUGIN_NAME ;
	}	
	
	@Override
	public void initialize() {
		this.setLayout(new BorderLayout(5, 5));
		IBISJTabbedPane tabs = new IBISJTabbedPane() {
			
			@Override
			public boolean willSwitchToTab(int currentIndex, int targetIndex) {
				if (!super.willSwitchToTab(currentIndex, targetIndex)) {
					return false;
				}
				
				saveTab(getComponentAt(currentIndex));
				
				prepareTargetTab(getComponentAt(targetIndex));
				return true;
			}
			
			private void saveTab(Component comp) {
				if (comp instanceof DataSourcePanel) {
					final DataSourcePanel dsPanel = (DataSourcePanel) comp;
					dsPanel.saveProperties();
				}
				else if (comp instanceof ProcessingRulePanel) {
					final ProcessingRulePanel prPanel = (ProcessingRulePanel) comp;
					prPanel.savePropertiesWithValidation();
				}
			}
			
			private void prepareTargetTab(Component comp) {
				if (comp instanceof DataSourcePanel) {
					final DataSourcePanel dsPanel = (DataSourcePanel) comp;
					dsPanel.prepareComponents();
				}
				else if (comp instanceof ProcessingRulePanel) {
					final ProcessingRulePanel prPanel = (ProcessingRulePanel) comp;
					prPanel.prepareComponents();
				}
			}
			
			@Override
			public String getComponentName() {
				return "Details";
			}
		};
		
		// The processing rules tab sits at index 0 and the data sources tab at index 1. Each
		// create call also assigns the panel field that the other methods use.
		tabs.addTab(IBISComplexLookupClient.getLangString("ComplexLookupModulePanel.Tab.ProcessingRules"), this.createProcessingRuleTab() );
		tabs.addTab(IBISComplexLookupClient.getLangString("ComplexLookupModulePanel.Tab.DataSources"), this.createDatasourceTab() );
		// localToolBar exists only after initialize, so initializeToolBar must be called after it.
		localToolBar = IBISComponentFactory.createToolBar().withName("Toolbar");
		this.add(localToolBar, BorderLayout.NORTH);
		this.add(tabs, BorderLayout.CENTER);
	}
	
	@Override
	public void initializeToolBar(IBISJToolBar toolBar) {
		this.addStandardToolBarItems(this, toolBar);
		// The local toolbar is emptied before the standard items are added again, so repeated
		// calls do not duplicate its items.
		localToolBar.removeAll();
		this.addStandardLocalToolBarItems(this.localToolBar);
	}
	
	@Override
	public void initializeServerSideToolBar(IBISJToolBar toolBar) {
		this.addStandardServerSideToolBarItems(this, toolBar);	
	}

	@Override
	public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isInEditMode) {
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return true;
	}

	@Override
	public void setEditable(boolean editable) {
		// Both panels are created in initialize, so this needs initialize to have run first.
		this.processingRulePanel.setEditable(editable);
		this.getDataSourcePanel().setEditable(editable);
	}

	@Override
	public void preparePropertiesBeforeSaving() {
		// The module name is read before clear() and set again after the panel properties are
		// copied in, so it survives the rebuild.
		final String moduleName = this.getModel().getProperty(MODULE_NAME);
		this.getModel().clear();
		ComplexLookupTableModel model = this.savePanelProperties();
		this.getModel().setProperties(model.toPropertyHandler());
		this.getModel().setProperty(MODULE_NAME, moduleName);
		// The model is rebuilt from the handler that was just refilled. Removing the listener
		// before adding it keeps this panel from being registered twice.
		this.moduleModel = new ComplexLookupTableModel(this.getModel());
		this.moduleModel.setXmlSource(getModel().getProperty(PROPERTY_KEY_SOURCEPATH));
		this.moduleModel.removeModelChangeListener(this);
		this.moduleModel.addModelChangeListener(this);
		this.saveIfNecessary();
	}

	@Override
	public void refreshPanelAfterLoadingProperties() {
		this.moduleModel = new ComplexLookupTableModel(this.getModel());
		this.moduleModel.setXmlSource(getModel().getProperty(PROPERTY_KEY_SOURCEPATH));
		this.moduleModel.removeModelChangeListener(this);
		this.moduleModel.addModelChangeListener(this);
		this.getDataSourcePanel().setComplexLookupModuleModel(moduleModel);
		this.processingRulePanel.setComplexLookupModuleModel(moduleModel);
		this.getDataSourcePanel().prepareComponents();
		this.processingRulePanel.prepareComponents();
	}
	
	/**
	 * Both panels save first, then the shared moduleModel is returned, so callers read the panels'
	 * current state from it.
	 */
	private ComplexLookupTableModel savePanelProperties(){
		getDataSourcePanel().saveProperties();
		processingRulePanel.saveProperties();
		return moduleModel;
	}

	// Stores the panel properties only if they differ from the previously stored module data
	private void saveIfNecessary() {
		// A copy reduced to the module data properties serves as the baseline for the comparison
		// below and as the values restored when nothing changed.
		final ModulePropertyHandler oldHandler = (ModulePropertyHandler) getModel().copy();
		oldHandler.removeAllButTheModuleDataProperties();
		// The ErrorSuppression value is taken from the baseline and put on the live handler before
		// the panel state is read.
		this.getModel().setProperty(oldHandler.get("ErrorSuppression"));
		ComplexLookupTableModel model = this.savePanelProperties();
		IBISPropertyHandler ph = model.toPropertyHandler();
		ph.setProperty(PROPERTY_KEY_SOURCEPATH, model.getXmlSource());
		// A change in the number of properties counts as a change. For example, a baseline of 5
		// and a new set of 6 saves the new set at once.
		if (ph.size() != oldHandler.size()) {
			this.saveProperties(ph);
			this.updateSystemDiagrams(ph, oldHandler, model);
			return;
		}
		else {
			for(IBISProperty prop : ph.getPropertyList()) {
				// With equal sizes, each new property is compared with the baseline property of
				// the same name. The first difference saves the new set and stops the loop.
				if (!oldHandler.get(prop.getName()).compareValue(prop)) {
					this.saveProperties(ph);	
					updateSystemDiagrams(ph, oldHandler, model);
					return;
				}
			}
		}
		// When nothing differs, the handler is cleared and refilled from the baseline, so the
		// stored data stays the earlier module data.
		this.getModel().clear();
		this.saveProperties(oldHandler);
	}
	
	// Removes rules that no longer exist from the "Rules" map of the system diagram module
	private void updateSystemDiagrams(IBISPropertyHandler ph, ModulePropertyHandler oldHandler, ComplexLookupTableModel model){
		// If the new properties carry no module name, the one from the baseline is used to look up
		// the system diagram module.
		String modulName = ph.getProperty(MODULE_NAME);
		if (StringUtil.isNotSet(modulName)) {
			modulName = oldHandler.getProperty(MODULE_NAME);
		}
		final I_WorkflowModule extSystemModule = SystemDiagramUtil.getConfiguredSystemDiagramModuleForTechnicalWorkflowModule(modulName, null, null);
		if(extSystemModule != null ) {
			final MapProperty map = extSystemModule.getProperties().toMapProperty();
			final MapProperty rulesMap = (MapProperty)map.get("Rules");
			if(rulesMap != null) {
				@SuppressWarnings("unchecked")
				final Map <String,List<String>> rules = rulesMap.toMap();
				// Rules are pruned only for a system diagram whose "Rules" map has an entry under
				// this module's name.
				if(rules.containsKey(ph.getProperty(MODULE_NAME))) {
					final ComplexLookupTableModel oldModel = new ComplexLookupTableModel(oldHandler); 
					final List<ProcessingRule> oldList = oldModel.getProcessingRuleList();
					final List<ProcessingRule> newList = model.getProcessingRuleList();
					// Pruning runs only when the rule count changed. For example, old rules A, B,
					// C and new rules A, C remove "B" from this module's list in the map.
					if(oldList.size() != newList.size()) {
						for( ProcessingRule rule : oldList) {
							if(!newList.contains(rule)) {
								rules.get(ph.getProperty(MODULE_NAME)).remove(rule.getName());
							}
						}
						// The updated map is written into the new handler ph under "Rules".
						ph.setProperty(MapProperty.valueOf("Rules", rules));
					}
				}
			}
		}
	}

	private void saveProperties(IBISPropertyHandler ph){
		this.getModel().setProperties(ph);
	}

	@Override
	public void modelChanged(AbstractComplexLookupTableModelChangeEvent event) {
		// Data source events refresh the data source list and processing rule events refresh the
		// rule list. Other event types are ignored.
		if(event instanceof DataSourceChangedEvent){
			getDataSourcePanel().updateDataSourceList();
		}
		else if(event instanceof ProcessingRuleChangedEvent){
			this.processingRulePanel.updateProcessingList();
		}
	}
}
