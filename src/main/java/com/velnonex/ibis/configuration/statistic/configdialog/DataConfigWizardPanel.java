/*
 * A wizard step that wraps DataConfigPanel for editing a report's data settings. The report type
 * is read from GeneralConfigPanel's static myCurrentReportType, both when the panel is built and
 * when the next step is chosen.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.charts.ReportConfig;

public class DataConfigWizardPanel extends DefaultWizardBasePanel  {

	ReportConfig myConfig;
	
	DataConfigPanel myPanel;
	
	public DataConfigWizardPanel(ReportConfig config) {
		this.setTitle(getLangString("ChartDlgDataPanelTitle"));
		this.setDescription(getLangString("ChartDlgDataPanelDesc"));
		myConfig = config;
		
	}
	
	@Override
	protected void initializePanel() {
		
	    // The panel exists only after initializePanel, so validatePanel, savePanel and getPanel
	    // depend on it having run.
	    this.myPanel = new DataConfigPanel(myConfig, GeneralConfigPanel.myCurrentReportType);
	    add(myPanel);
	}

	@Override
	protected void prepareComponents() {
	    //no preparation needed
	}

	@Override
	public WizardErrors validatePanel() {
		// A null message means the data is valid, and the wizard receives null instead of an empty
		// error list.
		String errorMessage = myPanel.validateData();
		if (errorMessage != null) {
				WizardErrors errors = new WizardErrors();
				errors.addError(errorMessage);
				return errors;
		}
		return null;
	}
	
	public DataConfigPanel getPanel(){
		return myPanel;
	}
	
	@Override
	public void savePanel() {
		myPanel.storeConfig(myConfig);
	}
	
	/**
	 * Table reports continue with TableConfigWizardPanel; every other major type goes to
	 * OptionConfigWizardPanel.
	 */
	@Override
    protected void setNextPanel() {
		//The next panel depend on the Type (table or chart)
		if (ReportConfig.getMajorType(GeneralConfigPanel.myCurrentReportType).equals(ReportConfig.ReportMajorType.TABLE)) 
			getSequenceManager().setNext("DataConfigWizardPanel",
					"TableConfigWizardPanel");
		else
			getSequenceManager().setNext("DataConfigWizardPanel",
					"OptionConfigWizardPanel");
    }
}
