/*
 * Two-column editable table backed by WebApplicationTitleTableModel, offering append and delete
 * actions but no edit-row action.
 */
package com.velnonex.ibis.plugins.webapplication.ui.module;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

public class WebApplicationTitleTable extends BaseTable {

    private DeleteRowsAction fDeleteSelectedRowsAction;
    private AppendRowsAction fAppendRowAction;

    public WebApplicationTitleTable() {
        super(false, false);
        setModel(new WebApplicationTitleTableModel());
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // Returning null offers no edit-row action; cells are edited in place as the model allows.
        return null;
    }
    
    @Override
    public AppendRowsAction getAppendRowAction() {
    	// The action is created on first request and then reused; each append adds a row with
    	// empty key and value through the model.
    	if(fAppendRowAction == null) {
    		fAppendRowAction = new AppendRowsAction() {
				@Override
				public void appendTableRow() {
					((WebApplicationTitleTableModel) WebApplicationTitleTable.this.getModel()).appendRow(new WebApplicationTitleTableRow("", ""));
				}
    		};
    	}
        return fAppendRowAction;
    }
    
    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
    	if(fDeleteSelectedRowsAction == null) {
    		// Also created lazily; getTable binds the delete action to this table.
    		fDeleteSelectedRowsAction = new DeleteRowsAction() {
				@Override
				protected BaseTable getTable() {
					return WebApplicationTitleTable.this;
				}   			
			};
		}
        return fDeleteSelectedRowsAction;
    }

}
