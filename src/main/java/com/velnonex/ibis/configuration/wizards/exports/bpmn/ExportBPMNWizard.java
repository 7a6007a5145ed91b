/*
 * One-step wizard that exports a single workflow to a BPMN XML file. The constructor registers a
 * file panel for the given tree node. On finish the target path and tag name are read from the
 * wizard model and the tagged workflow is loaded. The workflow is then converted into BPMN
 * definitions through an export session that carries the owner name and whether the owner is a
 * group, and written with JAXB as formatted XML. Any failure is traced and reported together with
 * the target path.
 */
package com.velnonex.ibis.configuration.wizards.exports.bpmn;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNWorkflowExport;
import com.velnonex.ibis.server.utils.bpmn.model.ObjectFactory;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * The wizard to export BPMN Workflows to BPMN XML File.
 *
 */
public class ExportBPMNWizard extends ExportWizard {

	private static final IBISTracer TRACER = IBISTracer
	.getTracer(ExportBPMNWizard.class);	

	private final WorkflowTreeNode workflowTreeNode;

	public static final String CHOOSE_BPMN_FILE_PANEL = "ExportBPMNFilePanel";

	/**
	 * Constructor
	 * @param workflowTreeNode The selected workflow tree node
	 */
	public ExportBPMNWizard (WorkflowTreeNode workflowTreeNode) {
		super();
		this.workflowTreeNode = workflowTreeNode;
		List<WorkflowTreeNode> treeNodes = new ArrayList<WorkflowTreeNode>(1);
		treeNodes.add(workflowTreeNode);
		// getWizardTitle reads workflowTreeNode, so the assignment above has to come first.
		addPanel(CHOOSE_BPMN_FILE_PANEL, new ExportBPMNFilePanel(getWizardTitle(), treeNodes));
	}

	@Override
	protected Dimension getWizardSize() {
		return new Dimension(500, 400);
	}

	@Override
	protected String getWizardTitle() {
		String[] params = {workflowTreeNode.getWorkflow().getName()};
		return BasePanel.getLangString ("ExportBPMNWizard.Dialog.Title",params);
	}
	
	@Override
	protected void finishWizard() {
		TRACER.debug("Start bpmn export");
		// Read outside the try block so the catch block can name the path; it defaults to an empty
		// string when the property is unset.
		String exportFile = getModel().getProperty("property_export_file", "");
		try{
			String tagName = getModel().getProperty("property_export_tagname", "");
			I_Workflow workflow = getWorkflow(workflowTreeNode, tagName);
						
			BPMNExportSession exportSession = new BPMNExportSession(workflow);
			// User groups and super user groups both count as group owners.
			boolean ownerIsGroup = workflowTreeNode.getOwner().isUserGroup() || workflowTreeNode.getOwner().isSuperUserGroup();
			exportSession.setOwnerName(workflowTreeNode.getOwnerName());
			exportSession.setOwnerIsGroup(ownerIsGroup);
			BPMNWorkflowExport bpmnWorkflowExport = new BPMNWorkflowExport();
			// The definitions marshalled below are taken from the session after process has run on
			// it.
			bpmnWorkflowExport.process(workflow, exportSession);
						
	        JAXBContext context = JAXBContext.newInstance(TDefinitions.class);
	        Marshaller marshaller = context.createMarshaller();
	        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
	        // Writes straight to the chosen path, replacing an existing file, as the BPMN definitions element.
	        marshaller.marshal(new ObjectFactory().createDefinitions(exportSession.getTDefinitions()), new File(exportFile)); 
	        TRACER.debug("End of bpmn export");
	        
		}catch(Exception e){
			TRACER.error("loadWizard()", e);
			// The localized error text is followed directly by the path, with no separator added
			// here.
			IBISMessage.getInstance().showErrorByKey(BasePanel.getLangString("ExportBPMNFilePanel.Error.ValidateFailed") + exportFile);
		}
	}
}
