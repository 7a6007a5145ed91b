/*
 * Turns a composition association in the constraints diagram into an aggregation. The element at
 * the target end is copied as a top-level schema element, the original is replaced in its parent
 * composition by a reference to that copy, and the connection line is retyped.
 * canConvertCompositionToAggregation is the check to call first. convertCompositionToAggregation
 * makes the change and returns one undoable edit; it records the new top-level element name and
 * wraps a second edit for the line's draw values. Finally the target UML class is pointed at the
 * new top-level element.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions.UndoableConstraintsModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdEditUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableUpdateXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

public class XsdBitRelationshipUtil {
	
	/**
	 * True only when XsdEditUtil accepts a top-level copy of the target's element. The target's
	 * XsdBit is cast to XsdElement, so a target backed by another kind of bit throws
	 * ClassCastException.
	 */
	public static boolean canConvertCompositionToAggregation(AssociationConnectionLine connectionLine) {
		XsdElement innerXsdElement = (XsdElement)XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getTarget()).getXsdBit();
		if (XsdEditUtil.canAddXsdElementCopyAsTopLevelElement(innerXsdElement)) {
			return true;
		}
		return false;
	}

	public static UndoableXsdBitEdit convertCompositionToAggregation(ConstraintsDiagramDrawSurface drawSurface, AssociationConnectionLine connectionLine) {
		// The update edit is built from the source end's draw element value before anything in the
		// schema changes.
		UndoableUpdateXsdBitEdit undoableXsdBitEdit = new UndoableUpdateXsdBitEdit(drawSurface, (ConstraintsDiagramDrawElementValue)connectionLine.getSource().getDrawElementValue());
		XsdElement innerXsdElement = (XsdElement)XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getTarget()).getXsdBit();
		// The copy must exist before the replacement, because the new element reference points at
		// it.
		XsdElementTopLevel newTopLevelXsdElement = XsdEditUtil.addXsdElementCopyAsTopLevelElement(innerXsdElement);
		replaceInnerElementWithElementRef(innerXsdElement, newTopLevelXsdElement);
		undoableXsdBitEdit.addElementConvertedToTopLevel(newTopLevelXsdElement.getName());
		// The connection line change is recorded as its own edit and nested inside the schema
		// edit, so both are undone together.
		UndoableEdit undoableConnectionLineEdit = convertCompositionToAggregationConnectionLine(drawSurface, connectionLine);
		undoableXsdBitEdit.setUndoableDrawModelUpdatesEdit(undoableConnectionLineEdit);
		// The target UML class is fetched again and repointed at the top-level copy, so it stops
		// wrapping the element that was just removed from the composition.
		XsdElementUMLClass xsdElementUMLClass =  (XsdElementUMLClass)XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getTarget());
		xsdElementUMLClass.setXsdElement(newTopLevelXsdElement);
		return undoableXsdBitEdit;
	}
	
	/**
	 * Rebuilds the parent composition's children in their original order, swapping in an element
	 * reference for the matching child. A child matches when it is not a reference, its type has
	 * no name, and its name equals the inner element's name. The parent is cast to XsdComposition.
	 */
	private static void replaceInnerElementWithElementRef(XsdElement innerXsdElement, XsdElementTopLevel topLevelXsdElementToReference) {
		XsdComposition xsdComposition = (XsdComposition)innerXsdElement.getParent();
		List<XsdBit> newChildren = new ArrayList<XsdBit>();
		// The loop iterates over a snapshot because it removes children from the composition as it
		// goes.
		List<XsdBit> existingChildren = new ArrayList<XsdBit>(xsdComposition.getChildren());
		for (XsdBit child : existingChildren) {
			XsdBit newChild = child;
			if (child instanceof XsdElement childElement) {
				if (!childElement.isReference() && StringUtil.isNotSet(childElement.getType().getName())) {
					if (innerXsdElement.getName().equals(childElement.getName())) {
						newChild = XsdHelper.createElementReference(xsdComposition, topLevelXsdElementToReference);
						// minOccurs and maxOccurs are copied only when they are written explicitly
						// in the XML, so implicit defaults stay implicit on the reference.
						if (innerXsdElement.getXmlDefinition().attribute("minOccurs") != null) {
							((XsdElementReference)newChild).setMinOccurs(innerXsdElement.getMinOccurs());
						}
						if (innerXsdElement.getXmlDefinition().attribute("maxOccurs") != null) {
							((XsdElementReference)newChild).setMaxOccurs(innerXsdElement.getMaxOccurs());
						}
					}
				}
			}
			newChildren.add(newChild);
			xsdComposition.removeChild(child);
		}
		// Every child is re-added only after all removals, which keeps the order with the
		// reference in the replaced element's slot.
		for (XsdBit newChild : newChildren) {
			xsdComposition.addChild(newChild);
		}
	}

	/**
	 * Captures the line's draw values before and after the association type becomes "aggregation",
	 * so the returned edit can restore either state.
	 */
	private static UndoableEdit convertCompositionToAggregationConnectionLine(ConstraintsDiagramDrawSurface drawSurface, AssociationConnectionLine connectionLine) {
		UndoableConstraintsModuleSettingsEdit undoableEdit = new UndoableConstraintsModuleSettingsEdit(drawSurface);
		undoableEdit.keepOldDrawElementValues(new DrawElement[]{connectionLine});
		UMLAssociation association = (UMLAssociation)((ConstraintsDiagramDrawElementValue)connectionLine.getDrawElementValue()).getUMLElement();
		association.setType("aggregation");
		association.setValuesTo(connectionLine.getDrawElementValue());
		undoableEdit.keepNewDrawElementValues(new DrawElement[]{connectionLine});
		return undoableEdit;
	}
}
