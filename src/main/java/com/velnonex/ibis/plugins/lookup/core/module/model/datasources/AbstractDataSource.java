/*
 * Holds the shared state of a lookup data source: a trimmed name, a description, a default value,
 * a list of in/out rows and a list of change listeners. Subclasses supply their type label and
 * their XML form, and toString joins the two as type and name, for example "DB: orders". Only
 * setDefaultValue notifies listeners, so changes to the name, description or rows raise no event.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.datasources;

import com.velnonex.ibis.plugins.lookup.core.module.model.events.DataSourceDefaultValueChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.interfaces.I_LookupModelChangeListener;

import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public abstract class AbstractDataSource {

	private final List<I_LookupModelChangeListener> fListenerList = new Vector<I_LookupModelChangeListener>();
	private final List<DataSourceTableRow> fRowList = new Vector<DataSourceTableRow>();

	private String fName = "";
	private String fDefaultValue = "";
	private String fDescription = "";

	public AbstractDataSource(final String name) {
		setName(name);
	}

	public abstract Element asXML();

	public String getDefaultValue() {
		return fDefaultValue;
	}

	public String getDescription() {
		return fDescription;
	}

	public String getName() {
		return fName;
	}

	public void setDefaultValue(final String defaultValue) {
		fDefaultValue = defaultValue;
		fireDefaultValueChanged(defaultValue);
	}

	public void setDescription(final String description) {
		fDescription = description;
	}

	/**
	 * A null name stays null; any other name has surrounding whitespace removed, so "  orders " is
	 * stored as "orders".
	 */
	public void setName(final String name) {
		fName = name;
		if (fName != null) {
			fName = fName.trim();
		}
	}

	@Override
	public String toString() {
		return getType() + ": " + getName();
	}

	public abstract String getType();

	public void addRow(final DataSourceTableRow row) {
		fRowList.add(row);
	}

	/**
	 * Returns the live list, so callers that add or remove through it change this source directly.
	 */
	public List<DataSourceTableRow> getRowList() {
		return fRowList;
	}

	/**
	 * Replaces the contents in place rather than the list object, so references taken from
	 * getRowList stay valid. Passing that same list in empties it, because clear runs before
	 * addAll.
	 */
	public void setRowList(final List<DataSourceTableRow> rowList) {
		fRowList.clear();
		fRowList.addAll(rowList);
	}

	public void addModelChangeListener(final I_LookupModelChangeListener listener) {
		fListenerList.add(listener);
	}

	public void removeModelChangeListener(final I_LookupModelChangeListener listener) {
		fListenerList.remove(listener);
	}

	protected void fireDefaultValueChanged(final String newDefaultValue) {
		// A new event is built for each registered listener, all carrying the same new value.
		for (I_LookupModelChangeListener listener : fListenerList) {
			listener.modelChanged(new DataSourceDefaultValueChangedEvent(newDefaultValue));
		}
	}

}
