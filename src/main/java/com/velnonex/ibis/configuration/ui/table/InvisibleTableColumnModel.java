/*
 * Keeps two lists of columns so columns can be hidden and shown again in place. The inherited
 * tableColumns list holds only the visible columns, and completeTableColumns holds every column in
 * display order. Hiding removes a column from the visible list only. Showing reinserts it after
 * the visible columns that come before it in the full list. moveColumn repeats each visible move
 * in the full list, so the two lists keep the same relative order.
 */
package com.velnonex.ibis.configuration.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class InvisibleTableColumnModel extends DefaultTableColumnModel {

	// all columns, including the invisible ones
	private final List<TableColumn> completeTableColumns = new ArrayList<TableColumn>();

	@Override
	public void addColumn( TableColumn column ) {
		// Adds to both lists, so a new column is visible and placed last.
		this.completeTableColumns.add( column );
		super.addColumn( column );
	}

	@Override
	public void removeColumn( TableColumn column ) {
		// Removes from both lists, which drops the column for good, unlike hiding.
		this.completeTableColumns.remove( column );
		super.removeColumn( column );
	}

	@Override
	public void moveColumn( int fromIndex, int toIndex ) {
		// Indices are visible positions, so bounds are checked against the visible count.
		if ( this.isIndexOutOfBounds( fromIndex ) ) {
			throw new IndexOutOfBoundsException( "From index [" + fromIndex + "] out of range!" );
		} else if ( this.isIndexOutOfBounds( toIndex ) ) {
			throw new IndexOutOfBoundsException( "To index [" + toIndex + "] out of range!" );
		} else if ( fromIndex != toIndex ) {
			// Moves the column to the full-list position of the visible column it replaces. Full
			// [A,B,C,D] with B hidden, moveColumn(0,2): A leaves index 0 and is inserted at D's
			// old index 3, giving [B,C,D,A] and visible [C,D,A].
			TableColumn fromColumn = this.tableColumns.get( fromIndex );
			TableColumn toColumn = this.tableColumns.get( toIndex );
			int oldFromColumnIndex = this.completeTableColumns.indexOf( fromColumn );
			int newToColumnIndex = this.completeTableColumns.indexOf( toColumn );
			this.completeTableColumns.remove( oldFromColumnIndex );
			this.completeTableColumns.add( newToColumnIndex, fromColumn );
		}
		// Runs even when the indices are equal, so the inherited move and its event still happen.
		super.moveColumn( fromIndex, toIndex );
	}

	private boolean isIndexOutOfBounds( int columnIndex ) {
		return columnIndex < 0 || columnIndex >= this.getColumnCount( );
	}

	public void setColumnVisible( TableColumn tableColumn, boolean visible ) {
		if ( ! visible ) {
			// Calls super.removeColumn so the column stays in the full list and can be shown
			// again.
			super.removeColumn( tableColumn );
		} else {
			this.setColumnsVisible( tableColumn );
		}
	}

	/**
	 * Walks the full list while visibleIndex counts the visible columns passed so far. On reaching
	 * the target, visibleIndex is its slot among visible columns; it is appended, then moved
	 * there. Full [A,B,C], visible [A,C], showing B: A matches, so visibleIndex becomes 1; B is
	 * appended and moved from 2 to 1. Already visible columns and unknown columns are left alone.
	 */
	private void setColumnsVisible( TableColumn tableColumn ) {
		int allColumnCount = this.getColumnCount( false );
		int visibleColumnCount = this.getColumnCount( true );
		int visibleIndex = 0;

		TableColumn visibleColumn;
		TableColumn allTableColumn;
		int i = 0;
		while ( i < allColumnCount ) {
			visibleColumn = null;
			if ( visibleIndex < visibleColumnCount ) {
				visibleColumn = this.getColumn( visibleIndex, true );
			}

			allTableColumn = this.getColumn( i, false );
			if ( tableColumn.equals( allTableColumn ) ) {
				if ( ! tableColumn.equals( visibleColumn ) ) {
					super.addColumn( tableColumn );
					super.moveColumn( this.getColumnCount( true ) - 1, visibleIndex );
				}

				return;
			}

			if ( allTableColumn.equals( visibleColumn ) ) {
				++ visibleIndex;
			}

			++ i;
		}
	}

	public void setAllColumnsVisible() {
		int allColumnCount = this.getColumnCount( false );

		for ( int i = 0; i < allColumnCount; ++ i ) {
			this.setColumnsVisible( this.getColumn( i, false ) );
		}
	}

	/**
	 * The first column whose header equals the name decides the result; an unknown name gives
	 * false.
	 */
	public boolean isColumnVisible( String columnName ) {
		for ( TableColumn column : this.completeTableColumns ) {
			if ( columnName.equals( column.getHeaderValue( ) ) ) {
				return this.isColumnVisible( column );
			}
		}
		return false;
	}

	public boolean isColumnVisible( TableColumn tableColumn ) {
		return this.tableColumns.contains( tableColumn );
	}

	public int getColumnCount( boolean onlyVisible ) {
		return onlyVisible ? super.getColumnCount( ) : this.completeTableColumns.size( );
	}

	public TableColumn getColumn( int columnIndex, boolean onlyVisible ) {
		return onlyVisible ? super.getColumn( columnIndex ) : this.completeTableColumns.get( columnIndex );
	}

	/**
	 * Searches all columns, hidden ones included, and returns null when no header matches.
	 */
	public TableColumn getColumn( String columnName ) {
		for ( TableColumn column : this.completeTableColumns ) {
			if ( column.getHeaderValue( ).equals( columnName ) ) {
				return column;
			}
		}
		return null;
	}
}
