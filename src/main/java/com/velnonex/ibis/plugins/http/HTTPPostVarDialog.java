/*
 * Lets the user edit the name/value variables sent with an HTTP POST request in a 20-row,
 * two-column table. The given Hashtable is loaded into the table when the input pane is built.
 * validateDialog must run before getPostVars so that a cell still being edited reaches the table
 * model. getPostVars then builds a fresh Hashtable from the rows.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 *         editor for post variables (only necessary for POST requests)
 */
public class HTTPPostVarDialog extends AbstractDialog {

  private JTable myPostVarTable;

  private Hashtable<String, String> givenPostVars;

  /**
   * givenPostVars is assigned before buildDialog() so that createInputPane can load it into the
   * table.
   */
  public HTTPPostVarDialog(Component owner, Hashtable<String, String> givenPostVars) {
    super(owner);
    this.givenPostVars = givenPostVars;
    buildDialog();
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("HttpConnectorDialogPostFieldsTitle");
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  /**
   * Rows with a null or blank name, or a null value, are skipped. Names are trimmed but values are
   * not, and a later row with the same trimmed name overwrites an earlier one; for example the row
   * " id " / "7" yields key "id" with value "7".
   */
  public Hashtable<String, String> getPostVars() {
    Hashtable<String, String> result = new Hashtable<>();
    int count = myPostVarTable.getModel().getRowCount();
    for (int i = 0; i < count; i++) {
      String name = (String) myPostVarTable.getModel().getValueAt(i, 0);
      if (name != null && name.trim().length() != 0) {
        String value = (String) myPostVarTable.getModel().getValueAt(i, 1);
        if (value != null) {
          name = name.trim();
          result.put(name, value);
        }
      }
    }
    return result;
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return null;
  }

  @Override
  protected boolean validateDialog() {
    // stop editing of current cell and thus let the model store
    // new cell values
    if (myPostVarTable.getCellEditor() != null) {
      // Commits the edit in progress into the model; without this the last typed value would be
      // missing from getPostVars.
      myPostVarTable.getCellEditor().stopCellEditing();
    }
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    myPostVarTable = new JTable(20, 2);

    // this table is to be wrapped by a scrollpane
    JScrollPane tableScrollPane = new JScrollPane();
    tableScrollPane.getViewport().add(myPostVarTable, null);
    tableScrollPane.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(5, 5, 5, 5),
        BorderFactory.createEtchedBorder()));
    panel.add("Center", tableScrollPane);
    tableScrollPane.setPreferredSize(new Dimension(400, 15 * myPostVarTable.getRowHeight()));

    myPostVarTable.getColumnModel().getColumn(0).setHeaderValue(
        getLangString("HttpConnectorDialogPostFieldsTableColName"));
    myPostVarTable.getColumnModel().getColumn(1).setHeaderValue(
        getLangString("HttpConnectorDialogPostFieldsTableColValue"));

    // install given post vars into table
    int i = 0;
    // Rows follow the Hashtable's key enumeration order, not the order in which the entries were
    // put in.
    Enumeration<String> e = givenPostVars.keys();
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      myPostVarTable.getModel().setValueAt(name, i, 0);
      myPostVarTable.getModel().setValueAt(givenPostVars.get(name), i, 1);
      i++;
    }
    return panel;
  }

  @Override
  public String getComponentName() {
    return "HTTPPostVariable";
  }
}
