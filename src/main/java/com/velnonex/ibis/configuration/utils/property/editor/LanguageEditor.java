/*
 * Offers every ISO language code in a combo box, labelled with its display name in the default
 * locale and sorted by that name. The rendered combo box is enabled only when the row's property
 * is editable.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class LanguageEditor extends ComboBoxPropertyEditor implements TableCellRenderer
{
	public LanguageEditor()
	{
		// Keyed by display name so the TreeMap sorts the entries alphabetically. Two codes with
		// the same display name keep only the code put last.
		SortedMap<String, String> sortedValuesMap = new TreeMap<String, String>();
		for (String languageKey : Locale.getISOLanguages())
		{
			String languageDisplayName = new Locale(languageKey).getDisplayLanguage();
			sortedValuesMap.put(languageDisplayName, languageKey);
		}
		List<Value> values = new ArrayList<Value>(sortedValuesMap.size());
		for (String languageDisplayName : sortedValuesMap.keySet())
		{
			String languageKey = sortedValuesMap.get(languageDisplayName);
			// The stored value is the language code and the label is the display name.
			values.add(new Value(languageKey, languageDisplayName));
		}
		setAvailableValues(values.toArray());
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) 
	{
		setValue(value);
		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		// Rendering sets enablement from the row's property, not from the selection or focus
		// state.
		editor.setEnabled(prop.isEditable());
		return editor;
	}
}
