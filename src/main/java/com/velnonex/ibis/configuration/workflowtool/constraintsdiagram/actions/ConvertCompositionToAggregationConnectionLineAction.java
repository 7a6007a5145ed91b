/*
 * Turns the given association line into an aggregation and records the change as an undoable edit.
 * On a diagram with an XSD mapping, XsdBitRelationshipUtil first checks that the conversion is
 * allowed and then builds the edit. A refusal shows an error naming the target element and records
 * nothing. Without a mapping, the UML element is changed in place and wrapped in a settings edit
 * holding before and after snapshots. Either edit is then published for undo and redo, and the
 * surface is repainted.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships.XsdBitRelationshipUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.undo.UndoableEdit;

public class ConvertCompositionToAggregationConnectionLineAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  /**
   * Both the surface and the line are fixed at construction; perform acts on this one line.
   */
  private ConstraintsDiagramDrawSurface drawSurface;
  private AssociationConnectionLine connectionLine;

  public ConvertCompositionToAggregationConnectionLineAction(
      ConstraintsDiagramDrawSurface drawSurface,
      AssociationConnectionLine connectionLine) {
    this.drawSurface = drawSurface;
    this.connectionLine = connectionLine;
    setName(getLangString("ConstraintsDiagram.ConvertToAggregation"));
  }

  @Override
  public void perform(final ActionEvent e) throws VelnonexException {
    final UndoableEdit undoableEdit;

    if (drawSurface.hasXsdMapping()) {

      if (!XsdBitRelationshipUtil.canConvertCompositionToAggregation(
          connectionLine)) {
        final String targetElementName =
            connectionLine.getTarget().getDrawElementValue().getName().getDefaultLanguageText();

        IBISMessage.getInstance().showError(
            null,
            getLangString("ConstraintsDiagram.ConvertToAggregation.CannotConvert.DuplicateName", new String[] {
                targetElementName }));

        // Returning here skips the undo notification and the repaint, so a refused conversion
        // leaves no trace.
        return;
      }

      undoableEdit = XsdBitRelationshipUtil.convertCompositionToAggregation(drawSurface, connectionLine);
    }
    else {
      // The old values must be captured before the UML type changes, otherwise undo would restore
      // the already converted state.
      undoableEdit = new UndoableConstraintsModuleSettingsEdit(drawSurface);

      ((UndoableConstraintsModuleSettingsEdit) undoableEdit).keepOldDrawElementValues(new DrawElement[] {
          connectionLine });

      UMLAssociation umlElement =
          ((UMLAssociation) ((ConstraintsDiagramDrawElementValue)
              connectionLine.getDrawElementValue()).getUMLElement());

      umlElement.setType("aggregation");

      // Copies the changed UML settings back into the line's draw element value so the line
      // reflects the new type.
      umlElement.setValuesTo(connectionLine.getDrawElementValue());

      ((UndoableConstraintsModuleSettingsEdit) undoableEdit).keepNewDrawElementValues(new DrawElement[] {
          connectionLine });
    }

    // The edit is published under the WORKFLOW_UNDOREDO_ADD key on both branches.
    ObservationManager.notifySync(
        "WORKFLOW_UNDOREDO_ADD",
        undoableEdit);

    drawSurface.repaintDrawSurface();
  }
}
