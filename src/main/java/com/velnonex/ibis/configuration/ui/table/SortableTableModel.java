package com.velnonex.ibis.configuration.ui.table;

import java.util.Comparator;

/**
 * Interface implemented by sortable table models.
 * This interface is made public so that table models
 * can be directly sorted by e.g. a JTableHeader
 * or better a custom JTableHeader.
 */
public interface SortableTableModel {

	/** Sorting order ascending */
	public final static Integer ASCENDING = 1;
	/** Sorting order descending */
	public final static Integer DESCENDING = -1;

	/**
	 * Causes this table model using the sort comparator from its model column and
	 * sort order from the last call of {@link #sortByColumn(int)}
	 * or {@link #sortByColumn(int, Integer)}.
	 */
	public void resort( );

	/**
	 * Causes this table model using the sort comparator from its model column
	 * and current sort order.
	 * @param modelIndex a column index in the table model
	 */
	public void sortByColumn( int modelIndex );

	/**
	 * Causes this table model using the sort comparator from its model column
	 * @param modelIndex a column index in the table model
	 * @param sortOrder {@link #ASCENDING}, {@link #DESCENDING}
	 */
	public void sortByColumn( int modelIndex, Integer sortOrder );

	/**
	 * Returns a comparator constructed on the basis of the given column index.
	 * The returned comparator determines equality of two cell values in the
	 * corresponding column.
	 * For whatever reasons, if the resulting comparator is null,
	 * you cannot sort by the given column.
	 *
	 * @param modelIndex column index in the table model
	 * @param sortOrder {@link #ASCENDING}, {@link #DESCENDING}
	 * @return the sort comparator for the given column in the given order
	 */
	public Comparator<?> getSortComparator( int modelIndex, Integer sortOrder );



	/**
	 * Determines which column index is used to sort this table model.
	 * @return column index used for sorting its model
	 */
	public int getCurrentSortColumn();

	/**
	 * Determines which sort order is used by currently sorting this table model.
	 * @return {@link #ASCENDING}, {@link #DESCENDING}
	 */
	public int getCurrentSortOrder();
}
