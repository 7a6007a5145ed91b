/*
 * Makes the output data stream the destination of an assignment. It holds no state, reads and
 * writes no variables, and serializes to a to element with useOutputDataStream set to true.
 */
package com.velnonex.ibis.utils.workflow.assignments.to;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class ToOutputDataStream implements I_SingleAssignment.To {

	private static final long serialVersionUID = 1L;
	
	@Override
	public Type getType() {
		return Type.OUTPUT_DATASTREAM;
	}

	@Override
	public Set<String> getReadVariableNames() {
		// Returns null rather than an empty set, as the other stateless targets do.
		return null;
	}

    @Override
    public String getWrittenVariableName() {
        return null;
    }

	/**
	 * There is nothing to rename, since no XPath is held.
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
		toElement.addAttribute("useOutputDataStream", "true");
		return toElement;
	}
	
	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {
        org.w3c.dom.Element toElement = document.createElement("to");
        toElement.setAttribute("useOutputDataStream", "true");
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
	
	public static class ToOutputDataStreamFactory implements I_ToFactory<ToOutputDataStream> {

		@Override
		public boolean isSerializationElement(Element toElement) {
			// The null check avoids calling equalsIgnoreCase on a missing attribute; any
			// capitalization of true matches.
			return toElement.attributeValue("useOutputDataStream") != null && toElement.attributeValue("useOutputDataStream").equalsIgnoreCase("true");
		}

		@Override
		public ToOutputDataStream newInstance(Element toElement) {
			// The instance is stateless, so nothing is read from the element.
			return new ToOutputDataStream();
		}
		
        @Override
        public boolean isSerializationElement(org.w3c.dom.Element toElement) {
            // getAttribute returns an empty string for a missing attribute, so no null check is
            // needed here.
            return toElement.getAttribute("useOutputDataStream").equalsIgnoreCase("true");
        }

        @Override
        public ToOutputDataStream newInstance(org.w3c.dom.Element toElement) {
            return new ToOutputDataStream();
        }
		
	}

}
