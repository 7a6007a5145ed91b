package com.velnonex.ibis.plugins.sap.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is a collection class used to store Rfc function parameters
 * @see RfcFunctionParameter
 */
public  class RfcFunctionParameterCollection
{

	/**
	 * Keys compare case-insensitively, so "abc" and "ABC" are the same entry. Each key maps to the
	 * list index of its parameter.
	 */
	private final SortedMap<String, Integer> keys = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Holds parameters in insertion order. Nothing is ever removed singly, so the indices stored
	 * in keys stay valid.
	 */
	private final ArrayList<RfcFunctionParameter> rfcFunctionParameters = new ArrayList<RfcFunctionParameter>();

	/**
	 * Get a string describing the collection of parameters.
	 * @return  a string describing the collection of parameters.
	 */
	@Override
	public String toString()
	{
		String str = "";

	  // Walks the keys in case-insensitive sorted order, not insertion order, and numbers the
	  // entries from 1.
	  if(!this.keys.isEmpty())
	  {
			Iterator i = this.keys.keySet().iterator();
			int counter = 1;
			while (i.hasNext())
			{
				String key = (String)i.next();
				if(this.getRfcFunctionParameter(key) != null)
				{
					String value = this.getRfcFunctionParameter(key).toString();

				  str += "  param key(" + counter + "): {" + key + "| value: |" + value + "}(" + counter + ")\n";
				  counter++;
				}
			}
	  }
		return str;
	}

	/**
	 * Add a Rfc function parameter to the collection.
	 * @param rfcFunctionParameter
	 * @param key
	 * @return true if the rfcFunctionParameter was added to the collection, otherwise false.
	 */
 	public synchronized boolean add(RfcFunctionParameter rfcFunctionParameter, String key)
 	{
		// An existing key, in any case, leaves the collection unchanged and makes the method
		// return false.
		if (keys.containsKey(key))
		{
			return false;
		}
		rfcFunctionParameters.add(rfcFunctionParameter);
		// This is the index of the element just appended, for example 0 after the first add.
		keys.put(key, rfcFunctionParameters.size() - 1);
		return true;
	}

	/**
	 * Clear the collection, remove all the function parameters.
	 */
	public synchronized void clear()
	{
		// Both structures are cleared together so that keys never point at missing indices.
		rfcFunctionParameters.clear();
		keys.clear();
	}

	/**
	 * Is there a function parameter associated with the specified key in the collection.
	 * @param key the key of the function parameter to lookup.
	 * @return true if a function parameter exists in the collection the specified key, otherwise false.
	 */
	public synchronized boolean exists(String key)
	{
		return keys.containsKey(key);
	}

	/**
	 * Get the function parameter located at the specified index
	 * @param index the index to lookup the function parameter.
	 * @return the function parameter at the index.
	 */
	public synchronized RfcFunctionParameter getRfcFunctionParameter(int index)
	{
		// An index outside 0..size()-1 throws IndexOutOfBoundsException.
		return rfcFunctionParameters.get(index);
	}

	/**
	 * Get the function parameter associated with the specified key in the collection.
	 * @param key the key of the function parameter to lookup.
	 * @return the function parameter or null if none exists for the key.
	 */
	public synchronized RfcFunctionParameter getRfcFunctionParameter(String key)
	{
		if (!exists(key)) {
			return null;
		}
		return rfcFunctionParameters.get(keys.get(key));
	}

	/**
	 * Get an iterator for the collection.
	 * @return an iterator for the collection.
	 */
	public Iterator<RfcFunctionParameter> iterator()
	{
		// Not synchronized, and it iterates the live list in insertion order. An add during
		// iteration makes the ArrayList iterator throw ConcurrentModificationException.
		return rfcFunctionParameters.iterator();
	}

	/**
	 * Get the size of the collection.
	 * @return the size of the collection.
	 */
	public synchronized int size() {
		return rfcFunctionParameters.size();
	}
}
