/*
 * Collects the Bonapart file, the validate flag and the target user or group on one wizard page
 * and stores them in the wizard model for ImportBonapartWizard. The page puts a file group above
 * an embedded user-or-group chooser. savePanel stores the raw path and the flag under the two keys
 * below, then lets the chooser save its own choice. Validation checks the file field before the
 * chooser, so while the file is invalid only file errors are returned.
 */
package com.velnonex.ibis.configuration.wizards.imports.bonapart;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.configuration.wizards.imports.panels.ChooseUserOrUserGroupPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Wizard panel which handles the import of a bonapart configuration file
 */
public class ImportBonapartFilePanel extends DefaultWizardBasePanel {

	/**
	 * ImportBonapartWizard reads back both values through these constants.
	 */
	public static final String PROPERTY_KEY_FILENAME = "property_key_filename";
	public static final String PROPERTY_KEY_VALIDATE = "property_key_validate";
	
	// COMPONENTS
	private FileField importFileField;
	/**
	 * Its state becomes the validate field of the BonapartFileType that the wizard sends;
	 * unchecked gives false.
	 */
	private IBISJCheckBox ckbValidate;
	private ChooseUserOrUserGroupPanel chooseUserOrGroupPanel;

	public String getDescription() {
		return getLangString("ImportBonapartFilePanel.Description");
	}

	public String getTitle() {
		return getLangString("ImportBonapartFilePanel.Title");
	}
	
	private Component createChooseFilePanel() {
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ImportBonapartFilePanel.Panel.BonapartData"));
		importFileField = new FileField(getLangString("File") + ":", JFileChooser.FILES_ONLY);
		importFileField.setFileFilter( new XmlFileFilter() );
		panel.addAsRow(importFileField);
		
		ckbValidate = IBISComponentFactory.createCheckBox(getLangString("ImportBonapartFilePanel.Checkbox.Validate")).withName("Validate");
		panel.addAsRow(ckbValidate);
		
		return panel;
	}

	/** {@inheritDoc} */
	@Override
	protected void initializePanel() {
		// The file group stays at the top, while the chooser in the centre takes the remaining
		// height.
		JPanel base = new JPanel(new BorderLayout(5,5));
		chooseUserOrGroupPanel = new BaseChooseUserOrUserGroupPanel();
		base.add(createChooseFilePanel(), BorderLayout.NORTH);
		base.add(chooseUserOrGroupPanel, BorderLayout.CENTER);
		
		addCentered(base);
	}

	/** {@inheritDoc} */
	@Override
	protected void prepareComponents() {
		// no magic to do here
	}

	/** {@inheritDoc} */
	@Override
	public void savePanel() {
		getModel().setProperty(PROPERTY_KEY_FILENAME, importFileField.getFile());
		getModel().setProperty(PROPERTY_KEY_VALIDATE, ckbValidate.isSelected());
		// The chooser writes into the same model from which the wizard later reads the user or
		// group name.
		chooseUserOrGroupPanel.savePanel(getModel());
	}
	
	/** {@inheritDoc} */
	public WizardErrors validatePanel() {
		// A null result counts as error-free, so the chooser is validated in that case as well.
		WizardErrors errors = importFileField.validateFileFieldWizardErrors();
		if (errors != null && errors.existErrors()) {
			return errors;
		} else {
			return chooseUserOrGroupPanel.validatePanel();
		}
	}
}
