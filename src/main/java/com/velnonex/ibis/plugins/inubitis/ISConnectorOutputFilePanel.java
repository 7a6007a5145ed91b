/*
 * Builds the output-file page of the IS connector module wizard: initializePanel lays out the
 * directory and file name fields and the option widgets inside one titled group, and setFields and
 * saveFields copy the options to and from the module model under fixed property keys. The option
 * widgets are created in initializePanel, not in the constructor, so it must run before setFields
 * or saveFields, which dereference them. Append and overwrite are two grouped radio buttons, yet
 * each is stored as its own boolean property.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import javax.swing.JPanel;

public class ISConnectorOutputFilePanel extends ISConnectorBaseFilePanel {

	private static final long serialVersionUID = 1L;
	protected IBISJCheckBox useFileNameFromWFCheckBox;
	/**
	 * is used to steer the behavior in case of the data sink
	 */
	protected IBISJCheckBox dataPassThrough;
	protected IBISJRadioButton appendData;
	protected IBISJRadioButton overwriteButton;			
	
	/** Creates an instance of "ISConnectorOutputFilePanel". */
	public ISConnectorOutputFilePanel() {
		setTitle(getLangString("ISConnectorFilePanel.OutputFile"));
		setDescription(getLangString("VelnonexISFileConnectorOutputInfoText"));
	}
	
	@Override
	public void initializePanel() {
		DialogGroupPanel filePanel = 
            new DialogGroupPanel( getLangString( "ISConnectorFilePanel.OutputFile" ) );
		filePanel.addAsRow(new HintLabel(getLangString("VelnonexISFileConnectorOutputInfoText")));
		filePanel.addAsRow("ISConnectorFilePanel.Dir",directoryName);
		filePanel.addAsRow("ISConnectorFilePanel.Filename",fileName);
		filePanel.addAsRow(useFileWildcardNameFromWFCheckBox);	
		// Created here rather than in the constructor, so these fields stay null until
		// initializePanel has run.
		useFileNameFromWFCheckBox = IBISComponentFactory.createCheckBox(getLangString("FileConnectorUseNameFromWF")).withName("useFileNameFromWFCheckBox");
		filePanel.addAsRow(useFileNameFromWFCheckBox);
		appendData = IBISComponentFactory.createRadioButton(getLangString("FileConnectorAppendData")).withName("appendData");
		filePanel.addAsRow(appendData);
		overwriteButton = IBISComponentFactory.createRadioButton(getLangString("FileConnectorOverwrite")).withName("overwriteButton");
		// Overwrite is the initial choice for a new module; setFields later replaces it with the
		// stored value.
		overwriteButton.setSelected(true);
		// Called only after both buttons exist, so that the pair is tied together as one choice.
		ComponentUtils.group(appendData, overwriteButton);
		filePanel.addAsRow(overwriteButton);		
		dataPassThrough = IBISComponentFactory.createCheckBox(getLangString("FileConnectorDataPassThrough")).withName("dataPassThrough");
		// Pass-through starts selected, which matches the true default that setFields uses when
		// reading DataPassThrough.
		dataPassThrough.setSelected(true);
		filePanel.addAsRow(dataPassThrough);
		
        JPanel wizardPanel = new JPanel( new RowLayout() );
        wizardPanel.add( filePanel );
        add(wizardPanel); 
	}
	
	@Override
	public void validateFields(WizardErrors errors) {		
	}
	
	@Override
	protected void prepareComponents() {
	}
	
	@Override
	protected void setFields() {
		// Each widget is restored from the same key that saveFields writes, so renaming a key on
		// one side stops saved modules from reloading that option.
		useFileNameFromWFCheckBox.setSelected(getModel().getBoolProperty("UseFileNameFromWF"));
		appendData.setSelected(getModel().getBoolProperty("AppendData"));
		// A model with no OverwriteData key still shows overwrite selected because of the true
		// default.
		overwriteButton.setSelected(getModel().getBoolProperty("OverwriteData", true));
		dataPassThrough.setSelected(getModel().getBoolProperty("DataPassThrough",true));
	}

	@Override
	public void saveFields() {
		getModel().setProperty("UseFileNameFromWF", useFileNameFromWFCheckBox.isSelected());		
		getModel().setProperty("AppendData", appendData.isSelected());
		getModel().setProperty("OverwriteData", overwriteButton.isSelected());
		getModel().setProperty("DataPassThrough", dataPassThrough.isSelected());
	}

}
