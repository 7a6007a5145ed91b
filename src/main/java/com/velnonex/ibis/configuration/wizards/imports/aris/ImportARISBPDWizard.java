package com.velnonex.ibis.configuration.wizards.imports.aris;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportLocalWizard;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseUserChooseUserOrGroupWizardPanel;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.ARISBPDReader;
import com.velnonex.ibis.utils.workflow.io.I_WorkflowsReader;

import java.io.File;

/**
 * Wizard which handles the import of an ARIS BPD process
 */
public class ImportARISBPDWizard extends AbstractImportLocalWizard {

	// THE WIZARD PANELS
	public static final String CHOOSE_ARIS_FILE_PANEL = "ImportARISFilePanel";
	public static final String CHOOSE_USER_GROUP_PANEL = "ChooseUserOrUserGroupPanel";
	
	/**
	 * Creates the wizard panels
	 */
	public ImportARISBPDWizard() {
		addPanel( CHOOSE_ARIS_FILE_PANEL, new ImportARISBPDFilePanel(getWizardTitle()) );
		// The file panel is added first, and its setNextPanel links its key to this one.
		addPanel( CHOOSE_USER_GROUP_PANEL, new BaseUserChooseUserOrGroupWizardPanel(getWizardTitle()) );
	}

	/**
	 * Imports the workflow to IBIS
	 */
	protected void finishWizard() {
		importLocal();
	}

	/**
	 * Returns the wizard title
	 */
	protected String getWizardTitle() {
		return BasePanel.getLangString("WorkflowImportARISBPDTitle");
	}
	
	/**
	 * Parses the ARISBPD and returns I_Workflows object
	 */
	protected I_Workflows getWorkflows() throws Exception {
		// Defaults to false when the file panel never stored the flag.
		boolean importColor = getModel().getBoolProperty(ImportARISBPDFilePanel.PROPERTY_KEY_IMPORTCOLOR, false);
		
		
		I_WorkflowsReader wfr = new ARISBPDReader(importColor);
		return wfr.read(getFileToImport());
	}
	
	/**
     * returns the ARIS file to import
     */
	public File getFileToImport() {
		// Path saved by ImportARISBPDFilePanel.savePanel, or "" when nothing was saved.
		return new File( getModel().getProperty(ImportARISBPDFilePanel.PROPERTY_KEY_ARISFILE, "") );
	}

	/**
     * returns the selected user or group name.
     */
	public String getUserOrGroupName() {
		// The key is a literal, not a shared constant, and falls back to "" when no user or group
		// was stored.
		return getModel().getProperty("selected_user_or_group", "");
	}

	/**
	 * Returns the component who called the wizard
	 */
	public String getComponentName() {
		return "ImportARIS";
	}
}
