package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;

public class WorkflowSelectProperty extends DefaultStringProperty {

	private static final long serialVersionUID = 1L;

	public WorkflowSelectProperty() {
		super();
		setType(WorkflowSelectProperty.class);
		setCategory("WorkflowSelect");
	}

	public WorkflowSelectProperty(String propertyName) {
		this();
		setName(propertyName);
	}

	public WorkflowSelectProperty(String propertyName, String propertyValue) {
		this(propertyName);
		if (propertyValue != null) {
			setValue(propertyValue);
		}
	}

	public WorkflowSelectProperty(String propertyName, String propertyValue,
			String displayName) {
		this(propertyName, propertyValue);
		setDisplayName(displayName);
	}

	public WorkflowSelectProperty(String propertyName, String propertyValue,
			String displayName, String description) {
		this(propertyName, propertyValue, displayName);
		setShortDescription(description);
	}

	/**
	 * Sets the selected workflow and module, with workflowName, moduleName, and moduleId separated.
	 * Also see {@link #setWorkflowNameAndModuleNameWithId(String, String)}
	 * 
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 */
	public void setWorkflowNameAndModuleNameAndId(String workflowName,
			String moduleName, String moduleId) {
		// For example, ("Main", "Split", "7") is stored as "Main@@@Split(7)".
		setWorkflowNameAndModuleNameWithId(workflowName, moduleName + "("
				+ moduleId + ")");
	}

	/**
	 * Sets the selected workflow and module, with module name and id already combined.
	 * Also see {@link #setWorkflowNameAndModuleNameAndId(String, String, String)}
	 * 
	 * @param workflowName
	 * @param moduleNameWithId
	 */
	public void setWorkflowNameAndModuleNameWithId(String workflowName,
			String moduleNameWithId) {
		setValue(workflowName + "@@@" + moduleNameWithId);
	}

	/**
	 * @return the selected workflow name, or null if nothing set
	 */
	public String getWorkflowName() {
		String valueString = getStringValue();
		if (StringUtil.isSet(valueString)) {
			// The value is split at the first "@@@". A value without the separator gives null from
			// both getters.
			int idx = valueString.indexOf("@@@");
			if (idx != -1) {
				return valueString.substring(0, idx);
			}
		}
		return null;
	}

	/**
	 * @return the selected module, its name and id, or null if nothing set
	 */
	public String getModuleNameAndId() {
		String valueString = getStringValue();
		if (StringUtil.isSet(valueString)) {
			int idx = valueString.indexOf("@@@");
			if (idx != -1) {
				// Adding 3 skips the "@@@" separator.
				return valueString.substring( idx + 3 );
			}
		}
		return null;
	}

	
	/**
	 * @return true if this property is set to some value
	 */
	public boolean isSet() {
		return StringUtil.isSet(getStringValue());
	}
}
