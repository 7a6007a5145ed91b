/*
 * Decides which draw elements may be the ends of a connection line in a constraints diagram. A
 * source only has to be a connectable-as-source element. A target is normally a
 * connectable-as-target element, but another connection line is also allowed as a target when the
 * line being connected is a type association. canConnect accepts every source and target pair, so
 * only the two isConnectable checks restrict connections.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

/**
 * Defines validation rules for ConnectionLines inside a constraints diagram
 *
 */
public class ConstraintsDiagramConnectionLineValidator implements
		ConnectionLineValidator {

    @Override
    public boolean isConnectableAsSource(DrawElement sourceDrawElement, ConnectionLine existingConnectionLine) {
        return sourceDrawElement instanceof ConnectableAsSourceDrawElement;
    }

    @Override
    public boolean isConnectableAsTarget(DrawElement targetDrawElement, ConnectionLine existingConnectionLine) {
        // A line is accepted as target only when all of these hold: the existing line is an
        // AssociationConnectionLine, its draw element value is non-null, its UML association is
        // non-null, and isTypeAssociation() returns true. Every other case returns false,
        // including a null existing line or a plain connection line.
        if (targetDrawElement instanceof ConnectionLine) {
            if (existingConnectionLine instanceof AssociationConnectionLine) {
                ConstraintsDiagramDrawElementValue constraintsDrawElementValue = (ConstraintsDiagramDrawElementValue) existingConnectionLine.getDrawElementValue();
                if (constraintsDrawElementValue != null) {
                    UMLAssociation umlAssociation = (UMLAssociation) constraintsDrawElementValue.getUMLElement(); 
                    if (umlAssociation != null && umlAssociation.isTypeAssociation()) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // Any non-line target passes or fails purely on whether it implements
            // ConnectableAsTargetDrawElement.
            return targetDrawElement instanceof ConnectableAsTargetDrawElement;
        }
    }

    @Override
	public boolean canConnect(DrawElement sourceDrawElement,
			DrawElement targetDrawElement) {
		// There is no pairwise rule, so any source that passed isConnectableAsSource may join any
		// target that passed isConnectableAsTarget.
		return true;
	}

}
