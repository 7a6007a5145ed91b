/*
 * First page of the BPMN import. It takes the file and the target user or group and, during
 * validation, already parses the file through the wizard so the next page can show a preview.
 * validatePanel saves to the model first, because the wizard reads the path back from the model
 * when it parses. The parse runs only after the chooser and file checks report nothing, and its
 * errors are added to the same list the page returns.
 */
package com.velnonex.ibis.configuration.wizards.imports.bpmn;

import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.configuration.wizards.imports.panels.ChooseUserOrUserGroupPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Wizard panel to choose the BPMN file to import and the target user or group
 */
public class ImportBPMNFilePanel extends DefaultWizardBasePanel
{
	private static final long serialVersionUID = 9159374347585630109L;
	
	/**
	 * Model key holding the raw path text; ImportBPMNWizard.getFileToImport reads it and falls
	 * back to an empty path.
	 */
	public static final String PROPERTY_KEY_BPMNFILE = "bpmn_file";

	// COMPONENTS
	private ChooseUserOrUserGroupPanel chooseUserOrGroupPanel;
	private FileField importFileField;
	
	/**
	 * Default constructor to create the panel with the title
	 */
	public ImportBPMNFilePanel() 
	{
		setTitle(getTitle());
	}
	
	public String getDescription() 
	{
		return getLangString("ImportBPMNFilePanel.Description");
	}

	public String getTitle() 
	{
		return getLangString("ImportBPMNFilePanel.Title");
	}
	
	private Component createFilePanel()
	{
		final DialogGroupPanel panel = new DialogGroupPanel(getLangString("Source"));
		importFileField = new FileField(getLangString("File") + ":", JFileChooser.FILES_ONLY);
		importFileField.setFileFilter( new BPMNFileFilter() );
		panel.addAsRow(importFileField);
		
		return panel;
	}
	
	protected Component getFirstFocusComponent() 
	{
		return importFileField;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void initializePanel() 
	{
		final JPanel base = new JPanel(new BorderLayout(5,5));
		chooseUserOrGroupPanel = new BaseChooseUserOrUserGroupPanel();
		base.add(createFilePanel(), BorderLayout.NORTH);
		base.add(chooseUserOrGroupPanel, BorderLayout.CENTER);
		addCentered(base);
	}

	/** {@inheritDoc}*/
	@Override
	protected void prepareComponents() 
	{
		// no magic to do here
	}
	
	/**
	 * Sets the next panel
	 */
	protected void setNextPanel() 
	{
		// Chains this page to the preview page, the only other page the wizard adds.
		getSequenceManager().setNext(ImportBPMNWizard.PANEL_BPMN_FILE, ImportBPMNWizard.PANEL_PREVIEW);
	}
		
	public void savePanel() 
	{
		getModel().setProperty(PROPERTY_KEY_BPMNFILE, importFileField.getFile() );
		chooseUserOrGroupPanel.savePanel(getModel());
	}

	public WizardErrors validatePanel() 
	{
		// Has to run first, because the preview import below takes the path from the model, not
		// from the field.
		savePanel();
		// The chooser's result serves as the error list for all later steps, so it has to be
		// non-null here.
		WizardErrors errors = chooseUserOrGroupPanel.validatePanel();
		
		String filePath = importFileField.getFile();
		// The checks run in the order empty, missing, not a regular file, and only the first that
		// applies is reported; a directory path gets the not-a-file error.
		if(StringUtil.isNotSet(filePath))
		{
			errors.addError(getLangString("ImportBPMNFilePanel.Error.ImportFileNotSet"), importFileField);
		}
		else
		{
			File file = new File(filePath);
			if (!file.exists()) 
			{
				errors.addError(getLangString("ImportBPMNFilePanel.Error.ImportFileNotFound"), importFileField);
			}
			else if(!file.isFile()) 
			{
				errors.addError(getLangString("ImportBPMNFilePanel.Error.ImportFileNotAFile"), importFileField);
			}
		}
		//if no other error and no visible error occurred we validate the BPMN file
		if( !errors.existErrors() ){
			((ImportBPMNWizard)getWizard()).importLocalForPreview(errors);	
		}
				
		// Contains the field errors and any parse errors the wizard added.
		return errors;
	}
}
