/*
 * Dialog group that holds one implementation pane per task type, all added up front.
 * setUIFieldsFrom shows only the panes matching the task's type, loads the first visible one and
 * lays out the enclosing TaskSettingsPane again. setUIFieldsTo saves through the first visible
 * pane. Visibility is the only link between the two calls, so setUIFieldsFrom must come first. For
 * a task type with no pane, all panes stay hidden and nothing is read or written.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;

/**
 * How a task is carried out, with the pane that fits its type: user tasks by a task module,
 * script tasks by a start module of a technical workflow, send, receive and service tasks by a
 * web service or REST resource, business rule tasks by a BPM rule. Only the pane of the task's
 * type is shown and written back.
 */
public class ImplementationTaskSettingsComponent extends DialogGroupPanel {

	private static final long serialVersionUID = 1L;

	private final TaskSettingsPane taskSettingsPane;

	private final SelectUserTaskImplementationPane userTaskPane = new SelectUserTaskImplementationPane();

	private final SelectStartModuleInWorkflowPane scriptTaskPane = new SelectStartModuleInWorkflowPane();

	private final SendReceiveServiceTaskImplContainerPane serviceTaskPane = new SendReceiveServiceTaskImplContainerPane();

	private final SelectBpmRuleImplementationPane bpmRuleTaskPane = new SelectBpmRuleImplementationPane();

	/**
	 * @param taskSettingsPane the pane holding this component; it is laid out anew when another
	 *        implementation pane is shown
	 */
	public ImplementationTaskSettingsComponent(TaskSettingsPane taskSettingsPane) {
		super(BasePanel.getLangString("BPD.ImplementationTaskSettings.Title"));
		this.taskSettingsPane = taskSettingsPane;
		addAsRow(userTaskPane);
		addAsRow(scriptTaskPane);
		addAsRow(serviceTaskPane);
		addAsRow(bpmRuleTaskPane);
	}

	public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
		// Each pane's visibility is set on every call, so a pane shown for a previous task is
		// hidden again.
		userTaskPane.setVisible(moduleSpecificDataObject.isTaskType(BPMNTaskType.User));
		scriptTaskPane.setVisible(moduleSpecificDataObject.isTaskType(BPMNTaskType.Script));
		serviceTaskPane.setVisible(moduleSpecificDataObject.isOfTaskType(BPMNTaskType.Send, BPMNTaskType.Receive, BPMNTaskType.Service));
		bpmRuleTaskPane.setVisible(moduleSpecificDataObject.isTaskType(BPMNTaskType.BpmRule));
		// Only one pane is loaded: the first visible one, in the order the panes were added.
		if (userTaskPane.isVisible()) {
			userTaskPane.setUIFieldsFrom(moduleSpecificDataObject);
		} else if (scriptTaskPane.isVisible()) {
			scriptTaskPane.setUIFieldsFrom(moduleSpecificDataObject);
		} else if (serviceTaskPane.isVisible()) {
			serviceTaskPane.setUIFieldsFrom(moduleSpecificDataObject);
		} else if (bpmRuleTaskPane.isVisible()) {
			bpmRuleTaskPane.setUIFieldsFrom(moduleSpecificDataObject);
		}
		// The holding pane, not this group, is revalidated, so the whole settings layout adapts to
		// the pane that is now shown.
		taskSettingsPane.revalidate();
	}

	public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
		// Saves through the same pane that setUIFieldsFrom chose. If no pane is visible, the task
		// is left unchanged.
		if (userTaskPane.isVisible()) {
			userTaskPane.setUIFieldsTo(moduleSpecificDataObject);
		} else if (scriptTaskPane.isVisible()) {
			scriptTaskPane.setUIFieldsTo(moduleSpecificDataObject);
		} else if (serviceTaskPane.isVisible()) {
			serviceTaskPane.setUIFieldsTo(moduleSpecificDataObject);
		} else if (bpmRuleTaskPane.isVisible()) {
			bpmRuleTaskPane.setUIFieldsTo(moduleSpecificDataObject);
		}
	}
}
