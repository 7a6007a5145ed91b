/*
 * Represents a row's action as one of four shared instances (none, search, replace, create), each
 * holding an int code. Callers test it with the is-methods, table cells display toString's
 * localized label, and getType converts it to TaskAction.Type, the reverse of the row's private
 * setAction. The private constructor means instances come only from the four constants.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskAction;

import java.io.Serializable;

public class ComplexLookupMappingTableRowAction implements Serializable
{
	private static final int ACTION_TYPE_NONE = 0;
	private static final int ACTION_TYPE_SEARCH = 1;
	private static final int ACTION_TYPE_REPLACE = 2;
	private static final int ACTION_TYPE_CREATE = 3;

	public static final ComplexLookupMappingTableRowAction NONE_ACTION = new ComplexLookupMappingTableRowAction(
			ACTION_TYPE_NONE);
	public static final ComplexLookupMappingTableRowAction CREATE_ACTION = new ComplexLookupMappingTableRowAction(
			ACTION_TYPE_CREATE);
	public static final ComplexLookupMappingTableRowAction SEARCH_ACTION = new ComplexLookupMappingTableRowAction(
			ACTION_TYPE_SEARCH);
	public static final ComplexLookupMappingTableRowAction REPLACE_ACTION = new ComplexLookupMappingTableRowAction(
			ACTION_TYPE_REPLACE);

	/**
	 * Codes 0 to 3 select none, search, replace and create; tests compare this code, not object
	 * identity.
	 */
	private int fActionType = ACTION_TYPE_NONE;

	private ComplexLookupMappingTableRowAction(int actionType)
	{
		setActionType(actionType);
	}

	public boolean isCreateAction()
	{
		return (fActionType == ACTION_TYPE_CREATE);
	}

	public boolean isNoneAction()
	{
		return (fActionType == ACTION_TYPE_NONE);
	}

	public boolean isReplaceAction()
	{
		return (fActionType == ACTION_TYPE_REPLACE);
	}

	public boolean isSearchAction()
	{
		return (fActionType == ACTION_TYPE_SEARCH);
	}

	/**
	 * The constants are shared by every row that references them, so changing the code here
	 * affects all of those rows.
	 */
	public void setActionType(int actionType)
	{
		fActionType = actionType;
	}

	@Override
	public String toString()
	{
		if (isCreateAction())
		{
			return getLocalizedCreateString();
		}
		else if (isReplaceAction())
		{
			return getLocalizedReplaceString();
		}
		else if (isSearchAction())
		{
			return getLocalizedSearchString();
		}

		// A none action shows an empty cell, because its localized string is "".
		return getLocalizedNoneString();
	}

	private String getLocalizedCreateString()
	{
		return IBISComplexLookupClient.getLangString("ComplexLookupMappingTableRowAction.Name.Create");
	}

	private String getLocalizedNoneString()
	{
		return "";
	}

	private String getLocalizedReplaceString()
	{
		return IBISComplexLookupClient.getLangString("ComplexLookupMappingTableRowAction.Name.Replace");
	}

	private String getLocalizedSearchString()
	{
		return IBISComplexLookupClient.getLangString("ComplexLookupMappingTableRowAction.Name.Search");
	}

	public TaskAction.Type getType()
	{
		if ( isCreateAction() )
		{
			return TaskAction.Type.CREATE;
		}
		else if ( isReplaceAction() )
		{
			return TaskAction.Type.REPLACE;
		}
		else if ( isSearchAction() )
		{
			return TaskAction.Type.SEARCH;
		}
		// Any code outside the three named actions maps to NONE.
		return TaskAction.Type.NONE;
	}

}
