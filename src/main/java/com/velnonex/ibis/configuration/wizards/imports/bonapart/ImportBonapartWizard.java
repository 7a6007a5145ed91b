/*
 * Runs the Bonapart import as a one-page wizard, and finishing hands the chosen file to the base
 * class's server import. getAffectedReportFile turns the stored path into a File; an unset path
 * gives an empty one. getFileType packs that file, the current client UID, the user or group and
 * the validate flag into BonapartFileType's delimited form.
 */
package com.velnonex.ibis.configuration.wizards.imports.bonapart;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard;
import com.velnonex.ibis.server.data.ClientUID;

import java.io.File;

/**
 * Wizard which handles the import of a bonapart configuration file
 */
public class ImportBonapartWizard extends AbstractImportServerWizard {

	public static final String CHOOSE_BONAPART_FILE_PANEL = "ImportBonapartFilePanel";
	
	/**
	 * Creates the panels of the wizard
	 */
	public ImportBonapartWizard() {
		addPanel(CHOOSE_BONAPART_FILE_PANEL, new ImportBonapartFilePanel());
	}

	/**
	 * Returns the wizard title
	 */
	protected String getWizardTitle() {
		return BasePanel.getLangString("ImportBonapartFilePanel.Title");
	}

	@Override
	protected void finishWizard() {
		// simply import file on server
		importServer();
	}
	
	@Override
	protected File getAffectedReportFile() {
		String bonapartFile = getModel().getProperty(ImportBonapartFilePanel.PROPERTY_KEY_FILENAME, "");
		return new File(bonapartFile);
	}

	@Override
	protected String getFileType() {
		boolean validate = getModel().getBoolProperty(ImportBonapartFilePanel.PROPERTY_KEY_VALIDATE, false);
		// If no selection is stored, the import is made for the current user.
		String userOrGroupName = getModel().getProperty("selected_user_or_group",
				CurrentUser.getName());
		// Only the file's name ends up in the returned string, not its directory.
		BonapartFileType fileType = new BonapartFileType(getAffectedReportFile(), ClientUID.stringToClientUID(CurrentUser.getClientUID()));
		fileType.setValidate(validate);
		fileType.setUserOrGroupName(userOrGroupName);
		return fileType.toString();
	}

	public String getComponentName() {
		return "ImportBonapart";
	}
}
