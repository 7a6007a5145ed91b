/*
 * Contract for validator settings panels: check their inputs as WizardErrors and write them into a
 * ModulePropertyHandler.
 */
package com.velnonex.ibis.plugins.jsonvalidator.ui;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

interface ValidatorSettingsPanel {

	WizardErrors validatePanel();

	void savePanel(final ModulePropertyHandler propertyHandler);
}
