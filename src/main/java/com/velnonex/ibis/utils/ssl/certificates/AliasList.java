/*
 * Read-only list of alias strings backed by an AliasListModel. Append, delete and edit actions all
 * return null, and the only action it adds to the context menu is a sort toggle bound to this
 * list.
 */
package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.actions.AppendListEntryAction;
import com.velnonex.ibis.configuration.ui.list.actions.DeleteListEntriesAction;
import com.velnonex.ibis.configuration.ui.list.actions.EditListEntryAction;

public class AliasList extends AbstractBaseList<String> {

	private SortListAction sortListAction = null;

	public AliasList() {
		super(false, false);
        setListModel(new AliasListModel());
	}
	
	@Override
	protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
		super.appendOtherActionsToContextMenu(popupMenu);
		popupMenu.addOrNotActionMenuItem(this.getSortListAction());
	}
	
	/**
	 * Created lazily once and reused, so the toggle keeps its ascending or descending state
	 * between openings of the context menu.
	 */
	private SortListAction getSortListAction() {
		if (sortListAction == null) {
			sortListAction = new SortListAction() {
				
				@Override
				public AbstractBaseList getBaseList() {
					return AliasList.this;
				}
			};
		}
		return sortListAction;
	}

	@Override
	public AppendListEntryAction<String> getAppendEntryAction() {
		return null;
	}

	@Override
	public DeleteListEntriesAction<String> getDeleteSelectedEntriesAction() {
		return null;
	}

	@Override
	public EditListEntryAction<String> getEditSelectedEntryAction() {
		return null;
	}
	
}
