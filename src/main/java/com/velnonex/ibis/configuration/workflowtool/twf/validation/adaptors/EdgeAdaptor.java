/*
 * Wraps a diagram connection line as a validation edge and turns its source and target into node
 * adaptors through NodeAdaptor.adapt on every call. Equality follows the wrapped line, so separate
 * adaptors for the same line compare equal and can serve as map or set keys. ModelAdaptor.getEdges
 * creates such separate adaptors on each call.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;

public class EdgeAdaptor implements ProcessObjectAdaptor, BaseEdgeAdaptor {

    private ConnectionLine adaptee;
    private ModelAdaptor model;
    /**
     * Cached hash code; 0 means it has not been computed yet.
     */
    private int hash = 0;

    public EdgeAdaptor(ConnectionLine adaptee, ModelAdaptor model) {
        this.adaptee = adaptee;
        this.model = model;
    }

    @Override
    public ConnectionLine getAdaptee() {
        return adaptee;
    }

    @Override
    public NodeAdaptor getSource() {
        return NodeAdaptor.adapt(adaptee.getSource(), model);
    }

    @Override
    public NodeAdaptor getTarget() {
        return NodeAdaptor.adapt(adaptee.getTarget(), model);
    }

    @Override
    public boolean isNode() {
        return false;
    }

    @Override
    public boolean isEdge() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EdgeAdaptor otherEdge))
            return false;

        // Two adaptors are equal when their lines are equal, or when both lines are null.
        return adaptee == null ? otherEdge.getAdaptee() == null : adaptee.equals(otherEdge.getAdaptee());
    }

    @Override
    public int hashCode() {
        // Computed on the first call and then cached; a null adaptee gives 7 * 53 + 0 = 371.
        if (hash == 0) {
            this.hash = 7;
            this.hash = 53 * hash + (this.adaptee != null ? this.adaptee.hashCode() : 0);
        }
        return hash;
    }
}
