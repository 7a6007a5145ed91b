/*
 * Lets the user choose which datasource the database manager panel shows. The north panel holds a
 * combo box listing the IS log database plus the module names of the database and business object
 * connector plugins. Each new selection runs a worker inside a WorkerDialog; the worker yields a
 * syntax and properties, which are handed to the panel. When loading fails, the previous item,
 * recorded from the deselect event, is selected again while the rollingBack flag mutes the
 * listener.
 */
package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MainDialog extends DBManagerDialog implements ItemListener, I_SupportsHelp{

	private static final String CMB_DATASOURCE_NAME = "cmb_datasource";

	/**
	 * Records the item last deselected in the combo box. It is empty until the user first changes
	 * the selection, and a failed load then falls back to the IS log database.
	 */
	private String preSelectedDB = ""; //$NON-NLS-1$
	
	private IBISJComboBox<String> cmbDatasource = null;
	
	/**
	 * True only while a failed selection is being reverted; itemStateChanged ignores events while
	 * it is set.
	 */
	private boolean rollingBack = false;
	
	public MainDialog(Component parent) {
		super(parent);
	}

	@Override
	protected JPanel createNorthPanel() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5,5));
		panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		IBISJLabel lblDatasource = new IBISJLabel(getLangString("PDLLoggingDatabase")+": "); //$NON-NLS-1$ //$NON-NLS-2$
		this.cmbDatasource = IBISComponentFactory.<String>createComboBox().withName("Datasource");
		this.cmbDatasource.setName(CMB_DATASOURCE_NAME);
		panel.add(lblDatasource, BorderLayout.WEST);
		panel.add(this.cmbDatasource, BorderLayout.CENTER);
		return panel;
	}
	
	@Override
	protected JComponent getFirstFocusComponent(){
		// Null only before createNorthPanel has run; then the table list from the base dialog gets
		// focus.
		if(cmbDatasource == null) {
			return super.getFirstFocusComponent();
		}
		return cmbDatasource;
	}

	@Override
	public void createDialog() {
		super.createDialog();
		// Without the listener, filling the combo box and making the initial selection start no
		// loads, so the initial datasource is loaded exactly once, by the explicit call below.
		this.cmbDatasource.removeItemListener(this);
		
		getDatasourceList().forEach(datasource -> this.cmbDatasource.addItem(datasource));
		cmbDatasource.setSelectedItem("IS Log Database");
		databaseSelected("IS Log Database");
		
		//after init -> add item change listener
		this.cmbDatasource.addItemListener(this);
	}
	
	/**
	 * reacts on the changed database selection in the datasource list
	 *  
	 * @param event
	 */
	private void databaseSelectionChanged(ItemEvent event) {
		// JComboBox fires DESELECTED for the old item before SELECTED for the new one, so
		// preSelectedDB already holds the previous datasource when databaseSelected runs.
		this.cmbDatasource.setEnabled(false);
		String selectedDB = (String)event.getItem();
		if(event.getStateChange() == ItemEvent.DESELECTED){
			this.preSelectedDB = selectedDB; 
		}
		if(event.getStateChange() == ItemEvent.SELECTED) {
			databaseSelected(selectedDB);	
		}
		this.cmbDatasource.setEnabled(true);
	}
	
	private void databaseSelected(String selectedDB) {
		// The worker's exception, syntax and properties are read right after show returns.
		MainDialogWorkerThread worker = new MainDialogWorkerThread(selectedDB); 
		WorkerDialog dialog = new WorkerDialog(BasePanel.myIBISConfigurationSuite.getParentFrame(), worker);
		dialog.setWorkerName(getLangString("db.wizard.maindialog.workerthread.name"));
		dialog.setWorkerInfo(getLangString("db.wizard.maindialog.workerthread.info")+": "+selectedDB);
		// The worker dialog shows no error of its own, because the failure branch below reports
		// it.
		dialog.setCancelable(false);
		dialog.setDisplayError(false);
		dialog.show(this);
		// On failure the panel keeps the old datasource's data. Resetting the selection while the
		// listener is attached fires item events; these are ignored, so nothing is loaded again.
		if (worker.exceptionOccured()) {
			// Assumes the worker only reports VelnonexException.
			VelnonexException ex = (VelnonexException) worker.getException();
			IBISMessage.getInstance().showError(ComponentUtils.getDialog(this), 
					IBISUtilsHandler.getErrorLangString("DBConnectorConnectionFailed"), ex.getFormattedMessageForLog());
			rollingBack = true;
			try {
				if(StringUtil.isSet(preSelectedDB)) {
					cmbDatasource.setSelectedItem(preSelectedDB);
				} else {
					cmbDatasource.setSelectedItem("IS Log Database");
				}
			} finally {
				rollingBack = false;
			}
			return;
		}
		// The syntax is set before updateTableList, which passes it on when reading the table
		// names from the metadata.
		getDBManagerPanel().setNativeDBSyntax(worker.getDBSyntax());
		getDBManagerPanel().updateTableList(worker.getDBProperties());
	}
	
	/**
	 * Returns the list of datasource candidates for the dropdown list.
	 *  
	 * @return the datasources that can be used
	 */
	private List<String> getDatasourceList() {
		// The IS log database is always listed. Connector module names are added only when a
		// module editor panel exists. The names are then sorted and returned as an unmodifiable
		// copy, and duplicates are not removed.
		List<String> dataSourceList = new ArrayList<String>();
		dataSourceList.add("IS Log Database"); //$NON-NLS-1$
		if(BasePanel.getModuleEditorPanel() != null) {
			List<String> dbCs = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugin("Database Connector");
			dataSourceList.addAll(dbCs);
			List<String> boCs = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugins("Business Object Connector");
			dataSourceList.addAll(boCs);
		} 
		Collections.sort(dataSourceList);
		return List.copyOf(dataSourceList);
	}
	
	@Override
	public String getHelpIdentifier() {
		return "Plugin.Manage.Velnonex.Databases.DatabaseManagerDialog"; //$NON-NLS-1$
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if(!rollingBack) {
			databaseSelectionChanged(e);
		}
	}
}
