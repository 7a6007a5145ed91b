/*
 * Wizard page that offers a choice of vertical, table or absolute task layout through three radio
 * buttons. initializePanel builds the buttons with vertical preselected. prepareComponents selects
 * the button for the layout the model reports. savePanel writes the selected layout back through a
 * TaskGeneratorModel built around the wizard's model.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;

import javax.swing.JRadioButton;

public class TaskLayoutWizardPanel extends ModuleEditorWizardBasePanel {

	private JRadioButton verticalLayout;
	private JRadioButton tableLayout;
	private JRadioButton absoluteLayout;

	@Override
	public String getTitle() {
		return getLangString("TaskLayout.Title");
	}

	@Override
	public String getDescription() {
		return getLangString("TaskLayout.Description");
	}

	@Override
	protected void initializePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("TaskLayout.Header"));

		verticalLayout = (JRadioButton) IBISComponentFactory.createRadioButton(getLangString("TaskLayout.VerticalLayout"))
				.withName("Vertical");
		// Vertical stays selected when the model reports none of the three layouts.
		verticalLayout.setSelected(true);
		tableLayout = (JRadioButton) IBISComponentFactory.createRadioButton(getLangString("TaskLayout.TableLayout"))
				.withName("Table");
		absoluteLayout = (JRadioButton) IBISComponentFactory.createRadioButton(getLangString("TaskLayout.AbsoluteLayout"))
				.withName("Absolute");

		panel.addAsRow(verticalLayout);
		panel.addAsRow(tableLayout);
		panel.addAsRow(absoluteLayout);
		ComponentUtils.group(verticalLayout, tableLayout, absoluteLayout);

		addScrollable(panel);
	}

	@Override
	protected void prepareComponents() {
		// A new TaskGeneratorModel is built around getModel() on each call. The checks run in
		// order, so if several report true the first one wins. If none does, the current selection
		// is left as it is.
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		if (model.isVerticalLayout()) {
			verticalLayout.setSelected(true);
		}
		else if (model.isTableLayout()) {
			tableLayout.setSelected(true);
		}
		else if (model.isAbsoluteLayout()) {
			absoluteLayout.setSelected(true);
		}
	}

	@Override
	public WizardErrors validatePanel() {
		// Returns a WizardErrors with nothing added; no check is made on this page.
		return new WizardErrors();
	}

	@Override
	public void savePanel() {
		// If no button is selected, no setter runs and the model keeps its previous layout.
		TaskGeneratorModel model = new TaskGeneratorModel(getModel());
		if (verticalLayout.isSelected()) {
			model.setVerticalLayout();
		}
		else if (tableLayout.isSelected()) {
			model.setTableLayout();
		}
		else if (absoluteLayout.isSelected()) {
			model.setAbsoluteLayout();
		}
	}

	@Override
	protected String getLangString(String keyString) {
		// Keys resolve through TaskGeneratorClient rather than the base panel's lookup.
		return TaskGeneratorClient.getLangString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object... params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}
}
