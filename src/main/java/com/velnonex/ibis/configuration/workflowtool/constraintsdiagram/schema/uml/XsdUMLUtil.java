/*
 * Static helpers that let diagram code work with XSD-backed UML classes. The classify methods look
 * at the concrete Java class first and fall back to stereotypes for any other UMLClass. The ensure
 * methods keep a draw element value bound to a UML class for a given XSD bit: they reuse the
 * existing class and repoint it, or replace it, then copy the class's values back into the draw
 * element value. The reference lookup climbs to the enclosing top-level declaration, collects its
 * references, and removes those pointing at the class itself or at that declaration.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.I_UMLElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * utility class for dealing with XSD related UML classes and draw elements
 */
public class XsdUMLUtil {

	/**
	 * The concrete type decides first, so an XsdElementUMLClass is an element whatever its
	 * stereotypes; other classes rely on the element stereotype, and null gives false.
	 */
	public static boolean umlClassRepresentsXsdElement(UMLClass umlClass) {
		if (umlClass instanceof XsdElementUMLClass) {
			return true;
		}
		if (umlClass instanceof XsdComplexTypeUMLClass || umlClass instanceof XsdSimpleTypeUMLClass) {
			return false;
		}
		return umlClass != null && UMLUtil.containsStereoType(umlClass, "element");
	}

	/**
	 * a class carrying the element stereotype is not treated as a simpleType
	 */
	public static boolean umlClassRepresentsXsdSimpleType(UMLClass umlClass) {
		if (umlClass instanceof XsdSimpleTypeUMLClass) {
			return true;
		}
		if (umlClass instanceof XsdComplexTypeUMLClass || umlClass instanceof XsdElementUMLClass) {
			return false;
		}
		// Only reached for classes that are not one of the three XSD classes, e.g. a plain
		// UMLClass with simpleType and element stereotypes gives false.
		return umlClass != null && UMLUtil.containsStereoType(umlClass, "simpleType")
		&& !UMLUtil.containsStereoType(umlClass, "element");
	}

	public static boolean umlClassRepresentsExternalBit(UMLClass umlClass) {
		// XSD classes answer through isExternal rather than their stereotype list; any other
		// non-null class needs the external stereotype.
		if (umlClass instanceof BaseXsdUMLClass) {
			BaseXsdUMLClass baseClass = (BaseXsdUMLClass) umlClass;
			return baseClass.isExternal();
		}
		return umlClass != null && UMLUtil.containsStereoType(umlClass, "external");
	}

	public static boolean isXsdRelatedDrawElement(DrawElement drawElement) {
		return drawElement instanceof ClassDrawElement || drawElement instanceof AssociationConnectionLine || drawElement instanceof GeneralizationConnectionLine;
	}

	public static void ensureDrawElementValueHasXsdElementUMLClass(ConstraintsDiagramDrawElementValue drawElementValue, XsdElement xsdElement) {
		// Reuses an existing XsdElementUMLClass; identity comparison means the same element
		// instance leaves the value untouched, and setValuesTo runs only when the element changed.
		if (drawElementValue.getUMLElement() != null && drawElementValue.getUMLElement() instanceof XsdElementUMLClass) {
			XsdElementUMLClass xsdElementUMLClass = (XsdElementUMLClass) drawElementValue.getUMLElement();
			if (xsdElementUMLClass.getXsdElement() != xsdElement) {
				//overwrite
				xsdElementUMLClass.setXsdElement(xsdElement);
				xsdElementUMLClass.setValuesTo(drawElementValue);
			}
		}
		else {
			//overwrite
			XsdElementUMLClass xsdElementUMLClass = new XsdElementUMLClass(xsdElement);
			drawElementValue.setUMLElement(xsdElementUMLClass);
			xsdElementUMLClass.setValuesTo(drawElementValue);
		}
	}

	public static void ensureDrawElementValueHasXsdComplexTypeUMLClass(ConstraintsDiagramDrawElementValue drawElementValue, XsdComplexType xsdComplexType) {
		// Same reuse-or-replace rule as for elements, applied to complex types.
		if (drawElementValue.getUMLElement() != null && drawElementValue.getUMLElement() instanceof XsdComplexTypeUMLClass) {
			XsdComplexTypeUMLClass xsdComplexTypeUMLClass = (XsdComplexTypeUMLClass) drawElementValue.getUMLElement();
			if (xsdComplexTypeUMLClass.getXsdComplexType() != xsdComplexType) {
				//overwrite
				xsdComplexTypeUMLClass.setXsdComplexType(xsdComplexType);
				xsdComplexTypeUMLClass.setValuesTo(drawElementValue);
			}
		}
		else {
			//overwrite
			XsdComplexTypeUMLClass xsdComplexTypeUMLClass = new XsdComplexTypeUMLClass(xsdComplexType);
			drawElementValue.setUMLElement(xsdComplexTypeUMLClass);
			xsdComplexTypeUMLClass.setValuesTo(drawElementValue);
		}
	}

	public static void ensureDrawElementValueHasXsdSimpleTypeUMLClass(ConstraintsDiagramDrawElementValue drawElementValue, XsdSimpleType xsdSimpleType) {
		// Same reuse-or-replace rule, applied to simple types.
		if (drawElementValue.getUMLElement() != null && drawElementValue.getUMLElement() instanceof XsdSimpleTypeUMLClass) {
			XsdSimpleTypeUMLClass xsdSimpleTypeUMLClass = (XsdSimpleTypeUMLClass) drawElementValue.getUMLElement();
			if (xsdSimpleTypeUMLClass.getXsdSimpleType() != xsdSimpleType) {
				//overwrite
				xsdSimpleTypeUMLClass.setXsdSimpleType(xsdSimpleType);
				xsdSimpleTypeUMLClass.setValuesTo(drawElementValue);
			}
		}
		else {
			//overwrite
			XsdSimpleTypeUMLClass xsdSimpleTypeUMLClass = new XsdSimpleTypeUMLClass(xsdSimpleType);
			drawElementValue.setUMLElement(xsdSimpleTypeUMLClass);
			xsdSimpleTypeUMLClass.setValuesTo(drawElementValue);
		}
	}

	/**
	 * returns the BaseXsdUMLClass held by the value of this drawElement.
	 * 
	 * @return null if there is no BaseXsdUMLClass in this drawElement
	 */
	public static BaseXsdUMLClass getBaseXsdUMLClass(DrawElement drawElement) {
		if (drawElement.getDrawElementValue() == null) {
			return null;
		}

		// The cast requires the value to be a ConstraintsDiagramDrawElementValue; any other value
		// type throws ClassCastException.
		I_UMLElement classDiagramElement = ((ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue()).getUMLElement();
		if (classDiagramElement instanceof BaseXsdUMLClass) {
			return (BaseXsdUMLClass) classDiagramElement;
		}
		return null;
	}
	
	/**
	 * returns the references of the top level declaration containing the xsdUMLClass, without references pointing to the class itself or to that declaration.
	 */
	public static Collection<XsdReference> getXsdUMLClassXsdReferences(BaseXsdUMLClass xsdUMLClass, XsdDocument xsdDocument) {
		// A set, so a reference reached twice is kept once.
		Set<XsdReference> references = new HashSet<XsdReference>();
		
		//walk up to the top level declaration
		XsdTopLevel topLevel = null;
		XsdBit xsdBit = xsdUMLClass.getXsdBit();
		// Climbs parent links until it reaches an XsdTopLevel; if the chain ends without one,
		// topLevel stays null and nothing is collected.
		while (topLevel == null && xsdBit != null) {
			if (xsdBit instanceof XsdTopLevel) {
				topLevel = (XsdTopLevel) xsdBit;
			} else {
				xsdBit = xsdBit.getParent();
			}
		}
		if (topLevel != null) {
			//get References of complete top level declaration! this might be too much
			references.addAll(topLevel.getReferences());
		}
		//remove own references (of the class)
		removeSelfReferences(references, xsdUMLClass.getXsdBit());
		// When the class's own bit is the top-level declaration, the first removal already handled
		// it, so the second pass is skipped.
		if (topLevel != xsdUMLClass.getXsdBit()) {
			//additionally remove references to main declaration of class if existing (otherwise removed above)
			removeSelfReferences(references, topLevel);
		}
		return references;
	}

	/**
	 * will remove references from collection that are pointing to currentReferencable
	 */
	private static void removeSelfReferences(Collection<XsdReference> references, XsdBit currentReferencable) {
		// Removes through the iterator so the collection can shrink during the loop without a
		// ConcurrentModificationException.
		Iterator<XsdReference> iterator = references.iterator();
		while (iterator.hasNext()) {
			XsdReference xsdReference = iterator.next();
			// Identity comparison, not equals: only entries that are the very same object as
			// currentReferencable are dropped.
			if (xsdReference == currentReferencable) {
				iterator.remove();
			}
		}
	}
}
