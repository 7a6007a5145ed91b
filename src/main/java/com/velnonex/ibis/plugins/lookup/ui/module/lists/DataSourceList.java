/*
 * Shows the lookup module's data sources and provides add, edit, delete, import and export actions
 * for them. setLookupModuleModel loads the list from the module model, which the add and edit
 * actions later update. Each action is created on first request and reused after that. Import and
 * export work on the connection property handler of a single selected DB data source.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.ui.module.actions.ExportDBConnectionSettingsAction;
import com.velnonex.ibis.plugins.lookup.ui.module.actions.ImportDBConnectionSettingsAction;
import com.velnonex.ibis.plugins.lookup.ui.module.wizards.datasource.AddDataSourceWizard;
import com.velnonex.ibis.plugins.lookup.ui.module.wizards.datasource.EditDataSourceWizard;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Vector;

public class DataSourceList extends AbstractBaseList<AbstractDataSource> {

	/**
	 * Opens the add wizard with the names already in the list, registers the resulting entry with
	 * the module model, and hands it back to the append action.
	 */
	class DataSourceAddAction extends AppendListEntryAction<AbstractDataSource> {

		@Override
		protected AbstractDataSource createNewListEntry()
				throws VelnonexException {
			AddDataSourceWizard wizard = new AddDataSourceWizard(getAllDataSourceNames());
			wizard.showWizard(ComponentUtils.getFrame(DataSourceList.this));
			AbstractDataSource newEntry = wizard.getNewDataSourceEntry(); 
			getModuleModel().addDataSource(newEntry);
			return newEntry;
		}

		@Override
		public AbstractBaseList<AbstractDataSource> getBaseList() {
			return DataSourceList.this;
		}
	}
	
	class DataSourceEditAction extends EditListEntryAction<AbstractDataSource> {

		@Override
		public void editListEntry(AbstractDataSource selectedEntry) {
			// The old name is read first because the wizard works on the selected entry itself,
			// and its name is compared again afterwards.
			String oldDataSourceName = selectedEntry.getName();
			EditDataSourceWizard wizard = new EditDataSourceWizard(selectedEntry,
					getAllDataSourceNames());
			wizard.showWizard(ComponentUtils.getFrame(DataSourceList.this));
			// Clearing and then restoring the selection causes the edited entry to be selected
			// again.
			reselectEntry();
			// After a rename, processing rules that name this data source are updated from the old
			// name to the new one.
			if (!oldDataSourceName.equals(selectedEntry.getName())) {
				getModuleModel().updateDataSourceReferencesInProcessingRules(oldDataSourceName,
						selectedEntry.getName());
			}
		}

		@Override
		public AbstractBaseList<AbstractDataSource> getBaseList() {
			return DataSourceList.this;
		}
	}

	/**
	 * Created on first request by the matching getter, so each list holds one instance of each
	 * action.
	 */
	private DataSourceAddAction addDatasourceAction = null;

	private DeleteListEntriesAction<AbstractDataSource> deleteDatasourceAction = null;
	
	private DataSourceEditAction editDatasourceAction = null;
	
	private ExportDBConnectionSettingsAction exportDBConnectionSettings;

	private ImportDBConnectionSettingsAction importDBConnectionSettings;
	
	private LookupTableModel moduleModel;

	void reselectEntry() {
		AbstractDataSource entry = getSelectedEntry();
		clearSelection();
		if (entry != null) {
			setSelectedEntry(entry);
		}
	}
	
	List<String> getAllDataSourceNames() {
		List<AbstractDataSource> entryList = getListModel().getAllEntries();
		// Holds one name per entry, in list order, and is passed to both wizards.
		List<String> dataSourceNames = new Vector<String>(entryList.size());
		for (AbstractDataSource entry : entryList) {
			String name = entry.getName();
			dataSourceNames.add(name);
		}
		return dataSourceNames;
	}
	
	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendOtherActionsToContextMenu(popupMenu);
		// The import and export items follow the base menu entries, after a separator.
		popupMenu.addSeparator();
		popupMenu.addActionMenuItem(getImportDBConnectionSettingsAction());
		popupMenu.addActionMenuItem(getExportDBConnectionSettingsAction());
	}

	@Override
	public AppendListEntryAction<AbstractDataSource> getAppendEntryAction() {
		if (addDatasourceAction == null) {
			addDatasourceAction = new DataSourceAddAction();
		}
		return addDatasourceAction;
	}

	@Override
	public DeleteListEntriesAction<AbstractDataSource> getDeleteSelectedEntriesAction() {
		if (deleteDatasourceAction == null) {
			deleteDatasourceAction = new DeleteListEntriesAction<AbstractDataSource>() {
				@Override
				public AbstractBaseList<AbstractDataSource> getBaseList() {
					return DataSourceList.this;
				}
			};
		}
		return deleteDatasourceAction;
	}

	@Override
	public EditListEntryAction<AbstractDataSource> getEditSelectedEntryAction() {
		if (editDatasourceAction == null) {
			editDatasourceAction = new DataSourceEditAction();
		}
		return editDatasourceAction;
	}
	
	private ExportDBConnectionSettingsAction getExportDBConnectionSettingsAction() {
		if (exportDBConnectionSettings == null) {
			exportDBConnectionSettings = new ExportDBConnectionSettingsAction() {
				@Override
				public IBISPropertyHandler getDBPropertyHandler() {
					return DataSourceList.this.getDBPropertyHandler(DataSourceList.this.getSelectedEntry());
				}

				@Override
				public String getName() {
					// The name is taken from the selection only when exactly one entry is
					// selected. Otherwise it is the empty string.
					if (DataSourceList.this.getSelectedEntryCount() == 1) {
						return DataSourceList.this.getSelectedEntry().getName();
					} else {
						return "";
					}
				}

				@Override
				public boolean canPerform() {
					// Export is offered only when exactly one entry is selected and that entry is
					// a DBDataSource.
					return super.canPerform() &&
							(DataSourceList.this.getSelectedEntryCount() == 1) &&
							(DataSourceList.this.getSelectedEntry() instanceof DBDataSource);
				}
			};
		}
		return exportDBConnectionSettings;
	}
	
	private ImportDBConnectionSettingsAction getImportDBConnectionSettingsAction() {
		if (importDBConnectionSettings == null) {
			importDBConnectionSettings = new ImportDBConnectionSettingsAction() { 
				
				@Override
				public void importDBConnectionSettings(DBConnectionModel model) {
					// Copies the imported connection properties into the selected entry's handler
					// and then shows a success message.
					DataSourceList.this.getDBPropertyHandler(DataSourceList.this.getSelectedEntry()).setProperties(
						model.getPropertyHandler());
					IBISMessage.getInstance().showInformation(
							IBISLookupClient.getLangString("DatasourceList.Information.ImportSuccess"));
				}
				
				@Override
				public boolean canPerform() {
					// Import requires a single selection, a non-null property handler, and a data
					// source that does not use a reference.
					if (super.canPerform() && (DataSourceList.this.getSelectedEntryCount() == 1)) {
						return ((DataSourceList.this.getDBPropertyHandler(
								DataSourceList.this.getSelectedEntry()) != null)
								&& !DataSourceList.this.isDBReferencesUsed(DataSourceList.this.getSelectedEntry()));
					}
					return false;
				}
			};
		}
		return importDBConnectionSettings;
	}
	
	/**
	 * True only for a DBDataSource whose reference flag is set. Every other type gives false.
	 */
	boolean isDBReferencesUsed(AbstractDataSource dataSource) {
		if (dataSource instanceof DBDataSource) {
			DBDataSource dbDataSource = (DBDataSource)dataSource;
			return dbDataSource.getUseReference();
		}
		return false;
	}
	
	/**
	 * Returns null for a source that is not a DBDataSource or that has no connection model. The
	 * import check tests for that null.
	 */
	IBISPropertyHandler getDBPropertyHandler(AbstractDataSource dataSource) {
		if (dataSource instanceof DBDataSource) {
			DBDataSource dbDataSource = (DBDataSource)dataSource;
			if (dbDataSource.getDBConnectionModel() != null) {
				return dbDataSource.getDBConnectionModel().getPropertyHandler();
			}
		}
		return null;
	}

	/**
	 * Must run before the add or edit action is used, because both of them call getModuleModel.
	 */
	public void setLookupModuleModel(LookupTableModel moduleModel) {
		this.moduleModel = moduleModel;
		setDataSourceList(this.moduleModel.getDataSourceList());
	}
	
	LookupTableModel getModuleModel() {
		return moduleModel;
	}
	
	public void setDataSourceList(List<AbstractDataSource> dataSources) {
		// Replaces all current entries with the given sources, in their given order.
		getListModel().deleteAllEntries();
		for (AbstractDataSource dataSource : dataSources) {
			getListModel().appendEntry(dataSource);
		}
	}

	@Override
	public String getComponentName() {
		return "Datasource";
	}
	
}
