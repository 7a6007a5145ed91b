/*
 * Holds one mapping set row with a name, a rule name and a field list, and notifies its registered
 * listeners after every setter call. The owning table registers itself so that it refreshes on
 * these notifications.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module.tables;

import com.velnonex.ibis.plugins.edi.model.Field;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MappingsSetsRow implements Serializable{

	/**
	 * Created lazily; adding a listener twice makes it notified twice, and removal drops only one
	 * occurrence.
	 */
	private List<PropertyChangeListener> listenerList;

	private String mappingName = "";
	private String ruleName = "";
	private List<Field> fields;

	private List<PropertyChangeListener> getListenerList() {
		if (listenerList == null) {
			listenerList = new ArrayList<PropertyChangeListener>();
		}
		return listenerList;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getListenerList().add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getListenerList().remove(listener);
	}

	// Property Mapping Name

	public void setMappingName(String mappingName) {
		this.mappingName = mappingName;
		firePropertyChanged();
	}

	// Property Rule Name

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String rule) {
		this.ruleName = rule;
		firePropertyChanged();
	}

	// Property Fields

	public List<Field> getFields() {
		if(this.fields == null){
			// A null list yields a new empty list on each call, so changes made to it are not kept
			// in the row.
			return new ArrayList<>(0);
		}
		else return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
		firePropertyChanged();
	}

	public String getMappingName() {
		return mappingName;
	}

	// private methods

	private void firePropertyChanged() {
		for (PropertyChangeListener listener : getListenerList()) {
			// The event carries no property name and placeholder values, so listeners learn only
			// that the row changed.
			PropertyChangeEvent evt = new PropertyChangeEvent(this, null, "", "");
			listener.propertyChange(evt);
		}
	}
}
