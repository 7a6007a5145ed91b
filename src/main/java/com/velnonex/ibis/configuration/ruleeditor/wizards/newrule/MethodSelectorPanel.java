/*
 * Builds the first page of the new-rule wizard, with radio buttons that all share one ButtonGroup.
 * The blank rule button is always present and selected. The EDIFACT, X12 and HL7 buttons appear
 * only for licensed formats, and the IDOC schema option with its file field appears only when IDOC
 * is licensed. Each button's action listener calls setNextPanel, which routes the sequence manager
 * to the page matching the chosen button; choosing IDOC makes this page the last one. The IDOC
 * schema path is checked in validatePanel and stored in savePanel only while IDOC is selected.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;

public class MethodSelectorPanel extends DefaultWizardBasePanel
{	
	/**
	 * Property key for the path to the IDOC schema file.
	 */
	public static final String PROPERTY_KEY_SAP_IDOC_SCHEMA_FILE = "IDOCSchemaFile";

	/**
	 * These buttons stay null until initializePanel runs, and they stay null for formats that are
	 * not licensed. That is why every use checks them for null first.
	 */
	private IBISJRadioButton blank = null;
	private IBISJRadioButton edifact = null;
	private IBISJRadioButton x12 = null;
	private IBISJRadioButton hl7 = null;
	private IBISJRadioButton idoc = null;
	/**
	 * Created only when IDOC is licensed, and enabled only after the IDOC button is clicked.
	 */
	private FileField fFileField = null;

	public MethodSelectorPanel()
	{
		super();
		setTitle(getTitle());
	}
	
	@Override
	public String getTitle()
	{
		return getLangString("REWizardStart");
	}
	
	@Override
	public String getDescription()
	{
		return getLangString("NewRuleWizardDescription");
	}

	@Override
	public void prepareComponents()
	{
	}

	@Override
	public void initializePanel()
	{
	  ButtonGroup group = new ButtonGroup();
	  DialogPanel wizardPanel = new DialogPanel(new PropertyLayout());
	  
	  // The blank section is always added first. The library and schema sections are added only
	  // when the helper methods return a group rather than null.
	  DialogGroupPanel blankPanel = createBlankPanel(group);
	  wizardPanel.addAsRow(blankPanel);
	  
	  DialogGroupPanel libraryPanel = createLibraryPanel(group);
	  if (libraryPanel != null)
	  {
	    wizardPanel.addAsRow(libraryPanel);
	  }
	  
	  DialogGroupPanel schemaPanel = createSchemaPanel(group);
	  if (schemaPanel != null)
	  {
	    wizardPanel.addAsRow(schemaPanel);
	  }
	  
	  addScrollable(wizardPanel);
	}
	
  private DialogGroupPanel createSchemaPanel(ButtonGroup group)
  {
    List <String> availableFormats = LicenseUtil.getLicensedEDIFormats();
    if (availableFormats.contains("IDOC"))
    {
      return createBrowseIDOCSchemaPanel(group);
    }
    return null;
  }

  private DialogGroupPanel createLibraryPanel(ButtonGroup group)
  {
    DialogGroupPanel libraryPanel = new DialogGroupPanel(getLangString("REWizardImportFromLibrary"));
    
    // Tracks whether any library format is licensed. For example, if only "X12" is licensed, the
    // group holds that one button; if none is licensed, null is returned and the group is never
    // shown.
    boolean addToPanel = false;
    List <String> availableFormats = LicenseUtil.getLicensedEDIFormats();
    if (availableFormats.contains("EDIFACT"))
    {
      edifact = createEDIRuleFromLibraryButton(getLangString("REWizardImportEDIFACT"));
      group.add(edifact);
      libraryPanel.addAsRow(edifact);
      addToPanel = true;
    }
    if (availableFormats.contains("X12"))
    {
      x12 = createEDIRuleFromLibraryButton(getLangString("REWizardImportX12"));
      group.add(x12);
      libraryPanel.addAsRow(x12);
      addToPanel = true;
    }
    if (availableFormats.contains("HL7"))
    {
      hl7 = createEDIRuleFromLibraryButton(getLangString("REWizardImportHL7"));
      group.add(hl7);
      libraryPanel.addAsRow(hl7);
      addToPanel = true;
    }
    if (addToPanel)
      return libraryPanel;
    return null;
  }

  private DialogGroupPanel createBlankPanel(ButtonGroup group)
  {
    DialogGroupPanel blankPanel = new DialogGroupPanel(getLangString("REWizardImportFromBlank"));
    blank = createBlankEDIRuleButton();
    blankPanel.addAsRow(blank);
    group.add(blank);
    // setSelected fires no action event, so this default selection does not call setNextPanel.
    blank.setSelected(true);
    return blankPanel;
  }
	
	private DialogGroupPanel createBrowseIDOCSchemaPanel(ButtonGroup group)
	{
	  DialogGroupPanel schemaPanel = new DialogGroupPanel(getLangString("REWizardImportFromSchema"));
	  fFileField = new FileField("", JFileChooser.FILES_ONLY);
    fFileField.addFileFilter(new XsdFileFilter());
    // The field starts disabled and is enabled only by the IDOC button's listener.
    fFileField.setEnabled(false);
    idoc = IBISComponentFactory.createRadioButton(getLangString("REWizardImportIDOC") + ":")
        .withName("IDoc");
    // The route to the next page is set first, and then the schema field is opened for input.
    idoc.addActionListener(e -> {
        setNextPanel();
        if(fFileField != null)
        {
          fFileField.setEnabled(true);
        }
      });
    group.add(idoc);
    schemaPanel.addAsRow(idoc, fFileField);
    return schemaPanel;
	}
	
	private IBISJRadioButton createEDIRuleFromLibraryButton(String buttonText)
	{
	  IBISJRadioButton button = IBISComponentFactory.createRadioButton(buttonText)
	      .withName("EDIRuleFromLibrary");
	  button.addActionListener(e -> {
	      // Choosing another method disables the file field again but leaves any path already
	      // typed in it.
	      if(fFileField != null)
	      {
	        fFileField.setEnabled(false);
	      }
	      setNextPanel();
	   });
    return button;
	}
	  
  private IBISJRadioButton createBlankEDIRuleButton()
	{
	  IBISJRadioButton button = IBISComponentFactory.createRadioButton(getLangString("REWizardBlank"))
	      .withName("BlankEDIRule");
	  button.addActionListener(e -> {
	    if(fFileField != null)
	    {
	      fFileField.setEnabled(false);
	    }
	    setNextPanel();
	  });
    return button;
	}
	
	@Override
	public WizardErrors validatePanel()
	{
		WizardErrors error = new WizardErrors();
		// The path is only checked while IDOC is the selected option. The checks run in order and
		// each returns on the first failure: an empty path, then a file that does not exist, then
		// one that fails FileUtil.isFileWritable. Null means the panel passed.
		if(idoc != null && idoc.isSelected())
		{
		  String schemaPath = fFileField.getFile();
		  if(StringUtil.isNotSet(schemaPath))
		  {
		   error.addError(getErrorLangString("REWizardIDocFileNotSet"), fFileField);
		   return error;
		  }
		  if(! new File(schemaPath).exists())
		  {
		    error.addError(getErrorLangString("REWizardIDocFileNotExists"), fFileField);
		    return error;
		  } 
		  if(!FileUtil.isFileWritable(this, schemaPath))
		  {
			  // This failure reuses the message for a path that is not set.
			  error.addError(getErrorLangString("REWizardIDocFileNotSet"), fFileField);
			  return error;
		  }
		}
		return null;
	}
	
	@Override
	public void savePanel()
	{
	  // Nothing is written unless IDOC is selected and its path is non-empty, so the other methods
	  // add no schema key to the model.
	  if(idoc != null && idoc.isSelected())
	  {
		    String schemaFilePath = fFileField.getFile();
		    if (StringUtil.isSet(schemaFilePath))
		    {
		        getModel().setProperty(PROPERTY_KEY_SAP_IDOC_SCHEMA_FILE, schemaFilePath);
		    }
	  }
	}
	
	@Override
	public void setNextPanel()
	{  
		// The panel names passed to the sequence manager must match the names under which the
		// wizard panels are registered.
		String thisPanel = "MethodSelectorPanel";
		// The ButtonGroup lets only one button be selected at a time, so at most one branch
		// applies.
		if(blank != null  && blank.isSelected())
		{
		  getSequenceManager().setNext(thisPanel, "BlankRulePanel");
		}	
		else if(edifact != null && edifact.isSelected())
		{
		  getSequenceManager().setNext(thisPanel, "EDIFACTImportPanel");
		}
		else if(x12 != null && x12.isSelected())
		{
		  getSequenceManager().setNext(thisPanel, "X12ImportPanel");
		}
		else if(hl7 != null && hl7.isSelected())
		{
		  getSequenceManager().setNext(thisPanel, "HL7ImportPanel");
		} 
		else if(idoc != null && idoc.isSelected())
		{
		  // IDOC has no following page, so this page is marked as the finishing step.
		  getSequenceManager().setNextFinish(thisPanel);
		}
	}
}
