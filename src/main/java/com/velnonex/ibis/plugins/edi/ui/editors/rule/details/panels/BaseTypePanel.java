/*
 * Builds a titled group of six radio buttons that choose a field's base data type (numeric,
 * alphanumeric, qualifier, decimal places, regular expression, base64 binary). init creates each
 * row, which also assigns the button fields, and then passes all six buttons to
 * ComponentUtils.group as one group. The qualifier, decimal and regular expression rows each
 * attach an editor. Item listeners make that editor editable, enabled or mandatory only while its
 * button is selected. setNode reads an element's "type" code and selects the matching button,
 * filling in decimal places or the pattern where the type carries one. Alphanumeric is selected at
 * construction and for any unrecognised or missing type.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.EDIQualifierDialog;
import com.velnonex.ibis.plugins.edi.ui.editors.qualifier.model.EDIQualifier;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

public class BaseTypePanel extends DialogGroupPanel {
	
	private IBISJRadioButton rBtnNumeric;
	private IBISJRadioButton rBtnAlphaNumeric;
	private IBISJRadioButton rBtnQualifier;
	private IBISJTextField txtQualifierType;
	/**
	 * Holds the document returned by the last confirmed qualifier dialog; it stays null until a
	 * selection is confirmed and is not touched when the dialog is canceled.
	 */
	private Document qualifierDocument;
	private IBISJRadioButton rBtnDecimal;
	private IBISJSpinner spinDecimalPlaces;
	private IBISJRadioButton rBtnRegularExpression;
	private IBISJTextField txtRegularExpression;
	private IBISJRadioButton rBtnBase64Binary;
	
	/**
	 * The group title comes from the language resources, and init must run here so the button
	 * fields are assigned before any caller uses setNode.
	 */
	public BaseTypePanel(){
		super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Title"));
		init();
	}
	
	private void init(){
		// Each create method assigns its button field as a side effect, so all of them must run
		// before getButtonsToGroup reads those fields; otherwise null entries would reach the
		// grouping call.
		Component numericTypePanel = createNumericTypePanel();
		Component alphaNumericTypePanel = createAlphaNumericTypePanel();
		Component qualifierTypePanel = createQualifierTypePanel();
		Component decimalTypePanel = createDecimalTypePanel();
		Component regularExpressionTypePanel = createRegularExpressionTypePanel();
		Component base64BinaryTypePanel = createBase64BinaryTypePanel();
		
		addAsRow(numericTypePanel);
		addAsRow(alphaNumericTypePanel);
		addAsRow(qualifierTypePanel);
		addAsRow(decimalTypePanel);
		addAsRow(regularExpressionTypePanel);
		addAsRow(base64BinaryTypePanel);
		
		normalizeDividerPosition();
		groupRadioButtons(getButtonsToGroup());
	}
	
	/**
	 * Protected so a subclass can change which buttons are grouped; the order matches the row
	 * order built in init, and the capacity of 6 matches the six buttons.
	 */
	protected List<AbstractButton> getButtonsToGroup() {
		List<AbstractButton> buttonList = new ArrayList<AbstractButton>(6);
		buttonList.add(rBtnNumeric);
		buttonList.add(rBtnAlphaNumeric);
		buttonList.add(rBtnQualifier);
		buttonList.add(rBtnDecimal);
		buttonList.add(rBtnRegularExpression);
		buttonList.add(rBtnBase64Binary);
		return buttonList;
	}

	/**
	 * A null or empty list is ignored; otherwise the list is copied into an array because
	 * ComponentUtils.group takes the buttons as an array.
	 */
	private void groupRadioButtons(List<AbstractButton> buttonsToGroup) {
		if (buttonsToGroup != null && !buttonsToGroup.isEmpty()) {
			// The array is sized exactly to the list, so toArray fills and returns this same array
			// instead of allocating another.
			AbstractButton buttons[] = new AbstractButton[buttonsToGroup.size()];
			buttons = buttonsToGroup.toArray(buttons);
			ComponentUtils.group(buttons);
		}
	}

	private Component createNumericTypePanel(){
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Numeric");
		rBtnNumeric = IBISComponentFactory.createRadioButton(buttonText)
			.withName("Number");
		rBtnNumeric.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
			}
		});
		return rBtnNumeric;
	}
	
	private Component createAlphaNumericTypePanel(){
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Alpha");
		rBtnAlphaNumeric = IBISComponentFactory.createRadioButton(buttonText)
			.withName("Alpha");
		// Alphanumeric starts selected, which matches the fallback branch in setNode.
		rBtnAlphaNumeric.setSelected(true);
		rBtnAlphaNumeric.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
			}
		});
		return rBtnAlphaNumeric;
	}
	
	/**
	 * The qualifier row is a read-only text field with an icon button beside it; the button opens
	 * the qualifier browser and writes the chosen qualifier's name into the field.
	 */
	private Component createQualifierTypePanel(){
		ImageIcon buttonIcon = ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_EAST);
		
		final IBISJButton btnBrowseQualifiers = IBISComponentFactory.createButton(buttonIcon)
			.withName("QualifierEdit");
		btnBrowseQualifiers.setMargin(new Insets(0, 0, 0, 0));
		btnBrowseQualifiers.setBorder(BorderFactory.createEmptyBorder());
		btnBrowseQualifiers.setToolTipText(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Qualifier.Button.Select"));
		// Disabled until the qualifier radio button is selected; the item listener below toggles
		// it.
		btnBrowseQualifiers.setEnabled(false);
		btnBrowseQualifiers.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				EDIQualifier selectedQualifier = openQualifierBrowser();
				// A canceled dialog returns null, so the text field keeps its previous value.
				if (selectedQualifier != null) {
					txtQualifierType.setText(selectedQualifier.getName());
				}
			}
		});
		
		txtQualifierType = IBISComponentFactory.createTextField()
			.withName("QualifierType");
		txtQualifierType.setPreferredSize(new Dimension(60, 20));
		// Read-only at first; the name is normally filled in through the browse button.
		txtQualifierType.setEditable(false);
		
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Qualifier");
		rBtnQualifier = IBISComponentFactory.createRadioButton(buttonText + ":")
			.withName("List");
		rBtnQualifier.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				
				// The listener runs on both selection and deselection, so choosing any other type
				// makes the field read-only again, clears its mandatory flag and disables the
				// browse button.
				boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
				txtQualifierType.setEditable(isSelected);
				txtQualifierType.setMandatory(isSelected);
				btnBrowseQualifiers.setEnabled(isSelected);
			}
		});
		
		DialogPanel panel = new DialogPanel();
		JPanel qualifierPanel = new JPanel(new BorderLayout(5, 5));
		qualifierPanel.add(txtQualifierType, BorderLayout.CENTER);
		qualifierPanel.add(btnBrowseQualifiers, BorderLayout.EAST);
		panel.addAsRow(rBtnQualifier, qualifierPanel);
		return panel;
	}

	/**
	 * Shows the qualifier dialog with an empty initial list and reads its state once setVisible
	 * returns: null when canceled, otherwise the selected qualifier, after storing the dialog's
	 * qualifier document.
	 */
	EDIQualifier openQualifierBrowser() {
		
		EDIQualifierDialog dialog = new EDIQualifierDialog(this, Collections.<EDIQualifier> emptyList());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		
		if (dialog.isCanceled()) {
			return null;
		}
		else {
			qualifierDocument = dialog.getQualifierDocument();
			return dialog.getSelectedQualifier();
		}
	}
	
	private Component createDecimalTypePanel(){
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.DecimalPlaces");
		rBtnDecimal = IBISComponentFactory.createRadioButton(buttonText + ":")
			.withName("Decimal");
		rBtnDecimal.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				
				boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
				spinDecimalPlaces.setEnabled(isSelected);
			}
		});
		
		// Decimal places start at 0 and may range from 0 to 100 in steps of 1.
		SpinnerModel model = new SpinnerNumberModel(0, 0, 100, 1);
		
		spinDecimalPlaces = IBISComponentFactory.createSpinner(model)
			.withName("DecimalPlaces");
		spinDecimalPlaces.setPreferredSize(new Dimension(50, 20));
		spinDecimalPlaces.setMinimumSize(new Dimension(50, 20));
		spinDecimalPlaces.setMaximumSize(new Dimension(50, 20));
		// Disabled until the decimal radio button is selected; its item listener switches it on
		// and off.
		spinDecimalPlaces.setEnabled(false);
		spinDecimalPlaces.getModel().addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
			}
		});
		
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(rBtnDecimal, spinDecimalPlaces);
		return panel;
	}

	private Component createRegularExpressionTypePanel(){
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.RegEx");
		rBtnRegularExpression = IBISComponentFactory.createRadioButton(buttonText + ":")
			.withName("RegEx");
		rBtnRegularExpression.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				
				// Only editability and the mandatory flag follow the selection; the validate
				// button is controlled separately by the key listener on the text field.
				boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
				txtRegularExpression.setEditable(isSelected);
				txtRegularExpression.setMandatory(isSelected);
			}
		});
		
		// Validation compiles the current text through EDIUtils and reports the outcome in a
		// message dialog anchored on this panel, without changing any field.
		RolloverButton btnValidateRegEx = ComponentUtils.createButton(new AbstractToolsetAction() {
			@Override
			public void perform(ActionEvent event) throws VelnonexException {
				
				try {
					// A pattern that fails to compile raises VelnonexException, and its formatted
					// message is shown as an error.
					EDIUtils.compileRegularExpression(txtRegularExpression.getText());
					// Reached only when compilation did not throw, so the success message means
					// the pattern compiled.
					IBISMessage.getInstance().showInformation(
						BaseTypePanel.this, EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.RegEx.Validate.Success"));
				} catch (VelnonexException ex) {
					IBISMessage.getInstance().showError(BaseTypePanel.this, ex.getFormattedMessageForLog());
				}
			}
		}, "ValidateRegEx");
		ImageIcon icon = ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_validation-results_16.png", 16, 16);
		btnValidateRegEx.setIcon(icon);
		btnValidateRegEx.setToolTipText(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.RegEx.Validate"));
		// Starts disabled and is enabled on key release whenever the text is not blank; for
		// example "   " leaves it disabled, while "[0-9]+" enables it.
		btnValidateRegEx.setEnabled(false);
		
		txtRegularExpression = IBISComponentFactory.createTextField()
			.withName("RegEx");
		txtRegularExpression.setMinimumSize(new Dimension(60, 20));
		// The field prefers 300 pixels of width but may shrink to 60.
		txtRegularExpression.setPreferredSize(new Dimension(300, 20));
		txtRegularExpression.setEditable(false);
		txtRegularExpression.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				
				btnValidateRegEx.setEnabled(StringUtils.isNotBlank(txtRegularExpression.getText()));
			}
		});
		JPanel textPanel = new JPanel(new BorderLayout(5, 0));
		textPanel.add(txtRegularExpression, BorderLayout.CENTER);
		textPanel.add(btnValidateRegEx, BorderLayout.EAST);
		
		DialogPanel panel = new DialogPanel();
		panel.addAsRow(rBtnRegularExpression, textPanel);
		return panel;
	}
	
	private Component createBase64BinaryTypePanel(){
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Base64");
		rBtnBase64Binary = IBISComponentFactory.createRadioButton(buttonText)
				.withName("Base64Binary");
		rBtnBase64Binary.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
			}
		});
		return rBtnBase64Binary;
	}
	
	/**
	 * Maps the element's "type" code to a button: N numeric, AN alphanumeric, QL qualifier, D
	 * decimal, B base64, RX regular expression. Selecting a button fires its item listener, which
	 * unlocks the matching editor.
	 */
	public void setNode(XmlElementTreeNode node) {
		
		// A missing attribute gives null here, and null matches none of the equals checks, so it
		// falls through to the alphanumeric default.
		String type = node.getAttributeValue("type");
		if ("N".equals(type)) {
			rBtnNumeric.setSelected(true);
		}
		else if ("AN".equals(type)) {
			rBtnAlphaNumeric.setSelected(true);
		}
		else if ("QL".equals(type)) {
			rBtnQualifier.setSelected(true);
		}
		else if ("D".equals(type)) {
			rBtnDecimal.setSelected(true);
			// Expects "dPlaces" to hold an integer; a missing or non-numeric value makes
			// Integer.valueOf throw NumberFormatException out of setNode. For example, type "D"
			// with dPlaces "3" selects decimal and sets the spinner to 3.
			String decimalPlaces = node.getAttributeValue("dPlaces");
			spinDecimalPlaces.setValueWithBoundsChecking(Integer.valueOf(decimalPlaces));
		}
		else if ("QL".equals(type)) {
			rBtnQualifier.setSelected(true);
		}
		else if ("B".equals(type)) {
			rBtnBase64Binary.setSelected(true);
		}
		else if ("RX".equals(type)) {
			rBtnRegularExpression.setSelected(true);
			// The stored pattern is shown as is and is not compiled while loading.
			String regex = node.getAttributeValue("regex");
			txtRegularExpression.setText(regex);
		}
		else {
			//alphanumeric should be default
			rBtnAlphaNumeric.setSelected(true);
		}
	}	
}
