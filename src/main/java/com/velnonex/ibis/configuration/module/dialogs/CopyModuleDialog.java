/*
 * Asks for the name of a module copy, prefilled with the existing name, and checks it with
 * ModuleHelper before the dialog may close. The text field limits input as it is typed through its
 * filter, whitespace and length settings. Callers read the accepted name back, trimmed, through
 * getModuleName.
 */
package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class CopyModuleDialog extends AbstractDialog
{
	/**
	 * Read by createInputPane to prefill the name field; the constructor sets it before
	 * buildDialog runs.
	 */
	private String oldModuleName;


	private IBISJTextField moduleNameTextField;

	public CopyModuleDialog(Component parent, String oldModuleName)
	{
		super(parent);
		this.oldModuleName=oldModuleName;

		buildDialog();
	}

	@Override
	protected String getDialogTitle()
	{
		return getLangString("CopyModuleTitle");
	}

	@Override
	protected String getDialogDescription()
	{
		return getLangString("CopyModuleDescription");
	}

	public String getModuleName()
	{
		// Trimmed here, while validateDialog checks the untrimmed text.
		return moduleNameTextField.getText().trim();
	}

	@Override
	protected JComponent getFirstFocusComponent()
	{
		return moduleNameTextField;
	}

	@Override
	protected boolean validateDialog()
	{
		StringBuilder warnings = new StringBuilder();

		// ModuleHelper appends its reasons to warnings. On failure they are shown, the whole text
		// is selected so retyping replaces it, focus returns to the field, and false keeps the
		// dialog open.
		if (!ModuleHelper.validModuleName(moduleNameTextField.getText(), warnings))
		{
			IBISMessage.getInstance().showWarning(this, warnings.toString());

			moduleNameTextField.selectAll();

			requestFocus(moduleNameTextField);

			return false;
		}

		return true;
	}


	@Override
	protected JComponent createInputPane()
	{

		IBISJPanel panel= IBISComponentFactory.createPanel(new PropertyLayout()).withName("Main");
		panel.setBorder(INPUT_PANE_BORDER);

		JLabel moduleNameLabel=new JLabel(BasePanel.getLangString("ModuleName")+":");

		moduleNameTextField=IBISComponentFactory.createTextField(oldModuleName, 25).withName("ModuleName");
		moduleNameTextField.setEditable(true);
		// The pattern matches a leading dot or any run of characters other than hyphen,
		// underscore, ASCII letters, digits, dot and space. The second argument is the localized
		// message tied to that filter.
		moduleNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
		moduleNameTextField.setAllowWhitespaces(false);
		// Names are capped at 200 characters.
		moduleNameTextField.setMaxChars(200);
		// Selecting the prefilled old name lets the first keystroke replace it.
		moduleNameTextField.selectAll();

		panel.add(moduleNameLabel);
		panel.add(moduleNameTextField);

		return panel;

	}

	@Override
	public String getComponentName()
	{
		return "CopyModule";
	}
}
