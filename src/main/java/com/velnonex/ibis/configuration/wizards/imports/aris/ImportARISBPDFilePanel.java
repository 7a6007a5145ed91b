package com.velnonex.ibis.configuration.wizards.imports.aris;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Panel which handles the ARIS BPD import, which means the choose file panel
 */
public class ImportARISBPDFilePanel extends DefaultWizardBasePanel {

	/**
	 * Key under which savePanel stores the chosen file path; ImportARISBPDWizard reads the path
	 * back through this constant.
	 */
	public static final String PROPERTY_KEY_ARISFILE = "property_aris_file";
	/**
	 * The key text differs from the constant name, but both sides use the constant, so only the
	 * constant has to stay shared.
	 */
	public static final String PROPERTY_KEY_IMPORTCOLOR = "property_usegroupsaslanes";
	
	// COMPONENTS
	private FileField importFileField;
	private IBISJCheckBox importColor;
	
	/**
	 * Default constructor to create the panel with the title
	 * 
	 * @param title
	 */
	public ImportARISBPDFilePanel(String title) {
		setTitle(title);
	}
	
	/**
	 * Return the description
	 */
	public String getDescription() {
		return getLangString("ARISImportDialogDescription");
	}
	
	/**
	 * Initializes the panel
	 */
	protected void initializePanel() {
		JPanel basePanel = new JPanel( new PropertyLayout(5,5) );
		basePanel.add(createChooseFilePanel(), "FullRow");
		basePanel.add(createImportSettingsPanel(), "FullRow");
		addCentered(basePanel);
	}
	
	/**
	 * Creates the import settings panel which is added to the base panel
	 */
	private Component createImportSettingsPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ImportARISFilePanel.Panel.ImportSettings"));
		// The cast relies on the factory's withName returning an IBISJCheckBox.
		importColor = IBISComponentFactory.createCheckBox(getLangString("ARISImportDialogScaleImportColor")).withName("ImportColor");
		panel.addAsRow(importColor);
		return panel;
	}
	
	/**
	 * Creates the panel which contains the file chooser
	 */
	private Component createChooseFilePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ImportARISFilePanel.Panel.ARISDiagram"));
		importFileField = new FileField(getLangString("File") + ":", JFileChooser.FILES_ONLY);
		importFileField.setFileFilter( new XmlFileFilter() );
		panel.addAsRow(importFileField);
		
		return panel;
	}

	/**
	 * Prepares the components
	 */
	protected void prepareComponents() {
		// nothing to do here
	}

	/**
	 * Saves the panel to the model
	 */
	public void savePanel() {
		// The wizard reads these values with defaults of "" and false when the panel was never
		// saved.
		getModel().setProperty(PROPERTY_KEY_ARISFILE, importFileField.getFile() );
		getModel().setProperty(PROPERTY_KEY_IMPORTCOLOR, importColor.isSelected() );
	}

	/**
	 * Sets the next panel
	 */
	protected void setNextPanel() {
		// These literals equal the panel keys ImportARISBPDWizard registers, so renaming a key
		// there needs the same change here.
		getSequenceManager().setNext("ImportARISFilePanel", "ChooseUserOrUserGroupPanel");
	}
	
	/**
	 * Validates the ImportARISFilePanel
	 */
	public WizardErrors validatePanel() {
		// Only the file needs checking; the colour checkbox has no invalid state.
		return importFileField.validateFileFieldWizardErrors();
	}
}
