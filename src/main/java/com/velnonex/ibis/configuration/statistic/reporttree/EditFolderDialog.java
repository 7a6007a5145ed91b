/*
 * Dialog that lets the user pick portal process roles for a folder and choose whether they apply
 * recursively. The constructor fills the roles panel with all available roles, preselects the
 * folder's current ones and then builds the dialog. After it closes, a caller reads
 * getSelectedPortalProcessRoles and isSetRecursive. Validation always accepts, so any selection is
 * returned, including an empty one.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PortalProcessRolesPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EditFolderDialog extends AbstractDialog
{

	private final PortalProcessRolesPanel portalProcessRolesPanel;

	private final IBISJCheckBox recursiveCheckbox;

	public EditFolderDialog(Component parent, List<String> portalProcessRoles, List<String> folderPortalProcessRoles)
	{
		super(parent);
		this.portalProcessRolesPanel = new PortalProcessRolesPanel(portalProcessRoles);
		// Preselection happens before buildDialog, so the panel already shows the folder's roles
		// when the dialog is laid out.
		this.portalProcessRolesPanel.setSelectedPortalProcessRoles(folderPortalProcessRoles);
		this.recursiveCheckbox = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ChartDlgSetPortalProcessRolesRecursive")).withName("Recursive");
		// Recursive is on by default, so a caller that reads isSetRecursive without the user
		// touching the box gets true.
		this.recursiveCheckbox.setSelected(true);
		// Kept last so that both final fields exist before the dialog is built.
		buildDialog();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle()
	{
		return getLangString("AssignProcessRoles.dialog.title");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription()
	{
		return getLangString("AssignProcessRoles.dialog.description");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent()
	{
		return this.portalProcessRolesPanel;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane()
	{
		// BorderLayout gives the roles panel the center, where it takes the spare space, and puts
		// the checkbox in a strip below it.
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(this.portalProcessRolesPanel, BorderLayout.CENTER);
		panel.add(this.recursiveCheckbox, BorderLayout.SOUTH);
		return panel;
	}

	public ArrayList<String> getSelectedPortalProcessRoles()
	{
		return this.portalProcessRolesPanel.getSelectedPortalProcessRoles();
	}

	public boolean isSetRecursive()
	{
		return this.recursiveCheckbox.isSelected();
	}

	@Override
	public String getComponentName()
	{
		return "EditFolder";
	}

}
