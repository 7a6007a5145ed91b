/*
 * Draws FO processor entries in a combo box, showing the XMLmind entry struck through and every
 * other entry in a plain font.
 */
package com.velnonex.ibis.plugins.foconverter;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class IBISFoComboBoxRenderer extends DefaultListCellRenderer {

	public IBISFoComboBoxRenderer() {
		super();
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	    // The comparison is by reference, so only the exact constant instance that
	    // FOConverterPanel adds gets the strikethrough.
	    if (value == IBISFoConverter.FO_PROCESSOR_XMLMIND) {
	        Font originalFont = component.getFont();
	        Font strikethroughFont = originalFont.deriveFont(getStrikethroughAttributes(originalFont));
	        component.setFont(strikethroughFont);
	        setText(getStrikethroughText(IBISFoConverter.FO_PROCESSOR_XMLMIND));
	    } else {
	        // One label is reused for all cells, so the font must be reset here, or the
	        // struck-through font would carry over to the next entry.
	        setFont(component.getFont().deriveFont(Font.PLAIN));
	    }


	    return component;
	}

	private String getStrikethroughText(String label) {
		return "<html><strike>" + label + "</strike></html>";
	}

	private Map<TextAttribute, Object> getStrikethroughAttributes(Font font) {
		Map<TextAttribute, Object> attributes = new HashMap<>();
		attributes.put(TextAttribute.FONT, font);
		attributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		return attributes;
	}
}
