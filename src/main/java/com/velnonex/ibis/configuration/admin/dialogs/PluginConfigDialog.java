/*
 * Shows the plug-in configuration panel in an info dialog whose window bounds are stored under
 * PluginConfigOptions.Bounds. validateDialog saves the panel and always succeeds. closeDialog
 * closes the dialog first and then asks the panel whether plug-in data changed. If it did,
 * observers are notified synchronously with "TOOLSET_RESTART".
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.admin.PluginConfigPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractInfoDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.PluginConfigOptions;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This dialog can be used to configured plug-ins and display information about
 * them.
 */
public class PluginConfigDialog extends AbstractInfoDialog
{
	private PluginConfigPanel pluginConfigPanel;

	/**
	 * 
	 * @param parent the parent component
	 */
	public PluginConfigDialog(Component parent)
	{
		super(parent);
		buildDialog();
		// pluginConfigPanel is created in createInputPane, and validateDialog and
		// pluginDataChanged both use it, so the input pane must be built before either of them
		// runs.
		prepareComponents();
	}

	@Override
	protected void closeDialog()
	{
		super.closeDialog();
		// The restart notice is sent only after the dialog has closed, and only when the panel
		// reports changes.
		if(pluginDataChanged())
			ObservationManager.notifySync("TOOLSET_RESTART");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane()
	{
		JPanel inputPanel = new JPanel(new BorderLayout());
		inputPanel.setBorder(INPUT_PANE_BORDER);
		pluginConfigPanel = new PluginConfigPanel();
		inputPanel.add(pluginConfigPanel, BorderLayout.CENTER);
		return inputPanel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription
	 * ()
	 */
	@Override
	protected String getDialogDescription()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle()
	{
		return getLangString("PluginManagerDialog.Title");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent
	 * ()
	 */
	@Override
	protected JComponent getFirstFocusComponent()
	{
		return null;
	}

	private void prepareComponents()
	{
		// The window's size and position are saved and restored under this option key.
		setPersistableDialogBounds(PluginConfigOptions.Bounds);
	}

	@Override
	protected boolean validateDialog()
	{
		// Saving happens whenever validation runs; the result is always true, so a save never
		// blocks the dialog.
		pluginConfigPanel.savePanel();
		return true;
	}
	
	public boolean pluginDataChanged()
	{
		// Delegates to the panel, so this gives the panel's own answer.
		return pluginConfigPanel.pluginDataChanged();
	}

}
