/*
 * Modal dialog that wraps a CORSSettingsPanel and gives it a title, a description and OK handling.
 * The panel field is assigned only in createInputPane, so getModel, setModel, setViewMode and
 * validation rely on that having run while the dialog was built. On OK the panel's fields are
 * written into its model before the base class completes the action.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;

public class CORSSettingsDialog extends AbstractDialog {

	private CORSSettingsPanel corsSettingsPanel;
	
	public CORSSettingsDialog(Component parentComponent) {
		super(parentComponent);
		init();
	}
	
	private void init() {
		buildDialog();
		setSize(650, 600);
	}
	
	@Override
	protected String getDialogTitle() {
		return RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSettingsDialogTitle");
	}

	@Override
	protected String getDialogDescription() {
		return RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel.CORSettingsDialogDesc");
	}

	/**
	 * Focus goes to the panel as a whole rather than to one of its fields.
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return corsSettingsPanel;
	}

	@Override
	protected boolean validateDialog() {
		// The panel's check always returns true, so this never blocks OK.
		return corsSettingsPanel.validateDialog();
	}

	@Override
	protected JComponent createInputPane() {
		corsSettingsPanel = new CORSSettingsPanel();
        IBISJPanel panel = new IBISJPanel(new BorderLayout(5, 5));
        panel.setBorder(INPUT_PANE_BORDER);
        panel.add(corsSettingsPanel, BorderLayout.CENTER);
        return panel;
	}
	
	public CORSSettingsModel getModel() {
		return corsSettingsPanel.getModel();
	}
	
	public void setModel(CORSSettingsModel model) {
		corsSettingsPanel.setModel(model);
	}

	/**
	 * Only disables the fields; passing false does not re-enable fields that an earlier call
	 * disabled.
	 */
	public void setViewMode(boolean viewMode) {
		if (viewMode) {
			ComponentUtils.setEnableComponents(corsSettingsPanel, false);
		}
	}
	
	@Override
    protected void doOkAction() {
		// Saving first means getModel after OK returns a model built from the fields as they were
		// when OK was pressed.
		corsSettingsPanel.savePanel();
        super.doOkAction();
    }
}
