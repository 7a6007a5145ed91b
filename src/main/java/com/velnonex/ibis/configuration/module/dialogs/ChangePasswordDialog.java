/*
 * Collects a new password typed twice and lets the dialog accept only when both entries match.
 * Callers read the result as a char array through getPassword.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ChangePasswordDialog extends AbstractDialog
{

	/**
	 * Both fields are created in createInputPane, so they stay null until the input pane has been
	 * built.
	 */
	private IBISJPasswordField passwordField;
	private IBISJPasswordField confirmPasswordField;

	public ChangePasswordDialog(Component owner )
	{
		super(owner);

		buildDialog();
	}

	@Override
	protected String getDialogTitle()
	{
		return getLangString("module.ChangePasswordTitle");
	}

	@Override
	protected String getDialogDescription()
	{
		return null;
	}

	/**
	 * Returns only the first field's contents; the confirmation field is used just for validation.
	 */
	public char[] getPassword()
	{
		return passwordField.getPassword();
	}

	@Override
	protected JComponent getFirstFocusComponent()
	{
		return passwordField;
	}

	@Override
	protected boolean validateDialog()
	{
		// Arrays.equals compares the length and every character. Two empty fields therefore match
		// and pass, while "abc" against "abd" fails.
		char[] pw1 = passwordField.getPassword();
		char[] pw2 = confirmPasswordField.getPassword();

		if (!Arrays.equals(pw1, pw2))
		{
			// On a mismatch, the value returned by showError, anchored at the first field, becomes
			// the validation result.
			return showError(passwordField, "module.DifferentPasswordError");
		}

		return true;
	}


	@Override
	protected JComponent createInputPane()
	{

		IBISJPanel panel= IBISComponentFactory.createPanel(new PropertyLayout()).withName("Main");
		panel.setBorder(INPUT_PANE_BORDER);

		JLabel passwordLabel=new JLabel(getLangString("module.NewPassword"));
		panel.add(passwordLabel);

		passwordField=IBISComponentFactory.createPasswordField(20).withName("Password");
		panel.add(passwordField);

		JLabel confirmPasswordLabel=new JLabel(getLangString("module.ConfirmNewPassword"));
		panel.add(confirmPasswordLabel);

		confirmPasswordField=IBISComponentFactory.createPasswordField(20).withName("ConfirmPassword");
		panel.add(confirmPasswordField);

		return panel;
	}

	@Override
	public String getComponentName()
	{
		return "ChangePassword";
	}

}
