package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;

/**
 * Creates the TopLevelObjectsContext, containing the top-level elements of a
 * single diagram.
 */
public class TopLevelObjectsContextFactory {

    /**
     * Initializes the TopLevelObjectsContext.
     * mapCompositionTargetsToTopLevelObjects: if true, then composition targets are added 
     * to the top-level object list, this is needed if many modules have a composition to an
     * complex-type based drawelement. This would appear as many top-level elements, which 
     * doesn't exist in the PIM/UML model, because the elements in the composition targets
     * become inner elements of the containing xsd element.
     */
    public static TopLevelObjectsContext initFromDrawModel(
            DrawModel drawModel, boolean mapCompositionTargetsToTopLevelObjects) {

        // The context is built afresh on each call, so nothing carries over between diagrams.
        TopLevelObjectsContext topLevelContext = new TopLevelObjectsContext();
        topLevelContext.clear();

        // Add the top-level drawelements (elements and types) to the help objects.
        UMLClass umlClass = null;
        for (DrawElement drawElement : drawModel.getDrawElements()) {
            if (drawElement instanceof ClassDrawElement) {

                // Every ClassDrawElement must hold a ConstraintsDiagramDrawElementValue whose UML
                // element is a UMLClass, or the casts fail.
                umlClass = (UMLClass)((ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue()).getUMLElement();
                if (XsdUMLUtil.umlClassRepresentsExternalBit(umlClass)) {

                    // External bits never enter the context.
                    continue;
                }

                if (XsdUMLUtil.umlClassRepresentsXsdElement(umlClass)) {

                    if (mapCompositionTargetsToTopLevelObjects == false
                            && UMLUtil.moduleIsCompositionTarget(drawElement, drawModel)) {

                        // Composition targets are skipped unless the map should contain them.
                        continue;
                    }
                    // Keyed by the default language name; if two elements share it, the one later
                    // in model order wins.
                    topLevelContext.putTopLevelElementDrawElement(
                            drawElement.getDrawElementValue().getName().getDefaultLanguageText(), (ClassDrawElement)drawElement);
                }
                else if (XsdUMLUtil.umlClassRepresentsXsdSimpleType(umlClass)) {

                    topLevelContext.putTopLevelSimpleTypeDrawElement(
                            drawElement.getDrawElementValue().getName().getDefaultLanguageText(), (ClassDrawElement)drawElement);
                }
                else {
                    // Anything that is neither an xsd element nor a simple type is filed as a
                    // complex type.
                    topLevelContext.putTopLevelComplexTypeDrawElement(
                            drawElement.getDrawElementValue().getName().getDefaultLanguageText(), (ClassDrawElement)drawElement);
                }
            }
        }

        return topLevelContext;
    }
}
