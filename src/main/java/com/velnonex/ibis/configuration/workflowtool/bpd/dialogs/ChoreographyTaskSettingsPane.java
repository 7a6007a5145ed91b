/*
 * Settings tab for a choreography task that stacks a participants editor limited to one
 * participant per band above a loop settings component. Loading and saving forward the same task
 * object to both parts, participants first, and the pane asks to be shown inside a scroll pane.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ChoreographyTaskSettingsPane
		extends
			ModuleSpecificPane<BPMNChoreographyTask> {

	// ui components
	private ChoreographyParticipantsComponent choreographyParticipantsComponent;
	private LoopSettingsComponent loopSettingsComponent;

	public ChoreographyTaskSettingsPane() {
		setBorder(AbstractDialog.INPUT_PANE_BORDER);
		setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel(new RowLayout());
		// MaxTwoParticipants makes the append action refuse a second row in either band, so a task
		// has at most two participants.
		contentPanel.add(choreographyParticipantsComponent = new ChoreographyParticipantsComponent(
				ChoreographyParticipantsComponent.Mode.MaxTwoParticipants));
		contentPanel.add(loopSettingsComponent = new LoopSettingsComponent());

		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public boolean shouldBeAddedWithScrollPane() {
		return true;
	}

	@Override
	public String getTabNameKey() {
		return "BPDChoreographyTaskSettings.TabName";
	}

	/**
	 * The same task object is handed to both components, and each one reads the properties it
	 * edits.
	 */
	@Override
	public void setUIFieldsFrom(BPMNChoreographyTask moduleSpecificDataObject) {
		choreographyParticipantsComponent.setUIFieldsFrom(moduleSpecificDataObject);
		loopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	}

	/**
	 * Both components write into the same task object, participants first and loop settings
	 * second.
	 */
	@Override
	public void setUIFieldsTo(BPMNChoreographyTask moduleSpecificDataObject) {
		choreographyParticipantsComponent.setUIFieldsTo(moduleSpecificDataObject);
		loopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}

}
