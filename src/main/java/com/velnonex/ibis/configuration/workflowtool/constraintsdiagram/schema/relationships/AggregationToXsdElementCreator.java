/*
 * Turns a drawn connection line into an XSD aggregation, in which the source class's composition
 * gains an element reference (ref) to a top-level target element. isConnectionSourceOrTargetValid
 * gates getActionDescription and every change below. createNewRelationship handles a fresh line,
 * and the two reallocation methods handle moving either end of an existing line. Each path edits
 * the schema bits directly, refreshes the affected UML class with updateFromXsdBit, and gathers
 * its undo information in a CompoundUndoableXsdBitEdit. A fresh line publishes that compound
 * through ObservationManager, while reallocations hand it to the reallocation edit given to the
 * constructor.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.CompoundUndoableXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableUpdateXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.dom4j.Element;

/**
 * Works on the source and target draw elements of the base class's connection line: the source
 * supplies the composition that receives references, and the target must represent an XSD element.
 */
public class AggregationToXsdElementCreator extends XsdBitRelationshipCreator
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(AggregationToXsdElementCreator.class);

   /**
    * The reallocation edit goes to the base class, and the two reallocation methods later hand
    * their compound edits to getUndoableReallocationEdit().
    */
   public AggregationToXsdElementCreator(ConstraintsDiagramDrawSurface drawSurface,
            ConnectionLine connectionLine,
            UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit)
   {
      super(drawSurface, connectionLine, undoableReallocationEdit);
   }

   @Override
   public String getActionDescription()
   {
      // Names are read only after validation, because that check rejects a missing source or
      // target UML class; otherwise the inactive text is returned.
      if (isConnectionSourceOrTargetValid())
      {
         String sourceName = getSourceDrawElementUMLClass().getName();
         String targetElementName = getTargetDrawElementUMLClass().getName();
         return BasePanel.getLangString("ConnectAsAggregationToXsdElement", new String[] {
                  sourceName, targetElementName });
      }
      else
      {
         return BasePanel.getLangString("ConnectAsAggregationToXsdElement.Inactive");
      }
   }

   @Override
   public boolean isConnectionSourceOrTargetValid()
   {
      // The checks run in this order and the first failing one returns false, so a simple-type
      // source is rejected before the target is looked at, and an external target is rejected even
      // when every other check passes.
      if (getSourceDrawElementUMLClass() == null || getTargetDrawElementUMLClass() == null)
      {
         return false;
      }

      if (XsdUMLUtil.umlClassRepresentsXsdSimpleType(getSourceDrawElementUMLClass()))
      {
         return false;
      }

      // Any XsdElement passes here, inner or top-level; inner targets are converted later during
      // creation.
      if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdElement))
      {
         return false;
      }
      // Without a composition there is nowhere to add the element reference.
      if (getSourceDrawElementXsdComposition() == null)
      {
         return false;
      }

      if (XsdUMLUtil.umlClassRepresentsExternalBit(getSourceDrawElementUMLClass()))
      {
         return false;
      }
      
      if (XsdUMLUtil.umlClassRepresentsExternalBit(getTargetDrawElementUMLClass()))
      {
         Tracer.debug("connecting external types is not supported yet");
         return false;
      }

      return true;
   }

   @Override
   protected boolean createNewRelationship()
   {
      // An invalid line leaves the schema and the diagram untouched.
      if (!isConnectionSourceOrTargetValid())
      {
         return false;
      }

      CompoundUndoableXsdBitEdit compoundUndoableEdit = new CompoundUndoableXsdBitEdit(getDrawSurface());

      // createNewSubElementRefInSourceXsdUMLClass casts the target bit to XsdElementTopLevel, so
      // an inner-element target is converted first; a failed conversion stops creation before the
      // source composition is touched.
      if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdElementTopLevel))
      {
         // target is an inner-element: we will have to convert it to a top-level element
         ClassDrawElement innerElement = (ClassDrawElement) getConnectionLine().getTarget();
         if (!convertInnerElementToTopLevelElement(innerElement, compoundUndoableEdit))
         {
            // This duplicate-name message is shown for any false result of the conversion,
            // including a missing composition line.
            IBISMessage.getInstance().showError(
                     null,
                     BasePanel.getLangString("ConstraintsDiagram.CannotConvertToTopLevel.DuplicateName",
                                             new String[] { innerElement.getDrawElementValue().getName().getDefaultLanguageText() }));
            return false;
         }
      }

      // Built before the source composition changes below; the edit for adding the line is
      // attached to it, so the schema update and the drawn line end up in one compound entry.
      UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit = new UndoableUpdateXsdBitEdit(
               getDrawSurface(),
               getSourceDrawElementValue());

      createNewSubElementRefInSourceXsdUMLClass();

      UndoableEdit undoableAddConnectionLineEdit = new UndoableAddDrawElementEdit(
               getDrawSurface(),
               getConnectionLine());

      undoableSourceXsdBitEdit.setUndoableDrawModelUpdatesEdit(undoableAddConnectionLineEdit);

      compoundUndoableEdit.addUndoableXsdBitEdit(undoableSourceXsdBitEdit);
      compoundUndoableEdit.end();

      // Observers of WORKFLOW_UNDOREDO_ADD receive the finished compound synchronously; the
      // reallocation methods never publish here.
      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", compoundUndoableEdit);

      return true;
   }

   /**
    * converts the given inner element draw element to a top-level element and returns true;
    * if there is a problem converting the element this method returns false
    */
   private boolean convertInnerElementToTopLevelElement(ClassDrawElement innerElement,
            CompoundUndoableXsdBitEdit compoundUndoableEdit)
   {
      // The composition line that currently points at the inner element is what gets converted;
      // without it nothing is converted.
      AssociationConnectionLine compositionLine = getDrawSurface().getXsdConnectionLineAccessor().getCompositionToXsdElement(innerElement);
      if (compositionLine == null)
      {
         Tracer.warn("convertInnerElementToTopLevelElement() CompositionToXsdElement not found; target: " + innerElement);
         return false;
      }

      // Returning false here records no edit and leads the caller to show its error.
      if (!XsdBitRelationshipUtil.canConvertCompositionToAggregation(compositionLine))
      {
         return false;
      }

      // The conversion's undo edit joins the caller's compound, so a single undo reverses both the
      // conversion and the later reference change.
      UndoableXsdBitEdit undoableXsdBitEdit = XsdBitRelationshipUtil.convertCompositionToAggregation(getDrawSurface(),
               compositionLine);

      compoundUndoableEdit.addUndoableXsdBitEdit(undoableXsdBitEdit);

      return true;
   }

   @Override
   protected boolean createRelationshipByReallocatingSource(ClassDrawElement oldSourceDrawElement)
   {
      if (!isConnectionSourceOrTargetValid())
      {
         return false;
      }

      // Both the new and the old source values get update edits, and the compound is closed before
      // either composition is modified below.
      CompoundUndoableXsdBitEdit compoundUndoableEdit = new CompoundUndoableXsdBitEdit(getDrawSurface());
      compoundUndoableEdit.addUndoableXsdBitEdit(new UndoableUpdateXsdBitEdit(getDrawSurface(), getSourceDrawElementValue()));
      compoundUndoableEdit
               .addUndoableXsdBitEdit(new UndoableUpdateXsdBitEdit(getDrawSurface(), (ConstraintsDiagramDrawElementValue) oldSourceDrawElement
                        .getDrawElementValue()));
      compoundUndoableEdit.end();

      // create new element-ref (inner element) in enclosing element-type
      createNewSubElementRefInSourceXsdUMLClass();

      // remove old element-ref (inner element) from enclosing element-type
      XsdElement targetElement = (XsdElement) getTargetDrawElementUMLClass().getXsdBit();
      // The old source loses the reference matching the target's name; if it holds none, only a
      // warning is logged.
      removeSubElementRefInXsdUMLClass(XsdUMLUtil.getBaseXsdUMLClass(oldSourceDrawElement), targetElement.getName());

      // The compound is handed to the reallocation edit rather than being published.
      getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(compoundUndoableEdit);

      return true;
   }

   @Override
   protected boolean createRelationshipByReallocatingTarget(ClassDrawElement oldTargetDrawElement)
   {
      if (!isConnectionSourceOrTargetValid())
      {
         return false;
      }

      // moving a connection line target from a type to an element is not supported
      if (!XsdUMLUtil.umlClassRepresentsXsdElement(UMLUtil.getUMLClass(oldTargetDrawElement)))
      {
         Tracer.debug("createRelationshipByReallocatingTarget() moving a connection line target from a type to an element is not supported");
         return false;
      }

      CompoundUndoableXsdBitEdit compoundUndoableEdit = new CompoundUndoableXsdBitEdit(getDrawSurface());

      // An inner new target is converted to top-level. For a top-level new target, an external old
      // target shape is taken off the model and its deletion is recorded, so undo can bring it
      // back.
      if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdElementTopLevel))
      {
         // new target is an inner-element: we will have to convert it to a top-level element
         ClassDrawElement innerElement = (ClassDrawElement) getConnectionLine().getTarget();
         if (!convertInnerElementToTopLevelElement(innerElement, compoundUndoableEdit))
         {
            IBISMessage.getInstance().showError(
                     null,
                     BasePanel.getLangString("ConstraintsDiagram.CannotConvertToTopLevel.DuplicateName",
                                             new String[] { innerElement.getDrawElementValue().getName().getDefaultLanguageText() }));
            return false;
         }
      }
      else
      {
         // new target is a top-level element: remove the old target draw element if it was an external
         if (XsdUMLUtil.umlClassRepresentsExternalBit(UMLUtil.getUMLClass(oldTargetDrawElement)))
         {
            // The shape is removed immediately; the delete edit only records the removal.
            getDrawSurface().getModel().remove(oldTargetDrawElement);
            compoundUndoableEdit.addEdit(new UndoableDeleteDrawElementEdit(getDrawSurface(), oldTargetDrawElement));
         }
      }

      UndoableUpdateXsdBitEdit undoableXsdBitEdit = new UndoableUpdateXsdBitEdit(
               getDrawSurface(),
               getSourceDrawElementValue());

      // rename existing element-ref in enclosing element-type
      String oldRefName = oldTargetDrawElement.getDrawElementValue().getName().getDefaultLanguageText();
      // The reference is renamed from the old target's default-language display name to the new
      // element's name, for example ref Address becomes ref PostalAddress in the source
      // composition.
      XsdElement targetElement = (XsdElement) getTargetDrawElementUMLClass().getXsdBit();
      renameSubElementRefInSourceXsdUMLClass(oldRefName, targetElement.getName());

      compoundUndoableEdit.addUndoableXsdBitEdit(undoableXsdBitEdit);
      compoundUndoableEdit.end();

      getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(compoundUndoableEdit);

      return true;
   }

   /**
    * Appends a ref to the target through addChild, then refreshes the source UML class from its
    * bit. The target bit must be top-level, or the cast throws ClassCastException.
    */
   private void createNewSubElementRefInSourceXsdUMLClass()
   {
      XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
      XsdElementTopLevel targetElement = (XsdElementTopLevel) getTargetDrawElementUMLClass().getXsdBit();
      XsdElementReference xsdElementReference = XsdHelper.createElementReference(xsdComposition, targetElement);
      xsdComposition.addChild(xsdElementReference);

      getSourceDrawElementUMLClass().updateFromXsdBit();
   }

   /**
    * Rebuilds the source composition's children in their original order, swapping in a re-pointed
    * reference for each ref whose name equals the old name.
    */
   private void renameSubElementRefInSourceXsdUMLClass(String oldElementRefName, String newElementRefName)
   {
      XsdComposition xsdComposition = getSourceDrawElementXsdComposition();

      XsdDocument xsdDocument = xsdComposition.getSchema();
      XsdElementTopLevel newElementRef = xsdDocument.getDefinedBits().getElement(newElementRefName);
      // An unknown new name logs a warning and leaves the composition unchanged.
      if (newElementRef == null)
      {
         Tracer.warn("renameSubElementRefInSourceXsdUMLClass() element '" + newElementRefName + "' not found");
         return;
      }

      List<XsdBit> newChildren = new ArrayList<XsdBit>();
      // The loop iterates a copy, so removeChild changing the composition cannot disturb it.
      List<XsdBit> existingChildren = new ArrayList<XsdBit>(xsdComposition.getChildren());
      for (XsdBit child : existingChildren)
      {
         XsdBit newChild = child;

         if (child instanceof XsdElementReference)
         {
            XsdElementReference childElement = (XsdElementReference) child;
            if (oldElementRefName.equals(childElement.getName()))
            {
               // The existing XML declaration is reused: dom4j's addAttribute replaces its ref
               // value with the new element's schema-qualified name, keeps its other attributes,
               // and a new reference bit wraps it.
               Element newElementRefDeclaration = childElement.getXmlDefinition();
               String refQName = XsdHelper.getQualifiedNameInSchemaContext(newElementRef, xsdDocument);
               newElementRefDeclaration.addAttribute("ref", refQName);
               newChild = XsdHelper.createElementReference(childElement.getParent(), newElementRefDeclaration, newElementRef);
            }
         }

         newChildren.add(newChild);
         // Every child is removed here and re-added below, so a renamed reference keeps its
         // position; for example [a, ref b, c] with old name b and new name d becomes [a, ref d,
         // c]. Every matching ref is renamed, not just the first.
         xsdComposition.removeChild(child);
      }

      for (XsdBit newChild : newChildren)
      {
         xsdComposition.addChild(newChild);
      }

      getSourceDrawElementUMLClass().updateFromXsdBit();
   }

   private void removeSubElementRefInXsdUMLClass(BaseXsdUMLClass xsdUMLClass, String elementName)
   {
      // Works on the class itself or its inline complex type; a missing type or composition is
      // logged and nothing is removed.
      XsdComplexType xsdComplexType = xsdUMLClass.getSelfOrInlineXsdComplexType();
      if (xsdComplexType == null)
      {
         Tracer.debug("removeSubElementRefInXsdUMLClass() getSelfOrInlineXsdComplexType() returned null");
         return;
      }

      XsdComposition xsdComposition = xsdComplexType.getComposition();
      if (xsdComposition == null)
      {
         Tracer.debug("removeSubElementRefInXsdUMLClass() complex type composition is null");
         return;
      }

      // If several references share the name, the last match overwrites earlier ones and only that
      // one is removed.
      XsdBit childToRemove = null;
      for (XsdBit child : xsdComposition.getChildren())
      {
         if (child instanceof XsdElementReference)
         {
            XsdElement childElement = (XsdElement) child;
            if (elementName.equals(childElement.getName()))
            {
               childToRemove = child;
            }
         }
      }

      if (childToRemove != null)
      {
         xsdComposition.removeChild(childToRemove);
         // The UML class is refreshed only when a child was actually removed.
         xsdUMLClass.updateFromXsdBit();
      }
      else
      {
         Tracer.warn("removeSubElementInXsdUMLClass() no element with ref '" + elementName + "' found");
      }
   }

}
