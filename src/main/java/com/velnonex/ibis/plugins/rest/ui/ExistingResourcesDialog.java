package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog to present all existing REST Connector resources without
 * allowing CRUD operations on the resources.
 */
public class ExistingResourcesDialog extends AbstractDialog {
	
	private static final long serialVersionUID = 1L;
	
	private ExistingResourcesTable existingResourcesTable;

    /**
     * Creates a new Dialog window
     * 
     * @param parent
     *            the parent component
     */
	public ExistingResourcesDialog(Component parent) {
		// The table and its data are loaded during buildDialog, so the list reflects the modules
		// present when the dialog opens.
		super(parent);
		buildDialog();
	}

	@Override
	protected String getDialogTitle() {
		return RESTConnectorClient.getLangString("ExistingResourcesDialog.Title");
	}

	@Override
	protected String getDialogDescription() {
		return RESTConnectorClient.getLangString("ExistingResourcesDialog.Description");
	}

	@Override
	protected JComponent createInputPane() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(INPUT_PANE_BORDER);

		existingResourcesTable = new ExistingResourcesTable();
		TableSorter.applyTo(existingResourcesTable);
		TableDecorator tableDecorator = new TableDecorator(existingResourcesTable, 15);
		tableDecorator.hideToolBar(true);
		// Disabled so the resources can be viewed but not changed.
		tableDecorator.setDecoratedComponentEnabled(false);
		mainPanel.add(tableDecorator, BorderLayout.CENTER);
		return mainPanel;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return existingResourcesTable;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

    /**
     *  We use the button label 'Ok' here since its the only button.
     * 
     */
    @Override
	protected String getCancelButtonLabelKey() {
    	return "Ok";
	}

    /**
     * We use the button label 'Ok' here since its the only button.
     * 
     */
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}
    
	/**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getCancelButtonImageIconName()
     */
	@Override
	protected String getCancelButtonImageIconName() {
		// Uses the submit icon so the only button looks like confirmation rather than
		// cancellation.
		return "16x16/colored/submit_16.png";
	}
	
	/**
     * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createButtonPane()
     */
	@Override
	protected JComponent createButtonPane() {
		//we only have a cancel action to dismiss the dialog since
		//this is just a 'view-only' dialog and not a 'editable' one.
		cancelAction = new CancelAction();
		// The component name stays "Cancel" even though the label reads Ok.
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}

    @Override
    public String getComponentName() { return "ExistingResources"; }
    
}
