/*
 * One table row held as a Hashtable of column name to cell text. Any name-based lookup works
 * regardless of column order.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * one row of a source database result
 *
 */
@SuppressWarnings("serial")
public class DataSourceTableRow implements Serializable {

	/**
	 * A Hashtable rejects null keys and values, so putting a null value throws
	 * NullPointerException.
	 */
	private final Hashtable<String, String> fCellValues;
		
	public DataSourceTableRow() {
		fCellValues = new Hashtable<String, String>();
	}
	
	/**
	 * An unset column name is ignored silently rather than stored.
	 */
	public void setValue(String columnName, String value) {
		if (StringUtil.isSet(columnName)) {
			fCellValues.put(columnName, value);
		}
	}
	
	/**
	 * Returns "" for an unset or unknown column name, so callers never receive null.
	 */
	public String getValue(String columnName) {
		if (StringUtil.isSet(columnName) && fCellValues.containsKey(columnName)) {
			return fCellValues.get(columnName);
		}
		return "";
	}
	
	/**
	 * Returns the live entry view, so removals through it change the row.
	 */
	public Set<Map.Entry<String, String>> entrySet() {
		return fCellValues.entrySet();
	}
	
	/**
	 * Order follows Hashtable iteration, not the order in which values were set.
	 */
	public List<String> getColumnNames() {
		Set<Map.Entry<String, String>> entries = entrySet();
		List<String> columnNames = new Vector<String>(entries.size());

		for (Map.Entry<String, String> entry : entries) {
			columnNames.add(entry.getKey());
		}
		
		return columnNames;		
	}

}
