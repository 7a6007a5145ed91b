/*
 * Holds one mapping row: its action, XPath, as-default flag, default value, and per-table column
 * and fixed values. Column and fixed values share one hashtable, with each fixed value stored
 * under the table name plus a suffix. A row can be built from a TaskAction, which converts its
 * type and copies its tables and default value.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskActionTable;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

public class ComplexLookupMappingTableRow implements Serializable
{
	private static final String SUFFIX_FIXED_TABLENAME = "_Fixed";

	/**
	 * Keys are table names for column values and table name plus "_Fixed" for fixed values;
	 * Hashtable rejects null keys and null values.
	 */
	private final Hashtable<String, String> fColumnValues = new Hashtable<String, String>();
	private ComplexLookupMappingTableRowAction fAction = ComplexLookupMappingTableRowAction.NONE_ACTION;
	private String fXPath = "";
	private Boolean fAsDefault = Boolean.FALSE;
	private String fDefault = "";

	public ComplexLookupMappingTableRow()
	{
		// do nothing
	}

	public ComplexLookupMappingTableRow(TaskAction action)
	{

		setXPath(action.getXPath());
		setAction(action.getActionType());

		List<TaskActionTable> tableList = action.getTableList();

		for (TaskActionTable table : tableList)
		{
			setColumnValue(table.getName(), table.getColumn());
			setFixed(table.getName(), table.getFixed());
		}

		// Set last; setDefault also derives the as-default flag from this value.
		setDefault(action.getDefaultValue());

	}

	public void setFixed(String tableName, String fixed)
	{
		// e.g. setFixed("Orders", "x") stores "x" under key "Orders_Fixed".
		setColumnValue(getFixedTableName(tableName), fixed);
	}

	private String getFixedTableName(String tableName)
	{
		return tableName + SUFFIX_FIXED_TABLENAME;
	}

	public String getFixed(String tableName)
	{
		String fixed = getColumnValue(getFixedTableName(tableName));

		// Unlike getColumnValue, which returns null for an absent key, this yields "" when no
		// fixed value is stored.
		if (StringUtil.isNotSet(fixed))
		{
			return "";
		}

		return fixed;

	}

	// accessor

	public ComplexLookupMappingTableRowAction getAction()
	{
		return fAction;
	}

	public Boolean getAsDefault()
	{
		return fAsDefault;
	}

	public String getColumnValue(String columnName)
	{
		return fColumnValues.get(columnName);
	}

	public String getDefault()
	{
		return fDefault;
	}

	public String getXPath()
	{
		return fXPath;
	}

	/**
	 * Maps the model's type to one of the shared action constants; any other type, including null,
	 * becomes NONE_ACTION.
	 */
	private void setAction(TaskAction.Type actionType)
	{
		if (actionType == TaskAction.Type.CREATE)
		{
			setAction(ComplexLookupMappingTableRowAction.CREATE_ACTION);
		}
		else if (actionType == TaskAction.Type.REPLACE)
		{
			setAction(ComplexLookupMappingTableRowAction.REPLACE_ACTION);
		}
		else if (actionType == TaskAction.Type.SEARCH)
		{
			setAction(ComplexLookupMappingTableRowAction.SEARCH_ACTION);
		}
		else
		{
			setAction(ComplexLookupMappingTableRowAction.NONE_ACTION);
		}
	}

	// mutator

	public void setAction(ComplexLookupMappingTableRowAction action)
	{
		fAction = action;
	}

	public void setAsDefault(Boolean asDefault)
	{
		fAsDefault = asDefault;
	}

	public void setColumnValue(String columnName, String value)
	{
		// Unset values are stored as "", so values written here are never null.
		if (StringUtil.isNotSet(value))
		{
			fColumnValues.put(columnName, "");
		}
		else
		{
			fColumnValues.put(columnName, value);
		}
	}

	public void setDefault(String defaultValue)
	{
		fDefault = defaultValue;
		// Ticks as-default exactly when a value is set, so clearing the default also clears the
		// checkbox.
		setAsDefault(StringUtil.isSet(defaultValue));
	}

	public void setXPath(String xPath)
	{
		fXPath = xPath;
	}

}
