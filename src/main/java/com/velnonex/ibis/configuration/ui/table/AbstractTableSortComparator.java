package com.velnonex.ibis.configuration.ui.table;

import java.util.Comparator;
import java.util.Objects;

/**
 * Every result is multiplied by kindOfSort (1 or -1) to reverse the order, except for empty
 * values.
 */
public abstract class AbstractTableSortComparator<T> implements Comparator<T> {

	//either Integer: 1 or -1, see ASCENDING or DESCENDING;
	private final int columnIndex;
	private final Integer kindOfSort;
	
	protected AbstractTableSortComparator(int columnIndex, Integer kindOfSort) {
		this.columnIndex = columnIndex;
		this.kindOfSort = kindOfSort;
	}
	
	public abstract Object getColumnValue(T row, int columnIndex);

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public int compare(T v1, T v2) {
		if(v1==null && v2==null) {
			return 0;
		} else if(v2==null) {
			// A null row compares greater than any row when kindOfSort is 1, and smaller when it
			// is -1.
			return kindOfSort;
		} else if(v1==null) {
			return -1*kindOfSort;
		}
		
		Object o1 = getColumnValue(v1, columnIndex);
		Object o2 = getColumnValue(v2, columnIndex);

		// handle null cases
		boolean o1Empty = o1 == null || o1.toString().isEmpty();
		boolean o2Empty = o2 == null || o2.toString().isEmpty();
		// An empty value is null or has an empty toString(). Empty values always sort last,
		// whatever the sort order, because these results are not multiplied by kindOfSort.
		if (o1Empty && o2Empty)
			return 0;
		if (o1Empty)
			return 1;
		if (o2Empty)
			return -1;

		// Numbers are compared as doubles, so Integer 2 and Long 2 are equal.
		if (o1 instanceof Number && o2 instanceof Number) {
			return compareAsNumbers((Number) o1, (Number) o2);
		}

		if (o1 instanceof Boolean && o2 instanceof Boolean) {
			return compareAsBoolean((Boolean)o1, (Boolean)o2);
		}
		
		if (o1 instanceof Comparable && o2 instanceof Comparable) {
			return compareAsComparables((Comparable)o1, (Comparable)o2);
		}
		
		// this works for any type. 
		// However, it's a string compare which may be lexicographically incorrect
		String s1 = o1.toString();
		String s2 = o2.toString();
		// This fallback is case-sensitive, unlike the case-insensitive comparison used for two
		// Strings.
		return s1.compareTo(s2) * kindOfSort;
	}

	private int compareAsComparables(Comparable c1, Comparable c2) {
		
		// we ignore cases when comparing Obj a, Obj b where a instanceof Comparable and b instanceof String
		// as case where this appears are not coded
		if(c1 instanceof String && c2 instanceof String) {
			return compareAsStrings((String)c1, (String)c2);
		} else {
			return c1.compareTo(c2) * this.kindOfSort;
		}
	}

	private int compareAsStrings(String c1, String c2) {
		return c1.compareToIgnoreCase(c2) * kindOfSort;
	}

	private int compareAsBoolean(Boolean o1, Boolean o2) {
		if(Objects.equals(o1, o2)) {
			return 0;
		}
		// With kindOfSort 1, true sorts after false.
		if(Boolean.TRUE.equals(o1)) { //o2 will be FALSE at this point
			return kindOfSort;
		}
		return -1 * kindOfSort;
	}
	
	private int compareAsNumbers(Number o1, Number o2) {
		double d1 = o1.doubleValue();
		double d2 = o2.doubleValue();
		if(d1 == d2) {
			return 0;
		} else if(d1 > d2) {
			return kindOfSort;
		}
		return -1 * kindOfSort;
	}

}
