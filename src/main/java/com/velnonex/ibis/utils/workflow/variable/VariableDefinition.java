/*
 * Defines what a workflow variable definition exposes: name, comment, global and fixed flags,
 * type, a bag of attributes keyed by class, dom4j and W3C element forms, and a copy.
 * CASE_INSENSITIVE_ORDER sorts definitions by name ignoring case.
 */
package com.velnonex.ibis.utils.workflow.variable;

import com.velnonex.ibis.utils.workflow.variable.type.VariableType;

import java.io.Serializable;
import java.util.Comparator;

import org.dom4j.Element;
import org.w3c.dom.Document;

public interface VariableDefinition extends Serializable {

	
	/**
	 * As an interface field it is implicitly public, static and final, so a single comparator is
	 * shared.
	 */
	public static Comparator<VariableDefinition> CASE_INSENSITIVE_ORDER = new VariableDefinitionComparator();
	
	public String getName();
	
	public void setName(String name);

	public String getComment();
	
	public void setComment(String comment);
	
	public boolean isGlobalVariable();
	
	public void setGlobalVariable(boolean isglobalVariable);
	
	public boolean isFixedValue();
	
	public void setFixedValue(boolean isfixedValue);	
	
	public VariableType getVariableType();
	
	public void setVariableType(VariableType type);

	public String getDisplayName();
	
	public boolean hasAttribute(Class<? extends VariableDefinitionAttribute> key);
	
	/**
	 * The key class also fixes the return type, so callers get a typed attribute without casting.
	 */
	public <T extends VariableDefinitionAttribute> T getAttribute(Class<T> key);
	
	public void setAttribute(VariableDefinitionAttribute attribute);
	
	public void removeAttribute(Class<? extends VariableDefinitionAttribute> key);
	
	public Element asDom4JElement();
	
	public org.w3c.dom.Element asW3cDomElement(Document doc);
	
	public VariableDefinition copy();
	
	/**
	 * Serializable so that sorted collections built with it can be serialized along with their
	 * definitions.
	 */
	public class VariableDefinitionComparator implements Comparator<VariableDefinition>, Serializable {

	    private static final long serialVersionUID = 1L;

	    @Override
	    public int compare(VariableDefinition o1, VariableDefinition o2) {
	        // Orders "alpha" before "Beta"; a null name on either side throws
	        // NullPointerException.
	        return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
	    }
	}	
}
