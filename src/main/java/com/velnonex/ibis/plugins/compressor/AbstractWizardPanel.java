package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

public abstract class AbstractWizardPanel extends ConnectorWizardBasePanel {

	/** the content pane of this wizard panel */
	private IBISJPanel wizardContentPane;

	@Override
	protected String getLangString(String i18nKey) {
		return getResourceManager().getString(i18nKey);
	}
	
	/**
	 * @return the {@link ResourceManager} used by this wizard panel
	 */
	public abstract ResourceManager getResourceManager();

	/**
	 * adds the given group pane to the content pane, creating it on first use
	 */
	protected void addGroupPane(DialogGroupPanel pane) {
		// The content pane is created lazily. setFields, validatePanel and savePanel dereference
		// it, so addGroupPane must run at least once before any of them.
		if(wizardContentPane == null) {
			wizardContentPane = new IBISJPanel(new RowLayout());
			addScrollable(wizardContentPane);
		}
		wizardContentPane.add(pane);			
	}
	
	@Override
	protected void prepareComponents() {

	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}

	/**
	 * fills all fields
	 */
	private void setFields() {
		for(Component c : wizardContentPane.getComponents()) {
			// Only AbstractDialogGroupPanel children are loaded, validated or saved. Other
			// components are skipped.
			if(c instanceof AbstractDialogGroupPanel) {
				((AbstractDialogGroupPanel)c).loadSettings(getModel());
			}
		}
	}
	
	@Override
	public WizardErrors validatePanel() {
		// All group panes add to one shared collection, so every pane reports its errors. An empty
		// result means all panes passed.
		WizardErrors errors = new WizardErrors();
		// validate every group pane
		for(Component c : wizardContentPane.getComponents()) {
			if(c instanceof AbstractDialogGroupPanel) {
				((AbstractDialogGroupPanel)c).validateSettings(errors);
			}
		}
		return errors;
	}

	@Override
	public void savePanel() {
		// save all group panes
		for(Component c : wizardContentPane.getComponents()) {
			if(c instanceof AbstractDialogGroupPanel) {
				((AbstractDialogGroupPanel)c).saveSettings(getModel());
			}
		}
	}
	
}
