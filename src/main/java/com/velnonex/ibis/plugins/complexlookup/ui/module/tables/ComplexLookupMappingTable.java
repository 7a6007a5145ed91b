/*
 * A Swing table of lookup mapping rows that accepts drops only through
 * ComplexLookupMappingTableTransferHandler and never starts a drag itself. Its append and delete
 * actions are created lazily and reused. The parent XPath it stores is read by the handler during
 * a drop, so dropped node paths become relative to it.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import javax.swing.DropMode;

public class ComplexLookupMappingTable extends BaseTable
{

	private AppendRowsAction appendRowsAction = null;

	private DeleteRowsAction deleteRowsAction = null;

	/**
	 * When left empty, a dropped node keeps its own full path instead of one relative to a parent.
	 */
	private String parentXPath = "";
	
	public ComplexLookupMappingTable()
	{
		super(false, true);

		setTransferHandler(new ComplexLookupMappingTableTransferHandler());
		setDragEnabled(false);
		// ON mode targets an existing cell rather than a gap between rows, which matches the
		// handler's check that the drop row lies inside the row count.
		setDropMode(DropMode.ON);
	}
	
	@Override
	public AppendRowsAction getAppendRowAction()
	{
		// Created on first request, so every later call returns the same action instance.
		if (appendRowsAction == null)
		{
			appendRowsAction = new AppendRowsAction()
			{
				@Override
				public void appendTableRow()
				{
					((ComplexLookupMappingTableModel) ComplexLookupMappingTable.this.getModel())
							.appendRow(new ComplexLookupMappingTableRow());
				}
			};
		}
		return appendRowsAction;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction()
	{
		if (deleteRowsAction == null)
		{
			deleteRowsAction = new DeleteRowsAction()
			{

				@Override
				protected BaseTable getTable()
				{
					return ComplexLookupMappingTable.this;
				}
			};
		}
		return deleteRowsAction;
	}

	@Override
	public EditRowAction< ? > getEditSelectedRowAction()
	{
		// No edit-row action is offered, so callers receive null here.
		return null;
	}
	
	public void setParentXPath(String xPath)
	{
		this.parentXPath = xPath;
	}
	
	public String getParentXPath()
	{
		return parentXPath;
	}

	@Override
	public String getComponentName()
	{
		return "ComplexLookupMapping";
	}

}
