package com.velnonex.ibis.configuration.wizards.exports.xpdl;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Export file step of the XPDL export wizard; it fixes the file extension to .xpdl and continues
 * with the XPDL settings step.
 */
public class ExportXPDLFilePanel extends ExportWorkflowFilePanel {

	/** the extension for the export file */
	private static final String FILE_EXTENSION_XPDL = ".xpdl";

	public ExportXPDLFilePanel(List<WorkflowTreeNode> workflowTreeNodes) {
		super(BasePanel.getLangString("ExportXPDLWizard.Title"), workflowTreeNodes);
	}

	/**
	 * @return the export file filter for xpdl files
	 */
	@Override
	protected FileFilter getFileChooserFilter() {
		return new IBISFileFilter(new String[] { FILE_EXTENSION_XPDL }, getLangString("XPDLFiles"));
	}

	/**
	 * @return the title for the file chooser
	 */
	@Override
	protected String getFileChooserTitle() {
		return getLangString("WorkflowsExportTitle");
	}

	/**
	 * Returns proposed file name.
	 * 
	 * @return the name of exported file.
	 */
	@Override
	protected String getExportFileName() {
		// Only the first tree node names the file, so the list must not be empty; ExportXPDLWizard
		// always passes exactly one node. A workflow named "Order" proposes "Order.xpdl", and a
		// null name becomes "null.xpdl".
		String fileName = String.valueOf(getWorkflowTreeNodes().get(0).getWorkflow().getName());
		fileName += FILE_EXTENSION_XPDL;
		return fileName;
	}

	/**
	 * Returns the title of tag panel.
	 * 
	 * @return the tag panel title
	 */
	@Override
	protected String getTagPanelTitle() {
		return getLangString("WorkflowExport.dialog.tagsTitle");
	}
	
	/**
	 * Returns the title of tag panel containing an extension for revisions.
	 * 
	 * @return the tag panel title
	 */
	@Override
	protected String getTagPanelTitleWithRevision() {
		return getLangString("WorkflowExport.dialog.tagsTitle.Revision");
	}

	/**
	 * Returns default file extension of exported file.
	 * 
	 * @return the default file extension of exported file.
	 */
	@Override
	protected String getDefaultExportFileExtension() {
		return FILE_EXTENSION_XPDL;
	}

	/**
	 * Sets the next panel for export file panel.
	 * 
	 */
	@Override
	protected void setNextPanel() {
		// The file step is always followed by the settings step; the settings step then links to
		// the report step.
		getSequenceManager().setNext(ExportXPDLWizard.PANEL_XPDLFILE, ExportXPDLWizard.PANEL_XPDLSETTINGS);
	}
}
