/*
 * Builds a form of Swing fields for a task's name, description, start date, popup timeout,
 * workflow and popup flags, timeout and lock timeout durations and a timeout email address, and
 * copies those values between the fields and a TaskGeneratorModel. The constructor lays out every
 * field once. prepareComponent copies model values into the fields, and saveComponent writes every
 * field back. The start date combo box switches between a fixed, non-editable "start on
 * generation" entry and free date text. The two duration fields are TaskGeneratorTimePanel
 * instances that convert to and from whole seconds.
 */
package com.velnonex.ibis.plugins.taskgenerator.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorClient;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * {@link javax.swing.JPanel}, which edits task properties of the {@link TaskGeneratorModel}
 * by displaying several fields for the task name, description, start date and timeouts.
 */
public class FormPropertiesPanel extends DialogPanel implements SavableWizardPanel {
	/**
	 * saveComponent hands the name and description field objects themselves to the model rather
	 * than their extracted text.
	 */
	private IBISTranslatableTextField taskNameField;
	private IBISTranslatableTextField taskDescriptionField;
	private IBISJSpinner taskPopupTimeoutField;
	private IBISJTextField taskTimeoutEmailAddress;
	private IBISJComboBox<String> taskStartComboBox;
	private IBISJCheckBox stopWorkflowExecutionCheckbox;
	private IBISJCheckBox taskPopupCheckbox;
	private IBISJCheckBox taskPopupFromPreviousCheckbox;
	private IBISJCheckBox taskTimeoutNoError;
	/**
	 * Both duration fields show a time in seconds split into hours, minutes and seconds spinners.
	 */
	private TaskGeneratorTimePanel taskLockTimeoutField;
	private TaskGeneratorTimePanel taskTimeoutField;

	public FormPropertiesPanel() {
		buildPanel();
	}

	private void buildPanel() {
		// Every component name is prefixed with getComponentName(), which returns a literal, so
		// the names are already correct while the constructor is still running.
		taskNameField = IBISComponentFactory.createTranslatableTextField().withName(getComponentName() + ".Name");
		taskDescriptionField = IBISComponentFactory.createTranslatableTextField().withName(getComponentName() + ".Description");
		// The first entry is the localized "start on generation" label; the second is a date
		// pattern shown as text, and choosing it makes the box editable for a typed date.
		taskStartComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(
				new String[] { getLangString("TaskStartOnGeneration"), "dd.MM.yyyy HH:mm:ss" }
			).withName(getComponentName() + ".FormStart");
		taskStartComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Holds true when the box was not editable before this selection; only then is the
				// editor prefilled, so reselecting while the box is editable keeps a date already
				// typed.
				boolean wasEditable = !taskStartComboBox.isEditable();
				// The box is editable for every item except the localized "start on generation"
				// label, compared by exact text.
				boolean isEditableDate = !e.getItem().toString().equals(getLangString("TaskStartOnGeneration"));
				taskStartComboBox.setEditable(isEditableDate);
				if (wasEditable) {
					// prefill the editor with the current date once it becomes editable
					SwingUtilities.invokeLater(() -> {
						String formattedDate = TimestampValidatorUtil.getDateFormatted(new Date());
						taskStartComboBox.getEditor().setItem(formattedDate);
					});
				}
			}
		});

		// Popup timeout accepts 0 to 999999 in steps of 10 and starts at 0; its int-based model is
		// what makes the Integer cast in saveComponent hold.
		taskPopupTimeoutField = IBISComponentFactory.createSpinner(
				new SpinnerNumberModel(0, 0, 999999, 10)
			).withName(getComponentName() + ".PopupTimeout");

		stopWorkflowExecutionCheckbox = IBISComponentFactory.createCheckBox(getLangString("TaskStopWFExecution"))
			.withName(getComponentName() + ".StopWFExecution");
		// Checked by default, as is taskTimeoutNoError below; prepareComponent overwrites both
		// from the model.
		stopWorkflowExecutionCheckbox.setSelected(true);

		taskPopupCheckbox = IBISComponentFactory.createCheckBox(getLangString("TaskPopup"))
			.withName(getComponentName() + ".Popup");
		taskPopupFromPreviousCheckbox = IBISComponentFactory.createCheckBox(getLangString("TaskPopupFromPrevious"))
			.withName(getComponentName() + ".PopupFromPrevious");
		taskTimeoutField = new TaskGeneratorTimePanel(getComponentName() + ".TaskTimeout");
		taskLockTimeoutField = new TaskGeneratorTimePanel(getComponentName() + ".TaskLockTimeout");

		taskTimeoutEmailAddress = IBISComponentFactory.createTextField().withName(getComponentName() + ".TimeoutEmailAddress");

		taskTimeoutNoError = IBISComponentFactory.createCheckBox(getLangString("TaskNoTimeoutError"))
			.withName(getComponentName() + ".TimeoutNoError");
		taskTimeoutNoError.setSelected(true);

		// Rows are added top to bottom in call order, so reordering these calls reorders the form.
		addAsRow("TaskName", taskNameField);
		addAsRow("Description", taskDescriptionField);
		addAsRow("TaskStartDate", taskStartComboBox);
		addAsRow("TaskPopupTimeout", taskPopupTimeoutField);
		addAsRow(stopWorkflowExecutionCheckbox);
		addAsRow(taskPopupCheckbox);
		addAsRow(taskPopupFromPreviousCheckbox);
		addAsRow("TaskTimeoutInterval", taskTimeoutField);
		addAsRow("TaskLockTimeoutInterval", taskLockTimeoutField);
		addAsRow("TaskSendTimeoutErrorPerEmail", taskTimeoutEmailAddress);
		addAsRow(taskTimeoutNoError);
	}

	@Override
	public String getComponentName() {
		// Constant prefix for every component name built in buildPanel.
		return "FormProperties";
	}

	@Override
	public void prepareComponent(TaskGeneratorModel model) {
		taskNameField.setTranslatableText(model.getTaskName());
		taskDescriptionField.setTranslatableText(model.getTaskDescription());
		// The value must be non-null because equals is called on it. A value equal to the
		// localized label means no fixed date, so the box stays non-editable. Any other value is
		// placed into the editor as date text.
		String startDateValue = model.getFormTaskStartDate();
		if (startDateValue.equals(getLangString("TaskStartOnGeneration"))) {
			taskStartComboBox.setEditable(false);
		}
		else {
			taskStartComboBox.setEditable(true);
			taskStartComboBox.getEditor().setItem(startDateValue);
		}
		taskPopupTimeoutField.setValue(model.getTaskPopupTimeout());
		stopWorkflowExecutionCheckbox.setSelected(model.stopWorkflowExecutionOnError());
		taskPopupCheckbox.setSelected(model.showTaskDirectly());
		taskPopupFromPreviousCheckbox.setSelected(model.assignTaskToPreviousPerson());
		// The stored seconds are split across the spinners; for example, 5400 becomes 1 hour, 30
		// minutes and 0 seconds.
		taskTimeoutField.setTimeInSeconds(model.getTaskTimeout());
		taskLockTimeoutField.setTimeInSeconds(model.getTaskLockTimeout());
		taskTimeoutEmailAddress.setText(model.getTaskTimoutEmailAddress());
		taskTimeoutNoError.setSelected(model.noErrorOnTimeout());
	}

	@Override
	public void saveComponent(TaskGeneratorModel model) {
		model.setTaskName(taskNameField);
		model.setTaskDescription(taskDescriptionField);
		// Text equal to the localized label removes any stored start date; any other text goes to
		// setTaskStartDate unchanged, with no date parsing here.
		String startDateValue = taskStartComboBox.getSelectedItemString();
		if (startDateValue.equals(getLangString("TaskStartOnGeneration"))) {
			model.removeTaskStartDate();
		}
		else {
			model.setTaskStartDate(startDateValue);
		}
		// The cast assumes the spinner holds an Integer, as its int-based model produces and as
		// prepareComponent must also supply.
		model.setTaskPopupTimeout((Integer) taskPopupTimeoutField.getValue());
		model.stopWorkflowExecutionOnError(stopWorkflowExecutionCheckbox.isSelected());
		model.showTaskDirectly(taskPopupCheckbox.isSelected());
		model.assignTaskToPreviousPerson(taskPopupFromPreviousCheckbox.isSelected());
		// Durations are stored as whole seconds summed from each panel's three spinners.
		model.setTaskTimeout(taskTimeoutField.getTimeInSeconds());
		model.setTaskLockTimeout(taskLockTimeoutField.getTimeInSeconds());
		// Surrounding whitespace is trimmed before the address is stored.
		model.setTaskTimoutEmailAddress(taskTimeoutEmailAddress.getText().trim());
		model.noErrorOnTimeout(taskTimeoutNoError.isSelected());
	}

	@Override
	protected String getLangString(String i18nKey) {
		// Text lookups go through TaskGeneratorClient instead of the base panel, both for labels
		// and for the label used to detect "start on generation".
		return TaskGeneratorClient.getLangString(i18nKey);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}

}
