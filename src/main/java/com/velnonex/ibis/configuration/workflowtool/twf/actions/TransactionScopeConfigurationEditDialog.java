/*
 * A dialog that edits transaction scope settings through a single TransactionScopeSettingsPane,
 * reading from and writing to the IBISPropertyHandler given to the constructor. The constructor
 * builds the dialog and then loads the handler's values into the pane. validateDialog writes the
 * pane's fields back into the same handler and never rejects, so a caller reads the result from
 * getPropertyHandler once the dialog closes.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PlexerBaseDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TransactionScopeConfigurationEditDialog extends PlexerBaseDialog {

	private static IBISTracer Tracer = IBISTracer.getTracer(TransactionScopeConfigurationEditDialog.class);

	/**
	 * Protected so the view subclass can disable its components; it is assigned only in
	 * createInputPane.
	 */
	protected TransactionScopeSettingsPane transactionScopeSettingsPane;

	/**
	 * Constructor
	 * 
	 * @param drawSurface the draw surface
	 * @param drawElement the draw element (transaction scope)
	 * @param propertyHandler the properties for the transaction scope
	 */
	public TransactionScopeConfigurationEditDialog(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler) {
		super(drawSurface, drawElement, propertyHandler);
		// The order matters: loadProperties uses the pane that createInputPane assigns, so the
		// dialog has to be built first.
		buildDialog();
		loadProperties();
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("TransactionScope.Settings.dialog.edit.title");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("TransactionScope.Settings.dialog.edit.description");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		// Validation always passes; its only job is to copy the UI values into the handler when
		// the dialog is accepted.
		saveProperties();
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		transactionScopeSettingsPane = new TransactionScopeSettingsPane();
		JPanel panel = new JPanel(new RowLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(transactionScopeSettingsPane);
		return panel;
	}

	private void loadProperties() {
		Tracer.debug("loadProperties()");
		// Fills the fields from a map view of the handler; keys that are missing fall back to the
		// pane's defaults.
		transactionScopeSettingsPane.setUIFieldsFrom(propertyHandler);
	}

	private void saveProperties() {
		Tracer.debug("saveProperties()");
		transactionScopeSettingsPane.setUIFieldsTo(propertyHandler);
	}

	@Override
	public String getComponentName() {
		return "EditTransactionScopeConfiguration";
	}
}
