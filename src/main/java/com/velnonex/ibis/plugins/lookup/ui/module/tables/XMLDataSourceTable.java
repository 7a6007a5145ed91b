/*
 * Shows the rows of an XML data source in an editable table, with a narrow first column and
 * context-menu actions to import rows from an XML file or export them to one through
 * TableDataUtil. The data source given to setDataSource supplies the name, default value and
 * description used on export. On import it receives a default value and a description, but only
 * where it has none. Without a data source, the name, default value and description getters return
 * empty strings, so both actions still work on the rows alone. Both actions call stopCellEditing
 * before they read or change the rows.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.utils.TableDataUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.dom4j.Document;

public class XMLDataSourceTable extends BaseTable {

  /**
   * Maximum width in pixels that the constructor applies to column 0.
   */
  public static final int COLUMN_WIDTH_ROW_NUMBER = 25;
  private AppendRowsAction appendRowAction = null;
  private DeleteRowsAction removeRowAction = null;
  private ExportTableDataAction exportTableDataAction = null;
  private ImportTableDataAction importTableDataAction = null;
  private AbstractDataSource dataSource;

  public XMLDataSourceTable() {
    super(true, true);
    this.getTableHeader().setReorderingAllowed(true);
    // The model must be installed before the next line, because column 0 is taken from the column
    // model built for it.
    this.setModel(new DataSourceTableModel());
    this.getColumnModel().getColumn(0).setMaxWidth(COLUMN_WIDTH_ROW_NUMBER);
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    // Created on first request; later calls return the same instance.
    if (appendRowAction == null) {
      appendRowAction = new AppendRowsAction() {
        @Override
        public void appendTableRow() {
          // appendRow returns the index of the new empty row, which is then selected.
          int idx = ((DataSourceTableModel) getBaseTableModel()).appendRow(new DataSourceTableRow());
          setSelectedRow(idx, true);
        }
      };
    }
    return appendRowAction;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    if (removeRowAction == null) {
      removeRowAction = new DeleteRowsAction() {
        @Override
        protected BaseTable getTable() {
          return XMLDataSourceTable.this;
        }
      };
    }
    return removeRowAction;
  }

  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    // No edit-row action is offered for this table.
    return null;
  }

  ExportTableDataAction getExportTableDataAction() {
    if (exportTableDataAction == null) {
      exportTableDataAction = new ExportTableDataAction();
    }
    return exportTableDataAction;
  }

  ImportTableDataAction getImportTableDataAction() {
    if (importTableDataAction == null) {
      importTableDataAction = new ImportTableDataAction();
    }
    return importTableDataAction;

  }

  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
    // Adds a separator, then the import and export items below the base table's menu items.
    if (getImportTableDataAction() != null || getExportTableDataAction() != null) {
      popupMenu.addSeparator();
      popupMenu.addActionMenuItem(getImportTableDataAction());
      popupMenu.addActionMenuItem(getExportTableDataAction());
    }
  }

  @Override
  public void setTableActionsEnabled() {
    super.setTableActionsEnabled();
    // Refreshes the import and export actions along with the base actions, so export follows its
    // row-count check.
    setTableActionEnabled(getImportTableDataAction());
    setTableActionEnabled(getExportTableDataAction());
  }

  private class ExportTableDataAction extends AbstractToolsetAction {
    public ExportTableDataAction() {
      super(IBISLookupClient.getLangString("XMLDatasourceTable.Export.TableData") + "...");
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
      // Stops editing before the file dialog opens, and again after it closes before the rows are
      // read.
      stopCellEditing();
      IBISFileChooser fileChooser = new IBISFileChooser(IBISLookupClient.getLangString("XMLDatasourceTable.Export.TableData"));
      fileChooser.addChoosableFileFilter(new XmlFileFilter());
      // A file name is suggested only when the data source has a name; a name "Countries" proposes
      // "Countries.export.xml" in the chooser's current directory.
      if (StringUtil.isSet(getDataSourceName())) {
        String fileName = getDataSourceName() + ".export.xml";
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), fileName));
      }

      int res = fileChooser.showSaveDialog(XMLDataSourceTable.this);
      if (res == JFileChooser.APPROVE_OPTION) {
        File exportFile = fileChooser.getSelectedFile();
        stopCellEditing();
        List<DataSourceTableRow> rows = ((DataSourceTableModel) getModel()).getRows();
        // Writes the rows together with the data source's default value and description, which are
        // empty strings when no data source is set.
        TableDataUtil.exportTableData(exportFile, rows, getDefaultValue(), getDescription());
      }
    }

    @Override
    public boolean canPerform() {
      // Export is disabled while the table has no rows.
      return super.canPerform() && getRowCount() > 0;
    }
  }

  /**
   * Reads rows from a chosen XML file and either replaces the current rows or appends to them,
   * asking which only when the table already has rows.
   */
  class ImportTableDataAction extends AbstractToolsetAction {
    public ImportTableDataAction() {
      super(IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData") + "...");
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
      stopCellEditing();
      // chooseFile returns null when the user cancels or declines to retry. A null document ends
      // the import without a message.
      Document importDocument = TableDataUtil.getDocumentFromImportFile(chooseFile());
      if (importDocument == null) {
        return;
      }
      ArrayList<DataSourceTableRow> rows = TableDataUtil.getTableDataFromDocument(importDocument);
      // A readable file with no rows shows an information message and leaves the table unchanged.
      if (rows.isEmpty()) {
        IBISMessage.getInstance().showInformation(XMLDataSourceTable.this, IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Info.EmptyFile"));
        return;
      }

      // Stays FALSE when the table is empty, so the rows are appended without a question.
      Boolean shouldOverwriteTableData = Boolean.FALSE;
      if (getRowCount() > 0) {
        shouldOverwriteTableData = askToOverwriteTableData();
        // null means the user cancelled the overwrite question, so nothing is changed.
        if (shouldOverwriteTableData == null) {
          return;
        }
      }

      if (shouldOverwriteTableData) {
        getBaseTableModel().deleteAllRows();
      }
      ((DataSourceTableModel) getBaseTableModel()).appendRows(rows);

      // An existing default value is kept; the file's value is only taken when the data source's
      // value is not set.
      if (StringUtil.isNotSet(getDefaultValue()) && getDataSource() != null) {
        String defaultValue = TableDataUtil.getDefaultValueFromDocument(importDocument, getDefaultValue());
        getDataSource().setDefaultValue(defaultValue);
      }

      if (StringUtil.isNotSet(getDescription()) && getDataSource() != null) {
        getDataSource().setDescription(TableDataUtil.getDescriptionFromDocument(importDocument, getDescription()));
      }
    }

    /**
     * Asks the user for overwriting existing table data.
     * 
     * @return {@link Boolean#TRUE} to overwrite existing data, {@link Boolean#FALSE} to append new table data to existing data, <code>null</code> if
     *         user cancels the importing
     */
    private Boolean askToOverwriteTableData() {
      String question = IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Question.AppendOrOverwrite");
      MultilineLabel infoText = new MultilineLabel(question);
      infoText.setPreferredSize(new Dimension(400, 70));

      Object[] optionsArray = { IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Button.Overwrite"),
          IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Button.Append"), BasePanel.getLangString("Cancel") };
      // Offers Overwrite, Append and Cancel, with Overwrite preselected.
      JOptionPane optionPane = new JOptionPane(infoText, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, optionsArray, optionsArray[0]);
      String title = BasePanel.getLangString("Question");
      JDialog d = optionPane.createDialog(XMLDataSourceTable.this, title);
      d.setVisible(true);
      Object value = optionPane.getValue();
      // Closing the window (null or -1), a value still UNINITIALIZED_VALUE, or Cancel all count as
      // cancelling the import.
      if (value == null || value instanceof Integer && ((Integer) value).intValue() == -1 || value.equals(JOptionPane.UNINITIALIZED_VALUE) || optionsArray[2].equals(value)) {
        return null;
      }
      // TRUE only for Overwrite; Append gives FALSE.
      return value.equals(optionsArray[0]);
    }

    /**
     * Returns the chosen file if TableDataUtil accepts its structure. Otherwise it asks whether to
     * pick another file and, on yes, calls itself again, so the user can keep retrying until a
     * file is accepted or they decline.
     */
    private File chooseFile() {
      IBISFileChooser fileChooser = new IBISFileChooser(IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData"));
      fileChooser.addChoosableFileFilter(new XmlFileFilter());
      int result = fileChooser.showOpenDialog(XMLDataSourceTable.this);
      if (result == JFileChooser.APPROVE_OPTION) {
        File file = fileChooser.getSelectedFile();
        if (TableDataUtil.isValidTableDataFile(file)) {
          return file;
        }
        String question = IBISLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Question.InvalidFileStructure");
        result = IBISMessage.getInstance().showQuestion(question);
        if (result == JOptionPane.YES_OPTION) {
          return chooseFile();
        }
      }
      // Reached when the dialog is cancelled or the user declines to choose another file.
      return null;
    }
  }

  public void setDataSource(AbstractDataSource dataSource) {
    this.dataSource = dataSource;
  }

  public AbstractDataSource getDataSource() {
    return this.dataSource;
  }

  /**
   * Returns an empty string when no data source is set, as do the two getters below.
   */
  String getDescription() {
    if (getDataSource() != null) {
      return getDataSource().getDescription();
    }
    return "";
  }

  String getDefaultValue() {
    if (getDataSource() != null) {
      return getDataSource().getDefaultValue();
    }
    return "";
  }

  String getDataSourceName() {
    if (getDataSource() != null) {
      return getDataSource().getName();
    }
    return "";
  }

  @Override
  public String getComponentName() {
    return "XMLDatasource";
  }

}
