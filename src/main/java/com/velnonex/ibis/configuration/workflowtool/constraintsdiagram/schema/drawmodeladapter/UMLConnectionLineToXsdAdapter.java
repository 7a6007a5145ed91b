package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.drawmodeladapter;

import com.velnonex.ibis.configuration.utils.xsd.XsdBuildinType;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * used to adapt UML ConnectionLines (used to show inheritance, association,
 * aggregation, composition) to XSD (for correct serialisation)
 */
public class UMLConnectionLineToXsdAdapter extends BaseUMLToXsdAdapter
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(UMLConnectionLineToXsdAdapter.class);

   /**
    *
    * @param context context used to map DrawElements to/from XSD Bits
    */
   public UMLConnectionLineToXsdAdapter(UMLToXsdAdapterContext context)
   {
      super(context);
   }

   /**
    * Links a class to its XSD base type with a generalization line. An existing line to the base
    * type name is reused; otherwise one is created. An "anyType" base never gets a line. If no
    * draw element for the base type can be found, only an error is logged and nothing is marked as
    * used.
    */
   protected void mapGeneralizationToBaseXsdType(ClassDrawElement derivedTypeDrawElement,
                                                 XsdType baseType)
   {
      //ignore "anyType" generalizations
      if (baseType.isAnyType())
      {
         return;
      }

      Tracer.debug("mapGeneralizationToBaseXsdType:");

      //check if derivedTypeDrawElement already has a generalization to its baseType
      ConnectionLine generalization = context.getXsdConnectionLineAccessor()
                                             .getGeneralizationToBaseXsdType(derivedTypeDrawElement,
                                                                             baseType.getName());

      //check if there is a drawElement for the baseType on top level.
      //if yes lets connect it with derivedTypeDrawElement
      if (generalization == null)
      {
         // get the drawElement for baseType, if it is a top level complexType
         ClassDrawElement baseTypeDrawElement;
         // External types get a newly created draw element from the factory. Internal types are
         // looked up by name and category among the top level draw elements, and that lookup may
         // return null.
         if (isExternalType(baseType))
         {
            baseTypeDrawElement = context.getXsdDrawObjectsFactory()
                                         .createDrawElementForExternalXsdBit(baseType);

         }
         else
         {
            baseTypeDrawElement = context.getTopLevelObjectsContext()
                                                                    .getTopLevelDrawElement(baseType.getName(),
            		                                                                        baseType.getCategory());
         }

         if (baseTypeDrawElement != null)
         {
            Tracer.debug("mapGeneralizationToBaseXsdType: creating generalization between drawElement " + derivedTypeDrawElement.getDrawElementValue()
                                                                                                                              .getName().getDefaultLanguageText() + " and its base type "
                         + baseType.getName());
            generalization = context.getXsdDrawObjectsFactory()
                                    .createGeneralization(derivedTypeDrawElement, baseTypeDrawElement);
         }
         else
         {
            Tracer.error("mapGeneralizationToBaseXsdType: missing drawElement for top level type " + baseType.getName());
         }
      }

      // Runs for both a reused and a newly created line. Both ends and the line itself are
      // recorded as used so the later removal pass keeps them.
      if (generalization != null)
      {
         Tracer.debug("mapGeneralizationToBaseXsdType: using generalization " + generalization);
         // do not delete drawElements that are connected via used generalizations
         context.getDrawObjectTracker()
                .addUsedClassDrawElement((ClassDrawElement) generalization.getSource());
         context.getDrawObjectTracker()
                .addUsedClassDrawElement((ClassDrawElement) generalization.getTarget());
         // do not delete generalization, which is connected to both DrawElements
         context.getDrawObjectTracker().addUsedConnectionLine(generalization);
      }
   }

   /**
    * Links an element's draw element to its top level type with an association labelled
    * "<<type>>". Like generalizations, "anyType" targets get no line. A missing target draw
    * element is only logged.
    */
   protected void mapAssociationFromXsdElementToXsdType(ClassDrawElement xsdElementDrawElement,
                                                        XsdType targetXsdType)
   {
      //ignore "anyType" associations
      if (targetXsdType.isAnyType())
      {
         return;
      }

      Tracer.debug("mapAssociationFromXsdElementToXsdType: drawElement " + xsdElementDrawElement.getDrawElementValue()
                                                                                                 .getName().getDefaultLanguageText()
                   + " needs to have association to top level type " + targetXsdType.getName());

      //check if xsdElementDrawElement already has an association to top level targetXsdType
      ConnectionLine associationToXsdType = context.getXsdConnectionLineAccessor()
                                                   .getAssociationToXsdType(xsdElementDrawElement,
                                                                            targetXsdType.getName());

      //if not check if there is a drawElement for the top level targetXsdType.
      // if yes lets connect it with xsdElementDrawElement
      if (associationToXsdType == null)
      {

         // get the drawElement for targetXsdType, if it is a top level complexType
         ClassDrawElement xsdTypeDrawElement;
         if (isExternalType(targetXsdType))
         {
            xsdTypeDrawElement = context.getXsdDrawObjectsFactory()
                                        .createDrawElementForExternalXsdBit(targetXsdType);
         }
         else
         {
            xsdTypeDrawElement = context.getTopLevelObjectsContext()
                                        .getTopLevelDrawElement(targetXsdType.getName(),
                                                                targetXsdType.getCategory());
         }

         if (xsdTypeDrawElement != null)
         {
            Tracer.debug("mapAssociationFromXsdElementToXsdType: creating association between drawElement " + xsdElementDrawElement.getDrawElementValue()
                                                                                                                                   .getName().getDefaultLanguageText() + " and top level type "
                         + targetXsdType.getName());
            associationToXsdType = context.getXsdDrawObjectsFactory()
                                          .createAssociation(xsdElementDrawElement,
                                                             xsdTypeDrawElement,
                                                             "<<type>>");
         }
         else
         {
            Tracer.error("missing drawElement for top level type " + targetXsdType.getName());
         }
      }
      else
      {
         // A reused line gets its label reset to "<<type>>", so a line renamed in the diagram is
         // brought back to the fixed label.
         setConnectionLineName(associationToXsdType, "<<type>>");
      }

      if (associationToXsdType != null)
      {
         UMLAssociation umlAssociation = UMLUtil.getUMLAssociation(associationToXsdType);
         // This condition is false only when the start end is not navigable and the end is
         // navigable. Every other combination is forced to point from element to type.
         if (umlAssociation.getStartSettings()
                                         .isNavigableModifier() ||
             !umlAssociation.getEndSettings()
                                                           .isNavigableModifier())
         {
            umlAssociation.getStartSettings()
                          .setNavigableModifier(false);
            umlAssociation.getEndSettings()
                          .setNavigableModifier(true);
            // Writes the changed navigability back into the line's draw element value. It only
            // runs when a change was made.
            umlAssociation.setValuesTo(associationToXsdType.getDrawElementValue());
         }
         // do not delete drawElements that are connected via used associations
         context.getDrawObjectTracker()
                .addUsedClassDrawElement((ClassDrawElement) associationToXsdType.getSource());
         context.getDrawObjectTracker()
                .addUsedClassDrawElement((ClassDrawElement) associationToXsdType.getTarget());
         // do not delete association, which is connected to both DrawElements
         context.getDrawObjectTracker().addUsedConnectionLine(associationToXsdType);
      }
   }

   /**
    * Links a draw element to the type of one of its child elements with an aggregation named after
    * that element. Built-in types are skipped here, not just "anyType". The lookup also keys on
    * the element name, so one source can hold several aggregations to the same type, one for each
    * child element.
    */
   protected void mapAggregationToXsdType(ClassDrawElement srcDrawElement,
                                          XsdElement srcXsdElement,
                                          XsdType targetXsdType)
   {
      //ignore associations to XsdBuildinType
      if (targetXsdType instanceof XsdBuildinType)
      {
         return;
      }

      Tracer.debug("mapAggregationToXsdType: drawElement " + srcDrawElement.getDrawElementValue()
                                                                           .getName().getDefaultLanguageText()
                   + " needs to have association to top level type "
                   + targetXsdType.getName());

      //check if srcDrawElement already has an aggregation to top level targetXsdType
      ConnectionLine aggregationToXsdType = context.getXsdConnectionLineAccessor()
                                                   .getAggregationToXsdType(srcDrawElement,
        		                                                            srcXsdElement.getName(),
                                                                            targetXsdType.getName());

      //if not check if there is a drawElement for the top level targetXsdType.
      // if yes lets connect it with xsdElementDrawElement
      if (aggregationToXsdType == null)
      {

         // get the drawElement for targetXsdType, if it is a top level complexType
         ClassDrawElement xsdTypeDrawElement;
         if (isExternalType(targetXsdType))
         {
            xsdTypeDrawElement = context.getXsdDrawObjectsFactory()
                                        .createDrawElementForExternalXsdBit(targetXsdType);
         }
         else
         {
            xsdTypeDrawElement = context.getTopLevelObjectsContext()
                                        .getTopLevelDrawElement(targetXsdType.getName(),
                                                                targetXsdType.getCategory());
         }

         if (xsdTypeDrawElement != null)
         {
            Tracer.debug("mapAggregationToXsdType: creating association between drawElement "
                         + srcDrawElement.getDrawElementValue()
                                                      .getName().getDefaultLanguageText()
                         + " and top level type "
                         + targetXsdType.getName());
            aggregationToXsdType = context.getXsdDrawObjectsFactory()
                                          .createAggregation(srcDrawElement,
                                                             xsdTypeDrawElement,
                                                             srcXsdElement.getName());
         }
         else
         {
            Tracer.error("missing drawElement for top level type " + targetXsdType.getName());
         }
      }
      else
      {
         // A reused line takes the child element's name as its label, so it stays in step with the
         // XSD.
         setConnectionLineName(aggregationToXsdType, srcXsdElement.getName());
      }

      // Only the target and the line are recorded as used here. This method never adds the source
      // to the used set.
      if (aggregationToXsdType != null)
      {
         // do not delete drawElements that are connected via used associations
         context.getDrawObjectTracker()
                .addUsedClassDrawElement((ClassDrawElement) aggregationToXsdType.getTarget());
         // do not delete association, which is connected to both DrawElements
         context.getDrawObjectTracker().addUsedConnectionLine(aggregationToXsdType);
      }
   }

   /**
    * Links a draw element to the top level element that an element reference points to, using an
    * unlabelled aggregation. A reference with no resolvable top level element produces no line.
    */
   protected void mapAggregationToXsdElement(ClassDrawElement srcDrawElement,
                                             final XsdElementReference srcXsdElement)
   {
      // create an aggregation link between the containing element and
      // the top level element

      XsdElement targetXsdElement = srcXsdElement.getTopLevel();
      if (targetXsdElement == null)
      {
         return;
      }

      Tracer.debug("mapAggregationToXsdElement: drawElement " + srcDrawElement.getDrawElementValue()
                                                                              .getName().getDefaultLanguageText()
                   + " needs to have aggregation link to top level element "
                   + targetXsdElement.getName());

      //check if srcDrawElement already has an aggregation link to top level targetXsdElement
      ConnectionLine aggregationToXsdType = context.getXsdConnectionLineAccessor()
                                                   .getAggregationToXsdElement(srcDrawElement,
                                                                               targetXsdElement.getName());

      //if not, check if there is a drawElement for the top level targetXsdElement.
      // if yes lets connect it with xsdElementDrawElement
      if (aggregationToXsdType == null)
      {

         // get the drawElement for targetXsdElement, if it is a top level element
         ClassDrawElement xsdElementDrawElement;
         // Elements are resolved with the element lookup, not the type lookup that takes name and
         // category.
         if (isExternalElement(targetXsdElement))
         {
            xsdElementDrawElement = context.getXsdDrawObjectsFactory()
                                           .createDrawElementForExternalXsdBit(targetXsdElement);
         }
         else
         {
            xsdElementDrawElement = context.getTopLevelObjectsContext()
                                           .getTopLevelElementDrawElement(targetXsdElement.getName());
         }

         if (xsdElementDrawElement != null)
         {
            Tracer.debug("mapAggregationToXsdElement: creating aggregation link between drawElement "
                         + srcDrawElement.getDrawElementValue()
                                                         .getName().getDefaultLanguageText()
                         + " and top level element "
                         + targetXsdElement.getName());
            aggregationToXsdType = context.getXsdDrawObjectsFactory()
                                          .createAggregation(srcDrawElement,
                                                             xsdElementDrawElement,
                                                             "");
         }
         else
         {
            Tracer.error("missing drawElement for top level element "
                         + targetXsdElement.getName());
         }
      }
      else
      {
         // A reused line has its label cleared, to match newly created element aggregations.
         setConnectionLineName(aggregationToXsdType, "");
      }

      if (aggregationToXsdType != null)
      {
         // do not delete drawElements that are connected via used associations
         context.getDrawObjectTracker()
                .addUsedClassDrawElement((ClassDrawElement) aggregationToXsdType.getTarget());
         // do not delete aggregation link, which is connected to both DrawElements
         context.getDrawObjectTracker().addUsedConnectionLine(aggregationToXsdType);
      }
   }

   /**
    * Maps an inline (non top level) element as a composition child of the source. An existing
    * composition found by element name supplies the child draw element to update; otherwise null
    * is passed to the class adapter. Only the composition line is recorded as used here.
    */
   protected void mapCompositionToXsdElement(ClassDrawElement srcDrawElement,
                                             final XsdElement inlineXsdElement)
   {

      // is there an associated subelement drawelement? (--> compositionLink)
      ConnectionLine compositionLinkToXsdElement;

      //check if srcDrawElement already has a composition to inlineXsdElement
      ClassDrawElement existingDrawElementForSubElement = null;
      compositionLinkToXsdElement = context.getXsdConnectionLineAccessor()
                                           .getCompositionToXsdElement(srcDrawElement,
                                                                       inlineXsdElement.getName());
      if (compositionLinkToXsdElement != null)
      {
         existingDrawElementForSubElement = (ClassDrawElement) compositionLinkToXsdElement.getTarget();
         //ensure that the existing draw element holds a UML class for an element
         ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) existingDrawElementForSubElement.getDrawElementValue();
         // Runs before the mapping below, so the reused child draw element holds a UML class for
         // an element when it is updated.
         XsdUMLUtil.ensureDrawElementValueHasXsdElementUMLClass(drawElementValue, inlineXsdElement);
      }

      //get or update drawElement for xsdElement

      ClassDrawElement mappedDrawElement = context.getUMLToXsdBitClassAdapter()
                                                 .mapXsdElementToDrawElement(inlineXsdElement,
                                                                             existingDrawElementForSubElement);

      //create a composition connection line if there was none
      if (compositionLinkToXsdElement == null)
      {
         Tracer.debug("mapCompositionToXsdElement: creating composition link between drawElement "
                      + srcDrawElement.getDrawElementValue()
                                                      .getName().getDefaultLanguageText()
                      + " and the drawElement for element " + inlineXsdElement.getName());
         // create a new composition link
         //last parameter is Name = "" as we would not draw a name for such connections anyway
         compositionLinkToXsdElement = context.getXsdDrawObjectsFactory()
                                              .createComposition(srcDrawElement,
                                                                 mappedDrawElement,
                                                                 "");

      }
      else
      {
         // A reused composition line has its label cleared, the same as a new one.
         setConnectionLineName(compositionLinkToXsdElement, "");
      }

      // do not delete the used composition link
      context.getDrawObjectTracker().addUsedConnectionLine(compositionLinkToXsdElement);
   }

   /**
    * Sets the label shown on the line and the UML association's name to the same text, so the two
    * never differ. The line's value must be a ConstraintsDiagramDrawElementValue holding a
    * UMLAssociation, or the casts throw ClassCastException.
    */
   private static void setConnectionLineName(ConnectionLine line, String lineName)
   {
      ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue) line.getDrawElementValue();
      drawElementValue.getName().setDefaultLanguageText(lineName);
      ((UMLAssociation) drawElementValue.getUMLElement()).setName(lineName);
   }
}
