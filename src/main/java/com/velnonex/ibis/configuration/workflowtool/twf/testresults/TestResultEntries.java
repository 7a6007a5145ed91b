/*
 * Holds the result entries of one run in insertion order, creating the list only on the first add.
 * size, isEmpty and iterator treat the missing list as empty, so a for-each over a fresh instance
 * runs zero times. get returns null for any index before the first add, and afterwards follows
 * ArrayList bounds.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TestResultEntries implements Iterable<TestResultEntry> {

	private ArrayList<TestResultEntry> entries;
	
	
	public TestResultEntries() {
		super();
		
		entries = null;
	}
	
	public int size() {
		return entries == null ? 0 : entries.size();
	}

	public boolean isEmpty() {
		return ((entries == null) || entries.isEmpty());
	}
	
	public TestResultEntry get(final int idx) {
		return entries == null ? null : entries.get(idx);
	}
	
	public void add(final TestResultEntry testResultEntry) {
		if (entries == null) {
			// Starts with capacity 1 and grows as entries are added.
			entries = new ArrayList<TestResultEntry>(1);
		}
		
		entries.add(testResultEntry);
	}
	
	
	@Override
	public Iterator<TestResultEntry> iterator() {
		return entries == null ? Collections.<TestResultEntry>emptyIterator() : entries.iterator();
	}
}
