package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;

/**
 * Interface for the task generator wizard panels and dialogs
 * allowing to load and save component properties from and to the handled {@link TaskGeneratorModel}.
 */
public interface SavableWizardPanel {

	/**
	 * Initialize the panel components with the properties from the handled {@link TaskGeneratorModel}
	 * @param model the model to read the properties from
	 */
	public void prepareComponent(TaskGeneratorModel model);

	/**
	 * Saves the properties from the components into the handled {@link TaskGeneratorModel}.
	 * @param model the model to write the properties to
	 */
	public void saveComponent(TaskGeneratorModel model);

}
