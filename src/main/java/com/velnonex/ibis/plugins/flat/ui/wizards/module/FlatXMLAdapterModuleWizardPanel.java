/*
 * Builds the flat-to-XML wizard page by reusing the XML-to-flat page and rearranging its widgets.
 * The formatting and encoding rows move into the EDI format group, and the XML format group gets
 * numeric-format and skip-empty checkboxes instead. A three-way trim radio group is added, and an
 * error-append checkbox is tied to the inherited error-skip checkbox. setFields or
 * prepareElementsForModeNew loads the widgets from a fresh model around getModel(), and savePanel
 * writes them back; each calls the superclass first.
 */
package com.velnonex.ibis.plugins.flat.ui.wizards.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.flat.model.FlatModel;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

/**
 * Panel for configuring the <code>FlatXMLAdapterModule</code>
 */
public class FlatXMLAdapterModuleWizardPanel extends XMLFlatAdapterModuleWizardPanel
{
	private static final long serialVersionUID = -3633165467399556948L;

	/** Check boxes for some setup stuff */
	private IBISJCheckBox errorAppend, skipEmtpyElements, trimPanelCheckbox, formatNumeric;
	/** Radio buttons for the trimming options **/
	private IBISJRadioButton noTrimming, trimWhiteSpaces, trimLeadingAndTrailingWhiteSpaces;
    

	/**
	 * Default constructor
	 */
	public FlatXMLAdapterModuleWizardPanel()
	{
		this.setTitle(this.getLangString("FlatXMLAdapterDialogTitle")); //$NON-NLS-1$
		this.setDescription(this.getLangString("FlatXMLAdapterDialogInfoText")); //$NON-NLS-1$
	}
	
	/**
	 * Creates the Radio Button group for the trim settings
	 */
	private void createTrimButtonGroup() {
		// The group is held only locally, but adding a button links the button's model to the
		// group, so the three buttons stay mutually exclusive after this method returns.
		final ButtonGroup trimRadioButtonGroup = new ButtonGroup();
		
		this.trimLeadingAndTrailingWhiteSpaces = IBISComponentFactory.createRadioButton(getLangString("EDIAdapterDialogTrimStartAndEnd")).withName("TrimStartAndEndWhitespaces"); //$NON-NLS-1$
		this.trimWhiteSpaces = IBISComponentFactory.createRadioButton(getLangString("EDIAdapterDialogTrimText")).withName("TrimWhiteSpaces");
		this.noTrimming = IBISComponentFactory.createRadioButton(getLangString("EDIAdapterDialogNoTrimText")).withName("NoTrimWhiteSpaces");
		
		trimRadioButtonGroup.add(this.noTrimming);
		trimRadioButtonGroup.add(this.trimWhiteSpaces);
		trimRadioButtonGroup.add(this.trimLeadingAndTrailingWhiteSpaces);
	}
	
	@Override
	protected boolean addFormatEDISettings(DialogGroupPanel panel)
	{
		// Puts the inherited segment-delimiter, decimal and encoding rows into this group, which
		// the superclass leaves empty.
		this.addFormattingComponent(panel);
		this.addEncodingComponent(panel);

		return true;
	}
	
	@Override
	protected boolean addWhiteSpaceSettings(DialogGroupPanel panel) {
		this.createTrimButtonGroup();
		
		panel.addAsRow(this.noTrimming);
		panel.addAsRow(this.trimLeadingAndTrailingWhiteSpaces);
		panel.addAsRow(this.trimWhiteSpaces);
		
		return true;
	}
	
	@Override
	protected boolean addFormatXMLSettings(DialogGroupPanel panel)
	{
		// These two checkboxes take the place of the formatting and encoding rows that the
		// superclass adds to this group.
		this.formatNumeric = IBISComponentFactory.createCheckBox(this.getLangString("EDIFormatNumericFields")).withName("FormatNumeric"); //$NON-NLS-1$
		this.skipEmtpyElements = IBISComponentFactory.createCheckBox(this.getLangString("FlatXMLAdapterDialogSkipEmptyElements"), true).withName("SkipEmtpyElements"); //$NON-NLS-1$
		
		panel.addAsRow(this.formatNumeric);
		panel.addAsRow(this.skipEmtpyElements);
		
		return true;
	}
	
	@Override
	protected Component createFirstSettings()
	{
		return null;
	}
	
	@Override
	protected DialogGroupPanel createParseSettingsPanel()
	{
		/*
		 * Creates the parse settings of the error handling
		 */
		final DialogGroupPanel panel = super.createParseSettingsPanel();

        this.errorAppend = IBISComponentFactory.createCheckBox(this.getLangString("EDIAdapterDialogErrorAppend"), false).withName("ErrorAppend"); //$NON-NLS-1$
		
		// Error append is usable only while error skip is ticked. Unticking error skip disables
		// and clears error append, and ticking it enables error append again. The inherited
		// Validate listener sets error skip, so unticking Validate also clears error append
		// through this chain.
		this.fCkbErrorSkip.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if(FlatXMLAdapterModuleWizardPanel.this.fCkbErrorSkip.isSelected())
				{
					FlatXMLAdapterModuleWizardPanel.this.errorAppend.setEnabled(true);
				}
				else
				{
					FlatXMLAdapterModuleWizardPanel.this.errorAppend.setEnabled(false);
					FlatXMLAdapterModuleWizardPanel.this.errorAppend.setSelected(false);
				}

			}
		});
		
		ComponentUtils.addComponentRelative(panel, this.errorAppend);
		
		return panel;
	}
	
	@Override
	public void prepareElementsForModeNew()
	{
		super.prepareElementsForModeNew();
		/**
		 * Prepare the "new" mode for the Radio Button Groups of trimming options of the input and output
		 */
		final EDIModel model = new EDIModel(this.getModel());
		
		// All three buttons share one ButtonGroup, where setSelected(false) does not clear the
		// selected button. The last call that passes true therefore decides the selection. For
		// example, if both no-trim and compact are true, the trim-whitespace button ends up
		// selected.
		this.noTrimming.setSelected(model.isNoTrimming(true));
		this.trimLeadingAndTrailingWhiteSpaces.setSelected(model.isTrimStartAndEndWhiteSpaces(false));
		this.trimWhiteSpaces.setSelected(model.isCompactOutputFormat(false));
	}
	
	@Override
	protected void setFields()
	{
		super.setFields();
		
		/**
		 * Prepare the radio button groups of the trim options of the input and output
		 */
		final FlatModel model = new FlatModel(this.getModel());
		
		this.skipEmtpyElements.setSelected(model.isSkipEmptyElements());
		
		this.noTrimming.setSelected(model.isNoTrimming(true));
		this.trimLeadingAndTrailingWhiteSpaces.setSelected(model.isTrimStartAndEndWhiteSpaces(false));
		this.trimWhiteSpaces.setSelected(model.isCompactOutputFormat(false));
		
		this.formatNumeric.setSelected(model.isFormatNumeric());
		
		
		// This runs after super.setFields has set error skip, whose listener may have cleared
		// error append, so this line restores the stored value.
		this.errorAppend.setSelected(model.isAppendErrorInfo());
	}
	
	@Override
	public void savePanel()
	{
		super.savePanel();
		
		final FlatModel model = new FlatModel(this.getModel());
		model.formatNumeric(this.formatNumeric.isSelected());
		model.skipEmptyElements(this.skipEmtpyElements.isSelected());
		model.setNoTrimming(this.noTrimming.isSelected());
		model.compactOutputFormat(this.trimWhiteSpaces.isSelected());
		model.setTrimWhitespaces(this.trimLeadingAndTrailingWhiteSpaces.isSelected());
		
		// The setting is removed first and written back only while error skip is ticked. With
		// error skip off, the model keeps no append-error entry, whatever the checkbox shows.
		model.removeAppendErrorInfo();
		
		if(this.fCkbErrorSkip.isSelected())
		{
			model.appendErrorInfo(this.errorAppend.isSelected());
		}
		
	}
	
	@Override
	public WizardErrors validatePanel()
	{
		// No checks are made here; null is returned for every panel state.
		return null;
	}
}
