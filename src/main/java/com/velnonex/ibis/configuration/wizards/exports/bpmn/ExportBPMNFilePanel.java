package com.velnonex.ibis.configuration.wizards.exports.bpmn;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Export panel for bpmn export wizard.
 *
 */
public class ExportBPMNFilePanel extends ExportWorkflowFilePanel {
	/** File-Extension for BPMN. */
	public static final String FILE_EXTENSION_BPNM = ".bpmn";

	/**
	 * Constructor
	 * @param serverWorkflowTreeNodes The list with the selected workflow tree nodes
	 * @param title The title of the export panel
	 */
	public ExportBPMNFilePanel(String title,
			List<WorkflowTreeNode> serverWorkflowTreeNodes) {
		// The first node of this list gives the default export file name.
		super(title, serverWorkflowTreeNodes);
	}

	@Override
	public String getDescription() {		
		return getLangString("ExportBPMNWizard.Dialog.Description"); 
	}

	@Override
	protected FileFilter getFileChooserFilter() {
		// Only files with this extension are offered in the chooser.
		return new IBISFileFilter(new String []{FILE_EXTENSION_BPNM},
				getLangString("ExportBPMNWizard.Dialog.BPMNFileFilter"));
	}

	@Override
	protected String getFileChooserTitle() {
		return getLangString("BPMNSimulation.Export.Dialog");
	}

	@Override
	protected String getExportFileName() {
		// Example: a first node shown as "Order" gives "Order.bpmn". An empty list throws
		// IndexOutOfBoundsException.
		return getWorkflowTreeNodes().get(0) + FILE_EXTENSION_BPNM;
	}

	@Override
	protected String getDefaultExportFileExtension() {
		return FILE_EXTENSION_BPNM;
	}

}
