/*
 * Adapts property editors to JTable and JTree cells in the property sheet. stopCellEditing runs
 * the editor's validator and lets the user either keep editing or revert to the original value.
 * Both get...EditorComponent methods load the cell value into the editor and set the editor's
 * owner. For table cells, rows whose rendered name matches a stale-data deletion label have
 * integer values clamped into the allowed day range. Complex attribute and custom logger editors
 * also receive the row's source property.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.editor.ComplexAttributeEditor;
import com.velnonex.ibis.configuration.utils.property.editor.CustomLoggerEditor;
import com.velnonex.ibis.configuration.utils.property.editor.IBISPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.IntegerEditor;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.CellEditorAdapter;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.JTable;
import javax.swing.JTree;

public class IBISCellEditorAdapter extends CellEditorAdapter {

  
  public IBISCellEditorAdapter (PropertyEditor editor) {
    super (editor);
  }
  
  /**
   * Returning false tells the table to keep the editor open. fireEditingStopped is reached only
   * after the value passes validation or is reverted.
   */
  public boolean stopCellEditing () {
    if (editor instanceof IBISPropertyEditor) {
      IBISPropertyEditor pEditor = (IBISPropertyEditor) editor;
      if (pEditor.getPropertyValidator() != null) {
        if (!pEditor.getPropertyValidator().validate(getCellEditorValue())) {
          int res = IBISMessage.getInstance().showWarningOkCancel(editor.getCustomEditor(), 
                                                                  pEditor.getPropertyValidator().getErrorMessage(), 
                                                                  BasePanel.getLangString("PropertyValidationErrorTitle"));
          // A result of 0 keeps editing active. Any other result replaces the rejected value with
          // the editor's original value and ends editing.
          if (res == 0) {
            return false;
          }
          pEditor.setValue(pEditor.getOriginalValue());
        }
      }
    }
    fireEditingStopped();
    return true;
  }
  
  /**
   * Overriding to set the editors owner
   */
  public Component getTreeCellEditorComponent (JTree tree, Object value, boolean selected,
                                               boolean expanded,
                                               boolean leaf, int row) {
    editor.setValue (value);
    if (editor instanceof IBISPropertyEditor) {
      ((IBISPropertyEditor)editor).setOwner (tree);
    }
    return editor.getCustomEditor ();
  }
  
  /**
   * Overriding to set the editors owner
   */
  public Component getTableCellEditorComponent (JTable table, Object value, 
                                                boolean selected, 
                                                int row, int column) {
    if (table instanceof IBISPropertySheetTable
    		&& ((IBISPropertySheetTable)table).getPropertyNameRenderer() instanceof I18nPropertyNameRenderer){
    	// The renderer is applied to the edited row's name cell, and its text is used
    	// here to recognise the stale-data deletion rows.
    	I18nPropertyNameRenderer nameRenderer=(I18nPropertyNameRenderer)((IBISPropertySheetTable)table)
    			.getPropertyNameRenderer();
    	// Rendering the edited row's name cell fills the renderer's text with the translated
    	// label, trailing colon stripped. That text is then compared against the localized
    	// stale-data labels.
    	nameRenderer.getTableCellRendererComponent(table, table.getValueAt(row, 0), false, false, row, 0);
    	String name=nameRenderer.getText();
    	if (name.equals(BasePanel.getLangString("StaleDataDeletionHeading"))
    		|| name.equals(BasePanel.getLangString("DeleteStaleData"))
    		|| name.equals(BasePanel.getLangString("StaleDataDeletionPeriod"))){
    		// Integer values outside IntegerEditor.minDays to maxDays are moved to the nearest
    		// bound; for example, a value one below minDays opens as minDays. Non-Integer values
    		// pass through unchanged.
    		if (value instanceof Integer && ((Integer)value)<IntegerEditor.minDays){
    			value = IntegerEditor.minDays;
    		}else if(value instanceof Integer && ((Integer)value)>IntegerEditor.maxDays){
    			value = IntegerEditor.maxDays;
    		}
    	}
    }
    
	editor.setValue (value);
    if (editor instanceof IBISPropertyEditor) {
      ((IBISPropertyEditor)editor).setOwner (table);
      if (table instanceof IBISPropertySheetTable) {
        // The table model's column 0 item is checked, and only when it is a property is its
        // IBISProperty handed to the editors that need it.
        PropertySheetTableModel.Item item = (PropertySheetTableModel.Item)
                                            table.getModel ().getValueAt (row, 0);
        if (item.isProperty ()) {
          if (editor instanceof ComplexAttributeEditor || 
              editor instanceof CustomLoggerEditor) {
            ((IBISPropertyEditor)editor).setSourceProperty ((IBISProperty)item.getProperty());
          }
        }
      }
    }
    
    return editor.getCustomEditor ();
  }
    
}
