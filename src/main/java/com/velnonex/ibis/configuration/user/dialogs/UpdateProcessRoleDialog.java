/*
 * Lets the user edit an existing process role, with the name and comment fields prefilled from the
 * constructor's values. The getters return the trimmed edits. Validation always passes, so the
 * caller must check the results.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class UpdateProcessRoleDialog extends AbstractDialog {

	private String oldProcessRoleName;
	private String oldProcessRoleComment;
	private IBISJTextField processRoleNameTF;
	private IBISJTextField processRoleCommentTF;

	public UpdateProcessRoleDialog(Component owner, String oldProcessRoleName, String oldProcessRoleComment) {
		super(owner);
		this.oldProcessRoleName = oldProcessRoleName;
		this.oldProcessRoleComment = oldProcessRoleComment;
		buildDialog();
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("RoleModificationTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	public String getProcessRoleName() {
		return processRoleNameTF.getText().trim();
	}

	public String getProcessRoleComment() {
		return processRoleCommentTF.getText().trim();
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// Focus starts on the comment field, not the name.
		return processRoleCommentTF;
	}

	@Override
	protected boolean validateDialog() {
		// Always accepts, so an empty, unchanged or duplicate name reaches the caller.
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		// Fields are prefilled with the old values at 30 columns; only the name row is placed in
		// the panel.
		processRoleNameTF = IBISComponentFactory.createTextField(oldProcessRoleName, 30).withName("ProcessRoleName");
		processRoleCommentTF = IBISComponentFactory.createTextField(oldProcessRoleComment, 30).withName("ProcessRoleComment");
		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		panel.addAsRow(new JLabel(getLangString("ProcessRole") + ":"), processRoleNameTF);
		return panel;
	}

	@Override
	public String getComponentName() {
		return "UpdateProcessRole";
	}
}
