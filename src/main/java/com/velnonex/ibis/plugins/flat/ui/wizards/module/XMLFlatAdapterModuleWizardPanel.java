/*
 * Builds the XML-to-flat wizard page on top of the rule-configuration page. It has a format group
 * with segment-delimiter, decimal and encoding combos, plus parse and validation groups built in
 * getAdditionalSettings. Listeners link Validate to Error branch and Error skip. setFields copies
 * model values into the widgets and savePanel writes them back, both after the superclass and both
 * through a fresh FlatModel around getModel(). Subclasses reuse the builder methods and the
 * protected error-skip checkbox to rearrange the groups.
 */
package com.velnonex.ibis.plugins.flat.ui.wizards.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.RuleConfigurationModuleWizardPanel;
import com.velnonex.ibis.plugins.flat.model.FlatModel;
import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for configuring the <code>XMLFlatAdapterModule</code>
 */
public class XMLFlatAdapterModuleWizardPanel extends RuleConfigurationModuleWizardPanel
{
	private static final long serialVersionUID = -6416174620740145874L;

	/** Some combo boxes */
	private IBISJComboBox fCmbSegmentDelim, fCmbDecimalDelimiter, fCmbDecimalDelimiterOut, fCmbEncodings;

	/** Some check boxes */
	private IBISJCheckBox fCkbCache;

	/** Some check boxes */
	protected IBISJCheckBox fCkbErrorSkip;

	/** Some check boxes */
	private IBISJCheckBox fCkbValidate, fCkbErrorBranch;

	/**
	 * Default constructor
	 */
	public XMLFlatAdapterModuleWizardPanel()
	{
		this.setTitle(this.getLangString("XMLFlatAdapterDialogTitle")); //$NON-NLS-1$
		this.setDescription(this.getLangString("FlatXMLAdapterDialogInfoText")); //$NON-NLS-1$
	}
	
	@Override
	protected boolean addFormatEDISettings(DialogGroupPanel panel)
	{
		// Adds nothing and returns false, as addWhiteSpaceSettings also does. The flat-to-XML
		// subclass overrides both methods to fill these groups.
		return false;
	}

	@Override
	protected boolean addWhiteSpaceSettings(DialogGroupPanel panel) {
		return false;
	}
	
	@Override
	protected boolean addFormatXMLSettings(DialogGroupPanel panel)
	{
		this.addFormattingComponent(panel);
		this.addEncodingComponent(panel);

		return true;
	}
	

	/**
	 * Add encoding components to the given panel
	 *
	 * @param panel - the panel to add the encoding components to
	 */
	protected void addEncodingComponent(DialogGroupPanel panel) {
		final JLabel lblEncodings = new JLabel(this.getLangString("EDIXMLAdapterCharacterEncoding") + ":"); //$NON-NLS-1$
		// The local name refers to the shared static array itself, so the sort reorders that array
		// in place for every other user of it.
		final String[] encodings = IBISUtilsHandler.DEFAULTCHARACTERENCODINGS;
		Arrays.sort(encodings);
		this.fCmbEncodings = (IBISJComboBox)IBISComponentFactory.createComboBox(encodings).withName("Encodings");
		// The combo is editable so a name outside the list can be typed. setFields also appends a
		// stored name that is not in the list.
		this.fCmbEncodings.setEditable(true);
		
		panel.addAsRow(lblEncodings, this.fCmbEncodings);
	}

	/**
	 * Add Formatting Components
	 *
	 * @param panel - Add formatting components to the panel
	 */
	protected void addFormattingComponent(DialogGroupPanel panel) {
		panel.setTitle(this.getLangString("XMLFlatAdapterModuleWizardPanel.Panel.Title.Format")); //$NON-NLS-1$
		final JLabel lblSegmentDelim = new JLabel(this.getLangString("FlatXMLAdapterSegmentDelim")); //$NON-NLS-1$
		// The items are escape texts, such as a backslash followed by n, not control characters,
		// and these strings are what savePanel stores. The combo is editable so other delimiters
		// can be entered.
		this.fCmbSegmentDelim = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[] { "\\n", "\\r\\n", "\\r" }).withName("SegmentDelimiter");
		this.fCmbSegmentDelim.setEditable(true);

		final JLabel lblDecimalDelimiter = new JLabel(this.getLangString("EDIAdapterDialogDecimal")); //$NON-NLS-1$
		// Not editable, so only empty, dot or comma can be chosen. The empty item is saved as an
		// empty string.
		this.fCmbDecimalDelimiter = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[] { "", ".", "," }).withName("DecimalDelimiter");
		this.fCmbDecimalDelimiter.setEditable(false);

		final JLabel lblDecimalDelimiterOut = new JLabel(this.getLangString("EDIAdapterDialogDecimalOut")); //$NON-NLS-1$
		this.fCmbDecimalDelimiterOut = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[] { "", ".", "," }).withName("DecimalDelimiterOut");
		this.fCmbDecimalDelimiterOut.setEditable(false);

		panel.addAsRow(lblSegmentDelim, this.fCmbSegmentDelim);
		panel.addAsRow(lblDecimalDelimiter, this.fCmbDecimalDelimiter);
		panel.addAsRow(lblDecimalDelimiterOut, this.fCmbDecimalDelimiterOut);
	}

	@Override
	protected Component createFirstSettings()
	{
		return null;
	}

	/**
	 * Creates the parse settings panel
	 *
	 * @return the panel
	 */
	protected DialogGroupPanel createParseSettingsPanel()
	{
		final DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("EDIAdapterDialogParseSettingsTitle")); //$NON-NLS-1$
		this.fCkbCache = IBISComponentFactory.createCheckBox(this.getLangString("EDIAdapterDialogRuleCache")).withName("Cache"); //$NON-NLS-1$
		this.fCkbErrorSkip = IBISComponentFactory.createCheckBox(this.getLangString("FlatXMLAdapterErrorSkip"), true).withName("ErrorSkip"); //$NON-NLS-1$

		panel.addAsRow(this.fCkbCache);
		panel.addAsRow(this.fCkbErrorSkip);

		return panel;
	}

	/**
	 * Creates the validation settings panel
	 * 
	 * @return the panel
	 */
	protected DialogGroupPanel createValidationSettingsPanel()
	{
		final DialogGroupPanel panel = new DialogGroupPanel(this.getLangString("EDIAdapterDialogValidateSettingsTitle")); //$NON-NLS-1$
		this.fCkbErrorBranch = IBISComponentFactory.createCheckBox(this.getLangString("EDIAdapterDialogSchemaError2Branch")).withName("ErrorBranch"); //$NON-NLS-1$
		// The box starts disabled, and in this class only the Validate listener enables it.
		this.fCkbErrorBranch.setEnabled(false);

		this.fCkbValidate = IBISComponentFactory.createCheckBox(this.getLangString("EDIAdapterDialogValidate")).withName("Validate"); //$NON-NLS-1$
		// Ticking Validate enables Error branch and ticks Error skip, and unticking reverses both.
		// The listener reads fCkbErrorSkip when it fires, so that box must already exist.
		this.fCkbValidate.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(final ItemEvent e)
			{
				XMLFlatAdapterModuleWizardPanel.this.fCkbErrorBranch.setEnabled(XMLFlatAdapterModuleWizardPanel.this.fCkbValidate.isSelected());
				XMLFlatAdapterModuleWizardPanel.this.fCkbErrorSkip.setSelected(XMLFlatAdapterModuleWizardPanel.this.fCkbValidate.isSelected());

			}
		});

		panel.addAsRow(this.fCkbValidate);
		ComponentUtils.addComponentRelative(panel, this.fCkbErrorBranch);

		return panel;
	}

	@Override
	protected Component getAdditionalSettings()
	{
		final JPanel background = new JPanel(new PropertyLayout(5, 5));

		// The parse panel is built before the validation panel so that fCkbErrorSkip exists once
		// the Validate listener can fire.
		DialogGroupPanel parseSettings = this.createParseSettingsPanel();
		background.add(parseSettings, "FullRow"); //$NON-NLS-1$

		DialogGroupPanel validateSettings = this.createValidationSettingsPanel();
		background.add(validateSettings, "FullRow"); //$NON-NLS-1$

		return background;
	}

	@Override
	protected void setFields()
	{
		super.setFields();
		FlatModel model = new FlatModel(this.getModel());
		// Selecting Validate here can fire its listener and change Error skip. Error skip is set
		// from the model further down, so the stored value wins.
		this.fCkbValidate.setSelected(model.isValidation());
		this.fCkbErrorBranch.setSelected(model.isError2ErrorBranch());
		this.fCkbCache.setSelected(model.isRuleFileCached());

		// ISO-8859-1 is passed as the fallback. A value that matches no item leaves the index at
		// -1, so the value is appended and selected; for example, a name typed by hand earlier
		// shows up as a new last item.
		String encoding = model.getCharacterEncoding("ISO-8859-1"); //$NON-NLS-1$
		this.fCmbEncodings.setSelectedItem(encoding);
		if(this.fCmbEncodings.getSelectedIndex() == -1)
		{
			this.fCmbEncodings.addItem(encoding);
			this.fCmbEncodings.setSelectedItem(encoding);
		}

		// These combos are not editable, so a non-null stored value other than empty, dot or comma
		// is ignored by setSelectedItem, and the current selection stays.
		this.fCmbDecimalDelimiter.setSelectedItem(model.getDecimalDelimiter());
		this.fCmbDecimalDelimiterOut.setSelectedItem(model.getOutputDecimalDelimiter());
		if(this.fCkbErrorSkip != null)
		{
			this.fCkbErrorSkip.setSelected(model.isContinueParsingOnError());
		}

		// This uses the same fallback as the encoding: an unlisted delimiter, such as a typed
		// semicolon, is appended to the list and selected.
		String segmentDelimiter = model.getSegmentDelimiter();
		this.fCmbSegmentDelim.setSelectedItem(segmentDelimiter);
		if(this.fCmbSegmentDelim.getSelectedIndex() == -1)
		{
			this.fCmbSegmentDelim.addItem(segmentDelimiter);
			this.fCmbSegmentDelim.setSelectedItem(segmentDelimiter);
		}
	}

	@Override
	public void savePanel()
	{
		super.savePanel();

		FlatModel model = new FlatModel(this.getModel());
		model.cacheRuleFile(this.fCkbCache.isSelected());
		model.setCharacterEncoding((String)this.fCmbEncodings.getSelectedItem());
		model.continueParsingOnError(this.fCkbErrorSkip.isSelected());
		model.setDecimalDelimiter((String)this.fCmbDecimalDelimiter.getSelectedItem());
		model.setOutputDecimalDelimiter((String)this.fCmbDecimalDelimiterOut.getSelectedItem());
		model.setSegmentDelimiter((String)this.fCmbSegmentDelim.getSelectedItem());
		model.doValidation(this.fCkbValidate.isSelected());
		model.doError2ErrorBranch(this.fCkbErrorBranch.isSelected());
	}

	@Override
	public WizardErrors validatePanel()
	{
		// No checks are made here; null is returned for every panel state.
		return null;
	}
}
