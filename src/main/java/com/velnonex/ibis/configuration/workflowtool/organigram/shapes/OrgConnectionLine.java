/*
 * Connection line between organigram shapes that carries its own anchored children, such as a
 * comment indicator and a label, placed by OrgChildArranger. Moving the line shifts the children
 * with it, bounds changes re-arrange them, and cloning gives the copy its own set of children.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

public class OrgConnectionLine
        extends ConnectionLine
        implements CompoundDrawElement,
                   LabeledConnectionLine {

    private AnchoredChildren anchoredChildren = new AnchoredChildren(OrgChildArranger.getInstance());

    public OrgConnectionLine(final DrawElement source, final DrawElement target) {
        super(source, target);
        // The indicator is not stored; it receives this line in its constructor.
        @SuppressWarnings("unused")
        CommentIndicator ci = new CommentIndicator(this);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    @Override
    public void translate(final double x, final double y) {
        super.translate(x, y);
        anchoredChildren.translate(x, y);
    }

    @Override
    public void setBounds(final double x, final double y, final double w, final double h) {
        super.setBounds(x, y, w, h);
        anchoredChildren.arrange(this);
    }

    @Override
    public ConnectionLineLabel getConnectionLineLabel() {
        // The label is looked up among the anchored children, so the first ConnectionLineLabel
        // child found is the one returned.
        return (ConnectionLineLabel) anchoredChildren.getFirstChildOfClass(ConnectionLineLabel.class);
    }

    @Override
    public Object clone() {
        OrgConnectionLine clone = (OrgConnectionLine) super.clone();
        // Cloned with the copy as owner, so its children follow the copy.
        clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
        return clone;
    }

}
