/*
 * Models a unit test's start point: the from/to module pair inherited from UnitTestPoint, plus an
 * optional start file and an optional set of variables held in an IBISPropertyHandler. An instance
 * is built empty, from two module ids, or by parsing a "startpoint" dom4j element. asXML writes
 * the same element shape back. copy builds a fresh instance from the module ids, a start file
 * rebuilt from its UUID, and a property handler constructed from the current one.
 */
package com.velnonex.ibis.server.unittest.model;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UnitTestStartPoint extends UnitTestPoint 
{

	private static final String ELEMENT_NAME_STARTPOINT = "startpoint";

	private static final String ELEMENT_NAME_STARTFILE = "startfile";

	private static final String ELEMENT_NAME_VARIABLES = "variables";
	
	private UnitTestStartFile startFile = null;
	
	private IBISPropertyHandler variables = null;

	public UnitTestStartPoint() {
		super();
	}

	public UnitTestStartPoint(Element startPointElement) {
		this();
		parse(startPointElement);
	}

	public UnitTestStartPoint(String fromModuleId, String toModuleId) {
		this();
		setFromModuleId(fromModuleId);
		setToModuleId(toModuleId);
	}
	
	/**
	 * Counts as configured when a start file or variables are present; module ids alone are not
	 * enough.
	 */
	public boolean isConfigured(){
		return hasStartFile() || hasVariables();
	}
	
	public boolean hasStartFile(){
		return startFile != null;
	}
	
	public UnitTestStartFile getStartFile(){
		return startFile;
	}
	
	public void setStartFile(UnitTestStartFile startFile){
		this.startFile = startFile;
	}
	
	/**
	 * Used by parse; a null element leaves any existing start file in place rather than clearing
	 * it.
	 */
	private void setStartFile(Element startFileElement)
	{
		if (startFileElement != null){
			this.startFile = new UnitTestStartFile(startFileElement);
		}
	}
	
	
	public boolean hasVariables(){
		return variables != null;
	}
	
	public IBISPropertyHandler getVariables(){
		return variables;
	}
	
	public void setVariables(IBISPropertyHandler variables){
		this.variables = variables;
	}
	
	/**
	 * Expects the "variables" element to wrap a "Properties" child, and hands that child to
	 * IBISPropertyHandler; a null element leaves the variables unchanged.
	 */
	public void setVariables(Element variablesElement){
		if (variablesElement != null){
			variables = new IBISPropertyHandler(variablesElement.element("Properties"));
		}
	}

	private void parse(Element startPointElement) 
	{
		if (startPointElement == null)
			return;
		// An element with any other name is ignored, so the point keeps no module ids, no file and
		// no variables.
		if (!startPointElement.getName().equals(ELEMENT_NAME_STARTPOINT))
			return;
		
		// Missing module id attributes become empty strings, not null.
		setFromModuleId(startPointElement.attributeValue("fromModuleId", ""));
		setToModuleId(startPointElement.attributeValue("toModuleId", ""));
		setStartFile(startPointElement.element(ELEMENT_NAME_STARTFILE));
		setVariables(startPointElement.element(ELEMENT_NAME_VARIABLES));
	}
	
	public Element asXML(boolean fileContent){
		Element root = DocumentHelper.createElement(ELEMENT_NAME_STARTPOINT);
		root.addAttribute("fromModuleId", getFromModuleId());
		root.addAttribute("toModuleId", getToModuleId());
		
		if(hasStartFile()){
			// The fileContent flag is handed on to the start file, which decides what it writes.
			root.add(getStartFile().asXML(fileContent));
		}
		if (hasVariables()){
			Element variablesElement = root.addElement(ELEMENT_NAME_VARIABLES);
			// Nests the property document's root under "variables", the shape
			// setVariables(Element) reads back.
			variablesElement.add(variables.getDocument().getRootElement());
		}
		
		return root;
	}
	
	public UnitTestStartPoint copy(){
		UnitTestStartPoint startPointCopy = new UnitTestStartPoint(getFromModuleId(),getToModuleId());
		
		if(hasStartFile()){
			// The copy's start file is built only from the original's UUID, not from its other
			// fields.
			UnitTestStartFile startFileCopy = new UnitTestStartFile(getStartFile().getUUID());
			startPointCopy.setStartFile(startFileCopy);
		}
		if (hasVariables()){
			startPointCopy.setVariables(new IBISPropertyHandler(getVariables()));
		}
		
		return startPointCopy;
	}
	
}
