package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Property editor supporting value as an Integer
 */
public class IntegerEditor extends IBISPropertyEditor implements TableCellRenderer
{
	/**
	 * Inclusive lower and upper bounds, in days, that the renderer clamps the stale-data
	 * properties to. They are public and non-final, so other code can change them at runtime.
	 */
	public static int maxDays = 3650;
	public static int minDays = 30;

	/**
	 * Default constructor
	 */
	public IntegerEditor() 
	{
		super();
		// The format uses the default locale, allows no fraction digits and parses only the
		// integer part, so input such as "12.7" is read as 12.
		java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumIntegerDigits(10);
		nf.setParseIntegerOnly(true);
		
		editor = new JFormattedTextField(nf);
		((JFormattedTextField) editor).setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

	}
	
	public void setValue(Object value) 
	{
		super.setValue(value);
			
		// A NumberFormat-backed field parses to Long, so an Integer is widened to keep one value
		// type in the field. Any value that is not an Integer leaves the field text unchanged.
		if (value instanceof Integer)
		{	
			((JFormattedTextField) editor).setValue(new Long(((Integer)value).longValue()));
		}

	}

	public Object getValue() {
	  Object value = null;
	  try {
	    ((JFormattedTextField) editor).commitEdit();
	    value = ((JFormattedTextField) editor).getValue();
	  } catch (Exception ex) { 
	    // If the text cannot be committed, the field is reset to the original value and this call
	    // returns the original value.
	    setValue(getOriginalValue());
	    value = getOriginalValue();
	  }
	  
	    // intValue() keeps only the low 32 bits, so 3000000000 is returned as -1294967296.
	    if (value instanceof Number)
	            return new Integer(((Number) value).intValue());
	    
	    return null;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) 
	{
		if(table instanceof IBISPropertySheetTable)
		{
			if(((IBISPropertySheetTable)table).getPropertyNameRenderer() instanceof I18nPropertyNameRenderer)
			{
				TableCellRenderer nameRenderer = ((IBISPropertySheetTable)table).getPropertyNameRenderer();
				nameRenderer.getTableCellRendererComponent(table, table.getValueAt(row, 0), false, false, row, 0);
				String name = ((I18nPropertyNameRenderer)nameRenderer).getText();
				
				// Clamping applies only when this row's name renderer text matches one of the
				// three localized stale-data labels. For example, 10 becomes 30 and 5000 becomes
				// 3650.
				if(name.equals(BasePanel.getLangString("StaleDataDeletionHeading")) ||
				   name.equals(BasePanel.getLangString("DeleteStaleData")) ||
				   name.equals(BasePanel.getLangString("StaleDataDeletionPeriod")) )
				{
					// keep the days for deleting stale data within the valid range
					if((Integer) value < minDays )
					{
						value = Integer.valueOf(minDays);
					}
					else if((Integer) value > maxDays )
					{
						value = Integer.valueOf(maxDays);
					}
				}
			}
		}
		
		setValue(value);
		
		// get the real entity to set the value directly (here !)
		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		
		// The clamped value is written back into the property, so the stored value is changed, not
		// just the display.
		prop.setValue(value);
		
		((JFormattedTextField)editor).setEditable(prop.isEditable());
		((JFormattedTextField)editor).setBorder(null);
		editor.setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		
		return editor;
	}	
	

}
