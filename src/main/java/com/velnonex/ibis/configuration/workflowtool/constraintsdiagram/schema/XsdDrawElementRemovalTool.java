package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdReference;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAdaptUMLToXsdEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableDeleteXsdDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Removes diagram draw elements together with the XSD bits they model, and checks beforehand
 * whether a set of draw elements can be removed without breaking the schema.
 */
public class XsdDrawElementRemovalTool
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(XsdDrawElementRemovalTool.class);

  /**
   * Stops at the first draw element that cannot be removed, shows an error and returns false. An
   * empty collection returns true.
   */
  public static boolean canRemoveDrawElements(
      ConstraintsDiagramDrawSurface drawSurface,
      Collection<DrawElement> drawElementsToRemove)
  {
    XsdDocument xsdDocument = drawSurface.getUMLToXsdAdapterContext().getXsdDocument();
    // A working copy of the top-level element names, so a name that an earlier composition in the
    // same batch will turn into a top-level element blocks later ones. For example, two
    // compositions to targets both named "Item": the first adds "Item", the second is refused.
    Set<String> topLevelElementNamesList = new HashSet<String>(xsdDocument.getDefinedBits().getElements().keySet());

    for(DrawElement drawElement : drawElementsToRemove)
    {
      if(drawElement instanceof ClassDrawElement)
      {
        BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElement);
        if(xsdUMLClass != null)
        {
          Collection<XsdReference> references = XsdUMLUtil.getXsdUMLClassXsdReferences(xsdUMLClass, xsdDocument);
          // A class that is still referenced in the schema is never removed.
          if(!references.isEmpty())
          {
            // error: there is a reference...
            IBISMessage.getInstance().showError(
                null,
                BasePanel.getLangString("ConstraintsDiagram.CannotDeleteClass.XsdReferenceExists",
                    new String[] {xsdUMLClass.getName()}));
            return false;
          }
        }
      }
      else if(drawElement instanceof ConnectionLine)
      {
        ConnectionLine line = (ConnectionLine) drawElement;
        if(UMLUtil.isGeneralizationConnectionLine(line))
        {
          // A generalization line may only be removed together with both of its ends.
          if(!drawElementsToRemove.contains(line.getSource())
              || !drawElementsToRemove.contains(line.getTarget()))
          {
            // error: cannot delete only one side of a generalization
            IBISMessage.getInstance().showError(null,
                BasePanel.getLangString("ConstraintsDiagram.CannotDeleteGeneralization"));
            return false;
          }
        }
        else if(UMLUtil.isAssociationConnectionLine(line))
        {
          UMLAssociation umlAssociation = UMLUtil.getUMLAssociation(line);
          if(umlAssociation.isTypeComposition())
          {
            // If the target class is removed too, no top-level element is created for it, so there
            // is no name to check.
            if(!drawElementsToRemove.contains(line.getTarget()))
            {
              // when removing the composition, a new top level element will be created
              // this may result in duplicate names - check for that
              String targetElementName = line.getTarget().getDrawElementValue().getName().getDefaultLanguageText();
              if(topLevelElementNamesList.contains(targetElementName))
              {
                // error: there will be a name conflict
                IBISMessage.getInstance().showError(null,
                    BasePanel.getLangString("ConstraintsDiagram.CannotDeleteComposition.DuplicateName",
                        new String[] {targetElementName}));
                return false;
              }
              topLevelElementNamesList.add(targetElementName);
            }
          }
        }
      }
    } // next draw element

    return true;
  }

  /**
   * Removes one draw element as a single undo step and returns the edit that records it.
   */
  public static UndoableDeleteXsdDrawElementEdit removeDrawElement(
      ConstraintsDiagramDrawSurface drawSurface,
      DrawElement drawElement)
  {
    UndoableDeleteXsdDrawElementEdit undoableXsdEdit = new UndoableDeleteXsdDrawElementEdit(drawSurface);

    // With an empty list, association removal treats both ends as staying, so the source type is
    // always edited. A removed composition element may then become a top-level element.
    Collection<DrawElement> allDrawElementsAboutToBeRemoved = Collections.emptyList();
    removeXsdBitsForDrawElement(drawSurface, drawElement, allDrawElementsAboutToBeRemoved, undoableXsdEdit);

    // The XSD bits are removed even if the element is no longer in the model; only the model
    // removal is skipped.
    if(drawSurface.getModel().hasDrawElement(drawElement))
    {
      // Anchored indicators are removed from the model but not recorded in the edit.
      if(!(drawElement instanceof AnchoredIndicatorDrawElement))
        undoableXsdEdit.addDrawElement(drawElement);

      drawSurface.getModel().remove(drawElement);
      drawSurface.damageDrawElement(drawElement);
    }

    // Must run after the XSD and model changes, because it adapts the draw model to the changed
    // document.
    afterAllDrawElementsRemoved(drawSurface, undoableXsdEdit);

    return undoableXsdEdit;
  }

  /**
   * Only class elements and association lines change the XSD; any other draw element is ignored.
   * The collection lists the other elements removed in the same step and decides which ends of an
   * association still get edited.
   */
  public static void removeXsdBitsForDrawElement(
      ConstraintsDiagramDrawSurface drawSurface,
      DrawElement drawElement,
      Collection<DrawElement> allDrawElementsAboutToBeRemoved,
      UndoableDeleteXsdDrawElementEdit undoableXsdEdit)
  {
    XsdDocument xsdDocument = drawSurface.getUMLToXsdAdapterContext().getXsdDocument();

    if(drawElement instanceof ClassDrawElement)
    {
      BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(drawElement);
      if(xsdUMLClass != null)
      {
        removeXsdBitForXsdUMLClass(xsdUMLClass, xsdDocument);
      }
    }
    else if(drawElement instanceof AssociationConnectionLine)
    {
      AssociationConnectionLine line = (AssociationConnectionLine) drawElement;
      removeXsdBitsForAssociationConnectionLine(line, allDrawElementsAboutToBeRemoved, undoableXsdEdit);
    }
  }

  public static void afterAllDrawElementsRemoved(
      ConstraintsDiagramDrawSurface drawSurface,
      UndoableDeleteXsdDrawElementEdit undoableXsdEdit)
  {
    // update drawModel to XSD definition: add or update draw elements
    UndoableAdaptUMLToXsdEdit adaptDrawModelResultForUndo = drawSurface.getUMLToXsdAdapterContext().getUMLDrawModelToXsdDocumentAdapter().adaptDrawModelToXsdDocument();
    // Stored in the edit so that undo also reverts the draw model updates.
    undoableXsdEdit.setUndoableDrawModelUpdatesEdit(adaptDrawModelResultForUndo);

    drawSurface.getLayerHandler().updateLayerLevels();

    // finally repaint everything
    drawSurface.repaintDrawSurface();
  }

  public static void removeXsdBitForXsdUMLClass(
      BaseXsdUMLClass xsdUMLClass,
      XsdDocument xsdDocument)
  {
    // A bit without a parent is top-level and is removed from the document. A nested bit is
    // removed from its parent only if that parent is an XsdContainer; otherwise it stays.
    if(xsdUMLClass.getXsdBit().getParent() == null)
    {
      xsdDocument.removeTopLevelBit(xsdUMLClass.getXsdBit());
    }
    else
    {
      XsdBit parent = xsdUMLClass.getXsdBit().getParent();
      if(parent instanceof XsdContainer)
      {
        ((XsdContainer) parent).removeChild(xsdUMLClass.getXsdBit());
      }
    }
  }

  private static void removeXsdBitsForAssociationConnectionLine(
      AssociationConnectionLine line,
      Collection<DrawElement> allDrawElementsAboutToBeRemoved,
      UndoableDeleteXsdDrawElementEdit undoableXsdEdit)
  {
    DrawElement sourceDrawElement = line.getSource();

    if( (line.getSource() instanceof ClassDrawElement)
     && (line.getTarget() instanceof ClassDrawElement))
    {
      // If the source class is removed as well, its definition goes with it, so the member for
      // this line is not edited.
      if(!allDrawElementsAboutToBeRemoved.contains(sourceDrawElement))
      {
        // make sure, an Undo operation will restore the original complex type definition
        undoableXsdEdit.saveAffectedXsdBitXmlDefinitionForUndo(sourceDrawElement);

        BaseXsdUMLClass sourceXsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(line.getSource());
        BaseXsdUMLClass targetXsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(line.getTarget());
        UMLAssociation umlAssociation = UMLUtil.getUMLAssociation(line);
        if(umlAssociation.isTypeAggregation())
        {
          // A named aggregation matches a child element by the association name, with the target
          // class name as its type.
          if(StringUtil.isSet(umlAssociation.getName()))
          {
            // reference link - remove the described XsdElement
            removeXsdCompositionElement(sourceXsdUMLClass.getXsdBit(), umlAssociation.getName(), targetXsdUMLClass.getName());
          }
          else
          {
            // possibly an XsdElement with ref="<target_class_name>"
            removeXsdCompositionElementByRef(sourceXsdUMLClass.getXsdBit(), targetXsdUMLClass.getName());
          }
        }
        else if(umlAssociation.isTypeComposition())
        {
          // composition link - convert the described XsdElement to a global one if still available
          XsdElement removedXsdElement = removeXsdCompositionElement(sourceXsdUMLClass.getXsdBit(), targetXsdUMLClass.getName(), null);
          if((removedXsdElement != null)
              && !allDrawElementsAboutToBeRemoved.contains(line.getTarget()))
          {
            // if the target ClassDrawElement is supposed to be removed in the same Undo, the created top level element will be removed with it!
            // and: we do only the conversion if there actually was an inner element
            if(XsdEditUtil.canAddXsdElementCopyAsTopLevelElement(removedXsdElement))
            {
              // make top level element out of the removed inner type
              XsdElementTopLevel addedTopLevelElement = XsdEditUtil.addXsdElementCopyAsTopLevelElement(removedXsdElement);
              // keep track of the added XsdElement to make the AssociationConnectionLine remodelable
              undoableXsdEdit.addElementConvertedToTopLevel(addedTopLevelElement.getName());
            }
            else
            {
              // The inner element stays removed even though no top-level copy is made.
              Tracer.debug("cannot convert inner element '" + removedXsdElement.getName()
                  + "' to a top level element - another element with that name already exists.");
            }
          }
        }
        else if(umlAssociation.isTypeAssociation())
        {
          // get the source class' type and reset to "xs:anyType"
          removeTypeAssociationFromXsdBit(sourceXsdUMLClass.getXsdBit());
        }
      }
    }
  }

  /**
   * Only element bits are changed; a bit of any other category is left as it is.
   */
  private static void removeTypeAssociationFromXsdBit(
      XsdBit xsdBit)
  {
    // category 1: element
    if(xsdBit.getCategory() == XsdBit.ELEMENT_NODE)
    {
      // reset to anyType
      XsdElement xsdElement = (XsdElement) xsdBit;
      xsdElement.setType(XsdHelper.getBuildInType("anyType"));
    }
  }

  /**
   * convenience method, combining finding an XsdComposition and removing a child element from it.
   * @param xsdBitWithXsdComposition is either an XsdElement of type XsdComplexType, or an XsdComplexType itself
   * @param elementName name of the Xsd element to be removed
   * @return the removed XsdElement, or NULL, if no such element was found.
   */
  private static XsdElement removeXsdCompositionElement(
      XsdBit xsdBitWithXsdComposition,
      String elementName,
      String elementTypeName)
  {
    XsdComposition xsdComposition = XsdEditUtil.getXsdComposition(xsdBitWithXsdComposition);
    if(xsdComposition == null)
    {
      return null;
    }
    // look for the child element and remove it
    XsdElement childElementToRemove = null;
    for(XsdBit xsdBit : xsdComposition.getChildren())
    {
      // category 1: element
      if(xsdBit.getCategory() == XsdBit.ELEMENT_NODE)
      {
        XsdElement childElement = (XsdElement) xsdBit;
        // elementName must not be null. A null elementTypeName matches only children whose type
        // has no name; otherwise the type name must be equal.
        if(!childElement.isReference() // elements with ref="..." don't match any class
            && elementName.equals(childElement.getName())
            && ( (elementTypeName == null && StringUtil.isNotSet(childElement.getType().getName()))
                  || ((elementTypeName != null) && elementTypeName.equals(childElement.getType().getName())) ) )
        {
          childElementToRemove = childElement;
          // no break, so the last one will be used.
        }
      }
    }
    if(childElementToRemove != null)
    {
      // Only the last match is removed; earlier children with the same name and type stay.
      xsdComposition.removeChild(childElementToRemove);
    }
    return childElementToRemove;
  }

  /**
   * convenience method, combining finding an XsdComposition and removing a child element from it.
   * @param xsdBitWithXsdComposition is either an XsdElement of type XsdComplexType, or an XsdComplexType itself
   * @param elementRefName name of the Xsd element to be removed
   * @return the removed XsdElement, or NULL, if no such element was found.
   */
  private static XsdElement removeXsdCompositionElementByRef(
      XsdBit xsdBitWithXsdComposition,
      String elementRefName)
  {
    XsdComposition xsdComposition = XsdEditUtil.getXsdComposition(xsdBitWithXsdComposition);
    if(xsdComposition == null)
    {
      return null;
    }
    // look for the child element and remove it
    XsdElement childElementToRemove = null;
    for(XsdBit xsdBit : xsdComposition.getChildren())
    {
      if(xsdBit instanceof XsdElement)
      {
        XsdElement childElement = (XsdElement) xsdBit;
        // elementRefName must not be null.
        if(childElement.isReference() // only elements with ref="..." are considered
            && elementRefName.equals(childElement.getName()) )
        {
          childElementToRemove = childElement;
          // no break, so the last one will be used.
        }
      }
    }
    if(childElementToRemove != null)
    {
      // Only the last matching reference is removed; earlier ones stay.
      xsdComposition.removeChild(childElementToRemove);
    }
    return childElementToRemove;
  }
}
