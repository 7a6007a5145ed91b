/*
 * Wraps OptionConfigPanel as a wizard step. validatePanel turns its message into WizardErrors,
 * savePanel stores into the same config, and the sequence then moves on to the portal process
 * roles step.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.charts.ReportConfig;

public class OptionConfigWizardPanel extends DefaultWizardBasePanel {

	ReportConfig myConfig;
	OptionConfigPanel myPanel;
	
	public OptionConfigWizardPanel(ReportConfig config) {
		setTitle(getLangString("ChartDlgOptionPanelTitle"));
		setDescription(getLangString("ChartDlgOptionPanelDesc"));
		myConfig = config;
		// The panel starts with the config's current report type, because the wizard has no
		// general panel here to report type changes.
		myPanel = new OptionConfigPanel(myConfig, config.getReportType());
	}

    public OptionConfigPanel getPanel() {
    	return myPanel;
    }
	
	@Override
	protected void initializePanel() {
		add(myPanel);
	}

	@Override
	protected void prepareComponents() {
	}

	@Override
	public WizardErrors validatePanel() {
		String errorMessage = myPanel.validateData();
		if (errorMessage != null) {
			WizardErrors errors = new WizardErrors();
			errors.addError(errorMessage);
			return errors;
		}
		return null;
	}

	@Override
	public void savePanel() {
		myPanel.storeConfig(myConfig);
		
	}

	@Override
	protected void setNextPanel() {
		getSequenceManager().setNext(
				"OptionConfigWizardPanel",
				"PortalProcessRolesWizardPanel");
	}
}
