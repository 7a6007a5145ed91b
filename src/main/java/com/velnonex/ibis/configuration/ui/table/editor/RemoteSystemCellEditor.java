/*
 * Edits a RemoteSystemValue cell in one of two modes, chosen on each call. Text without line
 * breaks goes into a single-line text field; anything else, null included, goes into a scrollable
 * text area. The label singleLine serves as both mode flag and result holder: it is set to the
 * MULTI_LINE marker in multi-line mode and to an empty string otherwise. stopCellEditing copies
 * the text of whichever component was shown into it, and getCellEditorValue then returns that
 * text, so editing has to end through stopCellEditing. Each stop also marks the RemoteSystemValue
 * as modified.
 */
package com.velnonex.ibis.configuration.ui.table.editor;

import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.ModuleDeploymentTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.RemoteSystemValue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class RemoteSystemCellEditor extends AbstractCellEditor implements TableCellEditor
{
  JTextArea textArea = new JTextArea();
  JTextField singleTextField;
  JScrollPane scrollPane;

  MultiColorLabel singleLine;
  JScrollPane singleLineScrollPane;

  /**
   * Set by getTableCellEditorComponent, so that call must come before stopCellEditing, which flags
   * this value.
   */
  RemoteSystemValue rsValue;
  /**
   * Marker stored in singleLine to signal that the text area, not the single-line field, is in
   * use.
   */
  private static final String MULTI_LINE = "%%%%MULTILINE%%%%";

  public RemoteSystemCellEditor()
  {
    textArea.setLineWrap(false);
    textArea.setWrapStyleWord(false);
    scrollPane = new JScrollPane(textArea,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    singleLine = new MultiColorLabel();
    singleTextField = new JTextField();
    singleLineScrollPane = new JScrollPane(singleTextField, JScrollPane.VERTICAL_SCROLLBAR_NEVER
        , JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
   */
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
  {
    rsValue = (RemoteSystemValue)value;
    String text = rsValue.getValue();

    // A null text does not pass this test and goes to the text-area branch.
    if (null != text && !text.contains("\n"))
    {
      singleLine.setText("");

      singleTextField.setToolTipText(null);
      // Even rows take the even colour of the default table colour set and odd rows the odd one;
      // row 3, for example, gets getOdd.
      singleTextField.setBackground((row % 2 == 0)
          ? TableColors.getDefaultTableColorSet().getEven()
          : TableColors.getDefaultTableColorSet().getOdd());
      singleTextField.setForeground(table.getForeground());
      singleTextField.setFont(table.getFont());
      singleTextField.setText((value == null) ? "" : value.toString());
      // In a ModuleDeploymentTableModel, the field is read-only when column 1 is "AS2 Connector"
      // and column 2 names one of the two listed properties. Editability is set again on every
      // call because the same field is reused for every row.
      if (table.getModel() instanceof ModuleDeploymentTableModel)
      {
        if ("AS2 Connector".equals(table.getValueAt(row, 1))
            && ("Mime.Verify.X509".equals(table.getValueAt(row, 2))
                || "Mime.Decrypt.Keystore".equals(table.getValueAt(row, 2))))
        {
          singleTextField.setEditable(false);
        }
        else
        {
          singleTextField.setEditable(true);
        }
      }
      else
      {
        singleTextField.setEditable(true);
      }
      rsValue.setValue(text);
      return singleLineScrollPane;
    }
    else
    {
      singleLine.setText(MULTI_LINE);

      textArea.setToolTipText(null);
      textArea.setBackground((row % 2 == 0)
          ? TableColors.getDefaultTableColorSet().getEven()
          : TableColors.getDefaultTableColorSet().getOdd());
      textArea.setForeground(table.getForeground());
      textArea.setFont(table.getFont());
      textArea.setText((value == null) ? "" : value.toString());
      textArea.setEditable(true);
      rsValue.setValue(text);
      return scrollPane;
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.CellEditor#getCellEditorValue()
   */
  @Override
  public Object getCellEditorValue()
  {
    // Before stopCellEditing, single-line mode returns the empty string set above; after it,
    // singleLine holds the edited text from either mode.
    if (!MULTI_LINE.equals(this.singleLine.getText()))
      return this.singleLine.getText();
    return this.textArea.getText();
  }

  /* (non-Javadoc)
   * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
   */
  @Override
  public boolean isCellEditable(EventObject evt)
  {
    if (evt instanceof MouseEvent)
    {
      // Only double clicks start editing; key presses and other events never do.
      return ((MouseEvent)evt).getClickCount() >= 2;
    }
    return false;
  }

  @Override
  public boolean stopCellEditing()
  {
    // Flags the value as modified on every stop, whether or not the text changed.
    this.rsValue.setValueModified(true);
    if (!MULTI_LINE.equals(this.singleLine.getText()))
    {
      this.singleLine.setText(this.singleTextField.getText());
    }
    else
    {
      this.singleLine.setText(this.textArea.getText());
    }
    // The superclass fires editingStopped, after which the table reads getCellEditorValue.
    return super.stopCellEditing();
  }
}
