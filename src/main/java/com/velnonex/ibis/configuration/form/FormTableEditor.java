/*
 * Wraps a text field, check box or combo box as both cell editor and renderer, using the component
 * itself as the cell's value store. Values cross as strings for text fields and check boxes, the
 * latter as "true" or "false", and as the selected item for combo boxes. Rendering picks a normal
 * or a darker selection background unless the component is currently showing the warning color.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Cell editor and renderer wrapping a text field, check box or combo box,
 * so that the component can be put in the model.
 *
 */
public class FormTableEditor extends DefaultCellEditor implements FormTableCellEditor, TableCellRenderer{
	
	/**
	 * Border for unfocused cells, shared by all instances.
	 */
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
	protected Color _warningColor;
	protected Color _backgroudColor;
	protected Color _backgroundSelectionColor;
	
	public FormTableEditor(JCheckBox checkBox,Color warningColor, boolean setBackground){
		super(checkBox);
		init(warningColor, setBackground);
	}
	
	public FormTableEditor(JComboBox comboBox,Color warningColor, boolean setBackground){
		super(comboBox);
		init(warningColor, setBackground);
	}
	
	public FormTableEditor(JTextField textField,Color warningColor, boolean setBackground){
		super(textField);
		init(warningColor, setBackground);
	}
	
	private void init(Color warningColor, boolean setBackground){
		// Forced opaque so that the backgrounds set while rendering are painted.
		editorComponent.setOpaque(true);
		// With setBackground false the base color is white, whatever the component had; the
		// selection color is then derived from it by GfxUtil.changeBrightness with -15.
		_backgroudColor = setBackground ? editorComponent.getBackground() : Color.white;
		_backgroundSelectionColor = GfxUtil.changeBrightness(_backgroudColor, -15);	
		_warningColor = warningColor;
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
		// Editing shows a black line border to mark the cell under edit.
		editorComponent.setBorder(BorderFactory.createLineBorder(Color.black));
		delegate.setValue(value);
		return editorComponent;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
		if (isSelected) {
			// Compared by reference: a background set to this very warning Color object is kept in
			// both states, so the warning stays visible even when the cell is selected.
			if(editorComponent.getBackground() != _warningColor)
				editorComponent.setBackground(_backgroundSelectionColor);
		} else {
			if(editorComponent.getBackground() != _warningColor)
				editorComponent.setBackground(_backgroudColor);
		}
		if (hasFocus) {
			editorComponent.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));          
		} else {
			editorComponent.setBorder(noFocusBorder);
		}
		// Loads the cell value into the component through the DefaultCellEditor delegate before
		// handing it out for drawing.
		delegate.setValue(value);
		return editorComponent;
	}
	
	public JComponent getFormComponent() {
		return editorComponent;
	}

	public void setValue(Object o) {		

			// A check box is selected only for the text "true" in any case; a combo box value is
			// matched as an item, not converted to text.
			if(editorComponent instanceof JTextField) {
				((JTextField)editorComponent).setText(o.toString());
			} else if(editorComponent instanceof JCheckBox) {
				((JCheckBox)editorComponent).setSelected("true".equalsIgnoreCase(o.toString()));
			} else if(editorComponent instanceof JComboBox) {
				((JComboBox)editorComponent).setSelectedItem(o);
			}
		}

	public Object getValue() {
		if(editorComponent instanceof JTextField) {
			return ((JTextField)editorComponent).getText();
		} else if(editorComponent instanceof JCheckBox) {
			return ((JCheckBox)editorComponent).isSelected() ? "true" : "false";
		} else if(editorComponent instanceof JComboBox) {
			return ((JComboBox)editorComponent).getSelectedItem();
		}
		// Reached only for a component of another type, which the constructors do not accept.
		return null;
	}
	
}
