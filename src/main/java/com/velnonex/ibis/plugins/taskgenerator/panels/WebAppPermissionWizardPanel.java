/*
 * Shows the web application connector modules on the server as a checklist for a task and stores
 * the checked names in the task model. initializePanel builds the list once, prepareComponents
 * checks the boxes whose names the model already holds, and savePanel replaces the model's
 * connector names with the checked ones. A saved name that has no box is never shown, so saving
 * writes the list without it.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.actions.SearchListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;

import java.awt.BorderLayout;
import java.util.List;

public class WebAppPermissionWizardPanel extends ModuleEditorWizardBasePanel {

	private CheckBoxList webApplicationConnectorList;

	@Override
	public String getTitle() {
		return this.getLangString("TaskPermissions.Title");
	}

	@Override
	public String getDescription() {
		return this.getLangString("TaskWebAppPermissions.Description");
	}

	@Override
	protected void initializePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				this.getLangString("TaskWebAppPermissions.WebAppConnectorList"),
				new BorderLayout());
		panel.add(new HintLabel(this.getLangString("TaskWebAppPermissions.Description")), BorderLayout.NORTH);
		this.webApplicationConnectorList = new CheckBoxList() {
			@Override
			public SearchListEntriesAction getSearchListEntriesAction() {
				return null;
			}
		};
		// The boxes are fixed when the page is built; prepareComponents only changes their checked
		// state.
		getAvailableWebApplicationConnectors().forEach(webApp -> this.webApplicationConnectorList.addButton(webApp));
		panel.add(new ListDecorator(this.webApplicationConnectorList), BorderLayout.CENTER);
		addCentered(panel);
	}

	@Override
	protected void prepareComponents() {
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		selectWebApplicationConnectors(model.getWebApplicationConnectors());
	}

	private void selectWebApplicationConnectors(List<String> webApplications) {
		// Checks each box whose text is a saved connector name and unchecks every other box.
		this.webApplicationConnectorList.getListModel().getAllEntries().forEach(checkBox -> {
			boolean selected = webApplications.contains(checkBox.getText());
			checkBox.setSelected(selected);
		});
	}

	protected List<String> getAvailableWebApplicationConnectors() {
		return BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugin("Web Application Connector");
	}

	@Override
	public void savePanel() {
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		// Writes every checked name regardless of what the model held before.
		model.setWebApplicationConnectorNames(this.webApplicationConnectorList.getSelectedButtonTexts());
	}

	@Override
	public WizardErrors validatePanel() {
		return new WizardErrors();
	}

	@Override
	protected String getLangString(String keyString) {
		return TaskGeneratorClient.getLangString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object... params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}

}
