/*
 * Shows the data sources of a complex lookup module in a list and lets the user add, edit and
 * delete them through wizards and list actions. setComplexLookupModuleModel must run first: it
 * stores the module model and fills the list from the model's data source list. The add action
 * puts each new entry into both the model and the list. The edit action changes an entry and, if
 * its name changed, passes the rename on to the processing rules. The action objects are created
 * on first request and then reused.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource.EditDataSourceWizard;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.newdatasource.AddDataSourceWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSourceList extends AbstractBaseList<AbstractDataSource<? extends DBMappingTableColumn>>
{
  /**
   * Creates a data source by opening the add wizard over the top-level frame, passing it the names
   * of all listed entries. The wizard's result is added to the module model here and then returned
   * to the append action. This needs the module model to be set, or getModuleModel() returns null.
   */
  class DataSourceAddAction extends AppendListEntryAction<AbstractDataSource<? extends DBMappingTableColumn>>
  {

    @Override
    protected AbstractDataSource<? extends DBMappingTableColumn> createNewListEntry() throws VelnonexException
    {
      AddDataSourceWizard wizard = new AddDataSourceWizard(getAllDataSourceNames());
      wizard.showWizard(ComponentUtils.getTopParentFrame(DataSourceList.this));
      AbstractDataSource<? extends DBMappingTableColumn> newEntry = wizard.getNewDataSourceEntry();

      getModuleModel().addDataSource(newEntry);

      return newEntry;
    }

    @Override
    public AbstractBaseList<AbstractDataSource<? extends DBMappingTableColumn>> getBaseList()
    {
      return DataSourceList.this;
    }

  }

  /**
   * The edit wizard changes the selected entry in place, so the name read before the wizard opens
   * is the only record of the old name.
   */
  class DataSourceEditAction extends EditListEntryAction<AbstractDataSource<? extends DBMappingTableColumn>>
  {

    @Override
    public void editListEntry(AbstractDataSource<? extends DBMappingTableColumn> selectedEntry)
    {
      String oldDataSourceName = selectedEntry.getName();

      EditDataSourceWizard wizard = new EditDataSourceWizard(selectedEntry, getAllDataSourceNames());
      wizard.showWizard(ComponentUtils.getTopParentFrame(DataSourceList.this));

      // For example, renaming "A" to "B" calls updateDataSourceReferencesInProcessingRules("A",
      // "B"). If the name is unchanged, the processing rules are not touched.
      if (!oldDataSourceName.equals(selectedEntry.getName()))
      {
        //update references to datasource in all defined processing rules
        getModuleModel().updateDataSourceReferencesInProcessingRules(oldDataSourceName, selectedEntry.getName());
      }

      // Clears the selection and sets it again on the same entry once the wizard has closed.
      reselectEntry();
    }

    @Override
    public AbstractBaseList<AbstractDataSource<? extends DBMappingTableColumn>> getBaseList()
    {
      return DataSourceList.this;
    }
  }

  /**
   * These three stay null until their getter is first called. After that the getter returns the
   * same instance every time.
   */
  private DataSourceAddAction addDataSourceAction = null;
  private DeleteListEntriesAction<AbstractDataSource<? extends DBMappingTableColumn>> deleteDataSourceAction = null;
  private DataSourceEditAction editDataSourceAction = null;
  private ComplexLookupTableModel moduleModel;

  /**
   * Collects the name of every entry in list order for the wizards, keeping duplicates. It returns
   * an empty list when the list has no entries.
   */
  List<String> getAllDataSourceNames()
  {
    List<AbstractDataSource<? extends DBMappingTableColumn>> entryList = getListModel().getAllEntries();
    List<String> names = new ArrayList<String>(entryList.size());

    for (Iterator<AbstractDataSource<? extends DBMappingTableColumn>> iterator = entryList.iterator(); iterator.hasNext();)
    {
      AbstractDataSource<? extends DBMappingTableColumn> entry = iterator.next();
      String name = entry.getName();
      names.add(name);
    }
    return names;
  }

  /**
   * If no entry was selected, this only clears the selection.
   */
  void reselectEntry()
  {
    AbstractDataSource<? extends DBMappingTableColumn> entry = getSelectedEntry();
    clearSelection();
    if (entry != null)
    {
      setSelectedEntry(entry);
    }
  }

  @Override
  public AppendListEntryAction<AbstractDataSource<? extends DBMappingTableColumn>> getAppendEntryAction()
  {
    if (addDataSourceAction == null)
      addDataSourceAction = new DataSourceAddAction();

    return addDataSourceAction;
  }

  @Override
  public DeleteListEntriesAction<AbstractDataSource<? extends DBMappingTableColumn>> getDeleteSelectedEntriesAction()
  {
    if (deleteDataSourceAction == null)
    {
      deleteDataSourceAction = new DeleteListEntriesAction<AbstractDataSource<? extends DBMappingTableColumn>>(this)
      {
        @Override
        public AbstractBaseList<AbstractDataSource<? extends DBMappingTableColumn>> getBaseList()
        {
          return DataSourceList.this;
        }
      };
    }
    return deleteDataSourceAction;
  }

  @Override
  public EditListEntryAction<AbstractDataSource<? extends DBMappingTableColumn>> getEditSelectedEntryAction()
  {
    if (editDataSourceAction == null)
      editDataSourceAction = new DataSourceEditAction();
    return editDataSourceAction;
  }

  /**
   * Must be called before the add or edit action is used, since both read the model through
   * getModuleModel(). This replaces whatever the list held with the model's current data sources.
   */
  public void setComplexLookupModuleModel(ComplexLookupTableModel moduleModel)
  {
    this.moduleModel = moduleModel;
    setDataSourceList(this.moduleModel.getDataSourceList());
  }

  ComplexLookupTableModel getModuleModel()
  {
    return moduleModel;
  }

  /**
   * Clears the list model first, so repeated calls replace the entries rather than adding to them,
   * and keeps the order of the given list.
   */
  public void setDataSourceList(List<AbstractDataSource<? extends DBMappingTableColumn>> dataSources)
  {
    getListModel().deleteAllEntries();
    for (AbstractDataSource<? extends DBMappingTableColumn> dataSource : dataSources)
    {
      getListModel().appendEntry(dataSource);
    }
  }

  @Override
  public String getComponentName()
  {
    return "DataSource";
  }

}
