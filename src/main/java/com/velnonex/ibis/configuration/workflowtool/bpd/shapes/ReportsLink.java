/*
 * A 16-by-16 marker element anchored to a parent draw element. It is not drawn with the parent,
 * cannot be cloned and reports no module identifier. ReportsLinkRenderer paints it from the
 * linked-report data stored on the parent.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

public class ReportsLink extends RectangularDrawElement implements AnchoredDrawElement<DrawElement> {

    public static final int IMAGE_WIDTH = 16;
    public static final int IMAGE_HEIGHT = 16;
    private DrawElement parentDrawElement;

    public ReportsLink(DrawElement parentDrawElement) {
        // The parent must be non-null, because its bounds supply the starting position, which is
        // the parent's top-left corner. If the parent is compound, the link joins its anchored
        // children and is arranged immediately.
        super(parentDrawElement.getBounds().x, parentDrawElement.getBounds().y, IMAGE_WIDTH, IMAGE_HEIGHT);
        this.parentDrawElement = parentDrawElement;
        if (parentDrawElement instanceof CompoundDrawElement) {
            CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parentDrawElement;
            compoundParentDrawElement.getAnchoredChildren().addChild(this);
            compoundParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
        }
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    @Override
    public void setParent(DrawElement parentDrawElement) {
        // Only the reference changes here. Registration with the anchored children happens once,
        // in the constructor.
        this.parentDrawElement = parentDrawElement;

    }

    @Override
    public DrawElement getParent() {
        return parentDrawElement;
    }

    @Override
    public boolean drawWithParent() {
        return false;
    }

    @Override
    public boolean isCloneable() {
        return false;
    }
}
