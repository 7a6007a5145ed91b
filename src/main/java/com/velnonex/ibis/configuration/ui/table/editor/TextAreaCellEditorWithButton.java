/*
 * Edits a cell with a non-wrapping text area in a vertical scroll pane, with a "..." button on its
 * right, both in one panel that serves as the editor. getTableCellEditorComponent loads the cell's
 * string form and the row colour into the area, and getCellEditorValue returns the area's text.
 * The button does nothing on its own. createDefaultEditor attaches a listener that opens a
 * TextEditorDialog filled with the area's text and copies the result back unless the dialog was
 * cancelled.
 */
package com.velnonex.ibis.configuration.ui.table.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.property.editor.TextEditorDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

public class TextAreaCellEditorWithButton extends AbstractCellEditor implements TableCellEditor
{
  private final JPanel panel = new JPanel(new BorderLayout());
  private final IBISJButton button;
  private final IBISJTextArea textArea = IBISComponentFactory.createTextArea().withName("Value");


  public TextAreaCellEditorWithButton()
  {
    this.textArea.setLineWrap(false);
    this.textArea.setWrapStyleWord(false);
    JScrollPane scrollPane = new JScrollPane(this.textArea,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    this.button = IBISComponentFactory.createButton("...").withName("Edit");
    // Zero margins keep the button narrow so the text area gets most of the cell width.
    this.button.setMargin(new Insets(0, 0, 0, 0));
    this.panel.add(scrollPane, BorderLayout.CENTER);
    this.panel.add(this.button, BorderLayout.EAST);
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
  {
    // Alternating row colours: even row indexes take getEven, odd ones getOdd.
    this.textArea.setBackground((row % 2 == 0)
        ? TableColors.getDefaultTableColorSet().getEven()
        : TableColors.getDefaultTableColorSet().getOdd());
    this.textArea.setForeground(table.getForeground());
    this.textArea.setFont(table.getFont());
    // A null cell value shows as empty text, so the editor then returns "" rather than null.
    this.textArea.setText((value == null) ? "" : value.toString());
    return this.panel;
  }

  @Override
  public Object getCellEditorValue()
  {
    return this.textArea.getText();
  }

  @Override
  public boolean isCellEditable(EventObject evt)
  {
    // Only a double click starts editing; keyboard and other non-mouse events never do.
    if (!(evt instanceof MouseEvent))
    {
      return false;
    }
    return (((MouseEvent)evt).getClickCount() >= 2);
  }

  public JButton getButtonComponent()
  {
    return this.button;
  }

  public JTextArea getComponent()
  {
    return this.textArea;
  }

  /**
   * dialogOwner becomes the parent of each TextEditorDialog the button opens; a new dialog is
   * built on every click.
   */
  public static TextAreaCellEditorWithButton createDefaultEditor(final Component dialogOwner)
  {
    final TextAreaCellEditorWithButton editor = new TextAreaCellEditorWithButton();
    JButton _button = editor.getButtonComponent();
    _button.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        JTextArea editorComponent = editor.getComponent();
        TextEditorDialog textEditorDialog = new TextEditorDialog(dialogOwner);
        textEditorDialog.showTitlePanelIfDescriptionIsSet();

        textEditorDialog.setValue(editorComponent.getText());
        textEditorDialog.pack();
        textEditorDialog.setLocationRelativeTo(_button);
        textEditorDialog.setVisible(true);
        // The dialog's state is read as soon as setVisible(true) returns. If it was not cancelled,
        // its value replaces the area's text and the caret moves to position 0 so the start of the
        // text is in view.
        if (!textEditorDialog.isCanceled())
        {
          editorComponent.setText(textEditorDialog.getValue());
          editorComponent.setCaretPosition(0);
        }
      }
    });
    return editor;
  }
}
