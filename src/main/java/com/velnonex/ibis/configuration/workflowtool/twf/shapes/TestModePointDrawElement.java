/*
 * A 25x25 rectangular marker for a test-mode point, which is a start point, a breakpoint, an input
 * watchpoint or a watchpoint, attached to a parent draw element. Constructing it with a compound
 * parent adds it to that parent's anchored children and re-arranges them straight away, so
 * creating it is enough to place it. With any other parent, only the reference is kept. It is
 * never drawn as part of its parent and cannot be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

public class TestModePointDrawElement extends RectangularDrawElement implements AnchoredDrawElement<DrawElement> {

    public static final int IMAGE_WIDTH = 25;
    public static final int IMAGE_HEIGHT = 25;

    /**
     * Type codes are stored exactly as given; a value outside 0–3 makes every is* check return
     * false.
     */
    public static final int TYPE_STARTPOINT = 0;
    public static final int TYPE_BREAKPOINT = 1;
    public static final int TYPE_INPUT_WATCHPOINT = 2;
    public static final int TYPE_WATCHPOINT = 3;

    private int type;
    private DrawElement parent;

    /**
     * Starts at the origin; for a compound parent the arrange call runs only after the add, so the
     * layout includes the new point.
     */
    public TestModePointDrawElement(DrawElement parentDrawElement, int type) {
        super(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        this.parent = parentDrawElement;
        this.type = type;
        if (parentDrawElement instanceof CompoundDrawElement) {

            /*
             * adds itself to the parent's anchored children and arranges them
             */
            CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parentDrawElement;
            compoundParentDrawElement.getAnchoredChildren().addChild(this);
            compoundParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
        }
    }

    /**
     * A test point carries no module identifier of its own.
     */
    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    /**
     * Only replaces the reference; the point is not moved between any parent's anchored children.
     */
    @Override
    public void setParent(DrawElement parentDrawElement) {
        this.parent = parentDrawElement;
    }

    @Override
    public DrawElement getParent() {
        return this.parent;
    }

    @Override
    public boolean drawWithParent() {
        return false;
    }

    @Override
    public boolean isCloneable() {
        return false;
    }

    public int getType() {
        return this.type;
    }

    public boolean isStartPoint() {
        return this.type == TYPE_STARTPOINT;
    }

    public boolean isInputWatchPoint() {
        return this.type == TYPE_INPUT_WATCHPOINT;
    }

    public boolean isWatchPoint() {
        return this.type == TYPE_WATCHPOINT;
    }

    public boolean isBreakPoint() {
        return this.type == TYPE_BREAKPOINT;
    }
}
