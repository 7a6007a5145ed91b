/*
 * Extends the base type choice with an extra radio button for a custom type, plus a text field
 * beside it that starts read-only. The button is created lazily by getCustomButton. The same
 * instance is placed in the layout row and also appended to the base buttons returned by
 * getButtonsToGroup. Selecting the button makes the text field editable and mandatory, and
 * deselecting it reverses both.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.BaseTypePanel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractButton;

public class HL7CustomTypePanel extends BaseTypePanel {

	private IBISJRadioButton rBtnCustom;
	private IBISJTextField txtCustomType;

	/**
	 * Constructs a new 'Custom Type' panel.
	 */
	public HL7CustomTypePanel() {
		init();
	}

	private void init() {
		addAsRow(createCustomButtonPanel());
	}

	private Component createCustomButtonPanel() {
		txtCustomType = IBISComponentFactory.createTextField().withName("CustomType");
		txtCustomType.setPreferredSize(new Dimension(60, 20));
		// The field stays read-only until the custom radio button is selected.
		txtCustomType.setEditable(false);
		txtCustomType.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		DialogPanel panel = new DialogPanel();
		panel.addAsRow(getCustomButton(), txtCustomType);
		return panel;
	}
	
	@Override
	protected List<AbstractButton> getButtonsToGroup() {
		List<AbstractButton> buttonList = super.getButtonsToGroup();
		buttonList.add(getCustomButton());
		return buttonList;
	}
	
	/**
	 * Whichever of getButtonsToGroup or createCustomButtonPanel asks first creates the button, and
	 * both callers get the same instance.
	 */
	private AbstractButton getCustomButton() {
		if (rBtnCustom == null){
			rBtnCustom = createCustomButton();
		}
		return rBtnCustom;
	}

	/**
	 * Creates the radio button for selecting an customized type.
	 * 
	 * @return a radio button to select a custom type.
	 */
	private IBISJRadioButton createCustomButton() {
		String buttonText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Type.Other");
		IBISJRadioButton rBtnCustom = IBISComponentFactory
			.createRadioButton(buttonText + ":").withName("Custom");
        rBtnCustom.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A DESELECTED change yields false here, so the field goes back to read-only and
                // optional when the button loses its selection.
                boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
                txtCustomType.setEditable(isSelected);
                txtCustomType.setMandatory(isSelected);
            }

        });
		return rBtnCustom;
	}

}
