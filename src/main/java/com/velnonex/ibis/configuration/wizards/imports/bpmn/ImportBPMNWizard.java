/*
 * Imports BPMN files locally in two phases. Validating the file page calls importLocalForPreview,
 * which parses the file and stores the resulting workflows and the parent workflow in this wizard.
 * Finishing calls the base class's importLocal, which collects the workflows through getWorkflows.
 * The preview page reads the parent workflow through getImportedWorkflow, so the parse must have
 * run before either later step. Parse failures are added to the caller's WizardErrors instead of
 * being thrown.
 */
package com.velnonex.ibis.configuration.wizards.imports.bpmn;

import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.AbstractImportLocalWizard;
import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.importer.BPMNImportSession;
import com.velnonex.ibis.server.utils.bpmn.importer.BPMNWorkflowProcessor;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.JAXBUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class ImportBPMNWizard extends AbstractImportLocalWizard
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(ImportBPMNWizard.class);
	// THE WIZARD PANELS
	public static final String PANEL_BPMN_FILE = "ImportBPMNFilePanel";
	public static final String PANEL_PREVIEW = "ImportBPMNPreviewPanel";

	// the height of the wizard dialog
	private static final int WIZARD_HEIGHT = 550;
		
	/**
	 * Set on every preview import, failed ones included, to whatever the import session collected.
	 * getWorkflows iterates it, so it must not be null when the wizard finishes.
	 */
	private List<I_Workflow> importedWorkflows;
	/**
	 * Assigned only after processing succeeds, so after a failure it still holds an earlier
	 * successful result, or null if there was none.
	 */
	private I_Workflow parentWorkflow;
	
	/**
	 * Creates the wizard panels
	 */
	public ImportBPMNWizard() 
	{
		addPanel(PANEL_BPMN_FILE, new ImportBPMNFilePanel() );
		addPanel(PANEL_PREVIEW, new ImportBPMNPreviewPanel() );
	}

	/**
	 * Each parsed workflow is added as a free workflow to a new container; an empty list gives an
	 * empty container.
	 */
	protected I_Workflows getWorkflows() throws Exception
	{
		final I_Workflows workflows = new DefaultWorkflows();
		for (I_Workflow workflow : importedWorkflows) 
		{
			workflows.addFreeWorkflow(workflow);
		}
		return workflows;
	}
	
	/**
	 * Calls the {@link #startLocalImportForPreviewUnThreaded(WizardErrors)} in the current {@link Thread}.<br>
	 */
	public void importLocalForPreview(WizardErrors errors) 
	{
		startLocalImportForPreviewUnThreaded(errors);
	}
	
	/**
	 * Calls the {@link #startLocalImport(WizardErrors)} and sets the result to {@link #importedWorkflows}.<br>
	 */
	private void startLocalImportForPreviewUnThreaded(WizardErrors errors) 
	{
		// Replaces any earlier result, so going back and picking another file discards the
		// previous parse.
		importedWorkflows = startLocalImport(errors);
	}
	
	protected List<I_Workflow> startLocalImport(WizardErrors errors)
	{
		final BPMNWorkflowProcessor importer = new BPMNWorkflowProcessor();
		final BPMNImportSession bpmnImportSession = new BPMNImportSession();
		final File file = getFileToImport();
		
		try{
			Tracer.debugf("Started parsing and importing bpmn file:" + file);
			final TDefinitions definitions;
			// The stream is closed as soon as unmarshalling ends, before processing starts.
			try (InputStream inputStream = new BufferedInputStream(new FileInputStream(file)))
			{
				definitions = JAXBUtil.unmarshal(inputStream, TDefinitions.class);
			}
			bpmnImportSession.setFileName(file.getName());
			importer.process(definitions, bpmnImportSession);
			parentWorkflow = importer.getParentWorkflow();
			Tracer.debugf("End of parsing and importing bpmn file:" + file);
		}catch(BPMNException e){
			Tracer.error("Unable to import selected bpmn file: " + file.getName());
			errors.addError(BasePanel.getLangString("ImportBPMNFilePanel.Error.ValidateFailed") + file.getName());
			errors.addError("Error: " + e.errorKey);
		}catch (Exception e) {
			Tracer.error("Unable to import selected bpmn file: " + file.getName());
			errors.addError(BasePanel.getLangString("ImportBPMNFilePanel.Error.ValidateFailed") + file.getName());
			errors.addError("Error: " + e.getMessage());
		}
		
		// Returned on success and on failure, so a failed run gives whatever the session held when
		// the error occurred.
		return bpmnImportSession.getWorkflows();
	}
	
	/**
     * Saves all the workflows imported from the BPMN file.
     */
	protected void finishWizard() 
	{
		importLocal();
	}

	/**
	 * Returns the size of the wizard dialog
	 */
	public Dimension getWizardSize() 
	{
		return new Dimension(525, WIZARD_HEIGHT);
	}
	
	/**
     * returns the title of the wizard
     */
	protected String getWizardTitle() 
	{
		return BasePanel.getLangString("ImportBPMNWizard.Title");
	}
	
	/**
     * returns the BPMN file to import
     */
	public File getFileToImport() 
	{
		return new File( getModel().getProperty(ImportBPMNFilePanel.PROPERTY_KEY_BPMNFILE, "") );
	}

	/**
     * returns the selected user or group name.
     */
	public String getUserOrGroupName() 
	{
		// Gives an empty string when no user or group is stored in the model.
		return getModel().getProperty("selected_user_or_group", "");
	}

	/**
	 * Returns the component who called the wizard
	 */
	public String getComponentName() 
	{
		return "ImportBPMNWizard";
	}

	/**
	 * Returns the parent workflow of the last preview import
	 */
	public I_Workflow getImportedWorkflow() 
	{
		return parentWorkflow;
	}
}
