/*
 * Dialog group with two check boxes for a BPMNTask: the global-task flag and the instantiate flag.
 * setUIFieldsFrom decides from the task which boxes are visible and fills them. setUIFieldsTo
 * writes back only the visible ones, so it must run after setUIFieldsFrom for the same task.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;

/**
 * Further settings of a task: whether it is a global task (one that call activities of other
 * diagrams may link) and, for receive tasks, whether receiving the message starts the process.
 */
public class AdditionalTaskSettingsComponent extends DialogGroupPanel {

	private static final long serialVersionUID = 1L;

	private final IBISJCheckBox globalTaskCheckBox = IBISComponentFactory
		.createCheckBox(BasePanel.getLangString("BPD.AdditionalTaskSettings.GlobalTask")).withName("GlobalTask");

	private final IBISJCheckBox instantiateCheckBox = IBISComponentFactory
		.createCheckBox(BasePanel.getLangString("BPD.AdditionalTaskSettings.Instantiate")).withName("Instantiate");

	public AdditionalTaskSettingsComponent() {
		super(BasePanel.getLangString("BPD.AdditionalTaskSettings.Title"));
		addAsRow(globalTaskCheckBox);
		addAsRow(instantiateCheckBox);
	}

	public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
		// The global-task box is hidden when the task cannot serve as a global task. This also
		// keeps setUIFieldsTo from touching that flag.
		globalTaskCheckBox.setVisible(moduleSpecificDataObject.canBeUsedAsGlobalTask());
		globalTaskCheckBox.setSelected(moduleSpecificDataObject.isGlobalTask());
		// Only a receive task can start a process by its message.
		instantiateCheckBox.setVisible(moduleSpecificDataObject.isTaskType(BPMNTaskType.Receive));
		instantiateCheckBox.setSelected(moduleSpecificDataObject.isInstantiate());
	}

	public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
		// A hidden box is skipped, so the task's flag keeps its own value instead of taking the
		// box's stale state.
		if (globalTaskCheckBox.isVisible()) {
			moduleSpecificDataObject.setGlobalTask(globalTaskCheckBox.isSelected());
		}
		if (instantiateCheckBox.isVisible()) {
			moduleSpecificDataObject.setInstantiate(instantiateCheckBox.isSelected());
		}
	}
}
