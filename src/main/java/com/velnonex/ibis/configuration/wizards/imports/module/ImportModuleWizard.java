/*
 * Runs a module import as a one-page wizard and, on finish, hands the job to the inherited server
 * import. It describes the job through a type string built from settings that the page saved in
 * the model.
 */
package com.velnonex.ibis.configuration.wizards.imports.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportServerWizard;

import java.awt.Dimension;
import java.io.File;

public class ImportModuleWizard extends AbstractImportServerWizard {

	private static final String IMPORT_MODULE_FILE_PANEL = "ImportModuleFilePanel";

	private static final int WIZARD_WIDTH = 600;

	public ImportModuleWizard() {
		addPanel(IMPORT_MODULE_FILE_PANEL, new ImportModuleFilePanel(getWizardTitle()));

	}

	@Override
	public Dimension getWizardSize() {
		return new Dimension(WIZARD_WIDTH, 500);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("ModuleImportTitle");
	}

	@Override
	protected void finishWizard() {
		importServer();
	}

	@Override
	protected File getAffectedReportFile() {
		// Falls back to an empty path when no file was saved under the key.
		String moduleFile = getModel().getProperty(ImportModuleFilePanel.PROPERTY_KEY_SELECTED_MODULE, "");
		return new File(moduleFile);
	}

	@Override
	protected String getFileType() {
		String importUserOrUserGroupName = getModel().getProperty("selected_user_or_group", "");
		// Packs the settings into one string. For example, target Admins, client id u7, comment c1
		// and rename ticked give
		// module_import@@@Admins###u7###user_import_commentsc1@@@###renameCreateModuleForNonSysConntrue;
		// with rename off, the last part is left out.
		String userComment = "###user_import_comments" + getModel().getProperty("user_import_comments", "") + "@@@";
		boolean renameCreateModuleForNonSysConn = getModel().getBoolProperty("rename_create_module_fornonsysconn", false);
		String renameCreateModuleStringdata = "";
		if(renameCreateModuleForNonSysConn) {
			renameCreateModuleStringdata = "###renameCreateModuleForNonSysConntrue";
		}
		return "module_import@@@" + importUserOrUserGroupName + "###" + CurrentUser.getClientUID() + userComment +renameCreateModuleStringdata;
	}

	@Override
	public String getComponentName() {
		return "ImportModules";
	}
}
