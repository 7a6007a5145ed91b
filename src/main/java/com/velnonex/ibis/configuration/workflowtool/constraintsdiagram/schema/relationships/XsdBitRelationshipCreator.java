/*
 * Turns a connection line drawn between two class draw elements into a change in the underlying
 * XSD model. Each creator holds the draw surface, the line and an optional reallocation edit.
 * createRelationshipAndAddConnectionLine checks out the XSD, compares the line's old and current
 * endpoints to choose between a new relationship, a moved source and a moved target, and hands
 * that choice to a subclass hook. Only if the hook succeeds does it add the line and refresh the
 * affected class elements and layer levels. createInstance maps a line-type string to a concrete
 * creator, and isPotentialXsdConnectionLine tells which lines this handling applies to.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;

import java.util.HashSet;
import java.util.Set;

public abstract class XsdBitRelationshipCreator {
  
  private final ConstraintsDiagramDrawSurface drawSurface;
  private final ConnectionLine connectionLine;
  /**
   * Null when the line is newly drawn. Non-null means an existing line had an endpoint moved, and
   * its old values decide which reallocation hook runs.
   */
  private final UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit;
  
  public XsdBitRelationshipCreator(ConstraintsDiagramDrawSurface drawSurface, 
      ConnectionLine connectionLine, 
      UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit) {
    this.drawSurface = drawSurface;
    this.connectionLine = connectionLine;
    this.undoableReallocationEdit = undoableReallocationEdit;
  }
  
  protected ConstraintsDiagramDrawSurface getDrawSurface() {
    return drawSurface;
  }
  
  protected final ConnectionLine getConnectionLine() {
    return connectionLine;
  }
  
  protected BaseXsdUMLClass getSourceDrawElementUMLClass() {
    return XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getSource());
  }
  
  protected BaseXsdUMLClass getTargetDrawElementUMLClass() {
    return XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getTarget());
  }
  
  /**
   * Returns null when the source class has neither its own nor an inline complex type. Subclasses
   * treat this as an invalid source, as the composition validity check does.
   */
  protected XsdComposition getSourceDrawElementXsdComposition() {
    XsdComplexType xsdComplexType = getSourceDrawElementUMLClass().getSelfOrInlineXsdComplexType();
    if (xsdComplexType == null) {
      return null;
    }
    return xsdComplexType.getComposition();
  }
  
  protected ConstraintsDiagramDrawElementValue getSourceDrawElementValue() {
    return (ConstraintsDiagramDrawElementValue) connectionLine.getSource().getDrawElementValue();
  }
  
  protected ConstraintsDiagramDrawElementValue getTargetDrawElementValue() {
    return (ConstraintsDiagramDrawElementValue) connectionLine.getTarget().getDrawElementValue();
  }
  
  protected boolean isExistingLineReallocated() {
    return (undoableReallocationEdit != null);
  }
  
  /**
   * Null for a new line. Otherwise it gives the endpoints the line had before it was moved.
   */
  protected UndoableConnectionLineSourceAndTargetEdit.ConnectionLineSourceAndTarget getReallocatedLineOldValues() {
    if (undoableReallocationEdit == null) {
      return null;
    }
    return undoableReallocationEdit.getOldValues();
  }
  
  protected final UndoableXsdConnectionLineSourceAndTargetEdit getUndoableReallocationEdit() {
    return undoableReallocationEdit;
  }
  
  public boolean createRelationshipAndAddConnectionLine() {
    // The checkout happens before any subclass hook edits the XSD, so every path below works on a
    // checked-out schema.
    drawSurface.ensureXsdIsInCheckout();
    
    boolean isCreatedOrReallocated = false;
    if (!isExistingLineReallocated()) {
      isCreatedOrReallocated = createNewRelationship();
    } else {
      // look if source or target of connectionLine has different value than reallocated connectionLine
      UndoableConnectionLineSourceAndTargetEdit.ConnectionLineSourceAndTarget oldConnectionLine = getReallocatedLineOldValues();
      // Endpoints are compared by identity, and exactly one must differ. For example, old (A,B)
      // and current (A,C) call the target hook with B. If both endpoints changed, or neither did,
      // no branch runs, the result stays false and nothing is added.
      if (oldConnectionLine.getSource() == connectionLine.getSource() && oldConnectionLine.getTarget() != connectionLine.getTarget()) {
        // reallocated target
        isCreatedOrReallocated = createRelationshipByReallocatingTarget((ClassDrawElement) oldConnectionLine.getTarget());
      } else if (oldConnectionLine.getSource() != connectionLine.getSource() && oldConnectionLine.getTarget() == connectionLine.getTarget()) {
        // reallocated source
        isCreatedOrReallocated = createRelationshipByReallocatingSource((ClassDrawElement) oldConnectionLine.getSource());
      }
    }
    
    if (isCreatedOrReallocated) {
      // add connection line to model and update layout of involved elements
      getDrawSurface().addDrawElement(getConnectionLine(), null, false);
      // A new label is attached only to a newly drawn line. A reallocated line gets no new label
      // here.
      if (!isExistingLineReallocated()) {
        addLabelToConnectionLine();
      }
      
      // The set drops duplicates when an element is both an old and a current endpoint. For
      // example, moving the source from A to D with target B refreshes D, B and A once each, and
      // at most four elements are involved.
      Set<ClassDrawElement> drawElementsToUpdate = new HashSet<>(4);
      drawElementsToUpdate.add((ClassDrawElement) connectionLine.getSource());
      drawElementsToUpdate.add((ClassDrawElement) connectionLine.getTarget());
      UndoableConnectionLineSourceAndTargetEdit.ConnectionLineSourceAndTarget oldConnectionLine = getReallocatedLineOldValues();
      if (oldConnectionLine != null) {
        drawElementsToUpdate.add((ClassDrawElement) oldConnectionLine.getSource());
        drawElementsToUpdate.add((ClassDrawElement) oldConnectionLine.getTarget());
      }
      for (ClassDrawElement drawElementToUpdate : drawElementsToUpdate) {
        UMLUtil.updateUMLClassDrawElementValue(drawElementToUpdate);
      }
      
      // Layer levels are recomputed last, after the line and all refreshed class elements are in
      // place.
      getDrawSurface().getLayerHandler().updateLayerLevels();
    }
    
    return isCreatedOrReallocated;
  }
  
  private void addLabelToConnectionLine() {
    // The cast assumes the connection line is a LabeledConnectionLine. Any other line type throws
    // ClassCastException.
    ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel((LabeledConnectionLine) getConnectionLine(), 50.0);
    getDrawSurface().getModel().add(connectionLineLabel);
  }
  
  public abstract String getActionDescription();
  
  public abstract boolean isConnectionSourceOrTargetValid();
  
  protected abstract boolean createNewRelationship();
  
  protected abstract boolean createRelationshipByReallocatingSource(ClassDrawElement oldSourceDrawElement);
  
  protected abstract boolean createRelationshipByReallocatingTarget(ClassDrawElement oldTargetDrawElement);
  
  /**
   * The type string selects the concrete creator. For an aggregation, the choice also depends on
   * whether the target class represents an XSD element: if it does, an element creator is used,
   * otherwise a type creator.
   */
  public static XsdBitRelationshipCreator createInstance(ConstraintsDiagramDrawSurface drawSurface, 
      ConnectionLine connectionLine, 
      String connectionLineType,
      UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit) {
    if ("generalization".equals(connectionLineType)) {
      return new GeneralizationToBaseXsdTypeCreator(drawSurface, connectionLine, undoableReallocationEdit);
    } else if ("association".equals(connectionLineType)) {
      return new AssociationToXsdTypeCreator(drawSurface, connectionLine, undoableReallocationEdit);
    } else if ("composition".equals(connectionLineType)) {
      return new CompositionToXsdElementCreator(drawSurface, connectionLine, undoableReallocationEdit);
    } else if ("aggregation".equals(connectionLineType)) {
      BaseXsdUMLClass xsdUMLClass = XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getTarget());
      if (XsdUMLUtil.umlClassRepresentsXsdElement(xsdUMLClass)) {
        return new AggregationToXsdElementCreator(drawSurface, connectionLine, undoableReallocationEdit);
      }
      return new AggregationToXsdTypeCreator(drawSurface, connectionLine, undoableReallocationEdit);
    }
    
    // Any string not matched above, including null, ends here with an exception, so callers must
    // pass one of the four known types.
    throw new IllegalArgumentException("unknown connectionLineType: " + connectionLineType);
  }

  /**
   * Accepts only association or generalization lines, as UMLUtil classifies them, that join two
   * class draw elements. Both ends must also resolve to an XSD UML class, otherwise the line is
   * rejected.
   */
  public static boolean isPotentialXsdConnectionLine(ConnectionLine connectionLine) {
    if (UMLUtil.isAssociationConnectionLine(connectionLine)
        || UMLUtil.isGeneralizationConnectionLine(connectionLine)) {
      if (!UMLUtil.connectionLineIsBetweenClassDrawElements(connectionLine)) {
        return false;
      }
      
      return XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getSource()) != null 
          && XsdUMLUtil.getBaseXsdUMLClass(connectionLine.getTarget()) != null;
      
    }
    return false;
  }

}
