/*
 * Shows an XML document value as text in a property sheet cell and edits it in a large text dialog
 * opened by the edit button. Values arrive as a String or a dom4j Document, which is serialized,
 * and are held as a String; the edited text replaces that String and fires a property change with
 * the old and new text.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

import org.dom4j.Document;

/**
 * this class is the ibis property editor that shows XML document values as text
 * and opens a large dialog if the button is clicked.
 * 
 *
 */
public class XMLDocumentEditor extends ComplexEditor {

    /**
     * Holds the value in serialized form; it is replaced by setValue and also by each cell render.
     */
    private String myValue;

    /**
     * create new XMLDocumentEditor
     */
    public XMLDocumentEditor() {
        super();
        getTextField().setEditable( false );
        getTextField().setBorder( null );
        getEditButton().setEnabled( true );
        getEditButton().setVisible( true );
        getTextField().setBackground( DEFAULT_BACKGROUND_COLOR );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.l2fprod.common.propertysheet.PropertyEditor#getValue()
     */
    public Object getValue() {
        return myValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.l2fprod.common.propertysheet.AbstractPropertyEditor#setValue(java. lang.Object)
     */
    public void setValue( Object value ) {
        if ( value instanceof String ) {
            myValue = (String) value;
            getTextField().setText( RendererHelper.convertToString( myValue ) );
        }
        // Any other type, including null, is ignored and the previous string is kept.
        if(value instanceof Document){
            myValue =PropertyHelper.serializeValue(value);
            getTextField().setText( RendererHelper.convertToString( myValue ) );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.l2fprod.common.propertysheet.PropertyEditor#getTableCellRendererComponent(javax. swing.JTable,java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column ) {
        IBISProperty prop = (IBISProperty) ( (PropertySheetTableModel.Item) table.getValueAt( row, 0 ) ).getProperty();
        // The text comes from the row's property in column 0 via getStringValue, not from the
        // value argument, and it overwrites myValue.
        myValue = prop.getStringValue();
        getTextField().setText( RendererHelper.convertToString( myValue ) );
        getTextField().setBackground( ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row) );
        return editor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.configuration.utils.property.editor.ComplexEditor#editDialog()
     */
    @Override
    protected void editDialog() {
        // The cast requires any override of createDialog to return a TextEditorDialog, or this
        // throws ClassCastException.
        TextEditorDialog myDialog = (TextEditorDialog) createDialog();
        myDialog.setValue(myValue);
        myDialog.pack();
        myDialog.setLocationRelativeTo( this.getOwner());
        myDialog.setVisible( true );
        // A cancelled dialog leaves the value unchanged and fires no change.
        if ( myDialog.isCanceled() ) {
            return;
        }
        Object old = myValue;
        // The dialog returns a String, so the String branch of setValue stores it as is.
        setValue( myDialog.getValue() );
        firePropertyChange( old, myValue );
    }
    
    
    public AbstractDialog createDialog() {
        return new TextEditorDialog( this.getOwner());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.configuration.utils.property.editor.ComplexEditor#openDialog()
     */
    @Override
    protected void openDialog() {
        return;
    }
}
