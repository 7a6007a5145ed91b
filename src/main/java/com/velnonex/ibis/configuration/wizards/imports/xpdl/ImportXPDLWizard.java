/*
 * Runs the XPDL import as a three-page wizard with pages for file choice, conversion settings and
 * preview. startLocalImport parses the chosen file using settings rebuilt from the wizard model,
 * keeps the result as the imported workflow, and fills the report listed by the preview page. The
 * settings page starts this parse synchronously through importLocalForPreview. Finishing the
 * wizard calls importLocal, and getWorkflows gives the base class the parsed workflow as a free
 * workflow.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportLocalWizard;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.importer.XPDLWorkflowFactory;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.awt.Dimension;
import java.io.File;

public class ImportXPDLWizard extends AbstractImportLocalWizard {

	private static final long serialVersionUID = 2113271757876664777L;

	public static final String PANEL_XPDL_FILE = "ImportXPDLFilePanel";
	public static final String PANEL_XPDL_SETTINGS = "XPDLSettingsPanel";
	public static final String PANEL_PREVIEW = "ImportXPDLPreviewPanel";

	private static final int WIZARD_HEIGHT = 550;

	private I_Workflow importedWorkflow = null;
	/**
	 * A single report object lasts as long as the wizard; each parse clears it and fills it again,
	 * so the preview reads the most recent run.
	 */
	private final WizardProtocol parseReport;

	public ImportXPDLWizard() {
		super();
		addPanel(PANEL_XPDL_FILE, new ImportXPDLFilePanel());
		addPanel(PANEL_XPDL_SETTINGS, new ImportXPDLSettingsPanel());
		addPanel(PANEL_PREVIEW, new ImportXPDLPreviewPanel());
		parseReport = new WizardProtocol();
	}

	@Override
	protected I_Workflows getWorkflows() throws Exception {
		I_Workflows workflows = new DefaultWorkflows();
		// Adds whatever importedWorkflow holds when called, so it depends on a parse having
		// already run.
		workflows.addFreeWorkflow(importedWorkflow);
		return workflows;
	}

	protected I_Workflow startLocalImport() throws Exception {

		// Both are reset first, so a failed parse leaves neither an earlier workflow nor stale
		// report entries.
		importedWorkflow = null;
		parseReport.clear();

		XPDLConversionSettings importSettings = new XPDLConversionSettings(getModel());

		XPDLWorkflowFactory importer = new XPDLWorkflowFactory(importSettings);
		// The factory writes its parse messages into parseReport, which getClientSideReport
		// exposes to the preview page.
		importer.setReport(parseReport);

		I_Workflow newWorkflow = importer.parseFile(getFileToImport());
		importedWorkflow = newWorkflow;
		return importedWorkflow;
	}

	public I_Workflow getImportedWorkflow() {
		return importedWorkflow;
	}

	protected WizardProtocol getClientSideReport() {
		return parseReport;
	}

	@Override
	protected void finishWizard() {
		importLocal();
	}
	
	public void importLocalForPreview() throws Exception {
		startLocalImportForPreviewUnThreaded();
	}
	
	private void startLocalImportForPreviewUnThreaded() throws Exception {
		startLocalImport();
	}

	@Override
	public Dimension getWizardSize() {
		return new Dimension(525, WIZARD_HEIGHT);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("ImportXPDLWizard.Title");
	}

	@Override
	public File getFileToImport() {
		// Reads the path the file page saved under PROPERTY_KEY_XPDLFILE.
		return new File(getModel().getProperty(ImportXPDLFilePanel.PROPERTY_KEY_XPDLFILE, ""));
	}

	@Override
	public String getUserOrGroupName() {
		return getModel().getProperty("selected_user_or_group", "");
	}

	@Override
	public String getComponentName() {
		return "ImportXPDLWizard";
	}
}
