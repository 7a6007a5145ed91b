/*
 * Builds a table cell editor that shows a row of caller-supplied components to the left of a text
 * field, all inside one panel that serves as the editor. The constructor adds up the preferred
 * widths of those components. isCellEditable uses that width so a single click in that strip
 * starts editing, while the rest of the cell needs a double click. The text field holds the value,
 * and getCellEditorValue reads it back. setValue lets outside code write the value and end editing
 * in one call.
 */
package com.velnonex.ibis.configuration.ui.table.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class ButtonsTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
  private final JPanel renderer = new JPanel(new BorderLayout());
  private JTextField textField = new JTextField();
  /**
   * Sum of the components' preferred widths in pixels, fixed at construction; it is the width of
   * the single-click zone.
   */
  private int componentsWidth = 0;

  public ButtonsTableCellEditor(JComponent... components)
  {
    this.textField = new JTextField();
    JPanel componentsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    componentsPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    for (JComponent c : components)
    {
      componentsPanel.add(c);
      this.componentsWidth += c.getPreferredSize().width;
    }
    componentsPanel.setOpaque(false);
    this.renderer.add(componentsPanel, BorderLayout.WEST);
    this.renderer.add(this.textField, BorderLayout.CENTER);
    this.renderer.setBorder(null);
    this.renderer.setOpaque(false);
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
  {
    this.textField.setBackground(table.getBackground());
    this.textField.setForeground(table.getForeground());
    this.textField.setFont(table.getFont());
    this.textField.setText((value == null) ? "" : value.toString());
    return this.renderer;
  }

  @Override
  public Object getCellEditorValue()
  {
    return this.textField.getText();
  }

  public void setValue(String value)
  {
    // The text must be set before stopCellEditing, because the table listening on this editor
    // reads getCellEditorValue once editing stops.
    this.textField.setText(value);
    //set the value in the model
    this.stopCellEditing();
  }

  public JTextField getTextField()
  {
    return this.textField;
  }

  @Override
  public boolean isCellEditable(EventObject evt)
  {
    if (evt instanceof MouseEvent)
    {
      MouseEvent me = (MouseEvent)evt;
      // A single click within the first componentsWidth pixels of the cell starts editing, so the
      // buttons react at once; elsewhere a double click is needed.
      int x = me.getX();
      if (me.getSource() instanceof JTable)
      {
        // The event's x is in table coordinates, so the clicked cell's left edge is subtracted: a
        // cell starting at 200, a click at 230 and componentsWidth 40 give 30, which falls inside
        // the zone.
        JTable table = (JTable)me.getSource();
        x -= table.getCellRect(table.rowAtPoint(me.getPoint()),
            table.columnAtPoint(me.getPoint()), false).x;
      }
      if (x <= this.componentsWidth)
      {
        return true;
      }
      return (me.getClickCount() >= 2);
    }
    // Non-mouse events, such as key presses, always start editing.
    return true;
  }
}
