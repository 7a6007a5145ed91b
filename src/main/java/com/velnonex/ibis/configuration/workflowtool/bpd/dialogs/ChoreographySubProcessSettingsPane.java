/*
 * Settings tab for a choreography sub-process that stacks a participants editor with no
 * participant limit above a loop settings component. Loading and saving forward the same
 * sub-process object to both parts, participants first. The pane asks to be shown inside a scroll
 * pane.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ChoreographySubProcessSettingsPane
		extends
			ModuleSpecificPane<BPMNChoreographySubProcess> {

	// ui components
	private ChoreographyParticipantsComponent choreographyParticipantsComponent;
	private LoopSettingsComponent loopSettingsComponent;

	public ChoreographySubProcessSettingsPane() {
		setBorder(AbstractDialog.INPUT_PANE_BORDER);
		setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel(new RowLayout());
		// UnlimitedParticipants lets each band hold any number of rows, unlike the choreography
		// task pane, which uses MaxTwoParticipants.
		contentPanel.add(choreographyParticipantsComponent = new ChoreographyParticipantsComponent(
				ChoreographyParticipantsComponent.Mode.UnlimitedParticipants));
		contentPanel.add(loopSettingsComponent = new LoopSettingsComponent());

		add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public boolean shouldBeAddedWithScrollPane() {
		return true;
	}

	@Override
	public String getTabNameKey() {
		return "BPDChoreographySubProcessSettings.TabName";
	}

	/**
	 * The same object is handed to both components, and each one reads the properties it edits.
	 */
	@Override
	public void setUIFieldsFrom(BPMNChoreographySubProcess moduleSpecificDataObject) {
		choreographyParticipantsComponent.setUIFieldsFrom(moduleSpecificDataObject);
		loopSettingsComponent.setUIFieldsFrom(moduleSpecificDataObject);
	}

	/**
	 * Both components write into the same object, participants first and loop settings second.
	 */
	@Override
	public void setUIFieldsTo(BPMNChoreographySubProcess moduleSpecificDataObject) {
		choreographyParticipantsComponent.setUIFieldsTo(moduleSpecificDataObject);
		loopSettingsComponent.setUIFieldsTo(moduleSpecificDataObject);
	}

}
