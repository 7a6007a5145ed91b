/*
 * Implements the generalization line type as a creator that never changes anything: the validity
 * check and all three creation hooks return false, so the base class's
 * createRelationshipAndAddConnectionLine adds no line, label or layout update for it. Only the
 * action description yields text, a fixed language string.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

public class GeneralizationToBaseXsdTypeCreator extends XsdBitRelationshipCreator {
  
  public GeneralizationToBaseXsdTypeCreator(ConstraintsDiagramDrawSurface drawSurface, 
      ConnectionLine connectionLine, 
      UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit) {
    super(drawSurface, connectionLine, undoableReallocationEdit);
  }

  @Override
  public String getActionDescription() {
    return BasePanel.getLangString("ConnectAsGeneralization");
  }

  /**
   * Because this is always false, any caller that checks validity before connecting will refuse a
   * generalization line between any pair of classes.
   */
  @Override
  public boolean isConnectionSourceOrTargetValid() {
    // generalization lines cannot be created
    return false;
  }

  /**
   * Returning false here makes the base class skip adding the line to the draw surface.
   */
  @Override
  protected boolean createNewRelationship() {
    return false;
  }

  @Override
  protected boolean createRelationshipByReallocatingSource(ClassDrawElement oldSourceDrawElement) {
    return false;
  }

  @Override
  protected boolean createRelationshipByReallocatingTarget(ClassDrawElement oldTargetDrawElement) {
    return false;
  }

}
