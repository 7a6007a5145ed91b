/*
 * Opens an 810 by 810 dialog that hosts a ProcessRolesPanel. The OK button is hidden, and the
 * cancel button uses the Close label key, so closing is the dialog's only action. The description
 * switches between a view-and-edit text and a view-only text, depending on
 * ProcessRolesTree.canActionBePerformed.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.user.ProcessRolesPanel;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JComponent;

public class ProcessRolesDialog extends AbstractDialog
{

	public ProcessRolesDialog(Frame  parent) 
	{
		super(parent);
		buildDialog();
		okButton.setVisible(false);
		setPreferredSize(new Dimension(810,810));
	}


	public String getDialogTitle()
	{
		return getLangString("ProcessRoles");
	}


	public String getDialogDescription() 
	{
		// Checked on every call, so the description follows the permission at the moment it is
		// requested.
		if(ProcessRolesTree.canActionBePerformed())
		{
			return getLangString("ProcessRolesViewPlusEdit");
		}
		else
		{
			return getLangString("ProcessRolesDescViewModeOnly");
		}
	}


	protected JComponent getFirstFocusComponent() 
	{
		return null;
	}


	protected boolean validateDialog() 
	{
		return false;
	}


	protected String getCancelButtonLabelKey() 
	{
		return "Close";
	}


	protected JComponent createInputPane() 
	{
		ProcessRolesPanel processRolesPanel = new ProcessRolesPanel();
		processRolesPanel.setVisible(true);
		return processRolesPanel;
	}
}
