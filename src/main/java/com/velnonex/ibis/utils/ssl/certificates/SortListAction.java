package com.velnonex.ibis.utils.ssl.certificates;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Toggle action that reorders the entries of the list a subclass supplies through getBaseList.
 * Each perform flips the direction. Ascending sorts the model's entries in natural order and shows
 * the up-arrow icon; descending reverses the current order and shows the down-arrow icon. The
 * selected entry is captured before reordering and selected again afterwards.
 */
public abstract class SortListAction extends AbstractToolsetAction {
	
	private static final String ICON_SORT_ASC = IconConstants.CONTEXT_MENU_MINI_ARROW_UP;
	private static final ImageIcon ICON = ImageServer.getInstance().getImageIcon(ICON_SORT_ASC);
	
	private static final String ICON_SORT_DESC = IconConstants.CONTEXT_MENU_MINI_ARROW_DOWN;
	
	/**
	 * Starts true, so the first perform passes false and reverses the list instead of sorting it.
	 */
	private boolean sortAscending = true;
	
	public SortListAction() {
		super(BasePanel.getLangString("db.wizard.dialog.toolbar.sort"), ICON);
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		this.sortTableList(!sortAscending);
	}
	
	private void sortTableList(boolean ascending) {
		Object selected = getBaseList().getSelectedEntry();
		this.sortAscending = ascending;
		if (this.sortAscending) {
			putValue(Action.SMALL_ICON, ICON);
			// Sorts in place the list that getAllEntries returns.
			Collections.sort(getBaseList().getListModel().getAllEntries());
		}
		else {
			putValue(Action.SMALL_ICON, ImageServer.getInstance().getImageIcon(ICON_SORT_DESC));
			// Reverses the current order rather than sorting; for example [b, a, c] becomes [c, a,
			// b] on the first click and [a, b, c] on the next.
			Collections.reverse(getBaseList().getListModel().getAllEntries());
		}
		// Re-selecting the captured entry keeps the same item selected at its new position.
		getBaseList().clearSelection();
		getBaseList().setSelectedEntry(selected);
	}
	
	public abstract AbstractBaseList getBaseList();
	
	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// Enabled only while an entry is selected.
			return !this.getBaseList().isSelectionEmpty(); 
		}
		return false;
	}

}
