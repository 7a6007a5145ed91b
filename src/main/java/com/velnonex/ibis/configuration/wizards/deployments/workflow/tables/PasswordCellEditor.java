/*
 * Swing cell editor backed by a JPasswordField. It starts editing on a single click and hands the
 * typed characters back as a String.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

import javax.swing.DefaultCellEditor;
import javax.swing.JPasswordField;

/**
 * Cell editor that edits a value in a password field, so the text stays hidden while typed; the
 * edited value is the plain text.
 */
public class PasswordCellEditor extends DefaultCellEditor {

	public PasswordCellEditor(JPasswordField passwordField) {
		super(passwordField);
		setClickCountToStart(1);
	}

	@Override
	public Object getCellEditorValue() {
		// getPassword returns a char array, so it is turned into a String for the table model.
		return new String(((JPasswordField) getComponent()).getPassword());
	}
}
