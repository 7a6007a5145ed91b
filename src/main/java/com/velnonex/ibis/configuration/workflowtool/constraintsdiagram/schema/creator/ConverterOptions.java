package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * Container for the various configuration options
 * 
 */
public class ConverterOptions {
	
	/** default options if a workflow contains existing schema documents for mapping */
	public static final ConverterOptions XSD_MODE_OPTIONS;
	
	/** default options if a workflow doesn't contain any existing schema documents for mapping */
	public static final ConverterOptions DEFAULT_OPTIONS;
	
	static {
		
		//create the default options
		XSD_MODE_OPTIONS = new ConverterOptions();
		
		// XSD_MODE_OPTIONS keeps every field at its initial value (false, false, false,
		// "unqualified"). DEFAULT_OPTIONS differs only in the four settings below.
		DEFAULT_OPTIONS = new ConverterOptions();
		DEFAULT_OPTIONS.setCreateElementsForComplexTypes(true);
		DEFAULT_OPTIONS.setMapCompositionTargetsToTopLevelObjects(true);
		DEFAULT_OPTIONS.setSortUMLClassAttributes(true);
		DEFAULT_OPTIONS.setAttributeFormDefault("qualified");
	}
		
	/**
	 * a helper method to decide if we shall use XSD Mode options or not.
	 * we are in XSD Mode if the workflow in question has a XSD mapping.
	 * 
	 * thus, if a workflow has XSD Mappings when saving, 
	 * we use XsdMode options, otherwise the default options!
	 * 
	 * @param workflow the workflow to check for XSD mappings
	 * @return the options to use for the workflow
	 */
	public static ConverterOptions getDefaultForWorkflow(I_Workflow workflow) {
		// Both returned objects are shared static instances. Their setters are private, so callers
		// cannot change them.
		if(ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow)) {
			return XSD_MODE_OPTIONS;
		} else {
			return DEFAULT_OPTIONS;
		}
	}
	
	private boolean createElementsForComplexTypes;
	private boolean mapCompositionTargetsToTopLevelObjects;
	/**
	 * "unqualified" is the value XSD_MODE_OPTIONS keeps. Only DEFAULT_OPTIONS switches it to
	 * "qualified".
	 */
	private String attributeFormDefault = "unqualified";

	private boolean sortUMLClassAttributes;
	
	public boolean isCreateElementsForComplexTypes() {
		return createElementsForComplexTypes;
	}

	public boolean isMapCompositionTargetsToTopLevelObjects() {
		return mapCompositionTargetsToTopLevelObjects;
	}

	public String getAttributeFormDefault() {
		return attributeFormDefault;
	}
	
	public boolean isSortUMLClassAttributes() {
		return sortUMLClassAttributes;
	}
	
	/**
	 * The setters are private, so values are assigned only in the static initializer above. This
	 * keeps the shared instances fixed once the class is loaded.
	 */
	private void setCreateElementsForComplexTypes(
			boolean createElementsForComplexTypes) {
		this.createElementsForComplexTypes = createElementsForComplexTypes;
	}

	private void setMapCompositionTargetsToTopLevelObjects(
			boolean mapCompositionTargetsToTopLevelObjects) {
		this.mapCompositionTargetsToTopLevelObjects = mapCompositionTargetsToTopLevelObjects;
	}

	private void setSortUMLClassAttributes(boolean sortUMLClassAttributes) {
		this.sortUMLClassAttributes = sortUMLClassAttributes;
	}

	private void setAttributeFormDefault(String attributeFormDefault) {
		this.attributeFormDefault = attributeFormDefault;
	}	
}
