/*
 * Edits an activity's start and completion quantities with two integer spinners inside a titled
 * group. setUIFieldsFrom copies both values from the activity into the spinners, and setUIFieldsTo
 * reads them back as ints, so the two calls round-trip the same pair of properties.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNActivity;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class CommonActivitySettingsComponent
		extends
			DialogGroupPanel {

	// ui components
	private JSpinner startQuantitySpinner;
	private JSpinner completionQuantitySpinner;

	public CommonActivitySettingsComponent() {
		super(BasePanel.getLangString("BPD.CommonActivitySettings.Title"));

		// start quantity
		startQuantitySpinner = (JSpinner) IBISComponentFactory
				.createSpinner(
						new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1))
				.withName("StartQuantity");
		// This cast needs the spinner's editor to be a JSpinner.DefaultEditor; its text field is
		// then aligned to the left.
		final JFormattedTextField startQuantityTextField = ((JSpinner.DefaultEditor) startQuantitySpinner
				.getEditor()).getTextField();
		startQuantityTextField.setHorizontalAlignment(JFormattedTextField.LEFT);

		// completion quantity
		completionQuantitySpinner = (JSpinner) IBISComponentFactory
				.createSpinner(
						new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1))
				.withName("CompletionQuantity");
		final JFormattedTextField completionQuantityTextField = ((JSpinner.DefaultEditor) completionQuantitySpinner
				.getEditor()).getTextField();
		completionQuantityTextField.setHorizontalAlignment(JFormattedTextField.LEFT);

		addAsRow("BPD.CommonActivitySettings.StartQuantity",
				startQuantitySpinner);
		addAsRow("BPD.CommonActivitySettings.CompletionQuantity",
				completionQuantitySpinner);
	}

	public void setUIFieldsFrom(BPMNActivity moduleSpecificDataObject) {
		startQuantitySpinner.setValue(moduleSpecificDataObject.getStartQuantity());
		completionQuantitySpinner.setValue(moduleSpecificDataObject.getCompletionQuantity());
	}

	/**
	 * Casting to Number rather than Integer accepts whichever Number subtype the spinner reports,
	 * and intValue turns it into an int before it is stored.
	 */
	public void setUIFieldsTo(BPMNActivity moduleSpecificDataObject) {
		moduleSpecificDataObject.setStartQuantity(((Number) startQuantitySpinner.getValue()).intValue());
		moduleSpecificDataObject.setCompletionQuantity(((Number) completionQuantitySpinner.getValue()).intValue());
	}
}
