/*
 * Provides the first page of the XPDL import wizard: a file field limited by the XPDL filter, with
 * a user-or-group chooser below it. initializePanel builds both components. validatePanel checks
 * the chooser first and then the file path, which may be unset, missing or not a regular file.
 * savePanel writes the path and the chooser's choice into the wizard model. The next page is
 * registered as XPDLSettingsPanel, the same key the wizard uses for the settings page.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.configuration.wizards.imports.panels.ChooseUserOrUserGroupPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;

public class ImportXPDLFilePanel extends DefaultWizardBasePanel {

	private static final long serialVersionUID = 9159374347585630109L;

	/**
	 * Model key under which savePanel stores the chosen path; ImportXPDLWizard.getFileToImport
	 * reads the path back from the same key.
	 */
	public static final String PROPERTY_KEY_XPDLFILE = "xpdl_file";

	private ChooseUserOrUserGroupPanel chooseUserOrGroupPanel;
	private FileField importFileField;

	public ImportXPDLFilePanel() {
		super();
		setTitle(getTitle());
	}

	@Override
	public String getDescription() {
		return getLangString("ImportXPDLFilePanel.Description");
	}

	@Override
	public String getTitle() {
		return getLangString("ImportXPDLFilePanel.Title");
	}

	private Component createFilePanel() {
		DialogGroupPanel pnlFileSelection = new DialogGroupPanel(getLangString("Source"));
		importFileField = new FileField(getLangString("File") + ":", FileField.FILECHOOSER_TYPE_OPEN);
		importFileField.setFileFilter(new XPDLFileFilter());

		pnlFileSelection.addAsRow(importFileField);
		return pnlFileSelection;
	}

	@Override
	protected Component getFirstFocusComponent() {
		return importFileField;
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		chooseUserOrGroupPanel = new BaseChooseUserOrUserGroupPanel();
		panel.add(createFilePanel(), BorderLayout.NORTH);
		panel.add(chooseUserOrGroupPanel, BorderLayout.CENTER);
		addCentered(panel);
	}

	@Override
	protected void prepareComponents() {
		//nothing to do here
	}

	@Override
	public void savePanel() {
		// importFileField and chooseUserOrGroupPanel are created in initializePanel, so saving
		// relies on the panel having been initialized.
		getModel().setProperty(PROPERTY_KEY_XPDLFILE, importFileField.getFile());
		chooseUserOrGroupPanel.savePanel(getModel());
	}

	@Override
	protected void setNextPanel() {
		getSequenceManager().setNext("ImportXPDLFilePanel", "XPDLSettingsPanel");
	}

	@Override
	public WizardErrors validatePanel() {
		// File errors are appended to the object the chooser returns, after its own errors, and at
		// most one file error is added.
		WizardErrors errors = chooseUserOrGroupPanel.validatePanel();

		String filePath = importFileField.getFile();
		// An empty path gives the NotSet error. A path to an existing directory passes exists but
		// fails isFile, which gives NotAFile.
		if (StringUtil.isNotSet(filePath)) {
			errors.addError(getLangString("ImportXPDLFilePanel.Error.ImportFileNotSet"), importFileField);
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				errors.addError(getLangString("ImportXPDLFilePanel.Error.ImportFileNotFound"), importFileField);
			} else if (!file.isFile()) {
				errors.addError(getLangString("ImportXPDLFilePanel.Error.ImportFileNotAFile"), importFileField);
			}
		}

		return errors;
	}
}
