/*
 * Builds a form for a task's name, description, start date, popup timeout, stop-on-error and
 * assign-to-previous flags, timeout and lock timeout durations and a timeout email address, and
 * copies these between the fields and a TaskGeneratorModel. Unlike FormPropertiesPanel, it has no
 * direct-popup checkbox, so showTaskDirectly is neither read nor written here, and its checkboxes
 * start unchecked. prepareComponent fills the fields and saveComponent writes every field back, so
 * fields never prepared are saved with the defaults set in buildPanel. Component names carry the
 * InfoProperties prefix, and the start date box is suffixed TaskInfoStart.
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
public class TaskInfoPropertiesPanel extends DialogPanel implements SavableWizardPanel {
	private IBISTranslatableTextField taskNameField;
	private IBISTranslatableTextField taskDescriptionField;
	private IBISJTextField taskTimeoutEmailAddress;
	private IBISJComboBox<String> taskStartComboBox;
	private IBISJSpinner taskPopupTimeoutField;
	private IBISJCheckBox stopWorkflowExecutionCheckbox;
	private IBISJCheckBox taskPopupFromPreviousCheckbox;
	private IBISJCheckBox taskTimeoutNoError;
	/**
	 * Both durations are entered as hours, minutes and seconds and exchanged with the model as
	 * whole seconds.
	 */
	private TaskGeneratorTimePanel taskTimeoutField;
	private TaskGeneratorTimePanel taskLockTimeoutField;

	public TaskInfoPropertiesPanel() {
		buildPanel();
	}

	private void buildPanel() {
		// Names use the constant from getComponentName, which is available during construction
		// because it returns a literal.
		taskNameField = IBISComponentFactory.createTranslatableTextField()
				.withName(getComponentName() + ".Name");
		taskDescriptionField = IBISComponentFactory.createTranslatableTextField()
				.withName(getComponentName() + ".Description");
		// The second entry is a date pattern shown as text; selecting it makes the box editable
		// for a typed date.
		taskStartComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox(
				new String[] { getLangString("TaskStartOnGeneration"), "dd.MM.yyyy HH:mm:ss" }
		).withName(getComponentName() + ".TaskInfoStart");
		taskStartComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Holds true when the box was not editable before this selection; the prefill
				// below runs only then, so reselecting while the box is editable keeps the typed
				// text.
				boolean wasEditable = !taskStartComboBox.isEditable();
				// An exact text comparison with the localized label decides whether the box is
				// editable.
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

		// Popup timeout accepts 0 to 999999 in steps of 10 and starts at 0.
		taskPopupTimeoutField = IBISComponentFactory.createSpinner(
				new SpinnerNumberModel(0, 0, 999999, 10)
		).withName(getComponentName() + ".PopupTimeout");

		// No setSelected call follows, so this checkbox and taskTimeoutNoError start unchecked
		// until prepareComponent runs.
		stopWorkflowExecutionCheckbox = IBISComponentFactory.createCheckBox(getLangString("TaskStopWFExecution"))
				.withName(getComponentName() + ".StopWFExecution");
		taskPopupFromPreviousCheckbox = IBISComponentFactory.createCheckBox(getLangString("TaskPopupFromPrevious"))
			.withName(getComponentName() + ".PopupFromPrevious");
		taskTimeoutField = new TaskGeneratorTimePanel(getComponentName() + ".TaskTimeout");
		taskLockTimeoutField = new TaskGeneratorTimePanel(getComponentName() + ".TaskLockTimeout");
		taskTimeoutEmailAddress = IBISComponentFactory.createTextField().withName(getComponentName() + ".TimeoutEmailAddress");
		taskTimeoutNoError = IBISComponentFactory.createCheckBox(getLangString("TaskNoTimeoutError"))
				.withName(getComponentName() + ".TimeoutNoError");

		addAsRow("TaskName", taskNameField);
		addAsRow("Description", taskDescriptionField);
		addAsRow("TaskStartDate", taskStartComboBox);
		addAsRow("TaskPopupTimeout", taskPopupTimeoutField);
		addAsRow(stopWorkflowExecutionCheckbox);
		addAsRow(taskPopupFromPreviousCheckbox);
		addAsRow("TaskTimeoutInterval", taskTimeoutField);
		addAsRow("TaskLockTimeoutInterval", taskLockTimeoutField);
		addAsRow("TaskSendTimeoutErrorPerEmail", taskTimeoutEmailAddress);
		addAsRow(taskTimeoutNoError);
	}

	@Override
	public void prepareComponent(TaskGeneratorModel model) {
		taskNameField.setTranslatableText(model.getTaskName());
		taskDescriptionField.setTranslatableText(model.getTaskDescription());
		// The value must be non-null because equals is called on it. The localized label keeps the
		// box non-editable, and any other value becomes editable text in the editor.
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
		taskPopupFromPreviousCheckbox.setSelected(model.assignTaskToPreviousPerson());
		taskTimeoutField.setTimeInSeconds(model.getTaskTimeout());
		taskLockTimeoutField.setTimeInSeconds(model.getTaskLockTimeout());
		taskTimeoutEmailAddress.setText(model.getTaskTimoutEmailAddress());
		taskTimeoutNoError.setSelected(model.noErrorOnTimeout());
	}

	@Override
	public void saveComponent(TaskGeneratorModel model) {
		model.setTaskName(taskNameField);
		model.setTaskDescription(taskDescriptionField);
		// Text matching the localized label removes the start date; other text is stored
		// unchanged, without parsing.
		String startDateValue = taskStartComboBox.getSelectedItemString();
		if (startDateValue.equals(getLangString("TaskStartOnGeneration"))) {
			model.removeTaskStartDate();
		}
		else {
			model.setTaskStartDate(startDateValue);
		}
		// The Integer cast relies on the spinner holding Integer values, as its int-based model
		// produces.
		model.setTaskPopupTimeout((Integer) taskPopupTimeoutField.getValue());
		model.stopWorkflowExecutionOnError(stopWorkflowExecutionCheckbox.isSelected());
		model.assignTaskToPreviousPerson(taskPopupFromPreviousCheckbox.isSelected());
		model.setTaskTimeout(taskTimeoutField.getTimeInSeconds());
		model.setTaskLockTimeout(taskLockTimeoutField.getTimeInSeconds());
		// The address is trimmed before it is stored.
		model.setTaskTimoutEmailAddress(taskTimeoutEmailAddress.getText().trim());
		model.noErrorOnTimeout(taskTimeoutNoError.isSelected());
	}

	@Override
	public String getComponentName() {
		// Constant prefix for every component name in this panel.
		return "InfoProperties";
	}

	@Override
	protected String getLangString(String i18nKey) {
		// Lookups go through TaskGeneratorClient, including the label used to detect "start on
		// generation".
		return TaskGeneratorClient.getLangString(i18nKey);
	}

	@Override
	protected String getLangString(String keyString, Object[] params) {
		return TaskGeneratorClient.getLangString(keyString, params);
	}
}
