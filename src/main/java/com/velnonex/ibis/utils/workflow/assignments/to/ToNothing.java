/*
 * Marks an assignment whose result is discarded. It reads and writes no variables, has no search
 * text, and serializes to a to element that carries only isNothing set to true, which the nested
 * factory recognizes.
 */
package com.velnonex.ibis.utils.workflow.assignments.to;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class ToNothing implements I_SingleAssignment.To {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The writers and both factory checks share this constant, so serialization and recognition
	 * use the same attribute name.
	 */
	private static final String ATTRIB_NAME_IS_NOTHING = "isNothing";

	@Override
	public Type getType() {
		return Type.NOTHING;
	}
	
	@Override
	public Set<String> getReadVariableNames() {
		// Returns null rather than an empty set, so callers must handle null.
		return null;
	}

    @Override
    public String getWrittenVariableName() {
        return null;
    }

	/**
	 * No XPath is held, so there is nothing to rename.
	 */
	@Override
	public void renameVariable(String variableName, String newVariableName) {
	}

	@Override
	public Element asELDom4JElement() {
		return this.asDom4JElement();
	}
	
	@Override
	public Element asDom4JElement() {
		Element toElement = DocumentHelper.createElement("to");
		toElement.addAttribute(ToNothing.ATTRIB_NAME_IS_NOTHING, "true");
		return toElement;
	}
	
	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
        org.w3c.dom.Element toElement = document.createElement("to");
        toElement.setAttribute(ToNothing.ATTRIB_NAME_IS_NOTHING, "true");
        return toElement;
	}
	
    @Override
    public String getStringForSearch() {
    	return "";
    }
    
	@Override
	public String toString(){
		return "(" + this.getType() + ") ";
	}
	
	public static class ToNothingFactory implements I_ToFactory<ToNothing> {

		@Override
		public boolean isSerializationElement(Element toElement) {
			// Any capitalization of true is accepted, and a missing attribute yields false.
			return toElement.attributeValue(ToNothing.ATTRIB_NAME_IS_NOTHING) != null && toElement.attributeValue(ToNothing.ATTRIB_NAME_IS_NOTHING).equalsIgnoreCase("true");
		}

		@Override
		public ToNothing newInstance(Element toElement) {
			// The instance holds no state, so the rest of the element is ignored.
			return new ToNothing();
		}
		
        @Override
        public boolean isSerializationElement(org.w3c.dom.Element toElement) {
            return toElement.getAttribute(ATTRIB_NAME_IS_NOTHING).equalsIgnoreCase("true");
        }

        @Override
        public ToNothing newInstance(org.w3c.dom.Element toElement) {
            return new ToNothing();
        }
		
	}

}
