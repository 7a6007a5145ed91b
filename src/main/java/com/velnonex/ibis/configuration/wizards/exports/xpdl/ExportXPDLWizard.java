package com.velnonex.ibis.configuration.wizards.exports.xpdl;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.ExportWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLDocumentFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

/**
 * Three-step wizard: file, settings, report. The XPDL document is built during settings validation
 * and written to the chosen file on finish.
 */
public class ExportXPDLWizard extends ExportWizard {

	private static final long serialVersionUID = -4399035383891739220L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(ExportXPDLWizard.class);

	/** panel identifiers */
	public static final String PANEL_XPDLFILE = "ExportXPDLFilePanel";
	public static final String PANEL_XPDLSETTINGS = "ExportXPDLSettingsPanel";
	public static final String PANEL_XPDLREPORT = "ExportXPDLReportPanel";

	/** the dimension of dialog */
	public static final int DIALOG_WIDTH = 650;
	public static final int DIALOG_HEIGHT = 650;

	/** the tree node containing the workflow to export */
	private final WorkflowTreeNode workflowTreeNode;

	/** the xpdl document created within this wizard */
	private Document exportDocument;

	/** the export report created within this wizard */
	private final WizardProtocol exportReport;

	/**
	 * Create a new XPDL export wizard.
	 * 
	 * @param workflowTreeNode
	 *            the workflow to export
	 */
	public ExportXPDLWizard(WorkflowTreeNode workflowTreeNode) {
		super();

		this.workflowTreeNode = workflowTreeNode;
		exportReport = new WizardProtocol();

		// the document will be created within this wizard and stored as a variable
		exportDocument = null;

		// add the wizard panels
		List<WorkflowTreeNode> treeNodes = new ArrayList<WorkflowTreeNode>(1);
		treeNodes.add(workflowTreeNode);
		addPanel(PANEL_XPDLFILE, new ExportXPDLFilePanel(treeNodes));
		addPanel(PANEL_XPDLSETTINGS, new ExportXPDLSettingsPanel());
		addPanel(PANEL_XPDLREPORT, new ExportXPDLReportPanel());
	}

	/**
	 * Returns the size of the dialog.
	 * 
	 * @return the size of the dialog
	 */
	@Override
	protected Dimension getWizardSize() {
		return new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT);
	}

	/**
	 * Returns the title of the wizard.
	 * 
	 * @return the title of the wizard
	 */
	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("ExportXPDLWizard.Title");
	}

	/**
	 * @return the export report of the wizard.
	 */
	public WizardProtocol getExportReport() {
		return exportReport;
	}

	/**
	 * Invokes wizard actions, if the <i>Finish</i> button is pressed.
	 * 
	 */
	@Override
	protected void finishWizard() {
		writeDocumentToFile();
	}

	/**
	 * Returns the workflow to export.
	 * 
	 * @return the workflow to export
	 */
	public I_Workflow getWorkflowToExport() {
		// An empty tag name is passed when no tag was chosen. The workflow is resolved again on
		// every call.
		String tagName = getModel().getProperty("property_export_tagname", "");
		return getWorkflow(workflowTreeNode, tagName);
	}

	/**
	 * Writes the export document to the given file path.
	 * 
	 */
	private void writeDocumentToFile() {
		// The target path comes from the file step; an empty string is used if it was never set.
		String fileName = getModel().getProperty("property_export_file", "");
		// The document exists only after the settings step has successfully converted the
		// workflow; otherwise nothing is written and only an error is logged.
		if (exportDocument != null) {
			exportToFile(new File(fileName), exportDocument);
		} else {
			Tracer.error("Cannot write export file: XPDL document not present!");
		}
	}

	/**
	 * Returns the xpdl document created within this wizard.
	 * 
	 * @return the xpdl document
	 * @throws VelnonexException 
	 */
	public Document getExportDocument(XPDLConversionSettings xpdlConversionSettings) throws VelnonexException {
		// Created anew on every call from the settings passed in, and kept for writing on finish.
		exportDocument = null;
		exportDocument = createXPDLDocumentFromWorkflow(xpdlConversionSettings);
		return exportDocument;
	}

	/**
	 * Converts the workflow into an xpdl document with the given export settings.
	 * 
	 * @return the created xpdl document
	 * @throws VelnonexException 
	 */
	private Document createXPDLDocumentFromWorkflow(XPDLConversionSettings exportSettings) throws VelnonexException {
		// The report is cleared before each conversion so it holds only this run's results, which
		// the factory records into it.
		this.exportReport.clear();
		XPDLDocumentFactory documentFactory = new XPDLDocumentFactory(exportSettings);
		documentFactory.setReport(exportReport);
		return documentFactory.createXpdlDocumentFromWorkflow(getWorkflowToExport());
	}

	/**
	 * @return the visual name of this component.
	 */
	@Override
	public String getComponentName() {
		return "XPDLExportWizard";
	}
}
