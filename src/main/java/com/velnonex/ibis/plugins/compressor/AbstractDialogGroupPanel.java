/*
 * Base for titled form groups that translate their title and row labels through a ResourceManager
 * supplied by a subclass, and that load, validate and save their own settings. The constructor
 * calls the abstract getResourceManager while the object is still being built, so an
 * implementation must not rely on its own instance fields. AbstractWizardPanel calls the three
 * settings methods on each such group it holds.
 */
package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

import javax.swing.JLabel;

public abstract class AbstractDialogGroupPanel extends DialogGroupPanel {

	public AbstractDialogGroupPanel(String title) {
		super("");
		setTitle(getLangString(title));
	}

	@Override
	public String getLangString(String i18nKey) {
		return getResourceManager().getString(i18nKey);
	}
	
	public abstract ResourceManager getResourceManager();
	
	@Override
	public void addAsRow(String i18nKey, Component rightComponent) {
		super.addAsRow(new JLabel(getLangString(i18nKey)), rightComponent);
	}
	
	@Override
	public void addAsRow(String i18nKey, DlgCell... dlgCellEntries) {
		super.addAsRow(new JLabel(getLangString(i18nKey)), dlgCellEntries);
	}
	
	public abstract void loadSettings(ModulePropertyHandler propertyHandler);
	
	public abstract void validateSettings(WizardErrors errors);
	
	public abstract void saveSettings(ModulePropertyHandler propertyHandler);
	
}
