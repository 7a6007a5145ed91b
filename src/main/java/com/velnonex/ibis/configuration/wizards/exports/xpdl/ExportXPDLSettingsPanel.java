package com.velnonex.ibis.configuration.wizards.exports.xpdl;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Panel used to display xpdl settings used for export
 */
public class ExportXPDLSettingsPanel extends XPDLSettingsBasePanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ExportXPDLSettingsPanel.class);

	private static final long serialVersionUID = 4419323247888432232L;

	private IBISJCheckBox ckbPoolInvisibleBorder;
	private IBISJCheckBox ckbConnectorGraphicsInformation;
	private IBISJCheckBox ckbSetLaneCoordinates;
	private IBISJCheckBox ckbSetPageAttribute;
	private IBISJCheckBox ckbUseXPDL20Gateways;

	/**
	 * Create a new XPDLSettingsPanel.
	 */
	public ExportXPDLSettingsPanel() {
		super();
		setTitle(getTitle());
	}

	/**
	 * Returns the displayed text of the panel.
	 * 
	 * @return the displayed text of the panel.
	 */
	@Override
	public String getDescription() {
		return getLangString("ExportXPDLSettingsPanel.Description");
	}

	/**
	 * Returns the title of the panel.
	 * 
	 * @return the title of the panel.
	 */
	@Override
	public String getTitle() {
		return getLangString("ExportXPDLSettingsPanel.Title");
	}

	/**
	 * Initializes the panel by creating the panel components.
	 */
	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new PropertyLayout(5, 5));

		// Common components must exist before the sub-panels that contain them are built. The
		// export check boxes must exist before createExportSettingsPanel adds them, otherwise null
		// rows would be added.
		super.createCommonComponents();
		createExportComponents();

		panel.add(super.createTemplateSelectionPanel(), "FullRow");
		panel.add(createExportSettingsPanel(), "FullRow");
		panel.add(super.createLanePositionPanel(), "FullRow");
		panel.add(super.createElementPositionPanel(), "FullRow");
		panel.add(super.createNumberOfProcessesPanel(), "FullRow");

		addCentered(panel);
	}

	/**
	 * Creates and returns the export settings panel.
	 * 
	 * @return the export settings panel.
	 */
	private Component createExportSettingsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ExportXPDLSettingsPanel.SettingsPanel.Title"));

		panel.addAsRow(ckbPoolInvisibleBorder);
		panel.addAsRow(ckbConnectorGraphicsInformation);
		panel.addAsRow(ckbSetLaneCoordinates);
		// ckbSetOriginBottomLeft is not created here; it comes from createCommonComponents in the
		// base class.
		panel.addAsRow(ckbSetOriginBottomLeft);
		panel.addAsRow(ckbSetPageAttribute);
		panel.addAsRow(ckbUseXPDL20Gateways);

		panel.add(super.createScalePanel(), "FullRow");
		return panel;
	}

	/**
	 * Creates the check box components used on the export settings panel.
	 * 
	 */
	protected void createExportComponents() {
		ckbPoolInvisibleBorder = IBISComponentFactory.createCheckBox(getLangString("ExportXPDLSettingsPanel.SettingsPanel.InvisibleBorder"))
				.withName("InvisibleBorder");
		ckbConnectorGraphicsInformation = IBISComponentFactory.createCheckBox(
				getLangString("ExportXPDLSettingsPanel.SettingsPanel.DiagramCoordinates")).withName("DiagramCoordinates");
		ckbSetLaneCoordinates = IBISComponentFactory.createCheckBox(getLangString("ExportXPDLSettingsPanel.SettingsPanel.LaneCoordinates"))
				.withName("LaneCoordinates");
		ckbSetPageAttribute = IBISComponentFactory.createCheckBox(getLangString("ExportXPDLSettingsPanel.SettingsPanel.Paging")).withName(
				"Paging");
		ckbUseXPDL20Gateways = IBISComponentFactory.createCheckBox(getLangString("ExportXPDLSettingsPanel.SettingsPanel.GatewayNames"))
				.withName("GatewayNames");
	}

	/**
	 * Initializes the combo boxes and check boxes using settings loaded from the property model.
	 * 
	 * @param settings
	 *            the settings loaded from property model
	 */
	@Override
	protected void prepareComponents(XPDLConversionSettings settings) {
		super.prepareComponents(settings);

		// The lane coordinates box is the inverse of the Tibco lane height flag; savePanel applies
		// the same inversion.
		ckbSetLaneCoordinates.setSelected(!settings.isTibcoLaneHeight());
		ckbUseXPDL20Gateways.setSelected(settings.isBizAgiGateways());
		ckbConnectorGraphicsInformation.setSelected(settings.isNeedConnectorGraphicsInformation());
		ckbSetPageAttribute.setSelected(settings.hasPages());
		ckbPoolInvisibleBorder.setSelected(settings.isHasInvisibleMainPool());
	}

	/**
	 * Saves the settings made by user to the property model.
	 * 
	 */
	@Override
	public void savePanel() {
		// The base class fills the common settings. The export-only flags are added before
		// everything is stored in the property model.
		XPDLConversionSettings settings = super.saveConversionSettings();

		settings.setHasPages(ckbSetPageAttribute.isSelected());
		settings.setHasInvisibleMainPool(ckbPoolInvisibleBorder.isSelected());
		settings.setTibcoLaneHeight(!ckbSetLaneCoordinates.isSelected());
		settings.setBizAgiGateways(ckbUseXPDL20Gateways.isSelected());
		settings.setNeedConnectorGraphicsInformation(ckbConnectorGraphicsInformation.isSelected());

		settings.saveToProperties(getModel());
	}

	/**
	 * Sets the next panel to display.
	 * 
	 */
	@Override
	protected void setNextPanel() {
		getSequenceManager().setNext(ExportXPDLWizard.PANEL_XPDLSETTINGS, ExportXPDLWizard.PANEL_XPDLREPORT);
	}

	/**
	 * Validates the selected inputs of this panel.
	 * 
	 * @return a wizard error object containing all errors and warning
	 */
	@Override
	public WizardErrors validatePanel() {
		// Errors from the base validation are returned as they are, and no trial export is
		// attempted.
		WizardErrors errors = super.validatePanel();

		if (!errors.getErrors().isEmpty()) {
			return errors;
		}

		// From here a new error set is returned, so only the outcome of the trial export is
		// reported.
		errors = new WizardErrors(getLangString("ExportXPDLWizard.Error.Failed"));

		// Try to export the selected workflows into an XPDL document once to check whether the
		// selected export settings are correct.
		try {
			ExportXPDLWizard wizard = ((ExportXPDLWizard) getWizard());
			// getExportDocument keeps the document it creates last. This call therefore also
			// produces the document written on finish and fills the report shown in the next step.
			XPDLConversionSettings settings = super.saveConversionSettings();
			settings.setHasPages(ckbSetPageAttribute.isSelected());
			settings.setHasInvisibleMainPool(ckbPoolInvisibleBorder.isSelected());
			settings.setTibcoLaneHeight(!ckbSetLaneCoordinates.isSelected());
			settings.setBizAgiGateways(ckbUseXPDL20Gateways.isSelected());
			settings.setNeedConnectorGraphicsInformation(ckbConnectorGraphicsInformation.isSelected());
			wizard.getExportDocument(settings);
		} catch (Exception e) {

			Tracer.error("Unable to import xpdl file:", e);

			// An exception without a cause contributes an empty string; the message is passed on
			// as it is and may be null.
			String cause = e.getCause() != null ? String.valueOf(e.getCause()) : "";
			errors.addError(getLangString("ExportXPDLWizard.Error.Failed", new String[] { cause, e.getMessage() }));
		}

		return errors;
	}

	/**
	 * @return the visual name of this component.
	 */
	@Override
	public String getComponentName() {
		return ExportXPDLSettingsPanel.class.getSimpleName();
	}

	/**
	 * @return the version entities should have after exporting in xpdl format
	 */
	@Override
	public String getXpdlVersion() {
		return super.getXpdlVersion();
	}
}
