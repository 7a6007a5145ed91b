package com.velnonex.ibis.configuration.ui.list;

import com.velnonex.ibis.utils.DeepCopy;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 *
 * Abstract BaseList Model to hold some generic methods for all List Models
 *
 */
public abstract class AbstractBaseListModel<T> extends AbstractListModel<T> implements I_ListModel<T> {

	/**
	 * Backing store for all entries; every mutator here changes it and then fires the matching
	 * list event.
	 */
	private final List<T> listEntries = new ArrayList<T>();

	private DataFlavor dataFlavor;

	/**
	 * Append a list of Entries to the Model
	 * and fires one interval added event for all of them
	 *
	 * @param entries the List of T elements
	 */
	public void appendEntries(List<T> entries) {
		// Null or empty input returns without firing an event.
		if (entries == null || entries.isEmpty())
			return;

		// index of the first appended entry
		int startIndex = getSize();

		// All entries are added before one event is fired. For example, 2 entries on a model of
		// size 3 give a single interval 3..4.
		for (T entry : entries) {
			doAppendEntry(entry);
		}

		int endIndex = getSize() - 1;
		fireIntervalAdded(entries, startIndex, endIndex);
	}

	/**
	 * Appends the new Entry to the Model
	 *
	 * @param entry the new Entry
	 */
	@Override
	public void appendEntry(T entry) {
		doAppendEntry(entry);
		this.fireIntervalAdded(entry, this.getSize() - 1, this.getSize());
	}

	/**
	 * @param entry the Entry to add to the list
	 */
	private void doAppendEntry(T entry) {
		listEntries.add(entry);
	}

	/**
	 * Updates the Entry of the Model
	 * at the given index with the newEntry
	 *
	 * @param entryIndex the Entry Index
	 * @param newEntry the new Entry of type <T>
	 * @return the replaced Entry
	 */
	@Override
	public T updateEntry(int entryIndex, T newEntry) {
		// Throws IndexOutOfBoundsException for an invalid index, because this path has no range
		// guard.
		T oldEntry = listEntries.set(entryIndex, newEntry);
		this.fireContentsChanged(this, entryIndex, entryIndex);
		return oldEntry;
	}

	/**
	 * Deletes all Entries of the Model
	 */
	public void deleteAllEntries() {
		// An empty model returns early, so listeners see no removal event.
		if (this.isEmpty()) {
			return;
		}
		int size = this.getSize();
		listEntries.clear();
		this.fireIntervalRemoved(this, 0, size);
	}

	/**
	 * Deletes Entries of the Model
	 *
	 * @param entryIndexes the indexes of Entries to be deleted
	 * @see AbstractBaseListModel#deleteEntry(int)
	 */
	public void deleteEntries(int[] entryIndexes) {
		// Deletes from the last index to the first, so earlier indexes stay valid while later ones
		// are removed. This expects ascending indexes: [1, 3] removes 3 first, then 1.
		for (int i = entryIndexes.length - 1; i >= 0; i = i - 1) {
			deleteEntry(entryIndexes[i]);
		}
	}

	/**
	 * Deletes the Entry of the Model at the given index
	 *
	 * @param entryIndex the indexes of Entry to be deleted
	 */
	public void deleteEntry(int entryIndex) {
		// An index outside 0..size-1 is ignored and fires no event.
		if (isIndexOutOfListSize(entryIndex))
			return;

		listEntries.remove(entryIndex);
		this.fireIntervalRemoved(this, entryIndex, entryIndex);
	}

	/**
	 * @return listEntries
	 */
	@Override
	public List<T> getAllEntries() {
		// Returns the live backing list, not a copy. Changes made through it fire no list events.
		return listEntries;
	}

	/**
	 * @param entryIndexes the indexes of the copied Entries
	 * @return a cloned List of Entries
	 */
	public List<T> getClonedEntries(int[] entryIndexes) {
		// Indexes outside the model give null elements. The selected entries go to a transfer
		// through DeepCopy instead of being handed over as the model list.
		return DeepCopy.copy(getEntries(entryIndexes));
	}

	/**
	 * Returns a DataFlavour contains the Entry Class and
	 * the name of Entry Class for example
	 * java.lang.StringListEntry
	 *
	 * @return the DataFlavour of this Model
	 */
	@Override
	public DataFlavor getDataFlavour() {
		// Created once and cached, so every transferable from this model holds the same flavor
		// instance.
		if (dataFlavor == null) {
			// The presentable name is the entry class name plus "ListEntry". For String entries
			// that is "java.lang.StringListEntry".
			dataFlavor = new DataFlavor(this.getEntryClass(),
					this.getEntryClass().getName() + "ListEntry");
		}

		return dataFlavor;
	}

	/**
	 * Returns the Entry at the givern Index
	 *
	 * @param index the Entry Index
	 * @return the Entry otherwise null
	 * @see AbstractBaseListModel#getEntry(int)
	 */
	@Override
	public T getElementAt(int index) {
		if (isIndexOutOfListSize(index)) {
			return null;
		}

		return listEntries.get(index);
	}

	/**
	 * Collects the Entries of the given entryIndexes from the Model
	 *
	 * @param entryIndexes the indexes of the Entries
	 * @return a List of Entries <T>
	 * @see AbstractBaseListModel#getEntry(int)
	 */
	@Override
	public List<T> getEntries(int[] entryIndexes) {
		List<T> entryList = new ArrayList<T>(entryIndexes.length);
		for (int idx : entryIndexes) {
			entryList.add(getEntry(idx));
		}
		return entryList;
	}

	/**
	 * Returns the Entry at the given index
	 *
	 * @param index the Entry Index
	 * @return the Entry otherwise null
	 * @see AbstractBaseListModel#getElementAt(int)
	 */
	@Override
	public T getEntry(int index) {
		if (isIndexOutOfListSize(index)) {
			return null;
		}

		return listEntries.get(index);
	}

	/**
	 * Check if the index is not a valid Index of the Model
	 *
	 * @param index the Entry Index
	 * @return true if the Index does not exist, false otherwise
	 */
	private boolean isIndexOutOfListSize(int index) {
		// Valid indexes are 0..size-1, so an empty model has none.
		return index < 0 || index >= listEntries.size();
	}

	/**
	 * Returns the class of the Entry Objects of the Model
	 * @return the Entry Class
	 */
	public abstract Class<T> getEntryClass();

	/**
	 * Returns the Size of the Model
	 *
	 * @return the Size of the Model
	 */
	@Override
	public int getSize() {
		return listEntries.size();
	}

	/**
	 * @see I_ListModel#getTransferable(int[], Object)
	 */
	@Override
	public BaseListEntryTransferable<?> getTransferable(int[] selectedEntries, Object additionalData) {
		return new BaseListEntryTransferable<T>(this, getClonedEntries(selectedEntries), additionalData);
	}

	/**
	 * Checks if the Model is empty
	 *
	 * @return true if the Model is empty, false otherwise
	 */
	@Override
	public boolean isEmpty() {
		return listEntries.isEmpty();
	}

	/**
	 * Moves the Entry at the given entryIndex down
	 *
	 * @param entryIndex the Entry Index
	 */
	public void moveDown(int entryIndex) {
		// check if the Index exists
		if (isIndexOutOfListSize(entryIndex)) {
			return;
		}

		//check if the entry is not the last one
		if (entryIndex < (getSize() - 1)) {
			// Remove and re-insert one slot later. Index 2 in a list of 5 moves to 3, and both
			// rows are repainted.
			T entry = getEntry(entryIndex);
			listEntries.remove(entryIndex);
			listEntries.add(entryIndex + 1, entry);
			fireContentsChanged(this, entryIndex, entryIndex + 1);
		}
	}

	/**
	 * Moves the Entry at the given entryIndex up
	 *
	 * @param entryIndex the Entry Index
	 */
	public void moveUp(int entryIndex) {
		// check if the Index exists
		if (isIndexOutOfListSize(entryIndex)) {
			return;
		}

		//check if index > 0
		if (entryIndex > 0) {
			// The first entry (index 0) cannot move up and is left unchanged.
			T entry = listEntries.get(entryIndex);
			listEntries.remove(entryIndex);
			listEntries.add(entryIndex - 1, entry);
			fireContentsChanged(this, entryIndex - 1, entryIndex);
		}
	}

	/**
	 * Deletes all Entries and Fires an Interval Removed event
	 */
	public void clear() {
		int size = listEntries.size();
		listEntries.clear();
		fireIntervalRemoved(this, 0, size);
	}

	public int indexOf(T element) {
		// Matches with equals and returns -1 when the element is absent.
		return listEntries.indexOf(element);
	}

}
