/*
 * File-selection step of the BPD export wizard, built on the generic workflow export file panel.
 * It overrides the description, the file chooser title and filter, the suggested file name and
 * extension, and the step that follows. The chooser accepts both .pnml and .xml files, while the
 * suggested name and the default extension always use .pnml. After this panel the wizard's
 * sequence moves on to the module selection panel.
 */
package com.velnonex.ibis.configuration.wizards.exports.bpd;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * base panel for exporting workflows
 *
 */
public class ExportBPDFilePanel extends ExportWorkflowFilePanel {
	/** File-Extension for PNML. */
	public static final String FILE_EXTENSION_PNML = ".pnml";
	/** File-Extension for XML. */
	public static final String FILE_EXTENSION_XML = ".xml";
	
	/**
	 * Constructor
	 * @param title the title of the wizard
	 * @param workflowTreeNodes the workflows to export
	 */
	public ExportBPDFilePanel(String title,
			List<WorkflowTreeNode> workflowTreeNodes) {
		super(title, workflowTreeNodes);		
	}

	/**
	 * {@inheritDoc}
	 * @see com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel#getDescription()
	 */
	@Override
	public String getDescription() {		
		return getLangString("ExportBPDWizard.Dialog.Description"); 
	}

	/**
	 * {@inheritDoc}
	 * @see com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel#setNextPanel()
	 */
	@Override
	protected void setNextPanel() {
		// The next key is the simple class name, ChooseBPDModuleWizardPanel, which matches the
		// CHOOSE_MODULE_PANEL key the wizard registers that panel under.
		getSequenceManager().setNext(ExportBPDWizard.CHOOSE_PNMLFILE_PANEL, ChooseBPDModuleWizardPanel.class.getSimpleName()); 
	}

	/**
	 * {@inheritDoc}
	 * @see com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel#getFileChooserFilter()
	 */
	@Override
	protected FileFilter getFileChooserFilter() {
		return new IBISFileFilter(new String []{FILE_EXTENSION_PNML,FILE_EXTENSION_XML},
				getLangString("ExportBPDWizard.Dialog.PNMLFileFilter"));
	}

	/**
	 * {@inheritDoc}
	 * @see com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel#getFileChooserTitle()
	 */
	@Override
	protected String getFileChooserTitle() {
		return getLangString("PNSimulation.Export.Dialog");
	}

	/**
	 * {@inheritDoc}
	 * @see com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel#getExportFileName()
	 */
	@Override
	protected String getExportFileName() {
		// Uses the first tree node's string form as the base name, so a node that prints as Orders
		// gives Orders.pnml.
		return getWorkflowTreeNodes().get(0) + FILE_EXTENSION_PNML;
	}

	/**
	 * {@inheritDoc}
	 * @see com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowFilePanel#getDefaultExportFileExtension()
	 */
	@Override
	protected String getDefaultExportFileExtension() {
		return FILE_EXTENSION_PNML;
	}
}
