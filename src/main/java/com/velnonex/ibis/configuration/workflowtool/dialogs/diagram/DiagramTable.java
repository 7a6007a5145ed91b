/*
 * Shows the candidate diagrams as rows, with a checkbox column followed by name and type columns.
 * Row text is colored by the workflow's state: modified, new or unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.diagram;

import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

/**
 * This class represents graphical diagram table,
 * displays the workflow names and their types
 */
public class DiagramTable extends CheckboxColumnTable {

  public DiagramTable(String tableColumnSelectionName) {
    super(0,false, false);
    setModel(new DiagramTableModel(tableColumnSelectionName));
    // Keeps the checkbox column narrow: at least 40, preferably 70, at most 100 pixels.
    this.getColumnModel().getColumn(0).setMinWidth(40);
    this.getColumnModel().getColumn(0).setPreferredWidth(70);
    this.getColumnModel().getColumn(0).setMaxWidth(100);
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
      // Uses the default renderer for the cell value's class; a null value falls back to the
      // superclass renderer.
      Object value = getValueAt(row, column);
      if (value != null) {
          TableCellRenderer tcr = getDefaultRenderer(value.getClass());
          if (tcr instanceof JLabel) {
              DiagramTableEntry diagramTableEntry = ((DiagramTableModel)getModel()).getRow(row);
              I_Workflow workflow = diagramTableEntry.getWorkflowTreeNode().getWorkflow();
              // Modified wins over new. The explicit black resets the color because the default
              // renderer is reused for every cell of that class.
              if(workflow.isModified()){
                 ((JLabel)tcr).setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
              } else if(workflow.isNew()){
                 ((JLabel)tcr).setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
              }else{
                ((JLabel)tcr).setForeground(Color.black);
              }
          }
          return tcr;
      }
      return super.getCellRenderer(row, column);
  }

public String getComponentName() {
    return "Diagrams"; //$NON-NLS-1$
}

}
