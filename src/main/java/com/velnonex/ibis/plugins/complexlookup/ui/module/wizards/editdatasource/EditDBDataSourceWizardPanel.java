/*
 * Provides the wizard page where the user picks a database connector module or "Custom" from a
 * combo box and edits the connection settings in an embedded DBConnectionPanel. initializePanel
 * builds the widgets, and one of the prepareElementsForMode methods then fills the combo and
 * chooses the first entry, so initializePanel must run first. Each selection reaches
 * setDBConnectorProperties through itemStateChanged. That method loads and tests the chosen
 * connector, and on failure it goes back to the entry remembered from the last DESELECTED event.
 * savePanel copies the connection properties into the wizard model and stores or removes the
 * connector name under PROPERTY_KEY_DBCNAME.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.db.DBConnectionPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditDBDataSourceWizardPanel extends DefaultWizardBasePanel implements ItemListener {

	/**
	 * Key for the selected connector name in the wizard model; read in edit mode to preselect the
	 * combo, written or removed by savePanel.
	 */
	public final static String PROPERTY_KEY_DBCNAME = "dbConnectorName";
	private DBConnectionPanel fDBConnPanel;
	private JPanel fDBConnTestPanel;
	private DBConnectionModel fDBConnectionModel;

	/**
	 * Entry to fall back to when a newly selected connector cannot be loaded or tested; updated on
	 * every DESELECTED event.
	 */
	private String fPreSelectedDBConnectorName = "Custom";
	/**
	 * Stays null until initializePanel calls createDBConnectorsPanel, so the prepare and save
	 * methods depend on that order.
	 */
	private IBISJComboBox fCmbDatasource = null;

	private Component parentComponent;

	
	public EditDBDataSourceWizardPanel() {
		this(null);
	}
	
	/**
	 * The model given here is shown only in edit mode when the wizard model holds no connector
	 * name.
	 */
	public EditDBDataSourceWizardPanel(DBConnectionModel dbConnectionModel) {
		fDBConnectionModel = dbConnectionModel;
	}
	
	/**
	 * The component is handed to DBConnectionPanel as its parent.
	 */
	public EditDBDataSourceWizardPanel(Component component, DBConnectionModel dbConnectionModel) {
		fDBConnectionModel = dbConnectionModel;
		parentComponent = component;
	}
	
	@Override
	public String getDescription() {
		return IBISComplexLookupClient.getLangString(
				"EditDBDatasourceWizardPanel.Description");
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new PropertyLayout(5,5));
		
		DialogGroupPanel dataSourcePanel = new DialogGroupPanel(
				IBISComplexLookupClient.getLangString(
						"EditDBDatasourceWizardPanel.Panel.DataSource"));
		
		dataSourcePanel.addAsRow(new JLabel(
				IBISComplexLookupClient.getLangString(
						"EditDBDatasourceWizardPanel.Label.DataBase") + ": "), 
						createDBConnectorsPanel());
		
		fDBConnPanel = new DBConnectionPanel(parentComponent,
				new PropertyLayout(5,5), "ComplexLookupTable");
		// The test panel is taken from the connection panel but added as its own full row below
		// it.
		fDBConnTestPanel = fDBConnPanel.getConnectionTestPanel();
		
		panel.add(dataSourcePanel, "FullRow");
		panel.add(fDBConnPanel, "FullRow");
		panel.add(fDBConnTestPanel, "FullRow");
		
		addCentered(panel);

	}
	
	private Component createDBConnectorsPanel() {
		fCmbDatasource = (IBISJComboBox) IBISComponentFactory.createComboBox().
				withName("Datasource");
		fCmbDatasource.addItemListener(this);
		return fCmbDatasource;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// With a standard combo box the old item's DESELECTED event comes before the new item's
		// SELECTED event. For example, switching from "A" to "B" first remembers "A" and then
		// applies "B".
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			setPreSelectedDBConnector((String)e.getItem());
		}
		if (e.getStateChange() == ItemEvent.SELECTED) {
			setDBConnectorProperties((String)e.getItem());
		}
	}
	
	/**
	 * The combo is disabled while a connector is loaded and tested so no other selection can start
	 * meanwhile. Early returns leave it disabled here, but the revert they trigger calls this
	 * method again, and that call ends with the combo enabled.
	 */
	private void setDBConnectorProperties(String dbConnectorName) {
		fCmbDatasource.setEnabled(false);
		
		// "Custom" keeps the values already in the connection panel and only enables the presets.
		if (isCustomDBConnector(dbConnectorName)) {
			fDBConnPanel.setConnectionPresetsEnabled(true);
			fDBConnPanel.setConnectionPresetsEnabledSkipISLogDB(true);
		} else {
			DBConnectionModel model = DBUtils
											.getDBConnectionModelFromModule(dbConnectorName);
			// A null model means the name could not be resolved to a connector module, so the user
			// is told and the previous choice is restored.
			if (model == null) {
				String message = IBISComplexLookupClient.getLangString(
						"EditDBDatasourceWizardPanel.Error.DBCReferenceNotFound", 
						new String[] {dbConnectorName});
				IBISMessage.getInstance().showError(this, message);
				setPreviousSelectedDBConnector();
				return;
			}
			fDBConnPanel.setModel(model);
			// Connectors recognised as the internal log database are applied without a connection
			// test.
			if (!isISLogDBConnector(dbConnectorName)) {
				try {
					fDBConnPanel.testConnectionWithDialog();
				} catch (VelnonexException ex) {
					IBISMessage.getInstance().showError(this, ex);
					setPreviousSelectedDBConnector();
					return;
				}
			} 
		} 
		fCmbDatasource.setEnabled(true);
	}
	
	/**
	 * Both groups of fields are switched off first and switched on again only when the flag is
	 * true, so the final state always equals the flag.
	 */
	void enableConnectionFields( boolean isDBConnPanelEnabled) {
		// Disable DB connection fields
		fDBConnPanel.setConnectionPresetsEnabledSkipISLogDB(false);
		fDBConnPanel.setConnectionPropertyFieldsEnabled(false);
		
		if (isDBConnPanelEnabled) {
			// Enable DB connection fields
			fDBConnPanel.setConnectionPresetsEnabledSkipISLogDB(true);
			fDBConnPanel.setConnectionPropertyFieldsEnabled(true);
		}
	}
	
	private void setPreviousSelectedDBConnector() {
		// The listener is detached so setSelectedItem does not re-enter itemStateChanged. The old
		// connector is then applied explicitly and the listener is added back afterwards.
		fCmbDatasource.removeItemListener(this);
		String previousDBConnectorName = fPreSelectedDBConnectorName;
		// If the previous connector fails as well, the next revert goes to "Custom".
		fPreSelectedDBConnectorName = "Custom";
		fCmbDatasource.setSelectedItem(previousDBConnectorName);
		// The chain of reverts ends because "Custom" cannot fail. For example, if "A" is active
		// and "B" fails, "A" is restored. If "A" then fails too, the fallback is "Custom", which
		// succeeds.
		setDBConnectorProperties(previousDBConnectorName);
		fCmbDatasource.addItemListener(this);
	}

	/**
	 * Collects the names of all modules of the "Database Connector" plugin, sorted alphabetically
	 * for the combo.
	 */
	private Vector<String> getDatasourceList() {
		Vector<String> dataSourceList = new Vector<String>();
		dataSourceList.addAll(BasePanel.getModuleEditorPanel()
				.getServerModuleTree()
				.getModuleNamesOfPlugin("Database Connector"));
		Collections.sort(dataSourceList);
		return dataSourceList;
	}
	
	private boolean isISLogDBConnector(String dbConnectorName) {
		// Looks up the connector's model again by name and asks DBUtils whether it is the internal
		// log database.
		DBConnectionModel dbProp = DBUtils
				.getDBConnectionModelFromModule(dbConnectorName);
		return DBUtils.isVelnonexInternalLogDB(dbProp);
	}
	
	private boolean isCustomDBConnector(String dbConnectorName) {
		return "Custom".equals(dbConnectorName);
	}
	
	private void setPreSelectedDBConnector(String dbConnectorName) {
		fPreSelectedDBConnectorName = dbConnectorName;
	}
	
	private void fillDatasources() {
		// The listener is detached while items are added, so the entries appended here cause no
		// connector load or test.
		fCmbDatasource.removeItemListener(this);
		Vector<String> dataSources = getDatasourceList();
		fCmbDatasource.addItem("Custom");
		for (String existingModule : dataSources) {
			fCmbDatasource.addItem(existingModule);
		}
		fCmbDatasource.addItemListener(this);
	}

	@Override
	protected void prepareComponents() {
		//nothing to do
	}

	@Override
	public void prepareElementsForModeNew() {
		fillDatasources();
		fCmbDatasource.setSelectedItem("Custom");
	}

	@Override
	public void prepareElementsForModeEdit() {
		fillDatasources(); 
		// An empty default makes a missing key take the "Custom" branch below.
		String dbCName = getModel().getProperty(PROPERTY_KEY_DBCNAME, ""); 
		if (StringUtil.isSet(dbCName)) {
			fCmbDatasource.setSelectedItem(dbCName);
			// If the stored connector name does not end up selected, the combo falls back to
			// "Custom".
			if (fCmbDatasource.getSelectedIndex() == -1) {
				fCmbDatasource.setSelectedItem("Custom");
			}
		} else {
			fCmbDatasource.setSelectedItem("Custom");
			// Without a stored connector, the connection panel shows the model from the
			// constructor. When that is null, it shows a model built from the wizard model's
			// properties.
			if (fDBConnectionModel == null) {
				fDBConnPanel.setModel(new DBConnectionModel(getModel()));
			} else {
				fDBConnPanel.setModel(fDBConnectionModel);
			}
		}
	}

	@Override
	public void savePanel() {
		// The connection settings are copied into the wizard model. The connector key then holds
		// the selected connector, or is removed for "Custom".
		getModel().setProperties(fDBConnPanel.getModel().getPropertyHandler());
		String dbConnectorName = (String) fCmbDatasource.getSelectedItem();
		// A null or empty selection is treated like "Custom" and removes the key.
		if (StringUtil.isSet(dbConnectorName) && !isCustomDBConnector(dbConnectorName)) {
			getModel().setProperty(PROPERTY_KEY_DBCNAME, dbConnectorName);
		} else {
			getModel().removeProperty(PROPERTY_KEY_DBCNAME);
		}
	}

	@Override
	public WizardErrors validatePanel() {
		// Validation relies entirely on the embedded connection panel, so the connector choice
		// itself is not checked here.
		return this.fDBConnPanel.validatePanel();
	}

	@Override
	public String getComponentName() {
		return "EditDBDatasource";
	}
	
}
