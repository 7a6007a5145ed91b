/*
 * Holds one table row: where a module property's value comes from (data stream, variable or a
 * literal), the value itself, the module property name, an optional target variable with a remove
 * flag, and whether the row is a WSP property. The no-argument constructor and clear set the same
 * defaults, and setFrom copies every field so that a row can be updated in place.
 */
package com.velnonex.ibis.configuration.workflowtool.properties;

import java.io.Serializable;

public class PropertiesTableRow implements Cloneable, Serializable {

	private boolean readFromDataStream;
	private boolean readFromVariable;
	private String value;
	private String modulePropertyName;
	private boolean assignToVariable;
	private String variableName;
	private boolean remove;
	private boolean wspProperty;

	public PropertiesTableRow() {
		clear();
	}
	
	/**
	 * Resets to an empty WSP row with blank strings rather than nulls; because wspProperty is
	 * true, a fresh row counts as a WSP property.
	 */
	public void clear() 
	{
		readFromDataStream = false;
		readFromVariable = false;
		value = "";
		modulePropertyName = "";
		assignToVariable = false;
		variableName = "";
		remove = false;
		wspProperty = true;
	}
	
	/**
	 * Copies all eight fields from newRowData, which must not be null.
	 */
	public void setFrom(PropertiesTableRow newRowData) 
	{
		readFromDataStream = newRowData.readFromDataStream;
		readFromVariable = newRowData.readFromVariable;
		value = newRowData.value;
		modulePropertyName = newRowData.modulePropertyName;
		assignToVariable = newRowData.assignToVariable;
		variableName = newRowData.variableName;
		remove = newRowData.remove;
		wspProperty = newRowData.wspProperty;
	}

	public boolean isReadFromDataStream() {
		return readFromDataStream;
	}

	public void setReadFromDataStream(boolean readFromDataStream) {
		this.readFromDataStream = readFromDataStream;
	}

	public boolean isReadFromVariable() {
		return readFromVariable;
	}

	public void setReadFromVariable(boolean readFromVariable) {
		this.readFromVariable = readFromVariable;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getModulePropertyName() {
		return modulePropertyName;
	}

	public void setModulePropertyName(String modulePropertyName) {
		this.modulePropertyName = modulePropertyName;
	}

	public boolean isAssignToVariable() {
		return assignToVariable;
	}

	public void setAssignToVariable(boolean assignToVariable) {
		this.assignToVariable = assignToVariable;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
	
	public boolean isWspProperty() {
		return wspProperty;
	}

	public void setWspProperty(boolean wspProperty) {
		this.wspProperty = wspProperty;
	}

	/**
	 * Makes a shallow copy through Object.clone; every field is a primitive or an immutable
	 * String, so the copy shares no mutable state.
	 */
	public Object clone() {
		try {
			PropertiesTableRow clone = (PropertiesTableRow) super.clone();
			return clone;
		}

		catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

}
