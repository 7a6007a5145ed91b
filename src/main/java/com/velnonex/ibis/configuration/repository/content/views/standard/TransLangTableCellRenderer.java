/*
 * Renders table cells by looking up string values as language keys through `getTranslatedString`.
 * Null renders as empty text, and any other object uses its `toString`. A key can carry parameters
 * after "@@@": "Key@@@a@@@b" becomes a lookup of "Key" with parameters ["a", "b"].
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.table.DefaultTableCellRenderer;

public class TransLangTableCellRenderer extends DefaultTableCellRenderer
{
	@Override
	public void setValue(Object value)
	{
		if(value instanceof String)
		{
			setText(getTranslatedString((String)value));
		}
		else if(value == null)
		{
			setText("");
		}
		else
		{
			setText(value.toString());
		}
	}
	
	/**
	 * If no translation text results, the input string is returned unchanged, so unknown keys
	 * still show readable text.
	 */
	public static String getTranslatedString(String stringToTranslate)
	{
		String translated = null;
		String[] parts = stringToTranslate.split("@@@");
		if(parts.length == 1)
		{
			translated = BasePanel.getLangString(stringToTranslate);
			if(StringUtil.isSet(translated))
			{
				translated = BasePanel.getLangString(parts[0], new String[]{": "});
			}
		}
		else if(parts.length > 1)
		{
			// Everything after the first "@@@" part is copied into the parameter array: three
			// parts give two parameters.
			String[] paramsArray = new String[parts.length - 1];
			System.arraycopy(parts, 1, paramsArray, 0, parts.length - 1);
			translated = BasePanel.getLangString(parts[0], paramsArray);
		}
		
		if(StringUtil.isSet(translated))
		{
			return translated;
		}
		
		return stringToTranslate;
	}

}
