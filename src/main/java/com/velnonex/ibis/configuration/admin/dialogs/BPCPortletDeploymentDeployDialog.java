/*
 * Builds the dialog for deploying a BPC portlet archive, with a title and description from
 * language strings and the standard button row. Each constructor sets the same Swing name and then
 * calls buildDialog, which puts the title pane in the center and the buttons at the bottom. No
 * input is collected: the input pane is an empty DialogPanel, validation always passes and no
 * component is given first focus.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class BPCPortletDeploymentDeployDialog extends AbstractDialog
{
	/**
	 * Constructor. Creates a dialog to deploy a BPC portlet
	 * @param aOwnerFrame the owner frame
	 */
	public BPCPortletDeploymentDeployDialog(Frame aOwnerFrame)
	{
		super(aOwnerFrame);
		setName("Dialog:PortletDeploymentRenameArchive");
		// Both constructors call buildDialog.
		buildDialog();
	}
	
	/**
	 * @param aOwnerDialog the owner dialog
	 */
	public BPCPortletDeploymentDeployDialog(Dialog aOwnerDialog)
	{
		super(aOwnerDialog);
		setName("Dialog:PortletDeploymentRenameArchive");
		buildDialog();
	}
	
	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#buildDialog()
	 */
	@Override
	protected void buildDialog()
	{
		titlePanel = createTitlePane();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(titlePanel, BorderLayout.CENTER);
		getContentPane().add(createButtonPane(), BorderLayout.SOUTH);

		// The window's close control does nothing, so closing depends on the dialog's own actions.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setDialogTitle(getDialogTitle());
		// Called last, once the title pane has been added and the title has been set.
		showTitlePanelIfDescriptionIsSet();
	}
	

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle()
	{
		return getLangString("BpcDeployPortletDialogDeployArchiveDialogTitle");
	}

	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription()
	{
		return getLangString("BpcDeployPortletDialogDeployArchiveDialogDescription");
	}
	

	
	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent()
	{
		// Nothing is focused first because the dialog has no input fields.
		return null;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog()
	{
		// There is no input to check, so confirming always succeeds.
		return true;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane()
	{
		// Returned empty; the dialog only shows text and buttons.
		DialogPanel dialogPanel = new DialogPanel();
		return dialogPanel;
	}

	@Override
	public String getComponentName()
	{
		return "PortletDeploymentDeploy";
	}


	
}
