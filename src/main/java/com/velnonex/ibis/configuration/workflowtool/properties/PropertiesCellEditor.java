/*
 * A table cell editor that shows a text field with a "..." button beside it in one panel. The
 * value is loaded into the field and read back from it. The button gets no listener here; callers
 * fetch it with getButtonComponent.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class PropertiesCellEditor extends DefaultCellEditor
{
	JPanel _panel = new JPanel(new BorderLayout());
	IBISJButton _lookup;

	public PropertiesCellEditor()
	{
		super(new JTextField());
		init();
	}

	private void init()
	{
		JTextField _field = (JTextField)getComponent();
		_lookup = IBISComponentFactory.createButton("...").withName("More");
		_panel.add(_field, BorderLayout.CENTER);
		_panel.add(_lookup, BorderLayout.EAST);
	}

	public JButton getButtonComponent()
	{
		return _lookup;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// 'value' is text to be edited
		((JTextField)getComponent()).setText((String)value);
		return _panel;
	}
}
