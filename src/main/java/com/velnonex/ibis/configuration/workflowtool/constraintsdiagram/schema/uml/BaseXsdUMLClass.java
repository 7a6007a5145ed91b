/*
 * Base for diagram UML classes backed by an XSD bit. Attributes are built lazily on the first
 * getAttributes call: facets of a simple type restriction, plus the attributes of a complex type's
 * derivation and the elements of its composition. updateFromXsdBit drops the cached list and
 * reapplies stereotypes and name, so schema changes show up only after it is called. Operations
 * are always empty and both setValuesFrom overloads do nothing. Subclasses supply the bit, its
 * complex or simple type, the stereotypes and the not-found check.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdAll;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdChoice;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDerivation;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdFacet;
import com.velnonex.ibis.configuration.utils.xsd.XsdRestriction;
import com.velnonex.ibis.configuration.utils.xsd.XsdSequence;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLOperation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseXsdUMLClass extends UMLClass implements I_XsdUMLElement {
	
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(BaseXsdUMLClass.class);
	
	private boolean isExternal;

	public BaseXsdUMLClass(String name) {
		setName(name);
	}
	
	/**
	 * Stereotypes are rebuilt because subclasses add "external" depending on this flag.
	 */
	public void setExternal(boolean isExternal) {
		this.isExternal = isExternal;
		initStereoTypes();
	}
	
	public boolean isExternal() {
		return isExternal;
	}

	protected final void updateNameFromXsdBit() {
		super.setName(getNameFromXsdBit());
	}
	
	protected abstract String getNameFromXsdBit();

	@Override
	public void setValuesFrom(DrawElementValue drawElementValue) {
		//do nothing
	}

	@Override
	public void setValuesFrom(I_WorkflowModule workflowModule) {
		//do nothing		
	}

	@Override
	public boolean containsOperations() {
		return false;
	}

	@Override
	public List<UMLOperation> getOperations() {
		return Collections.emptyList();
	}

	public abstract XsdBit getXsdBit();

	public abstract XsdComplexType getSelfOrInlineXsdComplexType();

	public abstract XsdSimpleType getSelfOrInlineXsdSimpleType();
	
	public abstract boolean isElementTypeOrBaseTypeNotFound();

	@Override
	public boolean containsAttributes() {
		return !getAttributes().isEmpty();
	}

	@Override
	public List<UMLAttribute> getAttributes() {
		// A null list means "not built yet"; updateFromXsdBit sets it to null to force a rebuild.
		if (attributes == null) {
			initUMLClassAttributes();
		}
		return attributes;
	}
	
	public void updateFromXsdBit() {
		this.attributes = null;
		initStereoTypes();
		updateNameFromXsdBit();
	}
	
	protected abstract void initStereoTypes();

	/**
	 * Simple type facets are added first into the cleared list. When a complex type is found, the
	 * next step starts a fresh list, so the result then holds only complex type entries.
	 */
	private void initUMLClassAttributes() {
		if (attributes == null) {
			attributes = new ArrayList<UMLAttribute>();
		}
		attributes.clear();
		initSimpleTypeUMLClassAttributes();
		initComplexTypeUMLClassAttributes();
	}
	
	private void initComplexTypeUMLClassAttributes() {
		// Nothing is added when the type or base type cannot be resolved.
		if (isElementTypeOrBaseTypeNotFound()) {
			return;
		}
		XsdComplexType xsdComplexType = getSelfOrInlineXsdComplexType();
		if (xsdComplexType == null) {
			return;
		}
		attributes = new ArrayList<UMLAttribute>();
		// Derivation children named "attribute" are cast to XsdAttribute and shown with an "@"
		// prefix.
		if (xsdComplexType.getDerivation() != null) {
			List<XsdBit> attributeNodes = xsdComplexType.getDerivation().getChildren("attribute");
			for (XsdBit attributeNode : attributeNodes) {
				attributes.add(new XsdAttributeUMLAttribute((XsdAttribute)attributeNode));
			}
		}
		if (xsdComplexType.getComposition() != null) { 
			addAttributesForXsdComposition(xsdComplexType.getComposition(), attributes);
		}
	}
	
	private void initSimpleTypeUMLClassAttributes() {
		if (isElementTypeOrBaseTypeNotFound()) {
			return;
		}
		XsdSimpleType xsdSimpleType = getSelfOrInlineXsdSimpleType();
		if (xsdSimpleType == null) {
			return;
		}
		// Only restriction derivations yield facet attributes; other derivations add nothing.
		if (xsdSimpleType.getDerivation() != null ) {
			XsdDerivation xsdDerivation = xsdSimpleType.getDerivation();
			if (xsdDerivation instanceof XsdRestriction xsdRestriction) {
				for (XsdFacet xsdFacet : xsdRestriction.getAll()) {
					attributes.add(new XsdFacetUMLAttribute(xsdFacet));
				}
			}
		}
	}
	
	/**
	 * Flattens exactly one level: direct element children, plus element children of a nested
	 * choice, all or sequence. Example: sequence(a, choice(b, sequence(c))) yields a and b; c is
	 * skipped because it sits two levels deep.
	 */
	private static void addAttributesForXsdComposition(XsdComposition composition, List<UMLAttribute> listToAddTo) {
		for (XsdBit xsdBit : composition.getChildren()) {
			if (xsdBit instanceof XsdElement) {
				listToAddTo.add(new XsdElementUMLAttribute((XsdElement) xsdBit));
			} else if (xsdBit instanceof XsdChoice) {
				for (XsdBit choiceBit : ((XsdChoice)xsdBit).getChildren()) {
					if(choiceBit instanceof XsdElement) {
						listToAddTo.add(new XsdElementUMLAttribute((XsdElement) choiceBit));
					}
				}
			} else if (xsdBit instanceof XsdAll) {
				for (XsdBit allBit : ((XsdAll)xsdBit).getChildren()) {
					if(allBit instanceof XsdElement) {
						listToAddTo.add(new XsdElementUMLAttribute((XsdElement) allBit));
					}
				}
			} else if (xsdBit instanceof XsdSequence) {
				for (XsdBit sequenceBit : ((XsdSequence)xsdBit).getChildren()) {
					if(sequenceBit instanceof XsdElement) {
						listToAddTo.add(new XsdElementUMLAttribute((XsdElement) sequenceBit));
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		// Includes the class name, the hash code and the backing bit, so instances of the same
		// type can be told apart in logs.
		return this.getClass().getSimpleName() + "@" + hashCode() + "(xsdBit: '" + getXsdBit() + "')";
	}
}
