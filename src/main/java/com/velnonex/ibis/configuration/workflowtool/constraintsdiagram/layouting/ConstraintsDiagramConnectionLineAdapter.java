/*
 * Wraps a constraints diagram connection line so the Sugiyama layouter can read it as a UML edge,
 * reporting whether it is a generalization, aggregation or composition. The edge kind comes from
 * the line's shape class and, for association lines, from the UMLAssociation stored in its draw
 * element value. Endpoint adapters built by createDrawElementAdapter keep the constraints diagram
 * adapter types.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.layouting;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.ConnectionLineAdapter;
import com.velnonex.research.layouter.interfaces.ObjectInterface;
import com.velnonex.research.layouter.interfaces.UMLEdgeInterface;

public class ConstraintsDiagramConnectionLineAdapter extends ConnectionLineAdapter implements UMLEdgeInterface {

    public ConstraintsDiagramConnectionLineAdapter(DrawModel drawModel, ConnectionLine connectionLine) {
        super(drawModel, connectionLine);
    }

    @Override
    public ObjectInterface createDrawElementAdapter(DrawElement drawElement) {
        // A line gets another edge adapter so its UML edge kind stays readable; any other element
        // becomes a plain node adapter bound to this adapter's draw model.
        if (drawElement instanceof ConnectionLine) {
            return new ConstraintsDiagramConnectionLineAdapter(this.getDrawModel(), (ConnectionLine)drawElement);
        }
        return new ConstraintsDiagramDrawElementAdapter(this.getDrawModel(), drawElement);
    }

    @Override
    public boolean isGeneralization() {
        // Generalization is decided by the line's shape class alone, without reading the UML
        // element.
        return getConnectionLine() instanceof GeneralizationConnectionLine;
    }

    @Override
    public boolean isAggregation() {
        // Only association lines can be aggregations; the UMLAssociation is read from the line's
        // draw element value, and a line with no value counts as no aggregation.
        if (this.getConnectionLine() instanceof AssociationConnectionLine) {
            ConstraintsDiagramDrawElementValue constraintsDrawElementValue = 
                    (ConstraintsDiagramDrawElementValue)this.getConnectionLine().getDrawElementValue();
            if (constraintsDrawElementValue != null) {
                UMLAssociation umlAssociation = (UMLAssociation)constraintsDrawElementValue.getUMLElement();
                return umlAssociation.isTypeAggregation();
            }
        }
        return false; 
    }

    @Override
    public boolean isComposition() {
        // Same lookup as isAggregation, asking the association for the composition type instead;
        // non-association lines and lines without a value give false.
        if (this.getConnectionLine() instanceof AssociationConnectionLine) {
            ConstraintsDiagramDrawElementValue constraintsDrawElementValue = 
                    (ConstraintsDiagramDrawElementValue)this.getConnectionLine().getDrawElementValue();
            if (constraintsDrawElementValue != null) {
                UMLAssociation umlAssociation = (UMLAssociation)constraintsDrawElementValue.getUMLElement();
                return umlAssociation.isTypeComposition();
            }
        }
        return false; 
    }
}
