package com.velnonex.ibis.utils.sort;

import java.util.Vector;

/**
 * implementation of the QuickSort algorithm for java vectors
 */
public class QuickSort {

    /**
     * Sorts the whole vector in place; an empty vector gives r = -1, so the range is empty and
     * nothing is touched.
     */
    public void sort(Vector array) {
	sort(array, 0, array.size() - 1);
    }

    public void sort(Vector array, int p, int r) {
	if (r > p) {
	    int j = partition(array, p, r);
	    sort(array, p, j - 1);
	    sort(array, j + 1, r);
	}
    }

    /**
     * comparator method which can compare two objects. Should be overriden
     * 
     * @param a
     *            the first object
     * @param b
     *            the last object to compare
     * @return -1 if a < b, 0 if a = b, 1 if a > b
     */
    protected int compare(Object a, Object b) {
	// Orders by hashCode only, so distinct objects with equal hash codes count as equal.
	if (a.hashCode() > b.hashCode()){
	    return 1;
	}
	else if (a.hashCode() < b.hashCode()){
	    return -1;
	}
	return 0;
    }

    /**
     * Pivot is the last element; the i != r and j != p guards keep both scans inside [p, r], and
     * the returned index is the pivot's final place.
     */
    protected int partition(Vector array, int p, int r) {
	Object x = array.elementAt(r);
	int i = p - 1;
	int j = r;
	while (true) {
	    i++;
	    if ((compare(x, array.elementAt(i)) == 1) && (i != r)) {
		continue;
	    }
	    do {
		j--;
	    } while ((compare(x, array.elementAt(j)) == -1) && (j != p));
	    if (i >= j) {
		swap(array, i, r);
		return i;
	    }
	    swap(array, i, j);
	}
    }

    protected void swap(Vector array, int i, int j) {
	Object z = array.elementAt(i);
	array.setElementAt(array.elementAt(j), i);
	array.setElementAt(z, j);
    }
}
