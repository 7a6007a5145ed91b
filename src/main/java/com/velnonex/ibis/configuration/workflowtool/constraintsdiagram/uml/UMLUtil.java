package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;

/**
 * Static util class having methods for UML stuff.
 * 
 */
public class UMLUtil {

	/**
	 * Returns "" when the property is missing or not a StringProperty.
	 */
	public static String getStringPropertyValue(IBISProperty property) {
		return (property != null && (property instanceof StringProperty)) ? property.getStringValue()
				: "";
	}

	/**
	 * A null list counts as not containing the property.
	 */
	public static boolean existsProperty(ListProperty property, String propertyName) {
		return ((property != null) && property.containsProperty(propertyName));
	}

	/**
	 * @param umlClass UMLClass to check for stereoTypeName.
	 * @param stereoTypeName Name of the stereotype to look for.
	 * @return True if umlClass contains a stereotype with the name given by
	 *         stereoTypeName.
	 */
	public static boolean containsStereoType(UMLClass umlClass, String stereoTypeName) {
		// Checks containsStereotypes before getStereotypes. umlClass itself must not be null.
		if (!umlClass.containsStereotypes()) {
			return false;
		}
		return containsStereoType(umlClass.getStereotypes(), stereoTypeName);
	}

	/**
	 * @param stereotypes List of UML stereotypes.
	 * @param stereoTypeName Name of StereoType to look for.
	 * @return True if stereotypes contains a stereotype with the name given by
	 *         stereoTypeName.
	 */
	public static boolean containsStereoType(List<UMLStereotype> stereotypes, String stereoTypeName) {
		if (stereotypes != null) {
			for (UMLStereotype umlStereotype : stereotypes) {
				// Comparison ignores case, e.g. "ComplexType" matches STEREOTYPE_COMPLEXTYPE.
				if (umlStereotype.getName().equalsIgnoreCase(stereoTypeName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param drawElement The DrawElement to get the UMLClass.
	 * @return The UMLClass for the drawElement or null, if the drawElement
	 *         isn't a ClassDrawElement.
	 */
	public static UMLClass getUMLClass(DrawElement drawElement) {
		// instanceof is false for null, so a null element returns null.
		if (!(drawElement instanceof ClassDrawElement)) {
			return null;
		}
		// Assumes the element value is a ConstraintsDiagramDrawElementValue holding a UMLClass,
		// otherwise the cast fails.
		return (UMLClass) ((ConstraintsDiagramDrawElementValue) drawElement.getDrawElementValue()).getUMLElement();
	}

	/**
	 * @param connectionLine The ConnectionLine to get the UMLAssociation.
	 * @return The UMLAssociation for the connectionLine or null, if the
	 *         connectionLine isn't a AssociationConnectionLine
	 */
	public static UMLAssociation getUMLAssociation(ConnectionLine connectionLine) {
		if (!isAssociationConnectionLine(connectionLine)) {
			return null;
		}
		return (UMLAssociation) ((ConstraintsDiagramDrawElementValue) connectionLine.getDrawElementValue())
				.getUMLElement();
	}

	/**
	 * Returns the side settings of the association for the given side, or null
	 * if the connectionLine isn't a AssociationConnectionLine or the side
	 * isn't one of its ends.
	 * @param connectionLine ConnectionLine to check if it's an
	 *            AssociationConnectionLine.
	 * @param sideDrawElement Side for which to return the
	 *            <code>SideSettings</code>.
	 * @return <code>SideSettings</code> for a
	 *         <code>ConnectionLine</code>.
	 */
	public static UMLAssociation.SideSettings getAssociationSideSettings(ConnectionLine connectionLine,
			DrawElement sideDrawElement) {
		UMLAssociation uMLAssociation = getUMLAssociation(connectionLine);
		if (uMLAssociation == null) {
			return null;
		}
		// Sides are compared by identity. The target is checked first, so a line whose source and
		// target are the same element gets the end settings.
		if (connectionLine.getTarget() == sideDrawElement) {
			return uMLAssociation.getEndSettings();
		}
		if (connectionLine.getSource() == sideDrawElement) {
			return uMLAssociation.getStartSettings();
		}
		return null;
	}

	public static boolean isGeneralizationConnectionLine(ConnectionLine connectionLine) {
		return (connectionLine instanceof GeneralizationConnectionLine);
	}

	public static boolean isAssociationConnectionLine(ConnectionLine connectionLine) {
		return (connectionLine instanceof AssociationConnectionLine);
	}

	/**
	 * Null or non-association lines count as not a composition.
	 */
	public static boolean isCompositionConnectionLine(ConnectionLine connectionLine) {
		UMLAssociation association = getUMLAssociation(connectionLine);
		if (association == null) {
			return false;
		}
		return association.isTypeComposition();
	}

	/**
	 * connectionLine must not be null. Both ends must be class elements.
	 */
	public static boolean connectionLineIsBetweenClassDrawElements(ConnectionLine connectionLine) {
		return (connectionLine.getSource() instanceof ClassDrawElement)
				&& (connectionLine.getTarget() instanceof ClassDrawElement);
	}

	/**
	 * Returns true if module is the target (end object) of at least
	 * one composition.
	 * @param module Module to look if it was a composition target.
	 * @param domain Domain to search for compositions.
	 * @return <code>True</code> if module is the target (end object)
	 *         of at least one composition.
	 */
	public static boolean moduleIsCompositionTarget(DrawElement module, DrawModel domain) {
		// Scans every connection line of the domain; the first match ends the scan.
		for (ConnectionLine connectionLine : domain.getConnectionLines()) {
			if ((connectionLine.getTarget() == module) && isCompositionConnectionLine(connectionLine)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transfers the UML settings of a UML class draw element from the element
	 * value to the uml class data structure.
	 * @param classDrawElement ClassDrawElement to update.
	 */
	public static void updateUMLClassDrawElementValue(ClassDrawElement classDrawElement) {
		// The copy runs from the element value into the UMLClass, not the reverse.
		ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) classDrawElement
				.getDrawElementValue();
		UMLClass umlClass = ((UMLClass) drawElementValue.getUMLElement());
		umlClass.setValuesTo(drawElementValue);
	}

}
