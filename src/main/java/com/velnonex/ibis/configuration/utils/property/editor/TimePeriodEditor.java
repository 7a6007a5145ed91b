/*
 * Edits a time period held as a Long in a property sheet cell. The text field accepts a number
 * typed directly, and the edit button opens a day-to-second dialog whose result replaces the value
 * and fires a change. getValue prefers the parsed text and falls back to the last value stored by
 * setValue.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

/**
 * this class is the a l2fprod editor that handels the timeperiod property
 *
 */
public class TimePeriodEditor extends ComplexEditor {

    /**
     * Seconds in one day, 24 * 60 * 60 = 86400; an hour below is 60 * 60 = 3600.
     */
    public static final long secondsDay = 24 * 60 * 60;
    public static final long secondsHour = 60 * 60;

    Long myValue;

    public TimePeriodEditor() {
        super();
        getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        getTextField().setEditable(true);
    }

    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column ) {
        // The rendered text comes from the row's property in column 0, formatted by
        // PropertyHelper, rather than from the value argument.
        IBISProperty prop = (IBISProperty) ( (PropertySheetTableModel.Item) table.getValueAt( row, 0 ) ).getProperty();
        getTextField().setEditable(prop.isEditable());
        getTextField().setBorder( null );
        getTextField().setBackground(
                ( (IBISPropertySheetTable) table ).getPropertyBackgroundColorForRow( row ) );
        getTextField().setText( PropertyHelper.getStringFormattedValue((TimePeriodProperty) prop));
        return editor;
    }

    public Object getValue() {
        try {
            // Surrounding blanks are trimmed, so " 90 " yields 90; text that is not a number, such
            // as "abc", throws, and the last Long given to setValue is returned instead.
            return Long.valueOf( getTextField().getText().trim() );
        } catch ( Exception ex ) {
            return myValue;
        }
    }

    public void setValue( Object value ) {
        super.setValue( value );
        if ( value instanceof Long ) {
            myValue = (Long) value;
        } else {
            // Values that are not a Long leave myValue and the text field unchanged once the base
            // class has seen them.
            return;
        }
        getTextField().setText( myValue.toString() );
        getTextField().setFilter( "/^0*[^1-9]|\\D *$/",
                BasePanel.getLangString( "LimitedIdentifierStringNumericNotZero" ) );
    }

    @Override
    protected void openDialog() {
        return;
    }

    @Override
    protected void editDialog() {
        DayToSecondTimePeriodDialog myDialog = createDialog();
        myDialog.setValue(myValue);
        myDialog.pack();
        myDialog.setLocationRelativeTo( getOwner());
        myDialog.setVisible( true );
        // Cancelling leaves the value untouched and fires no change.
        if ( myDialog.isCanceled() ) {
            return;
        }

        setValue( myDialog.getValue() );
        firePropertyChange( null, myValue );
    }

    public DayToSecondTimePeriodDialog createDialog() {
        return new DayToSecondTimePeriodDialog(getOwner());
    }

}
