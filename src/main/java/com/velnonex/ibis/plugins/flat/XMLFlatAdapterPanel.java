package com.velnonex.ibis.plugins.flat;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * This Class represents the wizard pages for the XMLFlat adapter
 */
public class XMLFlatAdapterPanel extends ModuleEditorWizardBasePanel {
	private static IBISTracer Tracer = IBISTracer.getTracer(XMLFlatAdapterPanel.class);

	/**
	 * CheckBox used to choose if the imported Rulefile should be cached
	 */
	private IBISJCheckBox checkBoxCache = null;

	/**
	 * CheckBox used to choose if parsing should continue on error
	 */
	private IBISJCheckBox checkBoxErrorSkip = null;

	/**
	 * CheckBox used to choose if the validation should be done.
	 */
	private IBISJCheckBox checkBoxValidate = null;

	/**
	 * CheckBox used to choose if a schema error should point to the error
	 * branch
	 */
	private IBISJCheckBox checkBoxErrorBranch = null;

	/**
	 * ComboBox for the segment delimiters
	 */
	private IBISJComboBox comboBoxSegmentDelim = null;

	/**
	 * Combobox to choose the delimiter for decimal point value
	 */
	private IBISJComboBox comboBoxDecimalDelimiter = null;

	/**
	 * ComboBox to choose the delimiter for decimal point value on output.
	 */
	private IBISJComboBox comboBoxDecimalDelimiterOut = null;

	/**
	 * combobox to choose the character encoding
	 */
	private IBISJComboBox comboBoxCharacterEncoding = null;

	/**
	 * radio button to use short XML tags
	 */
	private IBISJRadioButton shortButton = null;

	/**
	 * button to use long XML tags
	 */
	private IBISJRadioButton longButton = null;

	/**
	 * Constructor. Sets up the panel title and the comment.
	 */
	public XMLFlatAdapterPanel() {
		super();
		setTitle(getLangString("XMLFlatAdapterDialogTitle"));
		setDescription(getLangString("FlatXMLAdapterDialogInfoText"));
	}

	/**
	 * The widget fields stay null until this runs, and prepareComponents and savePanel dereference
	 * them, so this must run first.
	 */
	public void initializePanel()
	{
		JPanel wizardPanel = new JPanel(new RowLayout());

		// Rows appear in the order added: tag choice, validation, then further settings.
		wizardPanel.add(createXmlInputTagsPanel());
		wizardPanel.add(createXmlValidationPanel());
		wizardPanel.add(createAdditionalSettingsPanel());

		addScrollable(wizardPanel);

		return;
	}

	private JPanel createXmlInputTagsPanel(){
		shortButton = IBISComponentFactory.createRadioButton(getLangString("REExportOptionShortTagName"))
			.withName("Short");
		longButton = IBISComponentFactory.createRadioButton(getLangString("REExportOptionLongTagName"))
			.withName("Long");

		// add buttons to a ButtonGroup to make them mutual exclusive
		ButtonGroup group = new ButtonGroup();
		// Short is preselected below, matching the adapters, which use short tags when
		// shortXMLOutputTags is absent.
		group.add(shortButton);
		group.add(longButton);

		// set as default - use short XML tag names
		shortButton.setSelected(true);

		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("XMLFlatAdapterInputTags"));
				panel.addAsRow(shortButton);
				panel.addAsRow(longButton);
				return panel;
	}

	private JPanel createXmlValidationPanel(){
		CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(
				getLangString("EDIAdapterDialogValidate"))
		{
			public String getComponentName()
			{
				return "Validate";
			}
		};

		// check box for using the extended validation to output branch
		checkBoxErrorBranch = IBISComponentFactory.createCheckBox(
				getLangString("EDIAdapterDialogSchemaError2Branch"), false)
				.withName("ErrorBranch");
		// Enabled only by the listener below, while the validation box is selected.
		checkBoxErrorBranch.setEnabled(false);
		// This is the group panel's own check box; the listener below reads it.
		checkBoxValidate = panel.getCheckBox();
		panel.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e)
			{
				// don't allow to use error branch when validation is off
				if (checkBoxValidate.isSelected()){
					checkBoxErrorBranch.setEnabled(true);
				}
				else{

					// Deselecting as well as disabling makes savePanel store false for the error
					// branch whenever validation is off.
					checkBoxErrorBranch.setEnabled(false);
					checkBoxErrorBranch.setSelected(false);
				}
			}
		});
		panel.addAsRow(checkBoxErrorBranch);
		return panel;
	}

	private JPanel createAdditionalSettingsPanel(){
		// The check boxes
		checkBoxCache = IBISComponentFactory.createCheckBox(
				getLangString("FlatXMLAdapterDialogRuleCache"), true).withName("Cache");
		checkBoxErrorSkip = IBISComponentFactory.createCheckBox(
				getLangString("FlatXMLAdapterErrorSkip"), true).withName("ErrorSkip");

		// the combo boxes
		comboBoxSegmentDelim = (IBISJComboBox) IBISComponentFactory
				.createComboBox(new String[] { "\\n", "\\r\\n", "\\r" })
				.withName("BoxSegmentDelimiter");
		// Editable so other delimiters can be typed. The listed items are escape sequences as
		// text, e.g. the two characters backslash and n, not a line break.
		comboBoxSegmentDelim.setEditable(true);
		// create input comboboxes for decimal point delimiter
		comboBoxDecimalDelimiter = (IBISJComboBox) IBISComponentFactory
				.createComboBox(new String[] { "", ".", "," })
				.withName("DecimalDelimiter");
		// The decimal boxes are fixed lists; the empty entry is a real choice and is saved as an
		// empty string.
		comboBoxDecimalDelimiter.setEditable(false);
		comboBoxDecimalDelimiterOut = (IBISJComboBox) IBISComponentFactory
				.createComboBox(new String[] { "", ".", "," })
				.withName("DecimalDelimiterOut");
		comboBoxDecimalDelimiterOut.setEditable(false);

		// use character encoding for input and output
		comboBoxCharacterEncoding = (IBISJComboBox)IBISComponentFactory
				.createEncodingComboBox().withName("CharacterEncoding");

		// get the panel layout
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("FlatXMLAdapterFurtherSettings"));
		panel.addAsRow(checkBoxCache);
		panel.addAsRow(checkBoxErrorSkip);

		// labels are given as language keys
		panel.addAsRow("FlatXMLAdapterSegmentDelim", comboBoxSegmentDelim);
		panel.addAsRow("EDIAdapterDialogDecimal", comboBoxDecimalDelimiter);
		panel.addAsRow("EDIAdapterDialogDecimalOut",
				comboBoxDecimalDelimiterOut);
		panel.addAsRow("FlatXMLAdapterCharacterEncoding",
				comboBoxCharacterEncoding);
		return panel;
	}

	/**
	 * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#prepareComponents()
	 */
	public void prepareComponents()
	{
		EDIModel model = new EDIModel(getModel());
		checkBoxCache.setSelected(model.isRuleFileCached());
		checkBoxErrorSkip.setSelected(model.isContinueParsingOnError());
		checkBoxValidate.setSelected(model.isValidation());
		// Reset first so the error branch is selected only when validation is also on, even if the
		// model stores the error-branch setting alone.
		checkBoxErrorBranch.setSelected(false);

		// set checkBoxErrorBranch - if validation is on
		if (checkBoxValidate.isSelected() && model.isError2ErrorBranch())
		{
			checkBoxErrorBranch.setSelected(true);
		}

		// handle decimal delimiter
		comboBoxDecimalDelimiter.setSelectedItem(model.getDecimalDelimiter());
		comboBoxDecimalDelimiterOut.setSelectedItem(model
				.getOutputDecimalDelimiter());

		// set the selected segmentDelimiter
		comboBoxSegmentDelim.setSelectedItem(model.getSegmentDelimiter());

		// set the characterEncoding for input/output
		comboBoxCharacterEncoding
				.setSelectedItem(model.getCharacterEncoding("ISO-8859-1"));
		// set inputs of xml tags
		longButton.setSelected(true);
		// Long is selected first; selecting short then deselects long through the ButtonGroup, so
		// exactly one button ends up selected.
		if (model.isShortXMLOutputTags())
		{
			shortButton.setSelected(true);
		}
	}

	/**
	 * Returns the "MissingInput" wizard errors.
	 * 
	 * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#validatePanel()
	 */
	public WizardErrors validatePanel()
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("validatePanel()");
		}
		// Always returns a WizardErrors built from the MissingInput key, whatever the widget
		// state.
		return new WizardErrors(getLangString("MissingInput"));
	}

	/**
	 * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#savePanel()
	 */
	public void savePanel()
	{
		EDIModel model = new EDIModel(getModel());
		// The stored settings are removed before the current widget values are written back.
		model.removeRuleFileCache();
		model.removeShortOutputTags();
		model.removeContinueOnParsingError();
		model.removeSegmentDelimiter();
		model.removeValidate();
		model.removeGenerateSchema();
		model.removeCharacterEncoding();

		model.cacheRuleFile(checkBoxCache.isSelected());
		model.continueParsingOnError(checkBoxErrorSkip.isSelected());
		model.doValidation(checkBoxValidate.isSelected());
		model.doError2ErrorBranch(checkBoxErrorBranch.isSelected());
		model.setDecimalDelimiter((String) comboBoxDecimalDelimiter
				.getSelectedItem());
		model.setOutputDecimalDelimiter((String) comboBoxDecimalDelimiterOut
				.getSelectedItem());
		// An editable combo box returns the typed text, so a custom segment delimiter is saved as
		// entered.
		model.setSegmentDelimiter((String) comboBoxSegmentDelim
				.getSelectedItem());
		// set the property for the characterEncoding
		model.setCharacterEncoding((String) comboBoxCharacterEncoding
				.getSelectedItem());

		model.useShortOutputTags(shortButton.isSelected());
		// set lastModified
		model.setLastModified(System.currentTimeMillis());
	}
}
