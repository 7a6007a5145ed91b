/*
 * Builds a wizard page of report options, loads them from the module model and writes them back as
 * string and boolean properties. initializePanel creates every control, so it must run before
 * setFields and before savePanel; setFields is reached through prepareElementsForModeEdit and
 * prepareElementsForModeView. The image rotation, slicing and directory controls exist only when
 * the model's "module_plugin_name" property equals "Report Data Collector". Each later method
 * either repeats that check or tests imagePath for null before touching those controls. Diagram
 * languages are shown by display name and stored by language code, and
 * myLanguageKeyDisplaynamesMap translates between the two in both directions.
 */
package com.velnonex.ibis.plugins.reportdatacollector.ui;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;

import java.awt.BorderLayout;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ReportDataCollectorWorkflowOptionsPanel extends ModuleEditorWizardBasePanel
{
	final static IBISTracer Tracer = IBISTracer.getTracer(ReportDataCollectorWorkflowOptionsPanel.class);

	private IBISJComboBox myLanguageComboBox;
	private IBISJComboBox myDiagramLanguageComboBox;

	private IBISJCheckBox myBWPictureWorkflowCheckBox;
	private IBISJCheckBox myBWLinkedWorkflowsCheckBox;
	private IBISJCheckBox myBWModuleListCheckBox;

	private IBISJCheckBox myTWPictureWorkflowCheckBox;
	private IBISJCheckBox myTWModuleListCheckBox;
	private IBISJCheckBox myTWFormsCheckBox;
	
	private IBISJTextArea myIntroductionTextArea;
	
	private IBISJTextField myDocumentTitleTextField;
	
	private IBISJCheckBox myDrawDropShadowCheckBox;
	
	private IBISJCheckBox skipImageRotation;
	private IBISJCheckBox skipImageSlicing;
	private IBISJTextField imagePath;
	
	/**
	 * Holds a model property key, not a plugin name. The value stored under this key decides
	 * whether the image options are built, loaded and saved.
	 */
	private String modulePluginName = "module_plugin_name";
	
	/**
	 * Maps each diagram-language display name to its stored code, for example "Default" to
	 * "default". createLanguagePanel fills it, and setFields and savePanel read it. If two codes
	 * share a display name, the later put overwrites the earlier one, so only the last code for
	 * that name survives.
	 */
	private final Hashtable<String, String> myLanguageKeyDisplaynamesMap = new Hashtable<String,String>();


	public ReportDataCollectorWorkflowOptionsPanel()
	{
		setTitle(getLangString("ReportDataCollectorDialogWCTitle"));
		setDescription(getLangString("ReportDataCollectorDialogWCInfoText"));
	}

	@Override
	public void initializePanel()
	{
		JPanel wizardPanel = new JPanel(new RowLayout());

		wizardPanel.add(createLanguagePanel());
		wizardPanel.add(createBusinessWorkflowPanel());
		wizardPanel.add(createTechnicalWorkflowPanel());
		wizardPanel.add(createRenderOptionsPanel());
		// only show image directory options for the Report Data Collector plugin
		if(getModel().getProperty(modulePluginName) != null && getModel().getProperty(modulePluginName).equals("Report Data Collector")){
			wizardPanel.add(createImageDirectoryPanel());
		}
		// The introduction panel is added last and is the only row given the "fill" constraint.
		wizardPanel.add(createIntroductionTextPanel(),"fill");
		addCentered(wizardPanel);
	}
	
	private JPanel createRenderOptionsPanel()
	{
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ReportDataCollectorRenderingOptions"));
		
		// This box is created unconditionally, so setFields and savePanel can use it without the
		// plugin check.
		myDrawDropShadowCheckBox = IBISComponentFactory.createCheckBox(getLangString("DesignerDrawDropShadows")).withName("DrawDropShadows");
		panel.addAsRow(myDrawDropShadowCheckBox);
		
		// only show image options for the Report Data Collector plugin
		if(getModel().getProperty(modulePluginName) != null && getModel().getProperty(modulePluginName).equals("Report Data Collector")){
			// These two fields stay null for other plugins, which is why setFields and savePanel
			// guard them with the same property check.
			skipImageRotation = IBISComponentFactory.createCheckBox(getLangString("SkipImageRotatingReportDataCollector")).withName("SkipImageRotation"); 
			skipImageSlicing = IBISComponentFactory.createCheckBox(getLangString("SkipImageSlicingReportDataCollector")).withName("SkipImageSlicing");
			panel.addAsRow(skipImageRotation);
			panel.addAsRow(skipImageSlicing);
		}
		
		return panel;	
	}
	
	private JPanel createImageDirectoryPanel(){
		
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("ReportDataCollectorDirectory"));
		imagePath = IBISComponentFactory.createTextField().withName("ReportDataCollectorDirectoryName");
		panel.add(new JLabel(getLangString("ReportDataCollectorDirectoryPath")));
		// The path starts at the IBIS temp directory, so validatePanel passes by default.
		// setFields may later replace it with the saved ImagePath.
		imagePath.setText(IBISConfigurationSuite.getIBISTempDirectory());
		panel.addAsRow(imagePath);
		return panel;
	}
	
	private JPanel createLanguagePanel()
	{	
		// Clearing keeps the map in step with the freshly built combo box, so entries from an
		// earlier build cannot linger.
		myLanguageKeyDisplaynamesMap.clear();
		myLanguageComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Language");
		// This combo holds only localized display strings. savePanel maps them back to "de" or
		// "en" by comparing against the same strings.
		myLanguageComboBox.addItem(getLangString("ReportDataCollectorGerman"));
		myLanguageComboBox.addItem(getLangString("ReportDataCollectorEnglish"));
		myDiagramLanguageComboBox = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("DiagramLanguage");
		// The "Default" entry is shown literally and stored as "default".
		myDiagramLanguageComboBox.addItem("Default");
		myLanguageKeyDisplaynamesMap.put("Default", "default");
	    // Extra diagram languages come from the server configuration as language codes. A null
	    // array leaves only the Default entry.
	    LanguagesProperty additonalLanguagesProperty = ServerConfiguration.getProperty(ServerConfiguration.Languages); 
	    String[] additionalLanguages = additonalLanguagesProperty.getLanguages();
	    if(additionalLanguages!=null){
		    for(String additionalLanguage : additionalLanguages){
		    	// Locale.getDisplayLanguage uses the JVM default locale. With an English default,
		    	// "fr" is listed as "French" and mapped back to "fr".
		    	String additionalLanguageName = new Locale(additionalLanguage).getDisplayLanguage();
		    	myDiagramLanguageComboBox.addItem(additionalLanguageName);
		    	myLanguageKeyDisplaynamesMap.put(additionalLanguageName, additionalLanguage);
		    }
	    }
		myDocumentTitleTextField = IBISComponentFactory.createTextField().withName("DocumentTitle");
		// This is a preset title; setFields overwrites it from the model when the panel is edited
		// or viewed.
		myDocumentTitleTextField.setText(getLangString("ReportDataCollectorProcessModel"));
		
		JPanel panel = new JPanel(new PropertyLayout());
		panel.add(new JLabel(getLangString("ReportDataCollectorLanguageOfReport")));
		panel.add(myLanguageComboBox);
		panel.add(new JLabel(getLangString("ReportDataCollectorLanguageOfDiagrams")));
		panel.add(myDiagramLanguageComboBox);
		panel.add(new JLabel(getLangString("ReportDataCollectorDocumentTitle")));
		panel.add(myDocumentTitleTextField);
		
		return panel;
	}

	private JPanel createBusinessWorkflowPanel()
	{

		myBWLinkedWorkflowsCheckBox = IBISComponentFactory
				.createCheckBox(
						getLangString("ReportDataCollectorBusinessWorkflowsLinkedWorkflows"))
				.withName("LinkedWorkflows");
		// All three BW boxes start selected, matching setFields, which also treats a missing
		// property as selected.
		myBWLinkedWorkflowsCheckBox.setSelected(true);

		myBWModuleListCheckBox = IBISComponentFactory
				.createCheckBox(getLangString("ReportDataCollectorBusinessWorkflowsModuleList")
						).withName("ModuleList");
		myBWModuleListCheckBox.setSelected(true);

		myBWPictureWorkflowCheckBox = IBISComponentFactory
				.createCheckBox(getLangString("ReportDataCollectorBusinessWorkflowsPicture")
						).withName("WorkflowsPicture");
		myBWPictureWorkflowCheckBox.setSelected(true);


		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("ReportDataCollectorBusinessWorkflows"));

		panel.addAsRow(myBWPictureWorkflowCheckBox);
		panel.addAsRow(myBWLinkedWorkflowsCheckBox);
		panel.addAsRow(myBWModuleListCheckBox);

		return panel;
	}

	private JPanel createTechnicalWorkflowPanel()
	{

		myTWFormsCheckBox = IBISComponentFactory.createCheckBox(
				getLangString("ReportDataCollectorTechnicalWorkflowsForms")
				).withName("WorkflowForms");
		// Forms is the only TW box that starts cleared.
		myTWFormsCheckBox.setSelected(false);

		myTWModuleListCheckBox = IBISComponentFactory.createCheckBox(
				getLangString("ReportDataCollectorTechnicalWorkflowsModuleList")
				).withName("ModuleList");
		myTWModuleListCheckBox.setSelected(true);

		myTWPictureWorkflowCheckBox = IBISComponentFactory.createCheckBox(
				getLangString("ReportDataCollectorTechnicalWorkflowsPicture")
				).withName("WorkflowsPicture");
		myTWPictureWorkflowCheckBox.setSelected(true);

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("ReportDataCollectorTechnicalWorkflows"));

		panel.addAsRow(myTWPictureWorkflowCheckBox);
		panel.addAsRow(myTWModuleListCheckBox);
		panel.addAsRow(myTWFormsCheckBox);

		return panel;
	}

	private JPanel createIntroductionTextPanel()
	{	
		myIntroductionTextArea = IBISComponentFactory.createTextArea().withName("Introduction");
		myIntroductionTextArea.setLineWrap(true);
		myIntroductionTextArea.setWrapStyleWord(true);
		// Word wrapping keeps long lines inside the scroll pane's width; eighteen rows set the
		// area's preferred height.
		myIntroductionTextArea.setRows(18);
		
		JScrollPane introductionPane = new JScrollPane(myIntroductionTextArea);
		
		JPanel panel = new DialogGroupPanel(getLangString("ReportDataCollectorIntroductionText"),new BorderLayout());
		panel.add(introductionPane,BorderLayout.CENTER);
		
		return panel;
	}

	/**
	 * Does nothing, because all controls are built in initializePanel.
	 */
	@Override
	public void prepareComponents()
	{
	}
	
	/**
	 * Returns null when the page passes. Only the image path is checked, and only when that field
	 * exists. An unset path yields a single error under the localized "Error" title.
	 */
	@Override
	public WizardErrors validatePanel() {
		if(imagePath != null && StringUtil.isNotSet(imagePath.getText())){
			WizardErrors e = new WizardErrors(getLangString("Error"));
			e.addError(BasePanel.getLangString("ReportDataCollectorErrorImagePathEmpty"));
			return e;
		}
		return null;
	}

	@Override
	public void prepareElementsForModeEdit()
	{
		setFields();
	}

	@Override
	public void prepareElementsForModeView()
	{
		setFields();
	}


	/**
	 * Copies model properties into the controls; view mode and edit mode load them the same way.
	 */
	private void setFields()
	{
		// Any stored code other than "de" selects English. With no Language property, the combo
		// keeps its initial first entry, German.
		if (getModel().getProperty("Language") != null)
		{
			if (getModel().getProperty("Language").equals("de"))
			{
				myLanguageComboBox.setSelectedItem(getLangString("ReportDataCollectorGerman"));
			}
			else
			{
				myLanguageComboBox.setSelectedItem(getLangString("ReportDataCollectorEnglish"));
			}
		}
		String diagramLanguageKey = getModel().getProperty("DiagramsLanguage");
		if (diagramLanguageKey != null)
		{
			// Looks up by value, so "fr" finds "French". If several names map to the same code,
			// the last one met while iterating the Hashtable wins. If none matches, null is passed
			// to setSelectedItem.
			String diagramLangDisplayName=null;
			for(String s : myLanguageKeyDisplaynamesMap.keySet()){
				if(myLanguageKeyDisplaynamesMap.get(s).equals(diagramLanguageKey)) diagramLangDisplayName = s;
			}
			myDiagramLanguageComboBox.setSelectedItem(diagramLangDisplayName);
		}

		// For BWPicture, BWLinkedWorkflows, BWModuleList, TWPicture and TWModuleList, a missing
		// property counts as selected, so a model without these keys shows the boxes ticked.
		if (getModel().getProperty("BWPicture") == null || getModel().getBoolProperty("BWPicture"))
		{
			myBWPictureWorkflowCheckBox.setSelected(true);
		}
		else
		{
			myBWPictureWorkflowCheckBox.setSelected(false);
		}

		if (getModel().getProperty("BWLinkedWorkflows") == null || getModel().getBoolProperty("BWLinkedWorkflows"))
		{
			myBWLinkedWorkflowsCheckBox.setSelected(true);
		}
		else
		{
			myBWLinkedWorkflowsCheckBox.setSelected(false);
		}

		if (getModel().getProperty("BWModuleList") == null
				|| getModel().getBoolProperty("BWModuleList"))
		{
			myBWModuleListCheckBox.setSelected(true);
		}
		else
		{
			myBWModuleListCheckBox.setSelected(false);
		}

		if (getModel().getProperty("TWPicture") == null || getModel().getBoolProperty("TWPicture"))
		{
			myTWPictureWorkflowCheckBox.setSelected(true);
		}
		else
		{
			myTWPictureWorkflowCheckBox.setSelected(false);
		}

		if (getModel().getProperty("TWModuleList") == null
				|| getModel().getBoolProperty("TWModuleList"))
		{
			myTWModuleListCheckBox.setSelected(true);
		}
		else
		{
			myTWModuleListCheckBox.setSelected(false);
		}

		// TWForms has no null branch and relies on getBoolProperty alone.
		if (getModel().getBoolProperty("TWForms"))
		{
			myTWFormsCheckBox.setSelected(true);
		}
		else
		{
			myTWFormsCheckBox.setSelected(false);
		}

		if (getModel().getProperty("IntroductionText") != null)
		{
			myIntroductionTextArea.setText(getModel().getProperty("IntroductionText"));
		}
	
		// A missing DocumentTitle falls back to the same localized default that
		// createLanguagePanel sets.
		myDocumentTitleTextField.setText(getModel().getProperty("DocumentTitle",getLangString("ReportDataCollectorProcessModel")));
		
		// Drop shadows default to on when the property is missing.
		myDrawDropShadowCheckBox.setSelected(getModel().getBoolProperty("DrawDropShadow",true));
		
		// only refresh image properties for the Report Data Collector plugin
		if(getModel().getProperty(modulePluginName) != null && getModel().getProperty(modulePluginName).equals("Report Data Collector")){
			skipImageRotation.setSelected(getModel().getBoolProperty("SkipImageRotation"));
			skipImageSlicing.setSelected(getModel().getBoolProperty("SkipImageSlicing"));
			// An unset ImagePath falls back to the temp directory, which keeps validatePanel's
			// check satisfied.
			if(StringUtil.isSet(getModel().getProperty("ImagePath"))){
				imagePath.setText(getModel().getProperty("ImagePath"));
			} else {
				imagePath.setText(IBISConfigurationSuite.getIBISTempDirectory());
			}
		}
	}

	/**
	 * Writes every control back into the model. The language combos are translated to codes rather
	 * than stored as display text.
	 */
	@Override
	public void savePanel()
	{
		String lang = (String) myLanguageComboBox.getSelectedItem();
		// Any selection other than the German display string is stored as "en".
		if (lang.equals(getLangString("ReportDataCollectorGerman")))
		{
			getModel().setProperty("Language", "de");
		}
		else
		{
			getModel().setProperty("Language", "en");
		}
		String diagramLang = (String) myDiagramLanguageComboBox.getSelectedItem();
		Tracer.log("DiagramsLanguage:"+diagramLang);
		if (diagramLang != null)
		{
			// Stores the code rather than the display name, so "French" becomes "fr" and "Default"
			// becomes "default".
			getModel().setProperty("DiagramsLanguage", myLanguageKeyDisplaynamesMap.get(diagramLang));
		}

		getModel().setProperty("BWPicture", myBWPictureWorkflowCheckBox.isSelected());
		getModel().setProperty("BWLinkedWorkflows", myBWLinkedWorkflowsCheckBox.isSelected());
		getModel().setProperty("BWModuleList", myBWModuleListCheckBox.isSelected());

		getModel().setProperty("TWPicture", myTWPictureWorkflowCheckBox.isSelected());
		getModel().setProperty("TWModuleList", myTWModuleListCheckBox.isSelected());

		getModel().setProperty("TWForms", myTWFormsCheckBox.isSelected());

		getModel().setProperty("IntroductionText", myIntroductionTextArea.getText());
		
		getModel().setProperty("DocumentTitle", myDocumentTitleTextField.getText());
		
		getModel().setProperty("DrawDropShadow", myDrawDropShadowCheckBox.isSelected());
		
		// only save image properties for the Report Data Collector plugin
		if (getModel().getProperty(modulePluginName) != null && getModel().getProperty(modulePluginName).equals("Report Data Collector")) {
			getModel().setProperty("SkipImageRotation", skipImageRotation.isSelected());
			getModel().setProperty("SkipImageSlicing", skipImageSlicing.isSelected());
			getModel().setProperty("ImagePath", imagePath.getText());
		}
	}
	
}
