package com.velnonex.ibis.configuration.wizards.exports.panels;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;

/**
 * Event for a selection of a module
 * 
 */
public class ModuleSelectionEvent {

	/**
	 * The ID stays empty when the clicked element has no value.
	 */
	private String fModuleID = "";
	private DrawElementValue fSelectedDrawElementValue = null;
	private DrawElement fSelectedDrawElement = null;

	/**
	 * creates a module selection event
	 * 
	 * @param selectedModuleID
	 *            the id of the selected module
	 */
	public ModuleSelectionEvent(String selectedModuleID) {
		super();
		fModuleID = selectedModuleID;
	}

	/**
	 * @return the ID of the selected module
	 */
	public String getModuleID() {
		return fModuleID;
	}

	/**
	 * Returns the name of the selected module element
	 * 
	 * @return name of the selected module element
	 */
	public String getModuleName() {
		// Returns an empty string rather than null when no value was set. Otherwise the name must
		// be non-null, or this call fails.
		if (fSelectedDrawElementValue == null) {
			return "";
		}
		return fSelectedDrawElementValue.getName().getDefaultLanguageText();
	}

	/**
	 * Returns the selected draw element (optional)
	 * 
	 * @return selected draw element or <code>null</code>
	 */
	public DrawElement getSelectedDrawElement() {
		return fSelectedDrawElement;
	}

	/**
	 * Returns the selected draw element value
	 * 
	 * @return selected draw element value
	 */
	public DrawElementValue getSelectedDrawElementValue() {
		return fSelectedDrawElementValue;
	}

	/**
	 * Set the selected draw element
	 * 
	 * @param selectedDrawElement
	 *            the selected draw element
	 */
	public void setSelectedDrawElement(DrawElement selectedDrawElement) {
		fSelectedDrawElement = selectedDrawElement;
	}

	/**
	 * Set the selected draw element value
	 * 
	 * @param selectedDrawElementValue
	 *            the selected draw element value
	 */
	public void setSelectedDrawElementValue(DrawElementValue selectedDrawElementValue) {
		fSelectedDrawElementValue = selectedDrawElementValue;
	}
}
