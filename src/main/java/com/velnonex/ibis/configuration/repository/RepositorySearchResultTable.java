/*
 * Shows repository search results in a BaseTable over a model supplied by the caller. The append,
 * delete and edit row actions all return null, so the table offers none of them.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import javax.swing.table.TableModel;

public class RepositorySearchResultTable extends BaseTable
{

	public RepositorySearchResultTable(final TableModel tableModel)
	{
		super(false, false);
		setModel(tableModel);
	}

	@Override
	public AppendRowsAction getAppendRowAction()
	{
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction()
	{
		return null;
	}

	@Override
	public EditRowAction getEditSelectedRowAction()
	{
		return null;
	}

	@Override
	public String getComponentName()
	{
		// Fixed name that identifies this table component.
		return "RepositorySearchResult";
	}

}
