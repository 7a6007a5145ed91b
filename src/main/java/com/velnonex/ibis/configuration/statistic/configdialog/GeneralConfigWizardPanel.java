/*
 * Wraps GeneralConfigPanel as a wizard step for a ReportConfig. The constructor sets the localized
 * title and description and builds the inner panel. Validation asks that panel for an error
 * message, saving copies its input into the same config object, and the step names
 * DataConfigWizardPanel as the one that follows.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.charts.ReportConfig;

public class GeneralConfigWizardPanel extends DefaultWizardBasePanel {

	ReportConfig myConfig;
	GeneralConfigPanel myPanel;

	public GeneralConfigWizardPanel(ReportConfig config) {
		super();
		setTitle(getLangString("ChartDlgGeneralPanelTitle"));
		setDescription(getLangString("ChartDlgGeneralPanelDesc"));
		myConfig = config;
		myPanel = new GeneralConfigPanel(myConfig);
	}

	public GeneralConfigPanel getPanel() {
		return myPanel;
	}

	@Override
	protected void initializePanel() {
		addCentered(myPanel);

	}

	@Override
	protected void prepareComponents() {}

	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors;

		// The duplicate-name check runs only when basic validation returned null, so at most one
		// message ends up in the errors.
		String errorMessage = myPanel.validateData();

		if (errorMessage == null){
			errorMessage = myPanel.validateDuplicateName();
		}

		if (errorMessage != null){
			errors = new WizardErrors();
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
		getSequenceManager().setNext("GeneralConfigWizardPanel", "DataConfigWizardPanel");
	}

}
