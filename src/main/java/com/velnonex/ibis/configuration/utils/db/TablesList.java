package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;

import javax.swing.KeyStroke;

/**
 * JList implementation for displaying the list of tables in the selected
 * database of the DBManager.
 *  
 * 
 */
public class TablesList extends AbstractBaseList<String> {

    //
	// the actions
	private AddTableAction addTableAction;
	private RenameTableAction renameTableAction;
	private DeleteTableAction deleteTableAction;
	private RefreshTablesAction refreshTableAction;
	private SortTablesAction sortTableAction;
	
	//
	// parent components
	
    /**
     * containing DBManager panel
     */
    private final DBManagerPanel dbManagerPanel;

    /**
     * constructor setting the list model.
     */
    public TablesList(final DBManagerPanel dbManagerPanel) {
        // creates the list panel with no arrow-buttons
        super(false, false);
        // The model must hold Strings, since TableListModel reports String as its entry class.
        setListModel(new TableListModel());
        this.dbManagerPanel = dbManagerPanel;
    }
    
	/**
     * Registers all key bindings from the actions for this list.
     */
    @Override
    public void registerKeyBindings() {
    	super.registerKeyBindings();
    	
    	// Adds the refresh (F5), rename (F2) and sort bindings on top of those of the base list.
    	// deregisterKeyBindings must remove the same set.
    	registerKeyBinding(getRefreshTablesAction());
    	registerKeyBinding(getRenameTableAction());
    	registerKeyBinding(getSortTablesAction());
    }
    
    /**
     * Deregisters all key bindings which are bound to the actions
     * of this list.
     */
    @Override
    public void deregisterKeyBindings() {
    	super.deregisterKeyBindings();

    	deregisterKeyBinding(getRefreshTablesAction());
        deregisterKeyBinding(getRenameTableAction());
        deregisterKeyBinding(getSortTablesAction());
    }
	
	/**
	 * Appends the context action list to the popup menu
	 * 
	 * @param popupMenu popup menu for the table list
	 */
	@Override
	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
	    super.appendCreateActionsToContextMenu(popupMenu);
	    popupMenu.addActionMenuItem(getRenameTableAction());
	}
	
	/**
	 * Appends other actions to the popup menu
	 * 
	 * @param popupMenu popup menu for the list
	 */
	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
	    super.appendOtherActionsToContextMenu(popupMenu);
	    popupMenu.addSeparator();
	    popupMenu.addActionMenuItem(getSortTablesAction());
	    popupMenu.addActionMenuItem(getRefreshTablesAction());
	}
	
	/**
	 * This action implements the proper appending of a new entry.
	 */
	@Override
	public AppendListEntryAction<String> getAppendEntryAction() {
	    // The action is created once and reused, so context menus and key (de)registration all use
	    // the same instance.
	    if (addTableAction == null) {
	    	addTableAction = new AddTableAction();
	    }
	    return addTableAction;
	}

    /**
	 * This action will append another table to the database.
	 * The user will be asked for a new tablename.
	 * 
	 */
	@SuppressWarnings("boxing")
    public class AddTableAction extends AppendListEntryAction<String> {
        
		/**
		 * Asks for a table name and creates the new table in the currently selected database.
		 */
		@Override
		protected String createNewListEntry() throws VelnonexException {
			
			// get the current list of tables
			Collection<String> dbTableList = DBUtils.getDBTableList(dbManagerPanel.getCurrentMetadata(), dbManagerPanel.getDBNativeSyntax());
			
			// show the dialog to get a table name
			final TableNameDialog dialog = new TableNameDialog(TablesList.this,
										dbTableList, "", TableNameDialog.TABLE_ACTION_NEW);
	        dialog.pack();
	        dialog.setLocationRelativeToOwner();
	        dialog.setVisible(true);
	        
	        // When the dialog is cancelled, no table is created and nothing is selected.
	        if (dialog.isCanceled()) {
				return null;
	        }
			
	        // the table is created by the DBManagerPanel, so the newly
	        // added table must be selected afterwards
	        String newTableName = dialog.getTableName();
	        getDBManagerPanel().addTable(newTableName);
	        // The new table is selected by name, and setSelectedTable also tries the upper- and
	        // lower-case forms.
	        setSelectedTable(newTableName);
	        
	        // newly added has been directly added by hand
	        return null;
		}
        
        @Override
		public AbstractBaseList<String> getBaseList() {
        	return TablesList.this;
		}	
    }

	/**
     * Return the action to delete an entry from the list.
     */
	@Override
    public DeleteListEntriesAction<String> getDeleteSelectedEntriesAction() {
        if (deleteTableAction == null) {
        	deleteTableAction = new DeleteTableAction();
        }
        return deleteTableAction;
    }

	/**
	 * This class implements the deletion of a table.
	 */
	@SuppressWarnings("boxing")	
	public class DeleteTableAction extends DeleteListEntriesAction<String> {

		/**
		 * Only idxs[0] is deleted, and any further indices are ignored. idxs must hold at least
		 * one index.
		 */
		@Override
		protected void deleteEntries(int[] idxs) throws VelnonexException {
			// we have only a single selection so
			int idx = idxs[0];
			
			// get the currently selected index as the table to delete	
			String tableName = getListModel().getEntry(idx);
			
			// delete from the db			
			getDBManagerPanel().deleteTable(tableName);
		}
		
		@Override
		public void deletionDone(int[] idxs) {
			// reload the table data
			getDBManagerPanel().reloadTableData();
			// The same position is selected again after reloading, so the entry that moved into
			// the deleted slot becomes selected.
			setSelectedIndex(idxs[0]);
		}
		
		@Override
		public AbstractBaseList<String> getBaseList() {
			return TablesList.this;
		}	
	}
	
	/**
	 * There is no edit action for the tables.
	 */
	public EditListEntryAction<String> getEditSelectedEntryAction() {
		// no edit action for tables
		return null;
	}
	
	/**
     * Return the action to refresh the table list.
     */	
    public RefreshTablesAction getRefreshTablesAction() {
        if (refreshTableAction == null) {
        	refreshTableAction = new RefreshTablesAction();
        }
        return refreshTableAction;
    }
    
	/**
	 * This action reloads the list of tables and keeps the selected table.
	 *
	 */
	public class RefreshTablesAction extends AbstractToolsetAction {

		public RefreshTablesAction() {
			super(BasePanel.getLangString("db.wizard.dialog.toolbar.refereshTable"), 
					ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_REFRESH));
			
			KeyStroke fKeyStrokeRefresh = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
			setAcceleratorKey(fKeyStrokeRefresh);
		}
		
		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			// store the selected table
			String tableName = getSelectedEntry();
			
			// reload the table data
			getDBManagerPanel().reloadTableData();
			
			// set the list element
			setSelectedTable(tableName);
			
			// set the focus on the tables list
			ComponentUtils.requestFocus(TablesList.this);
		}
	
	}		

    /**
     * Return the action to rename a table
     */	
    public RenameTableAction getRenameTableAction() {
        if (renameTableAction == null) {
        	renameTableAction = new RenameTableAction();
        }
        return renameTableAction;
    }
    
	/**
	 * This action renames the selected table and selects it afterwards.
	 *
	 */
	public class RenameTableAction extends AbstractToolsetAction {

		private static final String ICON_RENAME_TABLE = "16x16/colored/context-menu_edit_16.png";

		public RenameTableAction() {
			super(BasePanel.getLangString("db.wizard.dialog.toolbar.renameTable") + "...", 
					ImageServer.getInstance().getImageIcon(ICON_RENAME_TABLE));
			
			setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		}

		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			// store the selected table
			String oldTableName  = getSelectedEntry();
			
			// if we have no table, do nothing
			if (StringUtil.isNotSet(oldTableName)) {
				return;
			}
			
			// show the dialog to get a table name
			final AbstractRenameDialog dialog = new AbstractRenameDialog(TablesList.this, oldTableName) {
				
				@Override
				protected String getDialogTitle() {
					return getLangString("db.wizard.dialog.toolbar.renameTable.title");
				}
				
				@Override
				protected String getDialogDescription() {
					return null;
				}
				
				@Override
				public String getComponentName() {
					return "RenameTable";
				}
				
			};
	        dialog.pack();
	        dialog.pack();
	        dialog.setLocationRelativeToOwner();
	        dialog.setVisible(true);
	        
	        if (dialog.isCanceled()) {
	        	return;
	        }
			
	        // get the new tabel name
	        final String tableName = dialog.getNewName();

	        // the table rename action is triggered inside the DBManagerPanel so
	        // we select them from there
	        getDBManagerPanel().renameTable(oldTableName, tableName);

			// set the list element
			setSelectedTable(tableName);
		}
		
		@Override
		public boolean canPerform() {
			// Rename requires a selected entry on top of the base conditions.
			if (!super.canPerform()) return false;
			return !isSelectionEmpty();
		}
	}
	
    /**
     * Return the sort table action.
     */	
    public SortTablesAction getSortTablesAction() {
        if (sortTableAction == null) {
        	sortTableAction = new SortTablesAction();
        }
        return sortTableAction;
    }
    
	/**
	 * This action toggles the sort order of the list of tables.
	 *
	 */
	public class SortTablesAction extends AbstractToolsetAction {

		private boolean sortAscending = true;
		
		public SortTablesAction() {
			super(BasePanel.getLangString("db.wizard.dialog.toolbar.sort"), 
					ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
		}
		
		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			// The direction toggles on each call. Starting from sortAscending=true, the first call
			// reverses the list and the second sorts it A-Z.
			sortTableList(!sortAscending);
		}
		
		/**
		 * sort the list AZ or ZA depending on the given flag
		 */
		private void sortTableList(boolean ascending) {
			// store the selected table
			String tableName = getSelectedEntry();
	        
			sortAscending = ascending;
			if (sortAscending) {
				setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
				// Natural String order is case-sensitive, so upper-case names sort before
				// lower-case ones, for example "Zeta" before "alpha".
				Collections.sort(getListModel().getAllEntries());
			} else {
				setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
				// This reverses the current order instead of sorting. The result is Z-A only when
				// the list was in A-Z order beforehand.
				Collections.reverse(getListModel().getAllEntries());
			}

			// we deselect and then select because its possible that we
			// are already selecting this list element especially if
			// the list has on 2 elements.
			clearSelection();
			
			// select the table
			setSelectedTable(tableName);
		}
		
		@Override
		public boolean canPerform() {
			// Sorting requires a selected entry on top of the base conditions.
			if (!super.canPerform()) return false;
			return !isSelectionEmpty();
		}
	
	}
	
	/**
     * Returns the DBManagerPanel which contains this list.
     * 
     * @return DBManagerPanel.
     */
    public DBManagerPanel getDBManagerPanel() {
        return this.dbManagerPanel;
    }


    /**
     * Selects the given table in the table list.
     * 
     * @param tableNameToSelect The tables name who will be selected.
     */
    public void setSelectedTable(final String tableNameToSelect) {
        
        // Null or unset names are ignored.
        if(StringUtil.isNotSet(tableNameToSelect)) {
            return;
        }
        
        // Lookup order is the exact name, then all upper case, then all lower case. For example,
        // "orders" selects a stored "ORDERS". A stored mixed-case spelling that differs is not
        // found, and with no match the selection is left unchanged.
        if(getListModel().getAllEntries().contains(tableNameToSelect)){
            setSelectedValue(tableNameToSelect, true);
        }else if (getListModel().getAllEntries().contains(tableNameToSelect.toUpperCase())){
            setSelectedValue(tableNameToSelect.toUpperCase(), true);
        }else if (getListModel().getAllEntries().contains(tableNameToSelect.toLowerCase())){
            setSelectedValue(tableNameToSelect.toLowerCase(), true);
        }
    }
    
    /**
     * Sets the tableList.
     * 
     * @param tables The list of tables.
     */    
    @SuppressWarnings("boxing")
    public void setTableList(final Collection<String> tables) {
        // Replaces all entries with the given names in iteration order. Duplicates are kept and
        // the sort direction is not reapplied.
        getListModel().deleteAllEntries();
        for (final String tableName : tables) {
            getListModel().appendEntry(tableName);
        }
    }
    
    /**
     * sort the list AZ or ZA depending on the given flag
     */
    public void sort(final boolean ascending) {
        // This sets the direction explicitly; the next toolbar invocation toggles from it.
        getSortTablesAction().sortTableList(ascending);
    }

    /**
     *  ComponentName for writing components settings.
     *  @return String
     */  
    @Override
    public String getComponentName() {
        return "Tables";
    }
    
    // -----------------------------------------
    // ---------- EVENT HANDLING ---------------
    // -----------------------------------------    
    
    @Override
	public void setListActionsEnabled() {
		super.setListActionsEnabled();
		
        // Updates the enabled state of the three actions added by this list along with the base
        // list actions.
        setListActionEnabled(getRefreshTablesAction());
        setListActionEnabled(getRenameTableAction());
        setListActionEnabled(getSortTablesAction());
	}
	
}
