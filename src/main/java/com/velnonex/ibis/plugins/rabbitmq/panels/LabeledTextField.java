/*
 * A panel that pairs a localized label on the west with a text field on the east. getText and
 * setText delegate to the field.
 */
package com.velnonex.ibis.plugins.rabbitmq.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabeledTextField extends JPanel{

	private IBISJTextField textField;
	
	/**
	 * The public constructor creates no text field; getText and setText would throw
	 * NullPointerException until init runs through createTextField.
	 */
	public LabeledTextField(){
		super(new BorderLayout());
	}

	public static LabeledTextField createTextField(String i18nKey, int textFieldWidth, String textFieldName){
		LabeledTextField result = new LabeledTextField();
		result.init(i18nKey, textFieldWidth, textFieldName);
		return result;
	}

	
	private void init(String i18nKey, int textFieldWidth, String textFieldName){
		String labelText =  BasePanel.getLangString(i18nKey);
		// For example, "Host" becomes "Host:" and "Host:" stays unchanged, while label text that
		// StringUtil.isSet rejects gets no colon.
		if(StringUtil.isSet(labelText) && !labelText.endsWith(":")){
			labelText += ":";
		}
		JLabel label = new JLabel(labelText);
		this.textField    = IBISComponentFactory.createTextField(textFieldWidth).withName(textFieldName);
		add(label, BorderLayout.WEST);
		// With no center component in the BorderLayout, any extra width becomes empty space
		// between the label and the field.
		add(this.textField, BorderLayout.EAST);

	}
	
	public String getText(){
		return textField.getText();
	}
	
	public void setText(String text){
		textField.setText(text);
	}




}
