package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

/**
 * Maps each original to one duplicate. Keeping the same original again replaces its earlier
 * duplicate.
 */
public class OriginalAndDuplicateContainer<T> {
	
	private Hashtable<T, T> assocDrawElementsAndClones;
	
	/**
	 * Creates a new container 
	 */
	public OriginalAndDuplicateContainer() {
		assocDrawElementsAndClones = new Hashtable<T, T>();
	}
	
	/**
	 * Clears the container
	 */
	public void clear() {
		assocDrawElementsAndClones.clear();
	}
	
	/**
	 * Keeps the assigned original-element and duplicate-element
	 * @param original
	 * @param duplicate
	 */
	public void keep(final T original, final T duplicate) {
		// Hashtable rejects null, so neither the original nor the duplicate may be null.
		assocDrawElementsAndClones.put(original, duplicate);
	}
	
	/**
	 * Returns the original-element for the assigned duplicate-element
	 * There will only be found elements if for this duplicate one original-element exists
	 * @param duplicate a duplicate of an originially kept element in this object
	 * @return the original element or null
	 */
	public T getOriginal(final T duplicate) {
		// Reverse lookup by a linear scan with identity comparison, so an equal but distinct
		// duplicate object is not found.
		T result = null;
		
		Set<T> originals = getOriginals();		
		for(T probablyOriginal : originals) {
			T probablyDuplicate = getDuplicate(probablyOriginal);
			if (probablyDuplicate == duplicate) {
				result = probablyOriginal;
				break;
			}
		}		
	
		return result;
	}
	
	/**
	 * Returns the duplicate of the original-element
	 * There will only be found elements if for this original-element a duplicate exists
	 * @param original a original element originially kept in this object
	 * @return the duplicate of this original or null
	 */
	public T getDuplicate(final T original) {
		return assocDrawElementsAndClones.get(original);
	}
	
	/**
	 * @return all original elements
	 */
	public Set<T> getOriginals() {
		// The returned set is a view of the table, so later keep or clear calls show through it.
		return assocDrawElementsAndClones.keySet();
	}

	/**
	 * @return all duplicate elements
	 */
	public Collection<T> getDuplicates() {
		return assocDrawElementsAndClones.values();
	}
	
}
