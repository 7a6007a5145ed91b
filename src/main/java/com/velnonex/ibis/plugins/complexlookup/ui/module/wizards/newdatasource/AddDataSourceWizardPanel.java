/*
 * Extends the data source name and description panel with a pair of radio buttons that choose
 * between an XML and a database source, placed above the inherited fields. Each button click calls
 * setNextPanel to re-route the wizard. By default the wizard finishes after this panel, and
 * choosing the database inserts the database panel as the next step. savePanel writes the choice
 * into the shared model under PROPERTY_KEY_TYPE, where AddDataSourceWizard.finishWizard reads it,
 * and then lets the parent save the remaining fields. The buttons exist only after createPanel has
 * run, and both savePanel and setNextPanel read them.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.newdatasource;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource.EditDataSourceWizardPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;

public class AddDataSourceWizardPanel extends EditDataSourceWizardPanel {

	/**
	 * These values are stored under PROPERTY_KEY_TYPE, and the wizard compares the stored value
	 * against them when it finishes.
	 */
	public final static String DATASOURCE_TYPE_XML = "xml";
	public final static String DATASOURCE_TYPE_DB = "db";
	public final static String PROPERTY_KEY_TYPE = "datasource_type";

	private IBISJRadioButton fRBtnXMLDatasource;
	private IBISJRadioButton fRBtnDBDatasource;
	
	public AddDataSourceWizardPanel(List<String> datasourceNameList){
		super(datasourceNameList);
	}

	private DialogGroupPanel createDatasourceTypePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				IBISComplexLookupClient.getLangString("AddDatasourceWizardPanel.Group.DataSourceType"));

		fRBtnXMLDatasource = IBISComponentFactory.createRadioButton(IBISComplexLookupClient.getLangString("AddDatasourceWizardPanel.Button.XmlDatasource"))
				.withName("XMLDatasource");
		fRBtnXMLDatasource.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				setNextPanel();
			}
		});
		
		fRBtnDBDatasource = IBISComponentFactory.createRadioButton(IBISComplexLookupClient.getLangString("AddDatasourceWizardPanel.Button.DBDatasource"))
				.withName("DBDatasource");
		fRBtnDBDatasource.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
				setNextPanel();
			}
		});

		// Grouping makes the two choices exclusive, and preselecting XML means an untouched panel
		// saves "xml".
		ComponentUtils.group(fRBtnXMLDatasource, fRBtnDBDatasource);
		fRBtnXMLDatasource.setSelected(true);
		panel.addAsRow(fRBtnXMLDatasource, fRBtnDBDatasource);
		return panel;
	}

	@Override
	public String getDescription() {
		return IBISComplexLookupClient.getLangString("AddDatasourceWizardPanel.Description");
	}

	protected JPanel createPanel() {
		
		JPanel panel = super.createPanel();
		// The NORTH constraint puts the type group above the inherited content, which relies on
		// the parent panel using a BorderLayout.
		panel.add(createDatasourceTypePanel(),BorderLayout.NORTH);
		return panel;
	}
	
	@Override
	public void savePanel() {
		if (fRBtnDBDatasource.isSelected()) {
			getModel().setProperty(PROPERTY_KEY_TYPE, DATASOURCE_TYPE_DB);
		} else {  // xml
			getModel().setProperty(PROPERTY_KEY_TYPE, DATASOURCE_TYPE_XML);
		}
		// The type is stored first, and the parent then saves the name and description that
		// finishWizard reads.
		super.savePanel();
	}
	
	@Override
	protected void setNextPanel(){
		// finish after this panel by default
		getSequenceManager().setNextFinish(AddDataSourceWizard.PANEL_ADD_DATA_SOURCE);
		// set next panel
		if(fRBtnDBDatasource.isSelected()){
				// This overrides the finish set just above. Because setNextFinish runs again on
				// every click, switching back to XML removes this step again.
				getSequenceManager().setNext(AddDataSourceWizard.PANEL_ADD_DATA_SOURCE, AddDataSourceWizard.PANEL_ADD_DB_DATA_SOURCE);
		}
	}		

}
