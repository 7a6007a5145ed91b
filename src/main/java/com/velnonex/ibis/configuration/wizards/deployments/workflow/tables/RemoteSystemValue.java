/*
 * Holds one remote system's value for a deployment table cell, together with a new flag and a
 * modified flag that callers set.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

/**
 * The value of one property on one remote system in a deployment table cell. It is new when the
 * remote system has no value yet and the local one was taken over; it is modified once edited.
 */
public class RemoteSystemValue {
	private String value;
	/**
	 * Both flags start false, and nothing in this class changes them, so callers must mark new and
	 * modified values themselves.
	 */
	private boolean isNew;
	private boolean valueModified;

	public RemoteSystemValue(String value) {
		this.value = value;
	}

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public boolean getIsNew() { return isNew; }
	public void setIsNew(boolean isNew) { this.isNew = isNew; }
	public boolean isValueModified() { return valueModified; }
	public void setValueModified(boolean valueModified) { this.valueModified = valueModified; }

	/** The text shown, edited and filtered is the value itself. */
	@Override
	public String toString() {
		// Returns null when the value is null.
		return value;
	}
}
