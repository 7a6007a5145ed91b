/*
 * Dialog that shows a ToolsetProfilePanel filling the centre of a bordered pane, restores its size
 * and position from ToolsetProfileOptions.Bounds, and on validation saves the panel and refreshes
 * the shared user role panel.
 */
package com.velnonex.ibis.configuration.profiles.toolset.dialogs;

import com.velnonex.ibis.configuration.profiles.toolset.ToolsetProfilePanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.ToolsetProfileOptions;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ToolsetProfilesDialog
	extends AbstractDialog {

	//components
	private ToolsetProfilePanel toolsetProfilePanel;

	/**
	 * Constructor.
	 * 
	 * @param parent Parent component
	 */
	public ToolsetProfilesDialog(Component parent) {
		super(parent);
		buildDialog();
		prepareComponents();
	}

	@Override
	protected JComponent createInputPane() {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(INPUT_PANE_BORDER);

		// Kept in a field so validateDialog can save this same panel later; until createInputPane
		// has run the field is null.
		this.toolsetProfilePanel = new ToolsetProfilePanel();
		p.add(toolsetProfilePanel, BorderLayout.CENTER);

		return p;
	}

	@Override
	protected String getDialogDescription() {
		return "";
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("ToolsetProfilesDialog.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// null names no component to receive first focus.
		return null;
	}

	private void prepareComponents() {
		//bounds
		this.setPersistableDialogBounds(ToolsetProfileOptions.Bounds);
	}

	@Override
	protected boolean validateDialog() {
		this.toolsetProfilePanel.savePanel();
		// The user role panel may not exist, so it is refreshed only when present.
		if (BasePanel.getUserRolePanel() != null) {
			BasePanel.getUserRolePanel().refresh();
		}

		// Always true, so validation never rejects the dialog's input.
		return true;
	}
}
