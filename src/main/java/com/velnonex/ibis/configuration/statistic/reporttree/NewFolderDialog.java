/*
 * Dialog that asks for a new folder name and refuses blank names and names already in the list
 * given at construction. The text field is created in createInputPane rather than in the
 * constructor, so getFolderName, getFirstFocusComponent and validateDialog work only once the
 * input pane exists.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.Frame;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class NewFolderDialog extends AbstractDialog
{

	private IBISJTextField	myFolderNameTextField;

	private List<String>	myFolderNames;

	public NewFolderDialog(Frame owner, List<String> folderNames)
	{
		super(owner);
		// The list is kept by reference and read again on each validation.
		this.myFolderNames = folderNames;
		buildDialog();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle()
	{
		return getLangString("ChartNewChartFolderTitle");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription()
	{
		return getLangString("ChartNewChartFolderDescription");
	}

	public String getFolderName()
	{
		// Leading and trailing whitespace is dropped, so "  Sales " is returned as "Sales".
		return myFolderNameTextField.getText().trim();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent()
	{
		return myFolderNameTextField;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog()
	{
		// A name made only of spaces trims to empty and is rejected here.
		if("".equals(getFolderName()))
			return this.showError(myFolderNameTextField, "ChartMissingNewChartFolderName");

		// The check uses the trimmed name and is case-sensitive: with "Sales" in the list, "Sales
		// " is refused but "sales" is accepted.
		if(this.myFolderNames.contains(this.getFolderName()))
			return this.showError(myFolderNameTextField, "ChartChartFolderAlreadyInUse");

		return true;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane()
	{
		JPanel panel = new JPanel(new PropertyLayout());
		panel.setBorder(INPUT_PANE_BORDER);

		JLabel labelRole = new JLabel(getLangString("ChartNameChartFolder"));
		// The field is assigned only here, so it stays null until the input pane is built.
		myFolderNameTextField = IBISComponentFactory.createTextField(30).withName("ChartName");
		myFolderNameTextField.setAllowWhitespaces(true);
		panel.add(labelRole);
		panel.add(myFolderNameTextField);

		return panel;
	}

	@Override
	public String getComponentName()
	{
		return "NewFolder";
	}
}
