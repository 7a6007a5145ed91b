/*
 * Builds the wizard step that fetches deployment data for a workflow from the server and shows it
 * as editable tables, one group per workflow. When the step is prepared, a worker thread sends a
 * request built from the remote systems stored in the wizard model. The response replaces the
 * shared workflow, plugin and type maps, and the background panel is then rebuilt on the event
 * thread. Each workflow panel registers its connector, variable and resource-settings table models
 * in deploymentTableModelList. savePanel reads those models back into the same nested map shape.
 * The variable tables can be filtered to new or edited rows through a popup menu.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISHighlightButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.BaseDeploymentTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.DeploymentTable;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.DeploymentTableRow;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.ModuleDeploymentTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.RemoteSystemValue;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.ResourceSettingsTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.VariablesDeploymentTableModel;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;

/**
 * "Module" wizard panel of the workflow deployment wizard
 */
public class WorkflowDeploymentModulesWizardPanel extends DefaultWizardBasePanel {
	/**
	 * Used only to log a failed pre-deployment request before the error is handed to the worker.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowDeploymentModulesWizardPanel.class);

	/**
	 * Key under which savePanel stores the nested map rebuilt from the table models in the wizard
	 * model.
	 */
	public static final String PROPERTY_NAME_DEPLOY_LIST = "workflow_deploy_list";
	public final static float FONT_SIZE = 16f;
	/**
	 * A remote value containing this marker makes displayHintIfWorflowDataFromDiffUserGroup split
	 * it on "@@@", reading the owner type at index 2 and the user or group name at index 3.
	 */
	public final static String DIFFERENT_USER_GROUP = "@@@different@@@";

	/**
	 * Key is the workflowName, value is a hashtable with:
	 * Key is the module name, value is a hashtable of
	 * properties with:
	 * Key is the property name, value is a hashtable with the
	 * remote system hostname as key, and the value as value
	 */
	 private Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>();
		
	/**
	 * Key is the module name, value is the plugin name
	 */
	private Hashtable<String, String> modulePluginList = new Hashtable<String, String>();
	/**
	 * Key is the workflowName, value is the table model list. Starting with
	 * connectors/variables/resource settings table model
	 */
	private final Hashtable<String, List<BaseDeploymentTableModel>> deploymentTableModelList =
			new Hashtable<String, List<BaseDeploymentTableModel>>();

	/**
	 * System variables have a "wfsp@@@" prefix in the propertyName-String
	 */
	private final String systemVariablePrefix = "wfsp@@@";
	/**
	 * Receives one full-row panel per workflow. prepareComponents empties and refills it on the
	 * event thread after every fetch.
	 */
	private JPanel backgroundPanel;
	/**
	 * Lazy cache of the systems parsed from the "remote_systems" model property. Its order fixes
	 * the index of every remote value column. prepareComponents sets it to null so the next read
	 * parses the model again.
	 */
	private ArrayList<DeploymentSystem> remoteSystemList;
	private DeploymentTable systemVariablesTable;
	/**
	 * Holds the button created by the last addFilterOption call, or the one pressed last. The
	 * popup menu highlights whichever button this field holds when it closes.
	 */
	private IBISHighlightButton filterButton;
    /**
     * Maps workflow name to type and is replaced by the parser's map. Only the value
     * "systemdiagram" changes how fillSystemTables routes properties.
     */
    private Hashtable<String, String> workflowTypeList = new Hashtable<String, String>();
	
	/**
	 * Creates the modules panel of the workflow deployment wizard
	 */
	public WorkflowDeploymentModulesWizardPanel() {
		// The title comes from the language key "ViewWorkflowDeployTitle" through getTitle.
		setTitle(getTitle());
	}

	/**
	 * Creates the workflow's list on first use and appends afterwards, so models keep their call
	 * order. getWorkflowPanel registers connectors, then variables, then resource settings, and
	 * getWorkflowDeployList walks them in that same order.
	 */
	protected void addDeploymentTableModel(String workflowName, BaseDeploymentTableModel deploymentTableModel) {
		List<BaseDeploymentTableModel> list = new ArrayList<BaseDeploymentTableModel>();
		if(deploymentTableModelList.containsKey(workflowName)){
			list = deploymentTableModelList.get(workflowName);
		}
		list.add(deploymentTableModel);
		deploymentTableModelList.put(workflowName, list);
	}

	/**
	 * Fills the system connector, variables and resource settings tables
	 * 
	 * @param systemConnectorsTableModel
	 * @param systemVariablesTableModel
	 * @param resourceSetttingsTableModel 
	 * @param workflowModuleList
	 * @param workflowName 
	 */
	protected void fillSystemTables(ModuleDeploymentTableModel systemConnectorsTableModel, VariablesDeploymentTableModel systemVariablesTableModel, ResourceSettingsTableModel resourceSetttingsTableModel,
			Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> workflowModuleList, String workflowName) {
		// enter the system connectors and system variables
		TreeMap<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> map = new TreeMap<String, Hashtable<String,Hashtable<String,ModuleVariableDeploymentData>>>(workflowModuleList);
		// The TreeMap copy above orders modules by name, so rows appear alphabetically by module
		// in every table. Properties inside a module keep the Hashtable's own iteration order.
		Set<Entry<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> entries = map.entrySet();
		for (Entry<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> module : entries) {
			String moduleName = module.getKey();
			Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList =
					module.getValue();
			Set<Entry<String, Hashtable<String, ModuleVariableDeploymentData>>> propertyEntries =
					propertyDeployList.entrySet();
			for (Entry<String, Hashtable<String, ModuleVariableDeploymentData>> properties : propertyEntries) {
				String propertyName = properties.getKey(); // for system connectors: property name, for system variables: with systemVariablePrefix
				
                // For a "systemdiagram" workflow, every property goes to the resource settings
                // table, including one with an unset name. For any other type, the name decides
                // the table below.
                if ("systemdiagram".equals(workflowTypeList.get(workflowName))) {
                    // System Resources are used within a system diagram
                    fillTable(resourceSetttingsTableModel, moduleName, properties, false);
                }else{
                    // Unset names are dropped. A key starting with "wfsp@@@" becomes a variable
                    // row, and fillTable strips the prefix, so "wfsp@@@count" is shown as "count".
                    // A key starting with "text@@@" is dropped. Any other key becomes a connector
                    // row.
                    if (!StringUtil.isSet(propertyName)) {
                        continue;
                    }
                    if (propertyName.startsWith(systemVariablePrefix)) {
                        // System variables are used within the process
                        fillTable(systemVariablesTableModel, moduleName, properties, true);
                    } else if (StringUtil.isSet(propertyName) && !propertyName.startsWith(systemVariablePrefix)
                            && !propertyName.startsWith("text@@@")) {
                        // System connectors (static or dynamic system connector parameters)
                        fillTable(systemConnectorsTableModel, moduleName, properties, false);
                    }                    
                }
			}
		}
	}

	/**
	 * Builds one row holding the module, its plugin name, the property name and the value stored
	 * under the source system name. It also holds one value per remote system in
	 * getRemoteSystemList order, so value i lines up with column i of a model built from that same
	 * list.
	 */
	private void fillTable(BaseDeploymentTableModel deploymentTableModel, String moduleName, Entry<String, Hashtable<String, ModuleVariableDeploymentData>> properties, 
			boolean systemVariables) {
		DeploymentTableRow row = new DeploymentTableRow();
		row.setModuleName(moduleName);
		row.setModuleType(getPluginName(moduleName));
		String partnerID = "";
		String referecnedTWF = "";
		String propertyName = properties.getKey();
		if(systemVariables){
			// The flag is true only for variable keys, which carry the prefix, so the stripped
			// name starts right after it.
			propertyName = properties.getKey().substring(systemVariablePrefix.length());
		}
		// Splits a combined key into partner, referenced workflow, module id and property. For
		// example, "P1@@@combined@@@main/sub@@@combined@@@M7@@@combined@@@timeout" gives partner
		// "P1", referenced "main/sub(M7)" and property "timeout". Keys without "/" are kept whole.
		if(propertyName.contains("@@@combined@@@") && propertyName.contains("/")){
			String[] propertyArray = propertyName.split("@@@combined@@@");
			partnerID = propertyArray[0];
			referecnedTWF = propertyArray[1] + "(" + propertyArray[2] + ")";
			propertyName = propertyArray[3];
		}
		row.setPIdName(partnerID);
		row.setReferencedTWF(referecnedTWF);
		row.setPropertyName(propertyName);
		Hashtable<String, ModuleVariableDeploymentData> propertyList = properties.getValue();
		// The local value is read under getSourceSystemName ("local" here). This is the same key
		// addLocalValueToWorkflowDeployList writes when saving.
		String localPropertyValue = propertyList.get(getSourceSystemName()).getValue();
		row.setLocalSystemValue(localPropertyValue);
		row.setisPasswordOrMaskedProperty((propertyList.get(getSourceSystemName())).isPasswordOrMaskedData());
		List<DeploymentSystem> rsList = getRemoteSystemList();
		// looking at the values specified within the remote target systems
		for (int i = 0; i < rsList.size(); i++) {
			DeploymentSystem rs =
					rsList.get(i);
			ModuleVariableDeploymentData vdata =
					propertyList.get(rs.getRemoteSystemName());

			// if no value has been found then the local value becomes the remote value
			if (vdata == null) {
				RemoteSystemValue value = new RemoteSystemValue(localPropertyValue);
				value.setIsNew(true);
				row.setRemoteSystemValue(value, i);
			} else {
				RemoteSystemValue remoteSystemValue = new RemoteSystemValue(vdata.getValue());
				row.setRemoteSystemValue(remoteSystemValue, i);
			}
		}
		deploymentTableModel.appendRow(row);
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#getDescription()
	 */
	public String getDescription() {
		return getLangString("ViewWorkflowDeployDescription");
	}

	/**
	 * Return workflowname as title as default
	 * @param workflowName
	 * @return
	 */
	protected String getGroupPanelTitle(String workflowName) {
		// Groups each workflow's tables under a titled panel, for example "Workflow: Billing".
		return "Workflow: " + workflowName;
	}

	/**
	 * Drops everything from the last "(" before the lookup, so "Mail(2)" is looked up as "Mail". A
	 * module with no entry in modulePluginList gets an empty plugin name.
	 */
	private String getPluginName(String moduleName) {
		// get plugin name
		String tmpModuleName = moduleName;
		int index = moduleName.lastIndexOf("(");
		if (index != -1) {
			tmpModuleName = moduleName.substring(0, index);
		}
		String pluginName = modulePluginList.get(tmpModuleName);
		if (pluginName == null) {
			return "";
		}
		return pluginName;
	}

	/**
	 * Returns the list of remote systems.
	 * 
	 * @return List<DeploymentSystem>
	 */
	protected List<DeploymentSystem> getRemoteSystemList() {
		// After the first successful parse, the cached list is returned as is until
		// prepareComponents clears it.
		if (remoteSystemList == null) {
			StringListProperty remoteSystemsProperty =
					(StringListProperty) getModel().get("remote_systems");
			// Without the property, a new empty list is returned and nothing is cached, so a later
			// call reads the model again.
			if (remoteSystemsProperty == null) {
				return new ArrayList<DeploymentSystem>(0);
			}
			remoteSystemList = new ArrayList<DeploymentSystem>();
			String needle = "@@@";
			String[] remoteSystemsRows = remoteSystemsProperty.toArray();
			for (String row : remoteSystemsRows) {
				List<String> parts = StringUtil.explode(needle, row);
				// Each row is split on "@@@" and needs at least five parts. Part 0 becomes the
				// selected flag through Boolean.parseBoolean. Parts 1, 2 and 4 are passed as they
				// are, and part 3 goes through decipherPassword. Shorter rows are skipped and
				// leave no column.
				if (parts.size() >= 5) {
					DeploymentSystem rs =
							new DeploymentSystem(parts.get(1), parts.get(2),
									PropertyHelper.decipherPassword(parts.get(3)), parts.get(4));
					rs.setSelected(Boolean.parseBoolean(parts.get(0)));
					remoteSystemList.add(rs);
				}
			}
		}
		return remoteSystemList;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#getTitle()
	 */
	public String getTitle() {
		return getLangString("ViewWorkflowDeployTitle");
	}

	/**
	 * Rebuilds the workflow → module → property → system map from the current table rows,
	 * reversing what fillSystemTables and fillTable split apart. Only workflows that have
	 * registered models appear, so nothing is collected before getWorkflowPanel has run.
	 */
	private Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> getWorkflowDeployList() {
		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> wfDeployList =
				new Hashtable<String, Hashtable<String,Hashtable<String,Hashtable<String,ModuleVariableDeploymentData>>>>();		
		Set<Entry<String,List<BaseDeploymentTableModel>>> entries = deploymentTableModelList.entrySet();
		for (Entry<String,List<BaseDeploymentTableModel>> entry : entries) {
			// collect the values from the table model and store it in hashtable
			String workflowName = entry.getKey();
			Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> moduleList =
					new Hashtable<String, Hashtable<String,Hashtable<String,ModuleVariableDeploymentData>>>();
			
			List<BaseDeploymentTableModel> tableModelList =
					entry.getValue();
			for (BaseDeploymentTableModel tableModel : tableModelList) {
				List<DeploymentTableRow> tableRows =
						tableModel.getRows();
				// Rows from the variables model get the system variable prefix back further down,
				// so they stay apart from connector keys of the same name.
				boolean sysVarTableModel = tableModel instanceof VariablesDeploymentTableModel;
				for (DeploymentTableRow tableRow : tableRows) {
					String moduleName =
							tableRow.getModuleName();
					Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyList =
							new Hashtable<String, Hashtable<String,ModuleVariableDeploymentData>>();
					// Rows of one module from all three models merge into one property map. If two
					// rows give the same final property name, the later model's row overwrites the
					// earlier one.
					if(moduleList.containsKey(moduleName)){
						propertyList = moduleList.get(moduleName);
					}
					String propertyName =
							tableRow.getPropertyName();
					Hashtable<String, ModuleVariableDeploymentData> hostNameList =
							new Hashtable<String, ModuleVariableDeploymentData>();
					// Each row gets a fresh system map holding the "local" value plus one entry
					// per remote system.
					addLocalValueToWorkflowDeployList(tableRow, hostNameList);
					addRemoteValuesToWorkflowDeployList(tableRow, hostNameList);
					// Rebuilds the combined key that fillTable split, using the first "(" and the
					// first ")". Partner "P1", referenced "main/sub(M7)" and property "timeout"
					// give "P1@@@combined@@@main/sub@@@combined@@@M7@@@combined@@@timeout".
					if(StringUtil.isSet(tableRow.getPIdName()) && StringUtil.isSet(tableRow.getReferencedTWF())){
						String referencedTWF = tableRow.getReferencedTWF();
						String moduleId = referencedTWF.substring(referencedTWF.indexOf('(')+1, referencedTWF.indexOf(')'));
						String referencedTWFname = referencedTWF.substring(0, referencedTWF.indexOf('('));
						propertyName = tableRow.getPIdName() + "@@@combined@@@" +
								referencedTWFname + "@@@combined@@@" + moduleId +
								"@@@combined@@@" + propertyName;
					}
					// set systemVariablePrefix for system variables
					if(sysVarTableModel){
						// The prefix is what makes fillSystemTables treat the saved key as a
						// system variable again. It is added after any combined key is built
						// around the name.
						propertyName = systemVariablePrefix + propertyName;
					}
					propertyList.put(propertyName, hostNameList);
					moduleList.put(moduleName, propertyList);
				}
			}
			wfDeployList.put(workflowName, moduleList);
		}
		return wfDeployList;
	}

	/**
	 * Adds the remote system values to the workflow deploy list
	 * 
	 * @param tableRow
	 * @param hostNameList
	 */
	protected void addRemoteValuesToWorkflowDeployList(DeploymentTableRow tableRow,
			Hashtable<String, ModuleVariableDeploymentData> hostNameList) {
		// The row's value at index i is stored under the column name of remote system i. This
		// relies on the row having been built against the same system list order.
		List<DeploymentSystem> rsList = getRemoteSystemList();
		// get remote values. Remote system hostname as index
		for (int i = 0; i < rsList.size(); i++) {
			String remoteSystemHostName = rsList.get(i).getDeploymentSystemColumnName();
			String rsValue = tableRow.getRemoteSystemValue(i).getValue();
			hostNameList.put(remoteSystemHostName, new ModuleVariableDeploymentData(rsValue,false));
		}
	}

	/**
	 * Adds the local system value to the workflow deploy list
	 * 
	 * @param tableRow
	 * @param hostNameList
	 */
	protected void addLocalValueToWorkflowDeployList(DeploymentTableRow tableRow,
			Hashtable<String, ModuleVariableDeploymentData> hostNameList) {
		// get local value
		String localHostName = "local";
		// The key "local" matches what getSourceSystemName returns in this class, so a saved map
		// can be read back by fillTable.
		String localValue =
				tableRow.getLocalSystemValue();				
		hostNameList.put(localHostName, new ModuleVariableDeploymentData(localValue,false));
	}

	protected String getWorkflowName() {
		return getModel().getProperty("workflow_name", "");
	}

	/**
	 * Returns the panel which holds all tables for given workflow
	 * 
	 * @param workflowName
	 * @param workflowModuleList
	 * @return
	 */
	protected JPanel getWorkflowPanel(String workflowName,
			Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> workflowModuleList) {
		// Column names are taken in remote system order, which is the order fillTable uses for
		// value indexes.
		List<String> rsList = new ArrayList<String>(getRemoteSystemList().size());
		for (DeploymentSystem rs : getRemoteSystemList()) {
			rsList.add(rs.getDeploymentSystemColumnName());
		}
		ModuleDeploymentTableModel systemConnectorsTableModel;
		VariablesDeploymentTableModel systemVariablesTableModel;
		ResourceSettingsTableModel resourceSetttingsTableModel;
		String sourceSystemColumnName = getSourceSystemColumnName();
		// getSourceSystemColumnName returns "" in this class, so StringUtil.isSet fails and the
		// models are built without a source column name.
		if(StringUtil.isSet(sourceSystemColumnName)){
			systemConnectorsTableModel =
					new ModuleDeploymentTableModel(rsList.toArray(new String[rsList.size()]),sourceSystemColumnName);
			systemVariablesTableModel =
					new VariablesDeploymentTableModel(rsList.toArray(new String[rsList.size()]),sourceSystemColumnName);
			resourceSetttingsTableModel = 
			        new ResourceSettingsTableModel(rsList.toArray(new String[rsList.size()]),sourceSystemColumnName);
		}else{
			systemConnectorsTableModel =
					new ModuleDeploymentTableModel(rsList.toArray(new String[rsList.size()]));
			systemVariablesTableModel =
					new VariablesDeploymentTableModel(rsList.toArray(new String[rsList.size()]));
			resourceSetttingsTableModel = new ResourceSettingsTableModel(rsList.toArray(new String[rsList.size()]));
		}
		// All three models are registered before they are filled and whether or not they end up
		// with rows. savePanel therefore walks them even when they are empty.
		addDeploymentTableModel(workflowName, systemConnectorsTableModel);
		addDeploymentTableModel(workflowName, systemVariablesTableModel);
		addDeploymentTableModel(workflowName, resourceSetttingsTableModel);
		fillSystemTables(systemConnectorsTableModel, systemVariablesTableModel, resourceSetttingsTableModel, workflowModuleList, workflowName);
		DeploymentTable systemConnectorsTable = new DeploymentTable(systemConnectorsTableModel);
		// This field holds the variables table of the workflow panel built last, until a filter
		// button is pressed and points it at its own table. The filter menu reads it.
		systemVariablesTable = new DeploymentTable(systemVariablesTableModel);
		DeploymentTable resourceSettingTable = new DeploymentTable(resourceSetttingsTableModel);
		DialogGroupPanel panel = new DialogGroupPanel(getGroupPanelTitle(workflowName));
		// A section is added only when its model has rows. A workflow with no data shows only its
		// titled group and any hint.
		if (systemConnectorsTableModel.getRowCount() > 0) {
			DialogGroupPanel modulePropTablePanel =
					new DialogGroupPanel(getLangString("WorkflowDeploymentModulesWizardPanel.Panel.Title.ModuleProperties"));
			modulePropTablePanel.addAsRow(new TableDecorator(systemConnectorsTable,
					systemConnectorsTableModel.getRowCount()));
			panel.addAsRow(modulePropTablePanel);
		}
		if (systemVariablesTableModel.getRowCount() > 0) {
			DialogGroupPanel variableTablePanel =
					new DialogGroupPanel(getLangString("WorkflowDeploymentModulesWizardPanel.Panel.Title.Variables"));
			TableDecorator variablesTableDecorator = new TableDecorator(systemVariablesTable,
					systemVariablesTableModel.getRowCount());
			addFilterOption(variablesTableDecorator);
			variableTablePanel.addAsRow(variablesTableDecorator);
			panel.addAsRow(variableTablePanel);
		}
		if (resourceSetttingsTableModel.getRowCount() > 0) {
			DialogGroupPanel resourceSettingPanel =
					new DialogGroupPanel(getLangString("WorkflowDeploymentModulesWizardPanel.Panel.Title.ResourceSettingProperties"));
			resourceSettingPanel.addAsRow(new TableDecorator(resourceSettingTable,
					resourceSetttingsTableModel.getRowCount()));
			panel.addAsRow(resourceSettingPanel);
		}
		
		//displays appropriate warning label when the selected value in system variable table is related to different user group
		displayHintIfWorflowDataFromDiffUserGroup(systemVariablesTableModel, panel);
		return panel;
	}

	private void displayHintIfWorflowDataFromDiffUserGroup(
			VariablesDeploymentTableModel systemVariablesTableModel, DialogGroupPanel panel) {
		boolean displayHint = false;
		String userGroup = null;
		String workflowOwnerType = "";
		for (DeploymentTableRow rowValue : systemVariablesTableModel.getRows()) {
			RemoteSystemValue remoteSystemValue = rowValue.getRemoteSystemValue(0);// only the first (remote) system is checked for user group information
			 if(remoteSystemValue != null && remoteSystemValue.getValue() != null && remoteSystemValue.getValue().contains(DIFFERENT_USER_GROUP)){
				String[] values = remoteSystemValue.getValue().split("@@@");
				workflowOwnerType = values[2];
				userGroup = values[3];
				displayHint = true;
				break;
			}
		}
		
		if(displayHint){
			// The owner type "UserGroup" selects the group wording. Any other owner type selects
			// the user wording, and the name follows after " : ".
			String differentUserGroup = "UserGroup".equals(workflowOwnerType) ? getLangString("TargetSystemValueBelongToDifferentUserGroup"):
				getLangString("TargetSystemValueBelongToDifferentUser");
			HintLabel hintLabel = new HintLabel();
			hintLabel.setText(differentUserGroup + " : " + userGroup);
			panel.addAsRow(hintLabel);
		}
	}

	/**
	 * Adds a filter button to the variables table's toolbar. Each call creates its own button and
	 * its own popup menu.
	 */
	private void addFilterOption(TableDecorator tableDecorator) {
		filterButton = IBISComponentFactory
				.createIBISHighlightableButton("16x16/colored/context-menu_filter_16.png", getLangString(
						"WorkflowDeploymentModulesWizardPanel.filter.tooltip.filterVariables")).withName(
						"FilterVariables");
		
		filterButton.setVisible(true);
		// Captures this panel's table and button in finals, because the shared fields may be
		// overwritten when later workflow panels are built.
		final DeploymentTable table = systemVariablesTable;
		final IBISHighlightButton button = filterButton;
		final DeploymentVariablesFilterOptionsMenu menu = new DeploymentVariablesFilterOptionsMenu();
		filterButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// Points the shared fields back at this panel's table and button. The menu's
				// checkbox actions and setVisible then act on the table whose button was pressed.
				systemVariablesTable = table;
				filterButton = button;
				// Pressing the button opens the menu at the pointer, or closes it if it is already
				// showing.
				if (!menu.isShowing()) {
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
				} else {
					menu.setVisible(false);
				}
			}
		});

		// Index 0 places the button first in the decorator's toolbar.
		tableDecorator.getToolBar().add(filterButton, 0);
	}
	
	/**
	 * Returns the source system name
	 * 
	 * @return String
	 */
	protected String getSourceSystemName() {
		// Key under which the local value is read from the property map. It matches the "local"
		// key written on save.
		return "local";
	}
	
	/**
	 * Returns the column name for the source system
	 * 
	 * @return String
	 */
	protected String getSourceSystemColumnName() {
		// An empty result makes getWorkflowPanel use the model constructors that take no source
		// column name.
		return "";
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#initializePanel()
	 */
	protected void initializePanel() {
		backgroundPanel = new JPanel(new PropertyLayout(5, 5));
		// The background panel is added through addScrollable, which wraps it in a scrollable
		// area.
		addScrollable(backgroundPanel);
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#prepareComponents()
	 */
	protected void prepareComponents() {
		// Resets all state for a fresh fetch. Because deploymentTableModelList is emptied,
		// savePanel only sees models that are registered again by the rebuilt panels.
		remoteSystemList = null;
		workflowDeployList.clear();
		modulePluginList.clear();
		deploymentTableModelList.clear();
		IBISWorkerThread t = new IBISWorkerThread() {
			public void run() {
				// Any running deployment is cancelled before new data is requested.
				WorkflowDeploymentWizard.cancelDeployment();
				I_IBISClientInterface client = IBISClient.getBlockingInstance();
				// Returning here, before the try, skips the finally block. No rebuild is scheduled
				// and the background panel keeps its old content.
				if (client == null) {
					return;
				}
				try {
					// On failure, the exception is passed to the worker. The finally block still
					// schedules the rebuild, and since the map cleared above was not replaced, the
					// panel shows the no-entries label.
					callPreDeployment(client);
				} catch (VelnonexException e) {
					Tracer.error("prepareComponents()", e);
					setException(e);
					return;
				} finally {
					// The rebuild is posted to the event thread because Swing components are
					// changed here from the worker thread.
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							backgroundPanel.removeAll();
							addDeploymentDetails(workflowDeployList, backgroundPanel);
							backgroundPanel.revalidate();
							backgroundPanel.repaint();
						}
					});
				}
			}
		};

		// The dialog runs the worker and is shown on the event thread. It cannot be cancelled, and
		// it is set to display any error the worker reports.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				WorkerDialog progressDialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite, t);
				progressDialog.setWorkerName(getProgressDialogDescription() + "...");
				progressDialog.setWorkerInfo(null);
				progressDialog.setCancelable(false);
				progressDialog.setDisplayError(true);
				progressDialog.show(WorkflowDeploymentModulesWizardPanel.this);
			}
		});

	}

	/**
	 * Gathers each list from getRemoteSystemList, so index i refers to the same remote system in
	 * every list sent to the server.
	 */
	void callPreDeployment(I_IBISClientInterface client) 
	throws VelnonexException {
		String wfName = getWorkflowName();
		String exportType = getExportType();
		List<String> rsNameList = getRemoteSystemNameList();
		List<String> rsURLList = getRemoteSystemURLList();
		List<String> rsLoginList = getRemoteSystemLoginList();
		List<String> rsPWList = getRemoteSystemPasswordList();
		List<String> rsUserOrGroupList = getRemoteSelectedUserOrGroupList();
		WorkflowDeploymentModel deploymentModel = new WorkflowDeploymentModel(wfName, exportType);
		deploymentModel.setRemoteSystemNameList(rsNameList);
		deploymentModel.setRemoteSystemURLList(rsURLList);
		deploymentModel.setRemoteSystemLoginList(rsLoginList);
		deploymentModel.setRemoteSystemPasswordList(rsPWList);
		deploymentModel.setRemoteSystemUserOrGroupList(rsUserOrGroupList);
		callPreDeployment(deploymentModel, client);
	}

	/**
	 * The response replaces the three maps wholesale rather than merging them. Any failure,
	 * including parsing, is rethrown as an VelnonexException with an empty message.
	 */
	protected void callPreDeployment(WorkflowDeploymentModel deploymentModel, I_IBISClientInterface client) 
	throws VelnonexException {
		try {
			DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
			builder.setWorkflowName(deploymentModel.getWorkflowName());
			builder.setDeploymentType(deploymentModel.getDeploymentType());
			builder.setRemoteSystemNameList(deploymentModel.getRemoteSystemNameList());
			builder.setRemoteSystemURLList(deploymentModel.getRemoteSystemURLList());
			builder.setRemoteSystemLoginList(deploymentModel.getRemoteSystemLoginList());
			builder.setRemoteSystemPasswordList(deploymentModel.getRemoteSystemPasswordList());
			builder.setSelectedUserOrUserGroupList(deploymentModel.getRemoteSystemUserOrGroupList());
			builder.setInputStream(getFileInputStream());
			// The XML built here is sent as the object name of the list request, and getObjectType
			// supplies the object type.
			String objectName = builder.buildResponseXml();
			String objectType = getObjectType();
			DeploymentResponseParser parser = new DeploymentResponseParser();
			// The parser reads the response vector, and its three maps then replace the panel's
			// fields.
			Vector<String> returnVector = client.getObjectListCompressed(CurrentUser.getName(), objectName, objectType);
			parser.parseResponseXml(returnVector);
			workflowDeployList = parser.getWorkflowDeployList();
			modulePluginList = parser.getModulePluginList();
			workflowTypeList = parser.getWorkflowTypeList();
		} catch (Exception e) {
			throw new VelnonexException("", e);
		}
	}

	protected String getProgressDialogDescription() {
		return getLangString("WorkflowDeploymentModulesWizardPanel.WorkerDialog.Label.RetrieveDeploymentData");
	}
	
	/**
	 * Returns a list of the selected user or user group for the remote systems
	 * 
	 * @return
	 */
	public List<String> getRemoteSelectedUserOrGroupList() {
		List<String> remoteSelectedUserOrGroupList = new ArrayList<String>();
		List<DeploymentSystem> remoteSystemList =
				getRemoteSystemList();
		for (DeploymentSystem rs : remoteSystemList) {
			remoteSelectedUserOrGroupList.add(rs.getUserOrGroup());
		}
		return remoteSelectedUserOrGroupList;
	}

	/**
	 * Returns a list of password for the remote systems
	 * 
	 * @return
	 */
	public List<String> getRemoteSystemPasswordList() {
		List<String> remoteSystemPasswordList = new ArrayList<String>();
		List<DeploymentSystem> remoteSystemList =
				getRemoteSystemList();
		for (DeploymentSystem rs : remoteSystemList) {
			remoteSystemPasswordList.add(rs.getPassword());
		}
		return remoteSystemPasswordList;
	}

	/**
	 * Returns a list of the usernames for the remote systems
	 * 
	 * @return
	 */
	public List<String> getRemoteSystemLoginList() {
		List<String> remoteSystemLoginList = new ArrayList<String>();
		List<DeploymentSystem> remoteSystemList =
				getRemoteSystemList();
		for (DeploymentSystem rs : remoteSystemList) {
			remoteSystemLoginList.add(rs.getLogin());
		}
		return remoteSystemLoginList;
	}
	
	/**
	 * Returns a list of the urls of the remote systems
	 * 
	 * @return
	 */
	public List<String> getRemoteSystemURLList() {
		List<String> remoteSystemURLList = new ArrayList<String>();
		List<DeploymentSystem> remoteSystemList =
				getRemoteSystemList();
		for (DeploymentSystem rs : remoteSystemList) {
			remoteSystemURLList.add(rs.getUrl());
		}
		return remoteSystemURLList;
	}

	/**
	 * Returns list of names corresponding to the remote systems
	 * 
	 * @return List<String>
	 */
	protected List<String> getRemoteSystemNameList() {
		List<String> remoteSystemNameList = new ArrayList<String>();
		List<DeploymentSystem> remoteSystemList =
				getRemoteSystemList();
		for (DeploymentSystem rs : remoteSystemList) {
			remoteSystemNameList.add(rs.getRemoteSystemName());
		}
		return remoteSystemNameList;
	}

	/**
	 * Returning null means the builder gets no input stream from this class.
	 */
	protected FileInputStream getFileInputStream() throws FileNotFoundException {
		return null;
	}

	protected String getObjectType() {
		// The type joins a fixed prefix, the client id and the wizard's creation time. For
		// example, id "c1" and time "42" give "deploy_pre_processing###c1_temp42".
		return "deploy_pre_processing###" + CurrentUser.getClientUID() + "_temp" + WorkflowDeploymentWizard.getWizardCreateTime();
	}

	protected String getExportType() {
		return getModel().getProperty("export_type", "");
	}

	/**
	 * Adds all details to the background panel
	 * 
	 * @param workflowDeployList
	 * @param backgroundPanel
	 */
	void addDeploymentDetails(
			Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList,
			JPanel backgroundPanel) {
		// With no data, a single grey label in 16-point type, indented by leading spaces, fills
		// the row.
		if(workflowDeployList.isEmpty()){
			JLabel lblNoEntries =
					new JLabel("       "
							+ getLangString("WorkflowDeploymentModulesWizardPanel.Label.NoSystemConnectorOrVariables"));
			lblNoEntries.setFont(lblNoEntries.getFont().deriveFont(FONT_SIZE));
			lblNoEntries.setForeground(Color.gray);
			lblNoEntries.setAlignmentX(0.5f);
			backgroundPanel.add(lblNoEntries, "FullRow");
		}else{
			// The TreeMap copy orders workflows by name, so their panels are stacked
			// alphabetically.
			TreeMap<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> map = new TreeMap<String, Hashtable<String,Hashtable<String,Hashtable<String,ModuleVariableDeploymentData>>>>(workflowDeployList);
			Set<Entry<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>> entries = map.entrySet();
			for (Entry<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> entry : entries) {
				String workflowName =
						entry.getKey();
				backgroundPanel.add(getWorkflowPanel(workflowName,
						entry.getValue()), "FullRow");
			}
		}
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#savePanel()
	 */
	public void savePanel() {
		// The map is rebuilt from the table models, so edits made in the tables are what get
		// stored. If no panel has been built since prepareComponents, an empty map is stored.
		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> list = getWorkflowDeployList();
		getModel().setProperty(MapProperty.valueOf(PROPERTY_NAME_DEPLOY_LIST, list));
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#validatePanel()
	 */
	public WizardErrors validatePanel() {
		// No checks are made here, and null is always returned.
		return null;
	}
	
	/**
	 * Filter options menu for deployment variables table: - filter for new
	 * variables - filter for edited variables
	 */
	class DeploymentVariablesFilterOptionsMenu extends JPopupMenu {

		private IBISJCheckBox filterNewVariables;
		private IBISJCheckBox filterEditedVariables;

		/**
		 * The two checkboxes exclude each other: selecting one disables the other until it is
		 * cleared. Each action closes the menu afterwards.
		 */
		public DeploymentVariablesFilterOptionsMenu() {

			setPopupSize(180, 50);
			setBorderPainted(true);

			
			filterNewVariables = IBISComponentFactory.createCheckBox(new AbstractAction(
						getLangString("WorkflowDeploymentModulesWizardPanel.label.newVariables")) {

						public void actionPerformed(ActionEvent e) {
							IBISJCheckBox itemCheckBox = (IBISJCheckBox) e.getSource();
							if (itemCheckBox.isSelected()) {
								// The filter comes from whatever table systemVariablesTable points
								// to when the box is clicked, normally the table whose button
								// opened this menu.
								RowFilter newVariablesFilter = systemVariablesTable.new NewVariablesFilter();
								((TableRowSorter) systemVariablesTable.getRowSorter()).setRowFilter(newVariablesFilter);
								filterEditedVariables.setEnabled(false);
							} else {
								// Clearing the box installs a filter that accepts every row, which
								// shows the whole table again.
								filterEditedVariables.setEnabled(true);
								((TableRowSorter) systemVariablesTable.getRowSorter())
										.setRowFilter(new RowFilter() {
											public boolean include(javax.swing.RowFilter.Entry entry) {
												return true;
											}
										});
							}
							// Closing through the overridden setVisible also updates the button
							// highlight.
							setVisible(false);
						}
				}).withName("newVariables");
			
			add(filterNewVariables);

			filterEditedVariables = IBISComponentFactory.createCheckBox(new AbstractAction(
					getLangString("WorkflowDeploymentModulesWizardPanel.label.editedVariables")) {

				public void actionPerformed(ActionEvent e) {
					IBISJCheckBox itemCheckBox = (IBISJCheckBox) e.getSource();
					if (itemCheckBox.isSelected()) {
						RowFilter editedVariablesFilter = systemVariablesTable.new EditedVariablesFilter();
						((TableRowSorter) systemVariablesTable.getRowSorter()).setRowFilter(editedVariablesFilter);
						// The new-variables box stays disabled while this filter is active.
						filterNewVariables.setEnabled(false);
					} else {
						filterNewVariables.setEnabled(true);
						((TableRowSorter) systemVariablesTable.getRowSorter())
								.setRowFilter(new RowFilter() {
									public boolean include(javax.swing.RowFilter.Entry entry) {
										return true;
									}
								});
					}
					setVisible(false);
				}
			}).withName("editedVariables");
			add(filterEditedVariables);
		}

		@Override
		public void setVisible(boolean visible) {
			// On close, the filter button stays highlighted while either filter is selected.
			if (!visible)
				filterButton.highlightButton(filterEditedVariables.isSelected() || filterNewVariables.isSelected());
			super.setVisible(visible);
		}
	}
}
