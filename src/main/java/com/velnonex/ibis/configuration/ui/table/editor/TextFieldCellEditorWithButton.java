/*
 * Edits a cell with a text field and a "..." button to its right, placed in one panel. The field
 * is filled from the cell's string form with the row colour, and its text is returned as the
 * edited value. The button gets no behaviour here, so callers reach it through getButtonComponent
 * and attach their own.
 */
package com.velnonex.ibis.configuration.ui.table.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor that uses a simple
 * Text Field and a dedicated [...] button
 */
public class TextFieldCellEditorWithButton extends AbstractCellEditor implements TableCellEditor
{
  //The components that make up the editor
  private JPanel panel = new JPanel(new BorderLayout());

  private IBISJButton button;

  private IBISJTextField textField = IBISComponentFactory.createTextField().withName("Value");


  public TextFieldCellEditorWithButton()
  {
    this.button = IBISComponentFactory.createButton("...").withName("Edit");
    // Zero margins keep the button narrow next to the field.
    this.button.setMargin(new Insets(0, 0, 0, 0));
    this.panel.add(textField, BorderLayout.CENTER);
    this.panel.add(button, BorderLayout.EAST);
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // Even rows use the even colour and odd rows the odd colour; row 4, for example, gets getEven.
    this.textField.setBackground(row % 2 == 0 ?
        TableColors.getDefaultTableColorSet().getEven()
        : TableColors.getDefaultTableColorSet().getOdd());
    this.textField.setForeground(table.getForeground());
    this.textField.setFont(table.getFont());
    // A null value shows as empty text, so the editor then returns "" rather than null.
    this.textField.setText(null == value ? "" : value.toString());
    return this.panel;
  }

  @Override
  public Object getCellEditorValue()
  {
    return this.textField.getText();
  }

  @Override
  public boolean isCellEditable(EventObject evt)
  {
    if (evt instanceof MouseEvent)
    {
      // Mouse events need a double click; any other event, such as typing, starts editing at once.
      return ((MouseEvent)evt).getClickCount() >= 2;
    }
    return true;
  }

  public JButton getButtonComponent()
  {
    return this.button;
  }

  public JTextField getComponent()
  {
    return this.textField;
  }
}
