package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides a list of methods to query the draw elements of
 * a constraints diagram (specific focus on xsd draw model elements).
 */
public class XsdConnectionLineAccessor {

	/**
	 * Exactly one of drawSurface and drawModel is set, depending on the constructor.
	 */
	private final ConstraintsDiagramDrawSurface drawSurface;
	private final DrawModel drawModel;
	
	public XsdConnectionLineAccessor(ConstraintsDiagramDrawSurface drawSurface) {
		this.drawSurface = drawSurface;
		this.drawModel = null;
	}
	
	public XsdConnectionLineAccessor(DrawModel drawModel) {
		this.drawModel = drawModel;
		this.drawSurface = null;
	}
	
	private DrawModel getDrawModel() {
		if (drawModel != null) {
			return drawModel;
		}
		// The surface is asked for its model on every call, so the current model is used.
		return drawSurface.getModel();
	}
	
    /**
     * Returns the association from a xsd element to the inline type "typeName",
     * "*" means that there can be any inline type used.
     * 
     * @see XsdUMLUtil
     */
    public ConnectionLine getAssociationToXsdType(DrawElement xsdElementDrawElement, String typeName) {

    	UMLAssociation umlAssociation = null;
    	DrawElement lineTarget = null;
    	UMLClass umlClass = null;
    	
    	// Returns the first match in connection line order and only looks at lines leaving the
    	// given element; lines without a UML association are skipped.
    	for (ConnectionLine line : getDrawModel().getConnectionLines()) {

    		umlAssociation = UMLUtil.getUMLAssociation(line);
            if (umlAssociation == null) {
                continue;
            }
            if (umlAssociation.isTypeAssociation() == true
                    && (line.getSource() == xsdElementDrawElement)) {
                
            	lineTarget = line.getTarget();

                // The "*" wildcard accepts any target name, but the target must still be a type,
                // not an xsd element.
                if (typeName.equals(lineTarget.getDrawElementValue().getName().getDefaultLanguageText())
                        || "*".equals(typeName)) {
                    
                	umlClass = (UMLClass)((ConstraintsDiagramDrawElementValue)lineTarget.getDrawElementValue()).getUMLElement();
                    if (XsdUMLUtil.umlClassRepresentsXsdElement(umlClass) == false) {
                        return line;
                    }
                }
            }
        }
    	
        return null;
    }
    
    /**
     * Returns the composition from from the given drawelement to the xsd element with the given name (inline type => aggregation won't work).
     */
    public final ConnectionLine getCompositionToXsdElement(DrawElement srcDrawElement, String inlineElementName) {
    	
        String associationName = "";  // don't care
        return getDirectedAssociationToDrawElement(srcDrawElement, associationName, 
                "composition", inlineElementName, true);
    }
    
    /**
     * Returns the composition to the given drawelement (inline type => aggregation won't work).
     */
    public final AssociationConnectionLine getCompositionToXsdElement(DrawElement targetDrawElement) {

        UMLAssociation umlAssociation = null;

    	for (ConnectionLine line : getDrawModel().getConnectionLines()) {
    		
            umlAssociation = UMLUtil.getUMLAssociation(line);
            if (umlAssociation == null) {
                continue;
            }
    		
            // Only the target and the kind are checked; the first composition into the element is
            // returned, whatever its source.
            if (line.getTarget() == targetDrawElement
                    && umlAssociation.getType().equals("composition") == true) {
                
            	// Assumes every composition line is an AssociationConnectionLine.
            	return (AssociationConnectionLine)line;
            }
        }
    	
    	return null;
    }
    
    /**
     * Returns the aggregation from from the given drawelement to the xsd element with the given name (inline type => aggregation won't work).
     */
    public final ConnectionLine getAggregationToXsdElement(DrawElement srcDrawElement, String elementName) {
    	
        String associationName = "";  // don't care
        return getDirectedAssociationToDrawElement(srcDrawElement, associationName, 
                "aggregation", elementName, true);
    }
    
    /**
     * Returns the aggregation from from the given drawelement required to the xsd element with the given type.
     */
    public final ConnectionLine getAggregationToXsdType(DrawElement srcDrawElement, 
            String associationName, String typeName) {
    	
        return getDirectedAssociationToDrawElement(
                srcDrawElement, associationName, "aggregation", typeName, false);
    }

    /**
     * Returns the composition/aggregation from the given drawelement to the xsd type element according to the given
     * type name, association name and association type.
     */
    private ConnectionLine getDirectedAssociationToDrawElement(DrawElement srcDrawElement, 
            String associationName, String associationKind, String targetDrawElementName, 
            boolean targetDrawElementHasElementStereotype) {

        // A line matches only on all four: the given source, the kind ("composition" or
        // "aggregation"), the exact target name, and a target whose xsd element status equals
        // targetDrawElementHasElementStereotype. True asks for an xsd element, false for a type.
        UMLAssociation umlAssociation = null;
        UMLClass umlClass = null;
        
        String lineName = null;
        DrawElement lineTarget = null;

        for (ConnectionLine line : getDrawModel().getConnectionLines()) {

            umlAssociation = UMLUtil.getUMLAssociation(line);
            if (umlAssociation == null) {
                continue;
            }
            
            if (line.getSource() == srcDrawElement 
                    && umlAssociation.getType().equals(associationKind)) {

                lineTarget = line.getTarget();
                if (targetDrawElementName.equals(lineTarget.getDrawElementValue().getName().getDefaultLanguageText())) {

                    lineName = umlAssociation.getName();
                    umlClass = (UMLClass)((ConstraintsDiagramDrawElementValue)lineTarget.getDrawElementValue()).getUMLElement();

                    if (XsdUMLUtil.umlClassRepresentsXsdElement(umlClass) == targetDrawElementHasElementStereotype) {

                        // Names match when both are unset by StringUtil.isNotSet, or when lineName
                        // equals associationName.
                        if ((StringUtil.isNotSet(lineName) == true && StringUtil.isNotSet(associationName) == true)
                                || lineName.equals(associationName)) {

                            return line;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the generalization to the complex type with name "baseTypeName", "*" means that there can be 
     * any type.
     * 
     * @param derivedTypeDrawElement DrawElement representing the complex type which derives from a complex base type.
     * @param baseTypeName The name of the base type searched for.
     */
    public ConnectionLine getGeneralizationToBaseXsdType(DrawElement derivedTypeDrawElement, String baseTypeName) {
    	
    	DrawElement lineTarget = null;
    	UMLClass umlClass = null;
    	
    	for (ConnectionLine line : getDrawModel().getConnectionLines()) {
    		
			// Only generalization lines are considered; unlike the association lookups, a line
			// with a null target is skipped here.
			if (!UMLUtil.isGeneralizationConnectionLine(line)) {
				continue;
			}
			
            lineTarget = line.getTarget();
            if (lineTarget != null
                    && (line.getSource() == derivedTypeDrawElement)
                    && (baseTypeName.equals(lineTarget.getDrawElementValue().getName().getDefaultLanguageText())
                        || "*".equals(baseTypeName))) {

                umlClass = (UMLClass)((ConstraintsDiagramDrawElementValue)lineTarget.getDrawElementValue()).getUMLElement();
                // The base must be a type; a generalization to an xsd element is never returned.
                if (XsdUMLUtil.umlClassRepresentsXsdElement(umlClass) == false) {

                    return line;
                }
            }
        }
    	
    	return null;
    }

    /**
     * Returns a list of associations at the given draw element which are compositions
     * or aggregations. If no elements are reachable an empty list is returned.
     * 
     */
    public List<ConnectionLine> getCompositionOrAggregationLinesFromDrawElement(DrawElement srcDrawElement) {

    	UMLAssociation umlAssociation = null;
        List<ConnectionLine> result = null;

    	for (ConnectionLine line : getDrawModel().getConnectionLines()) {

    		umlAssociation = UMLUtil.getUMLAssociation(line);
            if (umlAssociation == null) {
                continue;
            }
            
            // Only lines from the element into class elements count; other targets are left out
            // even for aggregations and compositions.
            if ((line.getSource() == srcDrawElement) 
                    && ((line.getTarget() instanceof ClassDrawElement))
                    && (umlAssociation.getType().equals("aggregation")
                            || umlAssociation.getType().equals("composition"))) {
                
            	// The list is created on the first match only.
            	result = (result != null ? result : new ArrayList<ConnectionLine>());

            	result.add(line);
            }
        }
    	
    	// With no match, the shared immutable empty list is returned, so callers must not add to
    	// the result.
    	result = (result != null ? result : Collections.<ConnectionLine>emptyList());
    	
    	return result;
    }

    /**
     * Returns a list of associations, which are navigable at the given
     * target draw element. If no elements are reachable an empty list is returned.
     * 
     */
    public List<ConnectionLine> getAssociationTypeLinesFromDrawElement(DrawElement srcDrawElement) {

    	UMLAssociation umlAssociation = null;
        List<ConnectionLine> result = null;

    	for (ConnectionLine line : getDrawModel().getConnectionLines()) {

            umlAssociation = UMLUtil.getUMLAssociation(line);
            if (umlAssociation == null) {
                continue;
            }
            
            // A line counts in either direction if it is navigable away from srcDrawElement: from
            // its source when the end is navigable, from its target when the start is navigable.
            // In both cases the target must be a class element.
            if (umlAssociation.getType().equals("association") == true
                    && (line.getTarget() instanceof ClassDrawElement)
                    && ((line.getSource() == srcDrawElement && umlAssociation.getEndSettings().isNavigableModifier())
                        || (line.getTarget() == srcDrawElement 
                                && umlAssociation.getStartSettings().isNavigableModifier()))) {
                
            	result = (result != null ? result : new ArrayList<ConnectionLine>());

            	result.add(line);
            }
        }
    	
    	result = (result != null ? result : Collections.<ConnectionLine>emptyList());

    	return result;
    }

    /**
     * Returns the end of the line that is not srcDrawElement; for a line from an element to
     * itself, this is the element itself.
     */
    public DrawElement getAssociationTargetDrawElement(ConnectionLine line, DrawElement srcDrawElement) {
    	
    	DrawElement targetDrawElement = line.getTarget();
    	if (targetDrawElement == srcDrawElement) {
    		targetDrawElement = line.getSource();
    	}
    	return targetDrawElement;
    }
}
