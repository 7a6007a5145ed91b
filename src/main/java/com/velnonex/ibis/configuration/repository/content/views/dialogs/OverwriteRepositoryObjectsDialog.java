/*
 * Lists repository objects that would be overwritten at a target location and lets the user
 * uncheck the ones to keep. The constructor stores the list and the target path, builds the
 * dialog, then adds one row per object; every row gets the same target path and starts checked.
 * The table model lets only the checkbox column change, and getSelectedRepositoryObjects returns
 * the objects whose rows are still checked. Column headers, title and description are fixed German
 * text rather than language lookups.
 */
package com.velnonex.ibis.configuration.repository.content.views.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OverwriteRepositoryObjectsDialog extends AbstractDialog {

  /**
   * Source list, read once by prepareComponents to create the rows.
   */
  private List<RepositoryObject> fRepositoryObjects;
  private OverwriteRepositoryObjectsTable fTable;

  /**
   * Row wrapper that pairs an object with the path shown in the third column.
   */
  private class OverwriteRepositoryObjectsTableRow {

    /**
     * Rows start checked, so getSelectedRepositoryObjects returns every object unless the user
     * unchecks rows.
     */
    private boolean fIsSelected = true;
    private RepositoryObject fRepositoryObject;
    /**
     * Replaced by the constructor; in this dialog it always receives fTargetPath.
     */
    private String fPath = "";

    public OverwriteRepositoryObjectsTableRow(RepositoryObject repositoryObject, String path) {
      fRepositoryObject = repositoryObject;
      fPath = path;
    }

    public boolean isSelected() {
      return fIsSelected;
    }

    public void setSelected(boolean selected) {
      fIsSelected = selected;
    }

    public String getName() {
      return fRepositoryObject.getName();
    }

    public String getPath() {
      return fPath;
    }

    public RepositoryObject getRepositoryObject() {
      return fRepositoryObject;
    }

  }

  /**
   * Columns: 0 is the Boolean overwrite checkbox, 1 is the object's name and 2 is the target path.
   */
  private class OverwriteRepositoryObjectsTableModel extends
      AbstractBaseTableModel<OverwriteRepositoryObjectsTableRow> {

    private static final int COLUM_SELECT = 0;
    private static final int COLUMN_NAME = 1;
    private static final int COLUMN_PATH = 2;

    public OverwriteRepositoryObjectsTableModel() {
      super(new String[] { "Überschreiben", "Name", "Ziel" });
    }

    @Override
    public Class<OverwriteRepositoryObjectsTableRow> getRowClass() {
      return OverwriteRepositoryObjectsTableRow.class;
    }

    @Override
    public Class<?> getColumnClass(int column) {
      if (column == COLUM_SELECT) {
        return Boolean.class;
      } else {
        return super.getColumnClass(column);
      }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      if (columnIndex == COLUM_SELECT) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    public Object getValueAt(OverwriteRepositoryObjectsTableRow row, int columnIndex) {
      switch (columnIndex) {
      case COLUM_SELECT:
        return row.isSelected();
      case COLUMN_NAME:
        return row.getName();
      case COLUMN_PATH:
        return row.getPath();
      default:
        return null;
      }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      // The guard means only column 0 writes the flag; fireTableCellUpdated notifies the table's
      // listeners so the new checkbox state is shown.
      if (isCellEditable(rowIndex, columnIndex)) {
        OverwriteRepositoryObjectsTableRow row = getRow(rowIndex);
        row.setSelected((Boolean) aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
      }

    }

  }

  private class OverwriteRepositoryObjectsTable extends BaseTable {

    public OverwriteRepositoryObjectsTable() {
      super(false, false);
      setModel(new OverwriteRepositoryObjectsTableModel());
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
      return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
      return null;
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
      return null;
    }

    @Override
    public String getComponentName() {
      return "OverwriteRepositoryObjects";
    }
  }

  /**
   * Path shown in every row; it is assigned before buildDialog, together with the object list.
   */
  private String fTargetPath = "";

  public OverwriteRepositoryObjectsDialog(Component parent,
      List<RepositoryObject> repositoryObjects, String targetPath) {
    super(parent);
    fRepositoryObjects = repositoryObjects;
    fTargetPath = targetPath;
    // prepareComponents must come after buildDialog, because fTable is assigned only in
    // createInputPane.
    buildDialog();
    setTitle(getDialogTitle());
    prepareComponents();
  }

  @Override
  protected JComponent createInputPane() {
    JPanel panel = new JPanel(new BorderLayout());
    fTable = new OverwriteRepositoryObjectsTable();
    TableDecorator decorator = new TableDecorator(fTable);
    panel.add(decorator, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected String getDialogDescription() {
    return "Entfernen Sie die Markierung der Repositorydateien, die erhalten bleiben sollen.";
  }

  @Override
  protected String getDialogTitle() {
    return "Repositorydatei überschreiben";
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return fTable;
  }

  private void prepareComponents() {
    for (RepositoryObject repositoryObject : fRepositoryObjects) {
      OverwriteRepositoryObjectsTableRow row = new OverwriteRepositoryObjectsTableRow(
          repositoryObject, fTargetPath);
      ((OverwriteRepositoryObjectsTableModel) fTable.getBaseTableModel()).appendRow(row);
    }
  }

  /**
   * Accepts any state, including every row unchecked.
   */
  @Override
  protected boolean validateDialog() {
    return true;
  }

  /**
   * Collects the objects of checked rows; if every row is unchecked it returns an empty list, not
   * null.
   */
  public List<RepositoryObject> getSelectedRepositoryObjects() {
    List<RepositoryObject> selectedNames = new ArrayList<RepositoryObject>();
    List<OverwriteRepositoryObjectsTableRow> rows = ((OverwriteRepositoryObjectsTableModel) fTable
        .getBaseTableModel()).getRows();
    for (OverwriteRepositoryObjectsTableRow row : rows) {
      if (row.isSelected()) {
        selectedNames.add(row.getRepositoryObject());
      }
    }
    return selectedNames;
  }

  @Override
  public String getComponentName() {
    return "OverwriteRepositoryObjects";
  }

}
