/*
 * Wizard page that asks for a metadata zip file and whether existing metadata should be
 * overwritten on import. initializePanel builds the file field and the checkbox, and until it runs
 * both fields are null, so validatePanel and savePanel depend on it having been called first.
 * savePanel copies the chosen file and the checkbox state into the shared wizard model under the
 * two public keys. ImportMetadataWizard reads those keys back when it uploads.
 */
package com.velnonex.ibis.configuration.wizards.imports.metadata;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.ZipFileFilter;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * A import metadata panel component of a wizard.
 */
public class ImportMetadataPanel extends DefaultWizardBasePanel  {

	/**
	 * Property key of the selected metadata import file.
	 */
	public static final String PROPERTY_KEY_SELECTED_METADATA_FILE = "property_selected_metadata_file"; //$NON-NLS-1$

	/**
	 * Property key whether to overwrite existing metadata on import.
	 */
	public static final String PROPERTY_KEY_OVERWRITE_EXISTING_METADATA_ON_IMPORT = "property_overwrite_existing_metadata_on_import"; //$NON-NLS-1$

	/**
	 * Created in createFilePanel, which initializePanel calls; it accepts single files only and
	 * filters the chooser to zip files.
	 */
	private FileField m_fieldImportFileField;

	private IBISJCheckBox m_cbOverwriteMetadata;

	/**
	 * Initializes a import metadata panel
	 *
	 * @param title The title of the panel.
	 */
	public ImportMetadataPanel(final String title) {
        // Only the title is set here; the components are built later, in initializePanel.
        setTitle(title);
	}

	private Component createFilePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ImportMetadataFilePanel.Panel.MetadataFile")); //$NON-NLS-1$
		m_fieldImportFileField = new FileField(getLangString("File") + ":", JFileChooser.FILES_ONLY); //$NON-NLS-1$ //$NON-NLS-2$
		m_fieldImportFileField.setFileFilter(new ZipFileFilter());

		panel.addAsRow(m_fieldImportFileField);
		return panel;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#getDescription()
	 */
	@Override
	public String getDescription() {
		return getLangString("ImportMetadataFilePanel.Description");
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#initializePanel()
	 */
	@Override
	protected void initializePanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));

		panel.add(createFilePanel(), BorderLayout.NORTH);

		// Starts unchecked, so the saved overwrite property is false unless the user ticks it.
		m_cbOverwriteMetadata = IBISComponentFactory.createCheckBox(getLangString("ImportMetadataWithDeployment"), false) //$NON-NLS-1$
				.withName("cbOverwriteMetadata"); //$NON-NLS-1$
		DialogGroupPanel libraryPanel = new DialogGroupPanel(getLangString("ImportMetadata.Panel.ImportSettings")); //$NON-NLS-1$
		libraryPanel.addAsRow(m_cbOverwriteMetadata);
		libraryPanel.addAsRow(new MultilineLabel(getLangString("ImportMetadataWarningText"))); //$NON-NLS-1$

		// The panel is handed to addCentered before libraryPanel is added; because it is the same
		// object, the settings group still lands in its centre region.
		addCentered(panel);
		panel.add(libraryPanel, BorderLayout.CENTER);
	}

	private boolean overwriteMetadata() {
		return m_cbOverwriteMetadata.isSelected();
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#prepareComponents()
	 */
	@Override
	protected void prepareComponents() {

	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel#savePanel()
	 */
	@Override
	public void savePanel() {
		// Runs when the wizard saves the page; the wizard later reads the file key back in
		// getAffectedReportFile and the flag in doImportOnServer.
		getModel().setProperty(PROPERTY_KEY_SELECTED_METADATA_FILE, m_fieldImportFileField.getFile());
		getModel().setProperty(PROPERTY_KEY_OVERWRITE_EXISTING_METADATA_ON_IMPORT, overwriteMetadata());
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel
	 *      #validatePanel()
	 */
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = m_fieldImportFileField.validateFileFieldWizardErrors();
		// Null means the page is valid: an errors object that holds no errors is dropped rather
		// than returned.
		if (errors != null && errors.existErrors()) {
			return errors;
        }
		return null;
	}
}
