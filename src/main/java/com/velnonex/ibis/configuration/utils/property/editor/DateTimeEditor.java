/*
 * Edits a Date property shown as ISO 8601 time text, either typed into the cell or chosen through
 * a TimeDialog. myDate keeps the last Date that was set. It serves as the dialog's starting value
 * and as the fallback when the typed text does not parse.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.editor.dialogs.TimeDialog;
import com.velnonex.ibis.utils.formatter.ISO8601TimeFormat;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;

public class DateTimeEditor extends ComplexEditor {
	
	private Date myDate;

	public DateTimeEditor(){
        super();
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getTextField().setEditable(true);
    }
	
	public void setValue(Object value) {
		super.setValue(value);
		// Values that are not Dates are ignored, so the previous date and text stay in place.
		if (value instanceof Date){
			myDate = (Date) value;
			getTextField().setText(new ISO8601TimeFormat().format(myDate));
		}
	}
	
	public Object getValue(){
	    try {
            return new ISO8601TimeFormat().parse(getTextField().getText().trim());
        } catch (Exception e) {
            // Unparsable text returns the last stored date instead of null.
            return myDate;
        }
	}
	
    /**
     * Unlike setValue, rendering only formats the row's value, cast to Date, into the text field
     * and leaves myDate untouched.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
        getTextField().setEditable(prop.isEditable());
        getTextField().setBorder(null);
        getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
        getTextField().setText(new ISO8601TimeFormat().format((Date)value));
        return editor;
    }

    @Override
    protected void openDialog() {}
    
    protected void editDialog(){
        TimeDialog myDialog = new TimeDialog(getOwner());        
        // myDate is still null here if no Date has been set yet.
        myDialog.setInitialValue(myDate);
        myDialog.pack();
        myDialog.setLocationRelativeTo(getOwner());
        myDialog.setVisible(true);
        if (myDialog.isCanceled())
            return;
        setValue(myDialog.getEnteredValue());
        // The old value is passed as null, so listeners receive only the new date.
        firePropertyChange(null, myDate);
    }  
}
