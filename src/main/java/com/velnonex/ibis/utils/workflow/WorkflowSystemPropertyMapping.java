/*
 * Holds one mapping between a workflow value and a system property, tagged with a one-letter type.
 * One constructor builds a typed value mapping, the other a namespace mapping of type "N" with a
 * prefix map. Setting a type outside "P", "D", "M" and "N" throws, and an empty system property
 * name is stored as null.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.util.Map;

/**
 * default implementation of I_WorkflowSystemPropertyMapping
 *
 */
public class WorkflowSystemPropertyMapping implements I_WorkflowSystemPropertyMapping, Serializable {

	private String _type;
	private String _value;
	private String _comment;
	private String _systemPropName;
	private boolean removeVariable;
	private Map<String, String> _namespaces;
	
	public WorkflowSystemPropertyMapping(String type, String value, String systemPropName)
			throws VelnonexException {
		
		this.setType(type);
		this.setValue(value);
		this.setSystemPropertyName(systemPropName);
	}
	
	/**
	 * Only the type and namespaces are set, so value and system property name stay null and
	 * isSystemPropertySet returns false.
	 */
	public WorkflowSystemPropertyMapping(Map<String, String> namespaces) throws VelnonexException {
		this.setType("N");
		this.setNamespaces(namespaces);
	}

	public String getType() {
		return _type;
	}
	
	public String getValue() {
		return _value;
	}
	
	public String getComment() {
		return _comment;
	}
	
	public String getSystemPropertyName() {
		return _systemPropName;
	}

	public Map<String, String> getNamespaces() {
		return _namespaces;
	}

	public boolean isSystemPropertySet() {
		return _systemPropName!=null;
	}

	public boolean isRemoveVariable() {
		return this.removeVariable;
	}

	/**
	 * Null clears the type; any other string outside the four letters throws and leaves the
	 * previous type unchanged.
	 */
	public void setType(String type) throws VelnonexException {
		if(type == null) {
			this._type = null;
			return;
		}
		if (type.equals("P") || type.equals("D") || type.equals("M") || type.equals("N")) {
			_type = type;
		}
		else {
			throw new VelnonexException("Invalid workflow system property mapping type");
		}
	}

	public void setValue(String value) throws VelnonexException{
		_value = value;
	}
	
	public void setComment(String comment) throws VelnonexException{
		_comment = comment;
	}
		
	/**
	 * Stores an empty name as null, so isSystemPropertySet treats "" the same as no name.
	 */
	public void setSystemPropertyName(String name) {
		if(name == null || "".equals(name)){
			_systemPropName = null;
		}else{
			_systemPropName = name;
		}	
	}
	
	public void setNamespaces(Map<String, String> namespaces) {
		_namespaces = namespaces;
	}

	public void setRemoveVariable(final boolean remove) {
		this.removeVariable = remove;
	}
}
