/*
 * Provides a Swing table for editing the rows and columns of an XML lookup data source, with
 * context-menu actions to add and delete rows, edit the column structure, and import or export the
 * table data as an XML file. The data source must be set through setDataSource before any action
 * reads its name or comment, writes its comment or replaces its columns. Editing the structure
 * opens a properties dialog, rebuilds the table model with the new columns, keeps the cell values
 * of surviving columns, and then tells registered listeners which columns were renamed, added or
 * dropped. Each action object is created lazily once and reused, so the enabling done in
 * setTableActionsEnabled applies to the same instances placed in the context menu.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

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
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.utils.TableDataUtil;
import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.XMLDataSourcePropertiesDialog;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.dom4j.Document;

public class XMLDataSourceTable extends BaseTable
{

  /**
   * Receives the column events sent by fireTableStructureChanged, in the order the listeners were
   * added; a listener added twice is notified twice.
   */
  private final List<I_LookupTableDataSourceTableStructureListener> fListenerList =
    new Vector<I_LookupTableDataSourceTableStructureListener>();

  private AddRowAction fAppendRowAction = null;
  private DeleteRowsAction fRemoveRowAction = null;
  private EditDataSourceTableStructureAction fEditTablePropertiesAction = null;
  private ExportTableDataAction fExportTableDataAction = null;
  private ImportTableDataAction fImportTableDataAction = null;

  /**
   * Supplies the name, comment and column names used by export, import and structure edits, and is
   * updated when the columns or comment change; it stays null until setDataSource is called.
   */
  private AbstractDataSource<? extends DBMappingTableColumn> fDataSource;

  /**
   * C'tor.
   */
  public XMLDataSourceTable()
  {
    super(true, true);
    // Lets the user drag column headers to reorder the displayed columns.
    getTableHeader().setReorderingAllowed(true);
  }

  /**
   * Adds one empty row at the end of the model; the model must be a DataSourceTableModel, as every
   * model this class installs is.
   */
  void appendRow()
  {
    ((DataSourceTableModel) getBaseTableModel()).appendRow(new DataSourceTableRow());
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getAppendRowAction()
   */
  @Override
  public AppendRowsAction getAppendRowAction()
  {
    // Created on first request and then reused, like the other action getters below.
    if (fAppendRowAction == null)
    {
      fAppendRowAction = new AddRowAction();
    }
    return fAppendRowAction;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getDeleteSelectedRowsAction()
   */
  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction()
  {
    if (fRemoveRowAction == null)
    {
      // Anonymous subclass that only binds the delete action to this table instance.
      fRemoveRowAction = new DeleteRowsAction() {
        @Override
        protected BaseTable getTable()
        {
          return XMLDataSourceTable.this;
        }
      };
    }
    return fRemoveRowAction;
  }

  public EditDataSourceTableStructureAction getEditTableStructureAction()
  {
    if (fEditTablePropertiesAction == null)
    {
      fEditTablePropertiesAction = new EditDataSourceTableStructureAction();
    }
    return fEditTablePropertiesAction;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getEditSelectedRowAction()
   */
  @Override
  public EditRowAction<?> getEditSelectedRowAction()
  {
    // Returns null, so this table supplies no edit-row action.
    return null;
  }

  /**
   * context menu action
   *
   */
  class AddRowAction extends AppendRowsAction
  {
    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction#appendTableRow()
     */
    @Override
    public void appendTableRow()
    {
      // A table with no columns has nowhere to put values, so the user is sent to the structure
      // dialog first; once columns exist the same action appends an empty row.
      int columnCount = getColumnCount();
      if (columnCount == 0)
      {
        editTableStructure();
      }
      else
      {
        appendRow();
      }
    }
  }

  /**
   * context menu action
   *
   */
  class EditDataSourceTableStructureAction extends AbstractToolsetAction
  {
    /**
     * C'tor.
     */
    public EditDataSourceTableStructureAction()
    {
      super(IBISComplexLookupClient.getLangString("DBDatasourceTable.Button.TableProperties") + "...",
          ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
     */
    @Override
    public void perform(ActionEvent evt) throws VelnonexException
    {
      // Ends any cell edit in progress before the dialog reads the current column names.
      XMLDataSourceTable.this.stopCellEditing();
      editTableStructure();
    }

  }

  /**
   * context menu action
   *
   */
  private class ExportTableDataAction extends AbstractToolsetAction
  {
    /**
     * C'tor.
     */
    public ExportTableDataAction()
    {
      super(IBISComplexLookupClient.getLangString("XMLDatasourceTable.Export.TableData") + "...");
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
     */
    @Override
    public void perform(ActionEvent evt) throws VelnonexException
    {
      IBISFileChooser fileChooser = new IBISFileChooser(IBISComplexLookupClient.getLangString("XMLDatasourceTable.Export.TableData"));
      fileChooser.addChoosableFileFilter(new XmlFileFilter());

      // Proposes a default file name from the data source name, for example "Cities" becomes
      // "Cities.export.xml" in the chooser's current directory; with no name set the chooser keeps
      // its own default.
      if (StringUtil.isSet(getDataSourceName()))
      {
        String fileName = getDataSourceName() + ".export.xml";
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), fileName));
      }

      int res = fileChooser.showSaveDialog( XMLDataSourceTable.this );
      if (res == JFileChooser.APPROVE_OPTION)
      {
        File exportFile = fileChooser.getSelectedFile();
        // Commits a pending cell edit so the value being typed is included in the exported rows.
        XMLDataSourceTable.this.stopCellEditing();
        List<DataSourceTableRow> rows = ((DataSourceTableModel) getBaseTableModel()).getRows();
        TableDataUtil.exportTableData(exportFile, rows, getColumnNames(), getDescription());
      }
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
     */
    @Override
    public boolean canPerform()
    {
      // Export is offered only when the table has at least one row.
      return super.canPerform() && getRowCount() > 0;
    }
  }

  /**
   * context menu action
   *
   */
  class ImportTableDataAction extends AbstractToolsetAction
  {
    /**
     * C'tor.
     */
    public ImportTableDataAction()
    {
      super(IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData")+"...");
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
     */
    @Override
    public void perform(ActionEvent evt) throws VelnonexException
    {
      // Commits a pending cell edit first, so that a value being typed is part of the data the
      // import may overwrite or append to.
      XMLDataSourceTable.this.stopCellEditing();
      Document importDocument = TableDataUtil.getDocumentFromImportFile(chooseFile());
      // Stops quietly when the user cancelled file selection or no document could be built from
      // the chosen file.
      if (importDocument == null) return;
      ArrayList<DataSourceTableRow> rows = TableDataUtil.getTableDataFromDocument(importDocument);

      if (rows.isEmpty())
      {
        String message = IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Info.EmptyFile");
        IBISMessage.getInstance().showInformation(XMLDataSourceTable.this, message);
        return;
      }

      // The column layout of the import is taken from its first row.
      List<String> columnNames = rows.get(0).getColumnNames();

      // The structures count as equal when every imported column already exists in the table, so
      // an import with fewer columns than the table still takes this branch.
      if (isEqualTableStructure(columnNames, getColumnNames()))
      {
        // Stays FALSE for an empty table, so imported rows are simply appended without asking.
        Boolean shouldOverwriteTableData = Boolean.FALSE;
        if (getRowCount() > 0)
        {
          shouldOverwriteTableData = askToOverwriteTableData();
          // A null answer means the user cancelled or closed the dialog, and nothing is imported.
          if (shouldOverwriteTableData == null) return;
        }
        if (shouldOverwriteTableData) getBaseTableModel().deleteAllRows();
        ((DataSourceTableModel) getBaseTableModel()).appendRows(rows);
      }
      else
      {
        String question = IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Question.DifferentFileStructure");
        int result = IBISMessage.getInstance().showQuestion(XMLDataSourceTable.this, question);
        if (result == JOptionPane.OK_OPTION)
        {
          // On confirmation the current model is discarded and replaced by one built from the
          // imported column names and rows.
          DataSourceTableModel newModel = new DataSourceTableModel(columnNames.toArray(new String[columnNames.size()]));
          newModel.setRows(rows);
          setBaseTableModel(newModel);
        }
      }

      // Runs after both branches, taking the data source comment from the imported document and
      // passing the current description as the second argument.
      fDataSource.setComment(TableDataUtil.getDescriptionFromDocument(importDocument, getDescription()));
    }

    /**
     * @return true to overwrite, false to append, null if cancelled
     */
    private Boolean askToOverwriteTableData()
    {
      String question = IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Question.AppendOrOverwrite");
      MultilineLabel infoText = new MultilineLabel(question);
      // Fixed preferred size so the multiline question wraps within a dialog of predictable width.
      infoText.setPreferredSize(new Dimension(400, 70));
      Object[] optionsArray = { IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Button.Overwrite"),
                           IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Button.Append"),
                           BasePanel.getLangString("Cancel") };
      JOptionPane optionPane = new JOptionPane(infoText, JOptionPane.QUESTION_MESSAGE,
          JOptionPane.YES_NO_OPTION, null, optionsArray, optionsArray[0]);
      String title = BasePanel.getLangString("Question");
      JDialog d = optionPane.createDialog(XMLDataSourceTable.this, title);
      d.setVisible(true);

      Object value = optionPane.getValue();
      // Every way of leaving without choosing Overwrite or Append counts as cancel: no value, the
      // window closed, the dialog never answered, or the third (Cancel) button.
      if (value == null || (value instanceof Integer && (Integer) value == JOptionPane.CLOSED_OPTION) ||
          value.equals(JOptionPane.UNINITIALIZED_VALUE) || optionsArray[2].equals(value))
      {
        return null;
      }
      else if (optionsArray[0].equals(value)) return true; // "Overwrite"
      else return false; // "Append"
    }

    /**
     * Checks only that the imported names are a subset of the existing ones, ignoring order and
     * extra existing columns; an empty import list always matches.
     */
    private boolean isEqualTableStructure(List<String> importColumnNames, List<String> existingColumnNames)
    {
      for (String columnName : importColumnNames)
      {
        if (!existingColumnNames.contains(columnName)) return false;
      }
      return true;
    }

    private File chooseFile()
    {
      IBISFileChooser fileChooser = new IBISFileChooser(IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData"));
      fileChooser.addChoosableFileFilter(new XmlFileFilter());
      int res = fileChooser.showOpenDialog( XMLDataSourceTable.this );
      if (res == JFileChooser.APPROVE_OPTION)
      {
        File importFile = fileChooser.getSelectedFile();
        // A structurally valid file is returned at once.
        if (TableDataUtil.isValidTableDataFile(importFile)) return importFile;

        res = IBISMessage.getInstance().showQuestion(IBISComplexLookupClient.getLangString("XMLDatasourceTable.Import.TableData.Question.InvalidFileStructure"));
        // If the user agrees after an invalid file, the chooser opens again by recursion; any
        // other answer, or cancelling the chooser, yields null.
        if ( res == JOptionPane.OK_OPTION ) return chooseFile();
      }
      return null;
    }
  }

  ExportTableDataAction getExportTableDataAction()
  {
    if(fExportTableDataAction == null)
    {
      fExportTableDataAction = new ExportTableDataAction();
    }
    return fExportTableDataAction;
  }

  ImportTableDataAction getImportTableDataAction()
  {
    if(fImportTableDataAction == null)
    {
      fImportTableDataAction = new ImportTableDataAction();
    }
    return fImportTableDataAction;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#appendOtherActionsToContextMenu(com.velnonex.ibis.configuration.ui.ISPopupMenu)
   */
  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu)
  {
    // Import and export go in one group, and structure editing in a second group, each after its
    // own separator.
    if (getImportTableDataAction() != null ||
        getExportTableDataAction() != null)
    {
      popupMenu.addSeparator();
      popupMenu.addActionMenuItem(getImportTableDataAction());
      popupMenu.addActionMenuItem(getExportTableDataAction());
    }
    if (getEditTableStructureAction() != null)
    {
      popupMenu.addSeparator();
      popupMenu.addActionMenuItem(getEditTableStructureAction());
    }
  }

  /**
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#setTableActionsEnabled()
   */
  @Override
  public void setTableActionsEnabled()
  {
    // Runs the base enabling first, then updates the three actions this class adds, so export
    // follows canPerform and its need for rows.
    super.setTableActionsEnabled();
    setTableActionEnabled(getImportTableDataAction());
    setTableActionEnabled(getExportTableDataAction());
    setTableActionEnabled(getEditTableStructureAction());
  }

  void editTableStructure()
  {
    // Created through an overridable factory so subclasses can supply a different properties
    // dialog.
    XMLDataSourcePropertiesDialog dialog = createDataSourcePropertiesDialog();
    if (dialog != null)
    {
      // The dialog starts from the current column names and is filled in before it is sized and
      // shown.
      dialog.setColumnNames(getColumnNames());
      dialog.prepareComponents();
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      // Changes are applied only if the dialog was closed without cancelling.
      if (!dialog.isCanceled())
      {
        editTableStructureDialogFinished(dialog);
      }
    }
  }

  protected void editTableStructureDialogFinished(XMLDataSourcePropertiesDialog dialog)
  {
    // Read before the model swap below so the change events can compare old and new columns.
    List<String> oldColumnNames = getColumnNames();
    List<String> newColumnNames = dialog.getColumnNameList();

    DataSourceTableModel newTableModel =
      new DataSourceTableModel(newColumnNames.toArray(new String[newColumnNames.size()]));

    // copy values of columns which still exist
    DataSourceTableModel oldTableModel = (DataSourceTableModel) getBaseTableModel();
    List<DataSourceTableRow> oldRows = oldTableModel.getRows();
    // Values are copied by column name, not position: with old columns [a,b] and new [b,c], each
    // new row keeps its b value, has no c value yet, and a is dropped.
    for (DataSourceTableRow oldRow : oldRows)
    {
      DataSourceTableRow newRow = new DataSourceTableRow();

      for (String oldColumnName : oldColumnNames)
      {
        if (newColumnNames.contains(oldColumnName))
        {
          String oldCellValue = oldRow.getValue(oldColumnName);
          newRow.setValue(oldColumnName, oldCellValue);
        }
      }

      // Every old row survives, so the row count is unchanged even when all columns are replaced.
      newTableModel.appendRow(newRow);
    }

    // update table structure
    fDataSource.setColumnNames(newColumnNames);
    // The data source receives the new column list first, then the table switches to the rebuilt
    // model, and listeners are notified last.
    setBaseTableModel(newTableModel);
    fireTableStructureChanged(newColumnNames, oldColumnNames);
  }

  protected XMLDataSourcePropertiesDialog createDataSourcePropertiesDialog()
  {
    return new XMLDataSourcePropertiesDialog(this);
  }

  public void setDataSource(AbstractDataSource<? extends DBMappingTableColumn> dataSource)
  {
    fDataSource = dataSource;
  }

  String getDataSourceName()
  {
    // Requires setDataSource to have been called; the same holds for getDescription.
    return fDataSource.getName();
  }

  String getDescription()
  {
    return fDataSource.getComment();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.BaseTable#getComponentName()
   */
  @Override
  public String getComponentName()
  {
    // Fixed name this table reports through getComponentName.
    return "XMLDatasource";
  }

  public void addTableStructureListener(I_LookupTableDataSourceTableStructureListener listener)
  {
    fListenerList.add( listener );
  }

  public void removeTableStructureListener(I_LookupTableDataSourceTableStructureListener listener)
  {
    fListenerList.remove( listener );
  }

  /**
   * Pairs old and new column names by position, not by name. When the list grows or stays the same
   * size, one event goes out per new column, with "" as the old name past the old end. When it
   * shrinks, one event goes out per old column, with "" as the new name. A name that is still
   * among the new names sends nothing, and an old name whose position now holds another kept
   * column is sent with "" as the new name. For example, old [a,b,c] and new [a,x] send b as x and
   * c as ""; old [a,b,c] and new [a,c] send b as "".
   */
  protected void fireTableStructureChanged(List<String> newColumnNames, List<String> oldColumnNames)
  {
    // columns added
    if (newColumnNames.size() >= oldColumnNames.size())
    {
      for (int i = 0; i < newColumnNames.size(); i++)
      {
        String newColumnName = newColumnNames.get(i);
        String oldColumnName = "";

        if (i < oldColumnNames.size())
        {
          oldColumnName = oldColumnNames.get(i);
        }

        if (newColumnNames.contains(oldColumnName))
        {
          continue;
        }
        if (oldColumnNames.contains(newColumnName))
        {
          newColumnName = "";
        }

        fireTableStructureChanged(new DataSourceTableStructureEvent(
            getDataSourceName(), oldColumnName, newColumnName));
      }
    }

    // columns removed
    if (oldColumnNames.size() > newColumnNames.size())
    {
      for (int i = 0; i < oldColumnNames.size(); i++)
      {
        String oldColumnName = oldColumnNames.get(i);
        String newColumnName = "";

        if (i < newColumnNames.size())
        {
          newColumnName = newColumnNames.get(i);
        }

        if (newColumnNames.contains(oldColumnName))
        {
          continue;
        }
        if (oldColumnNames.contains(newColumnName))
        {
          newColumnName = "";
        }

        fireTableStructureChanged(new DataSourceTableStructureEvent(
            getDataSourceName(), oldColumnName, newColumnName));
      }
    }
  }

  /**
   * Notifies each registered listener in turn on the calling thread; the public overload above
   * decides which events to send.
   */
  private void fireTableStructureChanged(DataSourceTableStructureEvent event)
  {
    for (I_LookupTableDataSourceTableStructureListener listener : fListenerList)
    {
      listener.tableStructurChanged(event);
    }
  }
}
