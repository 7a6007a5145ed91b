/*
 * A rectangular label tied to a labeled connection line. Its center is the point a stored
 * percentage along that line from the source, and construction registers it as an anchored child
 * when the parent is a compound element.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.geom.Point2D;

public class ConnectionLineLabel extends RectangularDrawElement implements AnchoredDrawElement<LabeledConnectionLine> {

    private LabeledConnectionLine parent;

    private double percentFromSource = 50.0;

    public ConnectionLineLabel(LabeledConnectionLine parent) {
        // Starts 100 by 20 at the parent's bounds origin; a null parent fails here with
        // NullPointerException.
        super(parent.getBounds().x, parent.getBounds().y, 100.0, 20.0);
        this.parent = parent;
        if (parent instanceof CompoundDrawElement) {
            CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parent;
            compoundParentDrawElement.getAnchoredChildren().addChild(this);
            // Arranged right after registration, so this first placement uses the default 50
            // percent.
            compoundParentDrawElement.getAnchoredChildren().arrange(parent);
        }
    }

    public ConnectionLineLabel(LabeledConnectionLine parent, double percentageFromSource) {
        this(parent);
        // Applied only after the first constructor has registered and arranged the label.
        this.setPercentFromSource(percentageFromSource);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    @Override
    public void setParent(LabeledConnectionLine parentDrawElement) {
        this.parent = parentDrawElement;
    }

    @Override
    public LabeledConnectionLine getParent() {
        return this.parent;
    }

    @Override
    public boolean drawWithParent() {
        return false;
    }

    @Override
    public boolean isCloneable() {
        return true;
    }

    public double getPercentFromSource() {
        return this.percentFromSource;
    }

    public void setPercentFromSource(double percentFromSource) {
        // Values outside 0 to 100 fall back to 50 rather than being clamped, so 120 becomes 50;
        // NaN passes both checks and is kept.
        this.percentFromSource = percentFromSource < 0 || percentFromSource > 100 ? 50 : percentFromSource;
    }

    @Override
    public Point2D getCenter(Point2D reusablePoint) {
        // The reusable point is ignored. The parent must also be a ConnectionLine or the cast
        // fails, and the result is null where the line finds no point.
        return ((ConnectionLine) this.parent).getPointOnLineFromSourceInPercent(this.percentFromSource);
    }

    @Override
    public boolean drawWithDropShadow() {
        return false;
    }

    @Override
    public Object clone() {
        ConnectionLineLabel clone = (ConnectionLineLabel) super.clone();
        // Carries the position over so the clone sits at the same place along its line.
        clone.percentFromSource = this.percentFromSource;
        return clone;
    }

}
