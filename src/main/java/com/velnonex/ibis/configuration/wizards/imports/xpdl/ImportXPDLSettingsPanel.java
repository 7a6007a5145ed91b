/*
 * Builds the XPDL import settings page from shared XPDL settings components and fills it from the
 * chosen file before display. prepareBeforeShow reads conversion settings from the file, selects
 * the template for the detected vendor, and sets a description that names the vendor or reports it
 * as unknown. validatePanel runs a preview parse through the wizard so the preview page has a
 * workflow and report, and it turns any exception into a page error. savePanel writes the settings
 * into the wizard model, which startLocalImport reads to build its parser settings.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.exports.xpdl.XPDLSettingsBasePanel;
import com.velnonex.ibis.server.utils.xpdl.Vendor;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.importer.XPDLWorkflowFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;

public class ImportXPDLSettingsPanel extends XPDLSettingsBasePanel {

	/**
	 * Keyed to ImportXPDLWizard, so this page's messages appear under the wizard's tracer.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ImportXPDLWizard.class);

	private static final long serialVersionUID = 7404723999700892917L;
	/**
	 * Vendor found by the last file read. It is reset to DEFAULT before each read, so a failed
	 * read leaves it reported as unknown.
	 */
	private Vendor detectedVendor = Vendor.getDefaultVendor();

	public ImportXPDLSettingsPanel() {
		super();
		setTitle(getTitle());
	}

	@Override
	protected void initializePanel() {
		JPanel panelMain = new JPanel(new PropertyLayout(5, 5));

		// The shared components, ckbSetOriginBottomLeft among them, must exist before the panel
		// builders below use them.
		super.createCommonComponents();

		panelMain.add(super.createTemplateSelectionPanel(), "FullRow");
		panelMain.add(createImportSettingsPanel(), "FullRow");
		panelMain.add(super.createLanePositionPanel(), "FullRow");
		panelMain.add(super.createElementPositionPanel(), "FullRow");
		panelMain.add(super.createNumberOfProcessesPanel(), "FullRow");

		addCentered(panelMain);
	}

	private Component createImportSettingsPanel() {
		DialogGroupPanel panelSettings = new DialogGroupPanel(
				getLangString("ExportXPDLSettingsPanel.SettingsPanel.Title"));

		panelSettings.addAsRow(ckbSetOriginBottomLeft);
		panelSettings.add(super.createScalePanel(), "FullRow");
		return panelSettings;
	}

	@Override
	public void prepareBeforeShow() {
		super.prepareBeforeShow();
		// The file is read before the description is updated because the description depends on
		// the vendor this read detects.
		setSettingsBySelectedFile();
		updatePanelDescription();
	}

	private void updatePanelDescription() {
		// A null vendor and DEFAULT both count as unknown.
		if (detectedVendor != null && detectedVendor != Vendor.DEFAULT) {
			super.setDescription(getLangString("ImportXPDLSettingsPanel.Description.VendorDetected",
					new String[] { detectedVendor.toString() }));
		} else {
			super.setDescription(getLangString("ImportXPDLSettingsPanel.Description.VendorUnknown"));
		}
	}

	@Override
	protected void setNextPanel() {
		getSequenceManager().setNext("XPDLSettingsPanel", "ImportXPDLPreviewPanel");
	}

	private void setSettingsBySelectedFile() {
		XPDLConversionSettings settings = readConversionSettingsFromFile();
		Vendor vendor = settings.getVendor();
		// If the file names no vendor, the template keeps its current selection.
		if (vendor != null) {
			cmbTemplate.setSelectedItem(vendor.toString());
		}
		prepareComponents(settings);
	}

	public XPDLConversionSettings readConversionSettingsFromFile() {
		ImportXPDLWizard wizard = (ImportXPDLWizard) getWizard();
		File fileToImport = wizard.getFileToImport();
		XPDLConversionSettings importSettings = new XPDLConversionSettings();
		detectedVendor = Vendor.DEFAULT;
		try {
			XPDLWorkflowFactory importer = new XPDLWorkflowFactory(importSettings);
			importer.setConversionSettingsFromFile(fileToImport);
			// The file's settings are returned only on success; on failure the freshly created
			// default settings are returned.
			importSettings = importer.getConversionSettings();
			detectedVendor = importSettings.getVendor();
		} catch (VelnonexException e) {
			Tracer.warn(String.format("Error while investigating file '%s' for the vendor type",
					fileToImport.getAbsoluteFile()), e);
		}
		return importSettings;

	}

	@Override
	public void savePanel() {
		XPDLConversionSettings settings = super.saveConversionSettings();
		settings.saveToProperties(getModel());
	}

	@Override
	public WizardErrors validatePanel() {

		// Base-class errors are collected first, and the parse still runs when there are some.
		WizardErrors fatalParseErrors = super.validatePanel();
		try {

			((ImportXPDLWizard) getWizard()).importLocalForPreview();
		} catch (Exception e) {
			Tracer.error("Unable to import xpdl file:", e);
			// Both the cause and the message go into the error text; a missing cause appears as
			// the text null.
			fatalParseErrors.addError(getLangString("ImportXPDLSettingsPanel.Error.ValidateFailed", new String[] {
					String.valueOf(e.getCause()), e.getMessage() }));
		}

		return fatalParseErrors;
	}
}
