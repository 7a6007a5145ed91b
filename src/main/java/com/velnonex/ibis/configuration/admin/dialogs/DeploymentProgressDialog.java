/*
 * Shows a dialog with a label and a horizontal progress bar that runs from 0 to 100, which callers
 * advance through getProgressBar. The constructor builds the dialog and then hides the OK and
 * Cancel buttons. doCancelAction is empty, so closing the dialog is left to the code that opened
 * it. Validation always passes, and closing first calls the empty persistSettings hook.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJProgressBar;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DeploymentProgressDialog extends AbstractDialog
{
	private IBISJProgressBar theProgressBar;
	
	/**
	 * 
	 * Constructor
	 * @param aOwner the owner frame
	 */
	public DeploymentProgressDialog(Frame aOwner)
	{
		super(aOwner);
		buildDialog();		
        // Hidden after buildDialog has laid out the dialog.
        okButton.setVisible(false);
        cancelButton.setVisible(false);	
	}
	
	/**
	 * 
	 * @return title
	 */
	@Override
	public String getDialogTitle()
	{
		return getLangString("ProgressPleaseWait");
	}
	
	/**
	 * 
	 * @return short description
	 */
	@Override
	public String getDialogDescription()
	{
		return getLangString("Repository.Deploy.Progress.Message");
	}
	

	@Override
	public JComponent createInputPane()
	{
		// The range of 0 to 100 lets callers set progress as a percentage.
		theProgressBar = IBISComponentFactory.createHorizontalProgressBar(0, 100).withName("Deployment");
		final JPanel theComp = new JPanel(new PropertyLayout(10, 10));
		theComp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final  JLabel theLabel = new JLabel(getLangString("DeployPortletDialogProgressLabelProgress"));
		theComp.add(theLabel);
		theComp.add(theProgressBar);
		return theComp;
	}
	
	/**
	 * Close dialog
	 */
	@Override
	public void closeDialog()
	{
		// Settings are persisted before the superclass closes the dialog.
		persistSettings();
		super.closeDialog();
	}
	
    public void persistSettings()
    {
    	
    }
	
	@Override
	protected JComponent getFirstFocusComponent()
	{
		final JPanel firstFocus = new JPanel(new BorderLayout());		
		firstFocus.add(new JLabel("FirstFocusLabel2"), BorderLayout.NORTH);
		firstFocus.add(new JLabel("FirstFocusLabel3"), BorderLayout.CENTER);
		return firstFocus;
	}

	/**
	 * Cancel requests are ignored.
	 */
	@Override
	protected void doCancelAction()
	{
		// do nothing
	}
	
	/**
	 * @return valid
	 */
	@Override
	protected boolean validateDialog()
	{
		return true;
	}
	
	/**
	 * 
	 * @return Progress bar
	 */
	public IBISJProgressBar getProgressBar() {
		// Returns null until createInputPane has run.
		return this.theProgressBar;
	}

	@Override
	public String getComponentName()
	{
		return "DeploymentProgress";
	}
	
	

}
