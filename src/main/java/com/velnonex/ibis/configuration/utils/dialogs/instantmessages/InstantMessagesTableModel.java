/*
 * Maps each ISMessage row to three visible columns, subject, sender and date, whose headers come
 * from language strings, and to a fourth index that returns the message ID and has no header. The
 * sort comparator reads cells through the same getValueAt, so sorting by a column compares exactly
 * the values that column shows.
 */
package com.velnonex.ibis.configuration.utils.dialogs.instantmessages;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.messages.ISMessage;

import java.util.Comparator;

public class InstantMessagesTableModel extends AbstractBaseTableModel<ISMessage>{

	public static final int COL_SUBJECT = 0;
	public static final int COL_FROM    = 1;
	public static final int COL_DATE    = 2;

	/**
	 * The constructor supplies only three headers, so index 3 is never a displayed column; it is
	 * reached only by calling getValueAt or the comparator with 3 directly.
	 */
	private static final int COL_ID = 3; // not visible in the table

	public InstantMessagesTableModel(){
		super(new String[]{BasePanel.getLangString("InstantMessaging.table.col.subject"),
				BasePanel.getLangString("InstantMessaging.table.col.from"),
				BasePanel.getLangString("InstantMessaging.table.col.date")});
	}

	@Override
	public Class<ISMessage> getRowClass() {
		return ISMessage.class;
	}

	@Override
	public Object getValueAt(ISMessage row, int columnIndex) {
		Object result;
		switch (columnIndex) {
		case COL_SUBJECT:
			result = row.getSubject();
			break;
		case COL_FROM:
			result = row.getSender();
			break;
		case COL_DATE:
			result = row.getDate();
			break;
		case COL_ID: // not visible in the table
			result = row.getMessageID();
			break;
		default:
			// Any unknown index yields an empty string rather than null.
			result = "";
			break;
		}
		return result;
	}

	@Override
	public Comparator<ISMessage> getSortComparator(int columnIndex, Integer sortOrder) {
		return new AbstractTableSortComparator<ISMessage>(columnIndex, sortOrder){
			@Override
			public Object getColumnValue(ISMessage row, int column) {
				// Delegates to the outer model so sorting and display cannot disagree about a
				// column's value.
				return InstantMessagesTableModel.this.getValueAt(row, column);
			}
		};
	}

}
