/*
 * Provides a one-checkbox section for web-app task properties. Its state is loaded from a
 * TaskGeneratorModel passed in through prepareComponent and written back through saveComponent.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;

public class WebAppPropertiesPanel extends DialogPanel implements SavableWizardPanel {
	private IBISJCheckBox taskTimeoutNoError;
	
	public WebAppPropertiesPanel() {
		// The checkbox is built in the constructor, so the field is set before either
		// prepareComponent or saveComponent can run.
		buildPanel();
	}
	
	private void buildPanel() {
		this.taskTimeoutNoError = IBISComponentFactory.createCheckBox(getLangString("TaskNoTimeoutError")).withName("NoTimeoutError");
		addAsRow(this.taskTimeoutNoError);
	}
	
	@Override
	public void prepareComponent(TaskGeneratorModel model) {
		this.taskTimeoutNoError.setSelected(model.noErrorOnTimeout());
	}

	@Override
	public void saveComponent(TaskGeneratorModel model) {
		model.noErrorOnTimeout(this.taskTimeoutNoError.isSelected());
		// Every save also sets stopWorkflowExecutionOnError to true, whatever the checkbox says,
		// and no control on this panel shows that flag.
		model.stopWorkflowExecutionOnError(true);
	}

	@Override
	public String getComponentName() {
		return "WebApp";
	}

	@Override
	protected String getLangString(String i18nKey) {
		return TaskGeneratorClient.getLangString(i18nKey);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}
}
