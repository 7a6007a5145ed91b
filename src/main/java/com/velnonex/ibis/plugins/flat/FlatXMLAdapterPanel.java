/*
 * A wizard page for the flat XML adapter's settings. initializePanel wraps the wizard model in a
 * FlatModel and builds three groups: the XML tag style, validation, and further options. It must
 * run first, because prepareComponents and savePanel use the widgets and the model it creates.
 * prepareComponents copies the stored values into the widgets. savePanel removes the stored
 * settings, then writes the current widget state back and stamps the last-modified time. Item
 * listeners keep the dependent checkboxes, error-branch and error-append, disabled and cleared
 * whenever their parent option is off.
 */
package com.velnonex.ibis.plugins.flat;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.flat.model.FlatModel;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Wizard dialog of the flat XML adapter plugin
 */
public class FlatXMLAdapterPanel extends ModuleEditorWizardBasePanel {
	/**
	 * Used only for the debug trace in validatePanel.
	 */
	private static IBISTracer Tracer = IBISTracer
			.getTracer(FlatXMLAdapterPanel.class);

	private IBISJCheckBox checkBoxCache = null;

	private IBISJCheckBox checkBoxErrorSkip = null;

	private IBISJCheckBox checkBoxErrorAppend = null;

	private IBISJCheckBox checkBoxValidate = null;

	private IBISJCheckBox checkBoxErrorBranch = null;

	private IBISJCheckBox formatNumericCB = null;

	private IBISJComboBox comboBoxSegmentDelim = null;

	private IBISJComboBox checkBoxDecimalDelimiter = null;

	private IBISJComboBox checkBoxDecimalDelimiterOut = null;

	private IBISJComboBox comboBoxCharacterEncoding = null;

	private IBISJCheckBox checkBoxTrimWhiteSpaces = null;

	private IBISJRadioButton shortButton = null;

	private IBISJRadioButton longButton = null;

	private IBISJCheckBox checkBoxSkipEmtpyElements = null;

	/**
	 * Null until initializePanel runs. All reads and writes of settings go through this wrapper.
	 */
	private FlatModel fFlatModel = null;

	public FlatXMLAdapterPanel() {
		super();
		setTitle(getLangString("FlatXMLAdapterDialogTitle"));
		setDescription(getLangString("FlatXMLAdapterDialogInfoText"));
	}

	@Override
	public void initializePanel() {
		
		fFlatModel = new FlatModel(getModel());

        JPanel wizardPanel = new JPanel(new RowLayout());
        
        // These three calls set the top-to-bottom order of the groups on the page.
        wizardPanel.add(createXmlOutputTagsPanel());
        wizardPanel.add(createXmlValidationPanel());
        wizardPanel.add(createAdditionalSettingsPanel());
        
        //Add whole panel as scrollable to FlatXMLAdapterPanel
        addScrollable(wizardPanel); 
		 
	}
	
	private JPanel createXmlOutputTagsPanel() {
        //Create group for XML output tags settings
		shortButton = IBISComponentFactory.createRadioButton(getLangString("REExportOptionShortTagName")).withName("Short");
		longButton = IBISComponentFactory.createRadioButton(getLangString("REExportOptionLongTagName")).withName("Long");
        // The ButtonGroup makes the two tag-style buttons exclusive. Short stays selected until
        // prepareComponents loads the stored choice.
        ButtonGroup group = new ButtonGroup();
        group.add(shortButton);
        group.add(longButton);
        shortButton.setSelected(true);
        
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("FlatXMLAdapterOutputTags"));
        panel.addAsRow(shortButton);
        panel.addAsRow(longButton);
	    
	    return panel;
	}
	
	private JPanel createXmlValidationPanel() {
        //Create group for XML validation settings
        CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("EDIAdapterDialogValidate")) {
			@Override
			public String getComponentName() {
				return "Validate";
			}
        };
        
        // Error-branch starts disabled and unticked. Only the listener below enables it, when
        // validation is switched on.
        checkBoxErrorBranch = IBISComponentFactory.createCheckBox(getLangString("EDIAdapterDialogSchemaError2Branch"), false).withName("ErrorBranch");
		checkBoxErrorBranch.setEnabled(false);

		// The validation checkbox is the one that belongs to the group panel, not a separate
		// widget.
		checkBoxValidate = panel.getCheckBox();
		panel.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Unticking validation also clears error-branch, so savePanel can then only store
				// false for it.
				if (checkBoxValidate.isSelected()) {
					checkBoxErrorBranch.setEnabled(true);
				} else {
					checkBoxErrorBranch.setEnabled(false);
					checkBoxErrorBranch.setSelected(false);
				}
			}
		});
		panel.addAsRow(checkBoxErrorBranch);
		
		return panel;
	}
	
	private JPanel createAdditionalSettingsPanel() {
		// The true and false given here are only the first state. prepareComponents overwrites
		// every checkbox from the model.
		checkBoxCache = IBISComponentFactory.createCheckBox(getLangString("FlatXMLAdapterDialogRuleCache"), true).withName("Cache");
		checkBoxSkipEmtpyElements = IBISComponentFactory.createCheckBox(getLangString("FlatXMLAdapterDialogSkipEmptyElements"), true).withName("SkipEmtpyElements");

		checkBoxErrorSkip = IBISComponentFactory.createCheckBox(getLangString("FlatXMLAdapterErrorSkip"), true).withName("ErrorSkip");
		checkBoxErrorAppend = IBISComponentFactory.createCheckBox(getLangString("EDIAdapterDialogErrorAppend"), false).withName("ErrorAppend");

		checkBoxTrimWhiteSpaces = IBISComponentFactory.createCheckBox(getLangString("EDIAdapterDialogTrimText"), true).withName("TrimWhiteSpaces");
		formatNumericCB = IBISComponentFactory.createCheckBox(getLangString("EDIFormatNumericFields"), true).withName("FormatNumeric");

		checkBoxErrorSkip.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Same dependency as validation: error-append can only be ticked while error-skip
				// is on. Turning error-skip off clears it.
				if (checkBoxErrorSkip.isSelected()) {
					checkBoxErrorAppend.setEnabled(true);
				} else {
					checkBoxErrorAppend.setEnabled(false);
					checkBoxErrorAppend.setSelected(false);
				}
			}
		});

		// The choices are written as text escapes, for example a backslash followed by n. The box
		// is editable, so other delimiters can be typed in.
		comboBoxSegmentDelim = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"\\n", "\\r\\n", "\\r"}).withName("SegmentDelim");
		comboBoxSegmentDelim.setEditable(true);

		// The decimal boxes offer an empty entry next to "." and ",". They are not editable, so
		// only these three values can be chosen.
		checkBoxDecimalDelimiter = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"", ".", ","}).withName("DecimalDelimiter");
		checkBoxDecimalDelimiter.setEditable(false);
		checkBoxDecimalDelimiterOut = (IBISJComboBox)IBISComponentFactory.createComboBox(new String[]{"", ".", ","}).withName("DecimalDelimiterOut");
		checkBoxDecimalDelimiterOut.setEditable(false);

		comboBoxCharacterEncoding = (IBISJComboBox)IBISComponentFactory.createEncodingComboBox().withName("CharacterEncoding");

		//Create additional settings panel
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("FlatXMLAdapterFurtherSettings"));
        panel.addAsRow(checkBoxCache);
        panel.addAsRow(checkBoxSkipEmtpyElements);

        panel.addAsRow(checkBoxErrorSkip);
        // The append option is placed with addComponentRelative, not on its own row, so it sits
        // under error-skip.
        ComponentUtils.addComponentRelative(panel, checkBoxErrorAppend);

        panel.addAsRow(checkBoxTrimWhiteSpaces);
        panel.addAsRow(formatNumericCB);
        
        panel.addAsRow("FlatXMLAdapterSegmentDelim", comboBoxSegmentDelim);

        panel.addAsRow("EDIAdapterDialogDecimal", checkBoxDecimalDelimiter);
        panel.addAsRow("EDIAdapterDialogDecimalOut", checkBoxDecimalDelimiterOut);
        
        panel.addAsRow("FlatXMLAdapterCharacterEncoding", comboBoxCharacterEncoding);
        
		return panel;
	}

	@Override
	public void prepareComponents() {
		// Relies on initializePanel having run, since every widget and fFlatModel are created
		// there.
		checkBoxCache.setSelected(fFlatModel.isRuleFileCached());
		checkBoxSkipEmtpyElements.setSelected(fFlatModel.isSkipEmptyElements());

		checkBoxErrorSkip.setSelected(fFlatModel.isContinueParsingOnError());
		checkBoxErrorAppend.setSelected(fFlatModel.isAppendErrorInfo());

		checkBoxValidate.setSelected(fFlatModel.isValidation());
		// Error-branch is cleared first and set only when validation is on and the model asks for
		// it, matching the rule the listener enforces.
		checkBoxErrorBranch.setSelected(false);
		if (checkBoxValidate.isSelected() && fFlatModel.isError2ErrorBranch())
			checkBoxErrorBranch.setSelected(true);

		checkBoxDecimalDelimiter.setSelectedItem(fFlatModel.getDecimalDelimiter());
		checkBoxDecimalDelimiterOut.setSelectedItem(fFlatModel.getOutputDecimalDelimiter());
		comboBoxSegmentDelim.setSelectedItem(fFlatModel.getSegmentDelimiter());

		// The model getter is called with ISO-8859-1 as its argument.
		comboBoxCharacterEncoding.setSelectedItem(fFlatModel.getCharacterEncoding("ISO-8859-1"));

		// Long is selected first, and short is then selected if the model asks for short tags. The
		// ButtonGroup deselects the other button.
		longButton.setSelected(true);
		if (fFlatModel.isShortXMLOutputTags()) {
			shortButton.setSelected(true);
		}
		formatNumericCB.setSelected(fFlatModel.isFormatNumeric());
		// The trim-whitespace checkbox is stored as the model's compact-output setting.
		checkBoxTrimWhiteSpaces.setSelected(fFlatModel.isCompactOutputFormat());

	}

	@Override
	public WizardErrors validatePanel() {
		if (Tracer.isDebugEnabled())
			Tracer.debug("validatePanel()");
		
		return new WizardErrors(getLangString("MissingInput"));
	}

	@Override
	public void savePanel() {
		// The stored settings are removed first, and the setters below write the current state.
		// appendErrorInfo is only written while error-skip is ticked, so with it off that setting
		// stays removed.
		fFlatModel.removeRuleFileCache();
		fFlatModel.removeSkipEmptyElements();
		fFlatModel.removeShortOutputTags();
		fFlatModel.removeContinueOnParsingError();
		fFlatModel.removeAppendErrorInfo();
		fFlatModel.removeSegmentDelimiter();
		fFlatModel.removeValidate();
		fFlatModel.removeGenerateSchema();
		fFlatModel.removeCharacterEncoding();

		// Format-numeric, error-branch and both decimal delimiters are written with no matching
		// remove call first.
		fFlatModel.formatNumeric(formatNumericCB.isSelected());
		fFlatModel.cacheRuleFile(checkBoxCache.isSelected());
		fFlatModel.skipEmptyElements(checkBoxSkipEmtpyElements.isSelected());
		fFlatModel.continueParsingOnError(checkBoxErrorSkip.isSelected());
		if (checkBoxErrorSkip.isSelected())
			fFlatModel.appendErrorInfo(checkBoxErrorAppend.isSelected());
		fFlatModel.doValidation(checkBoxValidate.isSelected());
		fFlatModel.doError2ErrorBranch(checkBoxErrorBranch.isSelected());
		fFlatModel.compactOutputFormat(checkBoxTrimWhiteSpaces.isSelected());
		fFlatModel.setDecimalDelimiter((String) checkBoxDecimalDelimiter.getSelectedItem());
		fFlatModel.setOutputDecimalDelimiter((String) checkBoxDecimalDelimiterOut.getSelectedItem());
		fFlatModel.setSegmentDelimiter((String) comboBoxSegmentDelim.getSelectedItem());

		fFlatModel.setCharacterEncoding((String)comboBoxCharacterEncoding.getSelectedItem());

		// Saved from the short button alone. Since the ButtonGroup keeps the buttons exclusive,
		// false means long tags.
		fFlatModel.useShortOutputTags(shortButton.isSelected());

		// Marks the model as changed with the current time in epoch milliseconds.
		fFlatModel.setLastModified(System.currentTimeMillis());
	}

}
