package com.velnonex.ibis.configuration.ui.list;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.ListModel;

/**
 * Interface to offer some useful methods for all List Models.
 *
 * @param <T>
 */
public interface I_ListModel<T> extends ListModel<T>{
	
	/**
	 * @param entries
	 * @see AbstractBaseListModel#appendEntries(List)
	 */
	public void appendEntries(final List<T> entries);
	
	/**
	 * Update the Entry at the given entryIndex
	 * 
	 * @param entryIndex the Entry Index
	 * @param newEntry the new Entry
	 */
	public T updateEntry(int entryIndex, T newEntry);
	
	
	/**
	 * Appends the new Entry to the Model
	 * 
	 * @param entry the new Entry
	 */
	public void appendEntry(T entry);
	
	
	/**
	 * Delete all Entries of the Model
	 * 
	 * @see AbstractBaseListModel#deleteAllEntries()
	 */
	public void deleteAllEntries();
	
	
	/**
	 * Delete the Entry at the given entryIndex
	 * 
	 * @param entryIndex the Entry Index
	 * @see I_ListModel#deleteEntries(int[])
	 */
	public void deleteEntry(int entryIndex);
	
	
	/**
	 * Delete the Entries at the given entryIndexes
	 * 
	 * @param entryIndexes Indexes of the Entries to delete
	 */
	public void deleteEntries(int[] entryIndexes);
	
	
	/**
	 * @return listEntries
	 */
	public List<T> getAllEntries();
	
	/**
	 * Returns a DataFlavour contains the Entry Class and
	 * the name of Entry Class
	 * 
	 * @return the DataFlavour of this Model
	 */
	public DataFlavor getDataFlavour(); 
	

	/**
	 * Returns the Entry at the given entryIndex
	 * 
	 * @param entryIndex the Entry Index 
	 * @return the Entry otherwise null
	 * @see ListModel#getElementAt(int)
	 */
	public T getEntry(int entryIndex);

	
	/**
	 * Collects the Entries of the given entryIndexes from the Model
	 * 
	 * @param entryIndexes the indexes of the Entries
	 * @return a List of Entries <T>
	 * @see AbstractBaseListModel#getEntry(int)
	 */
	public List<T> getEntries(int[] entryIndexes);

	
	/**
	 * Returns a TransferData of the Model
	 * 
	 * @param selectedEntries the Entry Indices 
	 * @return a Transferable Data of the Entries
	 */
	public BaseListEntryTransferable<?> getTransferable(int[] selectedEntries, Object parentObject);
	

	/**
	 * Checks if the Model is empty
	 * 
	 * @return true if the Model is empty, false otherwise
	 */
	public boolean isEmpty(); 
	

	/**
	 * Moves the Entry at the given entryIndex down
	 * 
	 * @param entryIndex the Entry Index
	 */
	public void moveDown(int entryIndex);
	
	
	/**
	 * Moves the Entry at the given entryIndex up
	 * 
	 * @param entryIndex the Entry Index
	 */
	public void moveUp(int entryIndex);
	
}
