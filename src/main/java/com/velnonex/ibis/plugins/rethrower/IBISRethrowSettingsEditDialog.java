/*
 * Shows a dialog with a single AdditionalErrorProcessing checkbox and a hint label. The
 * constructor builds the dialog and then loads the checkbox from the given map. getThrowSettings
 * turns the checkbox state back into a new MapProperty. The read-only view dialog extends this
 * class and reuses its input pane.
 */
package com.velnonex.ibis.plugins.rethrower;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;

import javax.swing.JComponent;

public class IBISRethrowSettingsEditDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	private final I_Workflow workflow;

	
	/**
	 * Protected so that the view subclass can disable the checkbox.
	 */
	protected IBISJCheckBox additionalErrorProcessing;
	protected HintLabel errorProcessingHintLabel;
	public IBISRethrowSettingsEditDialog(final Component parent, MapProperty throwSettings, I_Workflow workflow) {
		super(parent);
		this.workflow = workflow;
		// setValuesFrom uses the checkbox, which is only created in createInputPane, so the dialog
		// has to be built before values are loaded.
		this.buildDialog();
		setValuesFrom(new IBISPropertyHandler(throwSettings));
	}

	public MapProperty getThrowSettings() {
		// A fresh handler is used, so the result holds only the keys that setValuesTo writes,
		// currently one.
		final IBISPropertyHandler ph = new IBISPropertyHandler();
		this.setValuesTo(ph);
		return ph.toMapProperty();
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("rethrow.settings.dialog.title");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return additionalErrorProcessing;
	}

	@Override
	protected boolean validateDialog() {
		// Every checkbox state is valid, so OK is never refused.
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		this.errorProcessingHintLabel = new HintLabel();
		this.errorProcessingHintLabel.setDescription(getLangString("throw.settings.dialog.throwAdditionalErrorProcessingHint"));
		this.errorProcessingHintLabel.setVisible(true);
		this.additionalErrorProcessing = IBISComponentFactory.createCheckBox(getLangString("throw.settings.dialog.throwAdditionalErrorProcessing"))
				.withName("AdditionalErrorProcessing");
		
		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		
		// The group panel has an empty title and stacks the checkbox above its hint.
		DialogGroupPanel additionalCheckboxPanel = new DialogGroupPanel("");
		additionalCheckboxPanel.addAsRow(this.additionalErrorProcessing);
		additionalCheckboxPanel.addAsRow(this.errorProcessingHintLabel);
		
		panel.addAsRow(additionalCheckboxPanel);

		return panel;
	}

	private void setValuesFrom(final IBISPropertyHandler ph) {
		// A missing property counts as true, so modules without saved settings show the box
		// checked.
		this.additionalErrorProcessing.setSelected(ph.getBoolProperty("AdditionalErrorProcessing", true));
	}

	private void setValuesTo(final IBISPropertyHandler ph) {
		ph.setProperty("AdditionalErrorProcessing", this.additionalErrorProcessing.isSelected());
	}
	
	@Override
	public String getComponentName() {
		return "EditRethrowSettings";
	}
}
