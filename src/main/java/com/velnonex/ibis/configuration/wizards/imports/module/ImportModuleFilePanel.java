/*
 * Builds the single wizard page for a module import, with a zip file chooser above the module
 * chooser panel. Validation checks the file field first and then hands the chosen file to the
 * chooser. Saving stores the file in the wizard model before the chooser adds its own settings to
 * the same model. initializePanel must run before validatePanel or savePanel, since it creates
 * both fields they use.
 */
package com.velnonex.ibis.configuration.wizards.imports.module;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.imports.panels.ChooseUserOrUserGroupPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Wizard panel to choose one file to import to the server.
 *
 */
public class ImportModuleFilePanel extends DefaultWizardBasePanel {

	/**
	 * Model key under which savePanel stores the chosen file; ImportModuleWizard reads it back to
	 * find the file to report on.
	 */
	public static final String PROPERTY_KEY_SELECTED_MODULE = "property_selected_module";
	private FileField importFileField;
	private ChooseUserOrUserGroupPanel chooseUserOrGroupPanel;

	public ImportModuleFilePanel(String title) {
		setTitle(title);
	}

	/**
	 * Creates the upper panel with the file chooser
	 */
	private Component createFilePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ImportModuleFilePanel.Panel.ModuleFile"));
		importFileField = new FileField(getLangString("File") + ":", FileField.FILECHOOSER_TYPE_OPEN);
		// Restricts the chooser to zip archives, the format the chooser panel later classifies.
		importFileField.setFileFilter(new ZipFileFilter());
		panel.addAsRow(importFileField);
		return panel;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#getDescription()
	 */
	@Override
	public String getDescription() {
		return getLangString("ImportModuleFilePanel.Description");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#initializePanel()
	 */
	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout(5,5));
		chooseUserOrGroupPanel = new ImportModuleChooserUserOrGroupPanel();
		panel.add(createFilePanel(), BorderLayout.NORTH);
		panel.add(chooseUserOrGroupPanel, BorderLayout.CENTER);
		addCentered(panel);
	}

	@Override
	protected void prepareComponents() {
		// ignore
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#savePanel()
	 */
	@Override
	public void savePanel() {
		getModel().setProperty(PROPERTY_KEY_SELECTED_MODULE, importFileField.getFile());
		chooseUserOrGroupPanel.savePanel(getModel() );
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#validatePanel()
	 */
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = importFileField.validateFileFieldWizardErrors();
		if (errors != null && errors.existErrors()) {
			return errors;
		}
		// The chooser needs the file before its own validation, because that validation opens the
		// zip to find its type.
		chooseUserOrGroupPanel.setImportFile(importFileField.getFile());
		return chooseUserOrGroupPanel.validatePanel();
	}

}
