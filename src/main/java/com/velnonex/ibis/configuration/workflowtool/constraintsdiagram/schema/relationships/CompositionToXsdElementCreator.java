package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdEditUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.CompoundUndoableXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableUpdateXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.dom4j.Element;

/**
 * Turns a drawn composition into a schema change. The top-level target element becomes an inner
 * element of the source's composition. On reallocation, an inner element moves between
 * compositions, or is swapped for another top-level element.
 */
public class CompositionToXsdElementCreator extends XsdBitRelationshipCreator {

  private static final IBISTracer Tracer = IBISTracer.getTracer(CompositionToXsdElementCreator.class);

  public CompositionToXsdElementCreator(ConstraintsDiagramDrawSurface drawSurface, ConnectionLine connectionLine,
      UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit) {
    super(drawSurface, connectionLine, undoableReallocationEdit);
  }

  @Override
  public String getActionDescription() {
    // Names are only read after validation passed, so both UML classes are non-null here.
    if (isConnectionSourceOrTargetValid()) {
      String sourceName = getSourceDrawElementUMLClass().getName();
      String targetElementName = getTargetDrawElementUMLClass().getName();
      return BasePanel.getLangString("ConnectAsCompositionToXsdElement", new String[] { sourceName, targetElementName });
    }
    return BasePanel.getLangString("ConnectAsCompositionToXsdElement.Inactive");
  }

  @Override
  public boolean isConnectionSourceOrTargetValid() {
    // Any failed check returns false: missing XSD UML class on either end, simple-type source,
    // non-element target, source without composition, or an external bit on either end.
    if (getSourceDrawElementUMLClass() == null || getTargetDrawElementUMLClass() == null) {
      return false;
    }
    if (XsdUMLUtil.umlClassRepresentsXsdSimpleType(getSourceDrawElementUMLClass())) {
      return false;
    }
    if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdElement)) {
      return false;
    }
    if (getSourceDrawElementXsdComposition() == null) {
      return false;
    }
    if (XsdUMLUtil.umlClassRepresentsExternalBit(getSourceDrawElementUMLClass())) {
      return false;
    }
    if (XsdUMLUtil.umlClassRepresentsExternalBit(getTargetDrawElementUMLClass())) {
      Tracer.debug("connecting external types is not supported yet");
      return false;
    }
    return true;
  }

  @Override
  protected boolean createNewRelationship() {
    // Validation makes the casts below hold and the source composition non-null.
    if (!isConnectionSourceOrTargetValid()) {
      return false;
    }
    // the target element must be top level, otherwise it is already part of
    // another composition and can only be part of one composition
    if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdElementTopLevel)) {
      Tracer.debug("cannot create a composition to an element that is already the target of another composition");
      return false;
    }

    // 1. create UndoableUpdateXsdBitEdit for source XsdComposition BEFORE doing
    // any changes
    UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit = new UndoableUpdateXsdBitEdit(getDrawSurface(),
        getSourceDrawElementValue());

    // 2. take the top level target element out of its parent schema and
    // add a copy of it as inner element to the source XsdComposition
    XsdElementTopLevel targetXsdElement = (XsdElementTopLevel) getTargetDrawElementUMLClass().getXsdBit();
    XsdDocument parentXsdDocument = targetXsdElement.getSchema();
    // Removal is by name. From here on, the target exists only as the inner copy created next.
    parentXsdDocument.removeTopLevelElement(targetXsdElement.getName());

    // The copy is built from a cloned declaration, so the removed targetXsdElement stays intact
    // for the undo edit in step 3.
    XsdElement newTargetXsdElement = createNewInnerXsdElementAsCopy(targetXsdElement);
    addNewSubElementInSourceXsdUMLClass(newTargetXsdElement);

    // 3. add information about removed element of step 2 to the
    // UndoableUpdateXsdBitEdit created in step 1
    undoableSourceXsdBitEdit.addElementConvertedToInnerElement(targetXsdElement);

    // 4. let the target UML class use the new inner element
    XsdElementUMLClass targetDrawElementUMLClass = (XsdElementUMLClass) getTargetDrawElementUMLClass();
    // Without this, the target UML class would still point at the top-level element just removed
    // from the schema.
    targetDrawElementUMLClass.setXsdElement(newTargetXsdElement);

    // 5. create UndoableAddConnectionLineEdit and add this edit to the
    // UndoableUpdateXsdBitEdit (created in step 1)
    UndoableEdit undoableAddConnectionLineEdit = new UndoableAddDrawElementEdit(getDrawSurface(), getConnectionLine());
    // Schema change and line addition end up in one edit, registered below as a single undo entry.
    undoableSourceXsdBitEdit.setUndoableDrawModelUpdatesEdit(undoableAddConnectionLineEdit);

    // 6. register the UndoableXsdBitEdit
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableSourceXsdBitEdit);
    return true;
  }

  @Override
  protected boolean createRelationshipByReallocatingSource(ClassDrawElement oldSourceDrawElement) {
    // No top-level check here: the target must already be an inner element whose parent is an
    // XsdContainer, because it is cast and removed from that parent below.
    if (!isConnectionSourceOrTargetValid()) {
      return false;
    }
    // 1. create compound undoable edit for the two XsdClasses affected
    CompoundUndoableXsdBitEdit compoundUndoableEdit = new CompoundUndoableXsdBitEdit(getDrawSurface());
    // Both sources are captured before any change. The new source gains the element, and the old
    // source loses it.
    compoundUndoableEdit.addUndoableXsdBitEdit(new UndoableUpdateXsdBitEdit(getDrawSurface(),
        getSourceDrawElementValue()));
    compoundUndoableEdit.addUndoableXsdBitEdit(new UndoableUpdateXsdBitEdit(
        getDrawSurface(), (ConstraintsDiagramDrawElementValue) oldSourceDrawElement.getDrawElementValue()));
    compoundUndoableEdit.end();

    // 2. take inner element of targetElement out of source composition of
    // oldSourceElement (by removing it directly)
    XsdElement oldInnerXsdElement = (XsdElement) getTargetDrawElementUMLClass().getXsdBit();
    ((XsdContainer) oldInnerXsdElement.getParent()).removeChild(oldInnerXsdElement);
    // The old source's UML class is refreshed right away so it no longer shows the moved element.
    XsdUMLUtil.getBaseXsdUMLClass(oldSourceDrawElement).updateFromXsdBit();

    // 3. create a copy of the old inner element
    XsdElement newInnerXsdElement = createNewInnerXsdElementAsCopy(oldInnerXsdElement);

    // 4. update the UML class underlying the target draw element
    // (which has now a new, different Xsd element)
    ((XsdElementUMLClass) getTargetDrawElementUMLClass()).setXsdElement(newInnerXsdElement);

    // 5. add new element as subelement to XsdComposition of the new composition
    // source
    // With no composition, the copy is not added anywhere, yet the UML class is refreshed and true
    // is returned.
    XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
    if (xsdComposition != null) {
      xsdComposition.addChild(newInnerXsdElement);
    }
    getSourceDrawElementUMLClass().updateFromXsdBit();

    // 6. set the compound undoable edit as the related bit edit for the
    // undoable reallocation edit
    getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(compoundUndoableEdit);

    return true;
  }

  @Override
  protected boolean createRelationshipByReallocatingTarget(ClassDrawElement oldTargetDrawElement) {
    if (!isConnectionSourceOrTargetValid()) {
      return false;
    }

    // the new target element must be top level, otherwise it is already part of
    // another composition and can only be part of one composition
    if (!(getTargetDrawElementUMLClass().getXsdBit() instanceof XsdElementTopLevel)) {
      Tracer.debug("cannot create a composition to an element that is already the target of another composition");
      return false;
    }

    // 1. create UndoableUpdateXsdBitEdit for source XsdComposition BEFORE doing
    // any changes
    UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit = new UndoableUpdateXsdBitEdit(getDrawSurface(),
        getSourceDrawElementValue());

    // 2. turn the element of oldTargetDrawElement into a top level copy
    if (!createNewTopLevelElementAsCopy(oldTargetDrawElement, undoableSourceXsdBitEdit)) {
      // Returning here leaves the source schema untouched, and the edit from step 1 is never
      // registered.
      return false;
    }

    // 3. take targetElement out of its original schema
    XsdElementTopLevel targetXsdElement = (XsdElementTopLevel) getTargetDrawElementUMLClass().getXsdBit();
    XsdDocument parentXsdDocument = targetXsdElement.getSchema();
    // Removal is by name, as in createNewRelationship.
    parentXsdDocument.removeTopLevelElement(targetXsdElement.getName());
    // 3.2 update UndoableUpdateXsdBitEdit
    undoableSourceXsdBitEdit.addElementConvertedToInnerElement(targetXsdElement);

    // 4. replace the old inner element in the source composition by a copy
    // of the target element
    XsdElement newXsdElement = createNewInnerXsdElementAsCopy(targetXsdElement);
    // After step 2 this yields the top-level copy, not the original inner element. The replacement
    // below compares only names.
    XsdElement oldXsdElement = (XsdElement) XsdUMLUtil.getBaseXsdUMLClass(oldTargetDrawElement).getXsdBit();
    replaceSubElementInSourceXsdUMLClass(oldXsdElement, newXsdElement);

    // 5. register the UndoableXsdBitEdit
    getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(undoableSourceXsdBitEdit);

    return true;
  }

  /**
   * Points the draw element's UML class at a new top-level copy of its inner element. Returns
   * false and changes nothing when the copy cannot be added at top level.
   */
  private boolean createNewTopLevelElementAsCopy(ClassDrawElement innerElement,
      UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit) {
    XsdElementUMLClass innerXsdElementUMLClass = (XsdElementUMLClass) XsdUMLUtil.getBaseXsdUMLClass(innerElement);
    XsdElement innerXsdElement = innerXsdElementUMLClass.getXsdElement();

    // 1.1 check that element can be added as top level element
    if (!XsdEditUtil.canAddXsdElementCopyAsTopLevelElement(innerXsdElement)) {
      Tracer.debug("cannot add element '" + innerXsdElement.getName() + "' as top level element");
      return false;
    }
    // 1.2 add top level element
    XsdElementTopLevel newTopLevelXsdElement = XsdEditUtil.addXsdElementCopyAsTopLevelElement(innerXsdElement);
    // 1.3 record the conversion and set the new top level element in the UML class
    undoableSourceXsdBitEdit.addElementConvertedToTopLevel(newTopLevelXsdElement.getName());
    // The conversion is recorded by name only.
    innerXsdElementUMLClass.setXsdElement(newTopLevelXsdElement);

    return true;
  }

  /**
   * The new element belongs to the source composition but is built from a deep clone of the copied
   * element's XML, using that element's schema. The original object and its XML are left
   * unchanged.
   */
  private XsdElement createNewInnerXsdElementAsCopy(XsdElement xsdElementToCopy) {
    XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
    XsdDocument xsdDocument = xsdElementToCopy.getSchema();
    Element elementDeclaration = (Element) xsdElementToCopy.getXmlDefinition().clone();
    return XsdHelper.createElement(xsdComposition, elementDeclaration, xsdDocument);
  }

  private void addNewSubElementInSourceXsdUMLClass(XsdElement xsdElement) {
    // Non-null because every caller validates first.
    XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
    xsdComposition.addChild(xsdElement);
    getSourceDrawElementUMLClass().updateFromXsdBit();
  }

  private void replaceSubElementInSourceXsdUMLClass(XsdElement oldXsdElement, XsdElement newXsdElement) {
    // we first remove all children and store them in a list,
    // and then add them again in the same order one by one;
    // the old child we actually want to replace is replaced with the new child
    XsdComposition xsdComposition = getSourceDrawElementXsdComposition();
    List<XsdBit> newChildren = new ArrayList<>();
    // Children are removed inside the loop, so iteration runs over a snapshot of the list.
    List<XsdBit> existingChildren = new ArrayList<>(xsdComposition.getChildren());
    for (XsdBit child : existingChildren) {
      // if the current child is an XsdElement that we actually want to replace,
      // we replace it with the new element,
      // otherwise we leave the child unmodified
      XsdBit newChild = child;
      // Only local anonymous elements (no ref, no named type) are candidates. Reference and
      // named-type children are kept as they are.
      if (child instanceof XsdElement childElement) {
        if (!childElement.isReference() && StringUtil.isNotSet(childElement.getType().getName())) {
          // check whether we have found the child element we actually want to replace
          if (oldXsdElement.getName().equals(childElement.getName())) {
            newChild = newXsdElement;
          }
        }
      }
      newChildren.add(newChild);

      xsdComposition.removeChild(child);
    }
    // Re-adding in list order keeps positions. For example, [a, b, c] with b replaced becomes [a,
    // b', c].
    for (XsdBit newChild : newChildren) {
      xsdComposition.addChild(newChild);
    }

    getSourceDrawElementUMLClass().updateFromXsdBit();
  }

}
