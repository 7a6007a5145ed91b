/*
 * Swing table of names and aliases backed by an AliasTableModel, with single-row selection. Names
 * are appended through addSelectedItem or replaced in bulk through setValues, and
 * removeSelectedItem takes out the selected row while keeping a row selected.
 */
package com.velnonex.ibis.configuration.utils.db.template;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class AliasTable extends JTable {

  private AliasTableModel tableModel = null;


  public  AliasTable() {

    initialize();
  }
  // -------------------------------------------------------------------------
  // Methods


  protected void initialize()
  {
    // Assigning the field inside the setModel call keeps the helper methods working on the model
    // the table shows.
    setModel(tableModel = new AliasTableModel());
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

  }

  public JComponent getPanel()
  {
    getTableHeader().setReorderingAllowed(false);
    JScrollPane scrollPane = new JScrollPane(this);
    JPanel columnPane = new JPanel(new BorderLayout());
    columnPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    columnPane.add(scrollPane, BorderLayout.CENTER);
    return(columnPane);
  }
  
  public void addSelectedItem(String item)
  {
    int selectedIndex = this.tableModel.insertRow(item);
    
    setRowSelectionInterval(selectedIndex, selectedIndex);
  }
  
  public void setValues(List values)
  {
    this.tableModel.setValues(values);
  }
  
  /**
   * Goes through every row, not only the selected ones; a null prefix accepts all names, and the
   * Set drops duplicates.
   */
  public Set getSelecetedValueNames(String prefix)
  {
    Set names = new HashSet();
    for(int i=0;i<this.tableModel.getRowCount();i++)
    {
      String value = (String) tableModel.getValueAt(i, 0);
      if(prefix == null)
        names.add(value);
      else if(value.startsWith(prefix))
        names.add(value);
    }
    return names;
  }
  
  public String removeSelectedItem()
  {
    String item = null;
    int selectedIndex = getSelectedRow();
    if(selectedIndex > -1)
    {
      item = (String) tableModel.getValueAt(selectedIndex, 0);
      tableModel.deleteRows(getSelectedRows());
      
      // Selection stays at the same index or moves to the new last row: deleting row 2 of 3 leaves
      // two rows and selects row 1.
      int newIndex = (selectedIndex >= getRowCount() ? getRowCount()-1:selectedIndex);
      if(tableModel.getRowCount()>0)
        setRowSelectionInterval(newIndex, newIndex);
    }
    
    return item;
  }
  
  
  
}
