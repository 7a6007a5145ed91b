package com.velnonex.ibis.plugins.edi.id.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.options.ApplicationProfileOptions;
import com.velnonex.ibis.plugins.edi.id.EDIIDPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EDIIDDialog extends AbstractDialog{
	
	private EDIIDPanel ediIdPanel;

	public EDIIDDialog(Component comp) {
		super(comp);
		this.buildDialog();
		// Bounds are applied only after buildDialog has run.
		this.prepareComponents();
	}

	/**
	 * Returns whether the user has the right to add edi ids to categories
	 * 
	 * @return a boolean value paramount to whether the user
	 * has the necessary rights to use an EDI adapter
	 */
	public static boolean canAdd() {
		// Adding is allowed when the user may use either of the two EDI adapter plugins; one is
		// enough.
		return CurrentUser.canUsePlugin("EDI-XML Adapter")||
		CurrentUser.canUsePlugin("XML-EDI Adapter");
	}

	/**
	 * Creates the input pane
	 * @return created input pane
	 */
	@Override
	protected JComponent createInputPane() {
	    JPanel tmp = new JPanel(new BorderLayout());
	    tmp.setBorder(INPUT_PANE_BORDER);
		ediIdPanel = new EDIIDPanel();
		tmp.add(ediIdPanel,BorderLayout.CENTER);
		return tmp;
	}

	@Override
	protected String getDialogDescription() {
		return "";
	}

	@Override
	protected String getDialogTitle() {
		return this.getLangString("OpenEDIIdEditor");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	/**
	 * Sets the Dialog Bounds
	 */
	private void prepareComponents() {
		setPersistableDialogBounds(ApplicationProfileOptions.Bounds);
	}

	// Calls savePanel of ediIdPanel
	@Override
	protected boolean validateDialog() {
		// The dialog validates only if the panel saves successfully. ediIdPanel is assigned in
		// createInputPane, so that must run before validation.
		return ediIdPanel.savePanel();
	}
	
	

}
