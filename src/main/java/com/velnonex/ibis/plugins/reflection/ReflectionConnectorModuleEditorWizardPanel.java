/*
 * Provides a single-checkbox wizard page that stores a boolean under the results_only key:
 * prepareComponents loads it, defaulting to false, and savePanel writes the checkbox state back.
 */
package com.velnonex.ibis.plugins.reflection;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

public class ReflectionConnectorModuleEditorWizardPanel extends ModuleEditorWizardBasePanel {

	public static final String PROPERTY_KEY_RESULTS_ONLY = "results_only";
	    
	/**
	 * Stays null until initializePanel runs, so prepareComponents and savePanel need that call
	 * first.
	 */
	private IBISJCheckBox ckbResultsOnly = null;
	
	@Override
	public String getDescription() {
		return ReflectionConnectorClient.getLangString("ReflectionModuleDescription");
	}

	@Override
	public String getTitle() {
		return ReflectionConnectorClient.getLangString("ReflectionModuleTitle");
	}

	@Override
	protected void initializePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(ReflectionConnectorClient.getLangString("ReflectionModuleOutputOption"));
		ckbResultsOnly = IBISComponentFactory.createCheckBox(ReflectionConnectorClient.getLangString("ReflectionModuleResultsOnly")).withName("ResultsOnly");
		panel.addAsRow(ckbResultsOnly);
		addCentered(panel);
		
	}

	@Override
	protected void prepareComponents() {
		// An absent property leaves the box unchecked.
		ckbResultsOnly.setSelected(getModel().getBoolProperty(PROPERTY_KEY_RESULTS_ONLY, false));
	}


	@Override
	public void savePanel() {
		getModel().setProperty(PROPERTY_KEY_RESULTS_ONLY, ckbResultsOnly.isSelected());
	}

	@Override
	public WizardErrors validatePanel() {
		// Returns null instead of a WizardErrors object, so this page reports no validation
		// errors.
		return null;
	}

}
