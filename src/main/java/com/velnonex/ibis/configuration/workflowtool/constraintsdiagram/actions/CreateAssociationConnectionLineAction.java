/*
 * Creates the connection line and its UML association value in the constructor, so the action's
 * label and enabled state are known before it runs. If the surface has an XSD mapping, an
 * XsdBitRelationshipCreator decides whether the action is enabled, supplies its label and performs
 * the creation. Otherwise perform adds the prepared line to the surface directly, and the label
 * comes from the association type. When the surface, source or target is null, no line is built,
 * the action is disabled and perform does nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships.XsdBitRelationshipCreator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Connects two shapes with an association.
 */
public class CreateAssociationConnectionLineAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  private ConstraintsDiagramDrawSurface drawSurface;
  private AssociationConnectionLine connectionLine;
  /**
   * Created only when the surface had an XSD mapping at construction; otherwise it stays null.
   */
  private XsdBitRelationshipCreator relationshipCreator;

  public CreateAssociationConnectionLineAction(
      final ConstraintsDiagramDrawSurface drawSurface,
      final String umlAssociationType,
      final DrawElement source,
      final DrawElement target) {

    this.drawSurface = drawSurface;

    // Tracks whether the relationship creator supplied a label; if not, a fallback label is picked
    // from the association type below.
    boolean nameHasBeenSet = false;

    if (drawSurface != null && source != null && target != null) {
      initConnectionLine(umlAssociationType, source, target);

      if (drawSurface.hasXsdMapping()) {

        this.relationshipCreator = XsdBitRelationshipCreator
            .createInstance(drawSurface, this.connectionLine, umlAssociationType, null);

        // Enabled only when the creator accepts the source or target of this line.
        setEnabled(relationshipCreator.isConnectionSourceOrTargetValid());
        setName(relationshipCreator.getActionDescription());
        nameHasBeenSet = true;
      }
    }
    else {
      // connectionLine stays null on this path, which makes perform return at once.
      setEnabled(false);
    }

    // Types other than association, aggregation or composition get no label.
    if (!nameHasBeenSet) {
      if ("association".equals(umlAssociationType)) {
        setName(getLangString("ConnectAsAssociation"));
      }
      else if ("aggregation".equals(umlAssociationType)) {
        setName(getLangString("ConnectAsAggregation"));
      }
      else if ("composition".equals(umlAssociationType)) {
        setName(getLangString("ConnectAsComposition"));
      }
    }
  }

  private final void initConnectionLine(final String umlAssociationType,
      final DrawElement source,
      final DrawElement target) {

    ConstraintsDiagramDrawElementValue valueObject = new ConstraintsDiagramDrawElementValue();

    UMLAssociation umlAssociation = new UMLAssociation();
    umlAssociation.setType(umlAssociationType);
    // The UML association's values are copied into the value object, which then also keeps the UML
    // element itself.
    umlAssociation.setValuesTo(valueObject);

    valueObject.setUMLElement(umlAssociation);

    // The line is prepared here but joins the diagram only when perform runs.
    connectionLine = new AssociationConnectionLine(source, target);

    connectionLine.setDrawElementValue(valueObject);
  }

  @Override
  public void perform(final ActionEvent e) throws VelnonexException {
    if (connectionLine == null) {
      return;
    }

    // With a mapping, the creator builds the schema relationship and adds the line; without one,
    // the line is added as is.
    if (drawSurface.hasXsdMapping()) {
      relationshipCreator.createRelationshipAndAddConnectionLine();
    }
    else {
      drawSurface.addDrawElement(connectionLine, null, true);
    }
  }

  @Override
  public boolean canPerform() {
    // Without a mapping this returns true even when no line was built; perform then simply
    // returns.
    if (drawSurface.hasXsdMapping()) {
      return relationshipCreator != null && relationshipCreator.isConnectionSourceOrTargetValid();
    }
    return true;
  }
}
