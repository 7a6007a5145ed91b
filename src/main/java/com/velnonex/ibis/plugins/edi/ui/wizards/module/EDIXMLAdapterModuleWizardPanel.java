package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.edi.model.EDIModel;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JPanel;

/**
 * <p>
 * In this panel a EDI-To-XML module adapter can be configured. 
 * It is part of the EDI Adapter wizard.
 * </p>
 */
public class EDIXMLAdapterModuleWizardPanel extends XMLEDIAdapterModuleWizardPanel {

	private IBISJCheckBox formatNumeric;
	private IBISJCheckBox addEDIFACTgroupData;
	private IBISJCheckBox formatDecimal;
	private IBISJCheckBox transferOptionalElements;
	
	private IBISJComboBox formatDecimalComboBox;
	

	private IBISJRadioButton noTrimming;
	private IBISJRadioButton trimLeadingAndTrailingWhiteSpaces;
	private IBISJRadioButton trimWhiteSpaces;
	
	/**
	 * for identifying combo box values using the model
	 */
	private class FormatDecimalEntry {
		
		/** the value that should be saved in the module */
		private String fValue ="";
		
		/**
		 * constructor
		 * @param value value that should be saved to module
		 * */
		public FormatDecimalEntry(String value) {
			fValue = value;
		}
		
		/**
		 * getter for module value
		 * @return value that should be saved in module
		 */
		public String getValue() {
			return fValue;
		}
		
		/**{@inheritDoc}
		 * */
		@Override
		public String toString() {
			// Only the "UNADefined" entry shows a localized label. The stored value stays
			// "UNADefined", so savePanel and setFields compare the raw value, not the displayed
			// text.
			if (getValue().equals("UNADefined")) {
				return BasePanel.getLangString(getValue()); 
			}
			return getValue();
		}
	}
	
	private static final long serialVersionUID = 2930824672157734913L;
	
	/**
	 * Constructor 
	 */
	public EDIXMLAdapterModuleWizardPanel() {
		setTitle(getTitle());
		setDescription(getDescription());
	}
	/**
	 * Implements 
	 * {@link com.velnonex.ibis.plugins.edi.ui.wizards.module.XMLEDIAdapterModuleWizardPanel#addFormatXMLSettings(com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel)}
	 */
	@Override
	protected boolean addFormatXMLSettings(DialogGroupPanel panel) {
	
		JPanel formatDecimalPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		
		// The formatDecimal listener reads formatDecimalComboBox only when an event fires, so the
		// combo box must exist before the checkbox state first changes. Both are created here,
		// before setFields runs.
		setupFormatCheckboxes();
		setupFormatDecimalComboBox();
		formatDecimalPanel.add(formatDecimalComboBox);
	
		// Optional elements button
		transferOptionalElements = IBISComponentFactory.createCheckBox(getLangString("EDIAdapterDialog.TransferOptionalElements"), false).withName("TransferOptionalElements");
		
		// Layout the panel
		panel.addAsRow(formatNumeric);
		panel.addAsRow(addEDIFACTgroupData);
		panel.addAsRow(formatDecimal, formatDecimalPanel);
		panel.addAsRow (transferOptionalElements);
				
		
		return true;
	}
	
	
	/**
	 * Overrides the method of {@link com.velnonex.ibis.plugins.edi.ui.wizards.module.XMLEDIAdapterModuleWizardPanel}
	 * Adds the Whitespace settings.
	 * */
	@Override
	protected boolean addWhiteSpaceSettings(DialogGroupPanel panel) {
		// Creates the radio buttons. prepareElementsForModeNew, setFields and savePanel use them,
		// so this must run before any of those.
		setupTrimSpacePanel();
		panel.setTitle(getLangString("EDIAdapterDialogWhitespaces"));
		panel.addAsRow(noTrimming);
		panel.addAsRow(trimLeadingAndTrailingWhiteSpaces);
		panel.addAsRow(trimWhiteSpaces);
		return true;
	}
	
	/**
	 * Setup the EDI format checkboxes. 
	 * */
	private void setupFormatCheckboxes() {
		formatNumeric = IBISComponentFactory.createCheckBox(getLangString("EDIFormatNumericFields")).withName("FormatNumeric");
		addEDIFACTgroupData = IBISComponentFactory.createCheckBox(getLangString("EDIXMLAdapterAppendEDIFACTGroupData")).withName("AddGroupData");
		formatDecimal = IBISComponentFactory.createCheckBox(getLangString("EDIXMLAdapterUniqueDecimalSeparator")).withName("FormatDecimal");
		// the separator combo box is only enabled while the checkbox is selected
		formatDecimal.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				formatDecimalComboBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
	}
	
	/**
	 * Setup the combobox with the default decimal separators and the UNA defined entry.
	 */
	private void setupFormatDecimalComboBox() {
		formatDecimalComboBox = ((IBISJComboBox) IBISComponentFactory.createComboBox(new FormatDecimalEntry[]{
				new FormatDecimalEntry("."),
				new FormatDecimalEntry(","),
				new FormatDecimalEntry("UNADefined")}).withName("FormatDecimal"));
		// Starts disabled. Only the formatDecimal listener enables it, and selecting an already
		// unselected checkbox fires no event, so it stays disabled then.
		formatDecimalComboBox.setEnabled(false);
	}

	/**
	 * Setup the whitespace settings panel. 
	 * */
	private void setupTrimSpacePanel() {
		// Setup the white space panel
		// 1-Setup the radio buttons
		ButtonGroup trimButtonGroup = new ButtonGroup();
		noTrimming = IBISComponentFactory.createRadioButton(getLangString("EDIAdapterDialogNoTrimText")).withName("NoTrimWhiteSpaces"); 	
		trimWhiteSpaces = IBISComponentFactory.createRadioButton(getLangString("EDIAdapterDialogTrimText")).withName("TrimWhiteSpaces");
		trimLeadingAndTrailingWhiteSpaces = IBISComponentFactory.createRadioButton(getLangString("EDIAdapterDialogTrimStartAndEnd")).withName("TrimLeadingAndTrailingWhitespaces");
			
		// 2-Add the radio buttons to the button group
		trimButtonGroup.add(noTrimming);
		trimButtonGroup.add(trimWhiteSpaces);
		trimButtonGroup.add(trimLeadingAndTrailingWhiteSpaces);
	
	}
	
	
	@Override
	protected boolean addFormatEDISettings(DialogGroupPanel panel) {
		addFormattingComponent (panel);
		addEncodingComponent(panel);
	
		return true;
	}


	/**
	 * Returns the description of this panel.
	 * 
	 * @return the description of this panel 
	 * */
	@Override
	public String getDescription() {
		return getLangString("EDIAdapterDialogDescription");
	}

	/** Returns the title of this panel.
	 * 
	 * @return the title of this panel */
	@Override
	public String getTitle() {
		return getLangString("EDIAdapterDialogTitle");
	}
	
	@Override
	protected void setNextPanel() {
		// This panel is always followed by the additional panel. After that, the wizard finishes
		// for AUTODETECT formats and continues to the delimiters panel otherwise.
		getSequenceManager().setNext (EDIXMLAdapterModuleWizardPanel.class.getName(), EDIXMLAdditionalModuleWizardPanel.class.getName());
		// if model is DETECT show finish
		if (new EDIModel(getModel()).getFormat().isAUTODETECT() ){
			getSequenceManager().setNextFinish(EDIXMLAdditionalModuleWizardPanel.class.getName());
		} else {
			getSequenceManager().setNext (EDIXMLAdditionalModuleWizardPanel.class.getName(), EDIXMLDelimitersPanel.class.getName());
		}
	}
	
	/**
	 * initial modal view of module
	 */
	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		EDIModel model = new EDIModel(getModel());
		noTrimming.setSelected(model.isNoTrimming(true));
		trimWhiteSpaces.setSelected(model.isCompactOutputFormat(false));
		trimLeadingAndTrailingWhiteSpaces.setSelected(model.isTrimStartAndEndWhiteSpaces(false));
	}
	
	@Override
	protected void setFields() {
		super.setFields();
		EDIModel model = new EDIModel(getModel());
		
		// In a ButtonGroup a true call deselects the others, and a false call never clears the
		// current choice. If the model reports several as true, the last true one wins.
		noTrimming.setSelected(model.isNoTrimming(true));
		trimWhiteSpaces.setSelected(model.isCompactOutputFormat(false));
		trimLeadingAndTrailingWhiteSpaces.setSelected(model.isTrimStartAndEndWhiteSpaces(false));
		
		formatNumeric.setSelected(model.isFormatNumeric());
		addEDIFACTgroupData.setSelected(model.isAddGroupData());
		
		formatDecimal.setSelected(model.isDecimalSeparatorInNumeric());
        // Index 0 is "." and stays selected when the stored separator matches no entry, including
        // when it is null, since equals(null) is false.
        formatDecimalComboBox.setSelectedIndex(0); // set first entry on default.
        String uniqueSeparator = model.getUniqueDecimalSeparator();
        // set selected entry in combo box
        ComboBoxModel cmbModel = formatDecimalComboBox.getModel();
        for (int i=0;i<cmbModel.getSize();i++) {
        	FormatDecimalEntry item = (FormatDecimalEntry)cmbModel.getElementAt(i);
        	if (item.getValue().equals(uniqueSeparator)) {
        		formatDecimalComboBox.setSelectedIndex(i);
        		break;
        	}
        }
		
		transferOptionalElements.setSelected(model.isInsertOptionalElements());
	}

	@Override
	public void savePanel() {
		super.savePanel();
		EDIModel model = new EDIModel(getModel());
		// white spaces
		model.setNoTrimming(noTrimming.isSelected());
		model.compactOutputFormat(trimWhiteSpaces.isSelected());
		model.setTrimWhitespaces(trimLeadingAndTrailingWhiteSpaces.isSelected());
		// settings
		model.formatNumeric(formatNumeric.isSelected());	
		model.addGroupData(addEDIFACTgroupData.isSelected());
		model.useDecimalSeparatorInNumeric(formatDecimal.isSelected());
		// Runs on every save. A separator is written only while the checkbox is selected.
		model.removeNumericDecimalSign();
		if (formatDecimal.isSelected()) {
			// The combo box holds only FormatDecimalEntry items. The raw value is saved, e.g.
			// "UNADefined", never the localized label.
			model.setUniqueDecimalSeparator(((FormatDecimalEntry)formatDecimalComboBox.getSelectedItem()).getValue());
		}
		
		model.insertOptionalElements(transferOptionalElements.isSelected());
	}


	}
