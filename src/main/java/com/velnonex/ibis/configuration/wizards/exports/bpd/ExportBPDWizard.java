/*
 * Two-step wizard for exporting one workflow as BPD. The constructor builds both steps for the
 * same tree node: a file panel under CHOOSE_PNMLFILE_PANEL, then a module selection panel under
 * CHOOSE_MODULE_PANEL. On finish it reads the export file, the tag name and the selected module id
 * from the shared wizard model and loads the workflow version for that tag. Any exception is
 * traced and shown to the user.
 */
package com.velnonex.ibis.configuration.wizards.exports.bpd;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic wizard for workflow exports.
 *
 */
public class ExportBPDWizard extends ExportWizard {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ExportBPDWizard.class);


	public static final String CHOOSE_PNMLFILE_PANEL = "ExportPNMLFilePanel";
	/**
	 * Must equal the simple class name of ChooseBPDModuleWizardPanel, because the file panel picks
	 * its next step by that name.
	 */
	public static final String CHOOSE_MODULE_PANEL = "ChooseBPDModuleWizardPanel";

	
	private final WorkflowTreeNode workflowTreeNode;

	/**
	 * Constructor
	 * @param workflowTreeNode the workflow to export
	 */
	public ExportBPDWizard (WorkflowTreeNode workflowTreeNode) {
		super();
		this.workflowTreeNode = workflowTreeNode;
		List<WorkflowTreeNode> treeNodes = new ArrayList<WorkflowTreeNode>(1);
		treeNodes.add(workflowTreeNode);
		// getWizardTitle reads workflowTreeNode, so the field must be assigned before this line.
		addPanel(CHOOSE_PNMLFILE_PANEL, new ExportBPDFilePanel(getWizardTitle(), treeNodes));
		addPanel (CHOOSE_MODULE_PANEL, new ChooseBPDModuleWizardPanel(workflowTreeNode) );
	}

	@Override
	protected Dimension getWizardSize() {
		return new Dimension(500, 400);
	}

	@Override
	protected String getWizardTitle() {
		String[] params = {workflowTreeNode.getWorkflow().getName()};
		return BasePanel.getLangString ("ExportBPDWizard.Dialog.Title",params);
	}


	@Override
	protected void finishWizard() {
		try{
			getModel().getProperty("property_export_file", "");
			String tagName = getModel().getProperty("property_export_tagname", "");
			
			getModel().getProperty(ChooseBPDModuleWizardPanel.PROPERTY_KEY_START_MODULE_ID,"");

			getWorkflow(workflowTreeNode, tagName);
			BasePanel.getWorkflowPanel().getCurrentDiagramSurface();

		}catch(Exception e){
			Tracer.error("loadWizard()", e);
			IBISMessage.getInstance().showError(this, e);

		}
	}

	@Override
	public String getComponentName() {
		return "BPDExport"; 
	}

}
