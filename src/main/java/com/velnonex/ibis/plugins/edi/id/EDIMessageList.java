/*
 * Single-selection list of EDIMessage entries backed by an EDIMessageListModel. It returns no
 * append, delete or edit action, and its component name is the same as the panel's.
 */
package com.velnonex.ibis.plugins.edi.id;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;

public class EDIMessageList extends AbstractBaseList<EDIMessage> 
{

	public EDIMessageList()
	{
		super(false, false);
		setModel(new EDIMessageListModel());
		setSingleSelection();
	}
	
	

	@Override
	public AppendListEntryAction<EDIMessage> getAppendEntryAction()
	{
		return null;
	}

	@Override
	public DeleteListEntriesAction<EDIMessage> getDeleteSelectedEntriesAction()
	{
		return null;
	}

	@Override
	public EditListEntryAction<EDIMessage> getEditSelectedEntryAction()
	{
		return null;
	}

	@Override
	public String getComponentName()
	{
		return "EDIMessages";
	}

}
