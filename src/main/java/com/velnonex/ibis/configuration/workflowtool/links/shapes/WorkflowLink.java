/*
 * A 16 by 16 icon element anchored to a parent draw element. It starts at the parent's bounds
 * origin and, for a CompoundDrawElement parent, adds itself to the anchored children and has them
 * arranged. It has no workflow module identifier, is not drawn with its parent, and is cloneable.
 * The icon itself is chosen by a WorkflowLinkRenderer subclass from the parent's value, reached
 * through getParent.
 */
package com.velnonex.ibis.configuration.workflowtool.links.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

public class WorkflowLink extends RectangularDrawElement
    implements AnchoredDrawElement<DrawElement> {

    public final static int IMAGE_WIDTH = 16;
    public final static int IMAGE_HEIGHT = 16;
    private DrawElement parent;

    /**
     * parentDrawElement must not be null, because its bounds are read before anything else.
     */
    public WorkflowLink(DrawElement parentDrawElement) {
        super(parentDrawElement.getBounds().x, parentDrawElement.getBounds().y,
            IMAGE_WIDTH, IMAGE_HEIGHT);
        parent = parentDrawElement;

        if (parentDrawElement instanceof CompoundDrawElement) {
            CompoundDrawElement myParentDrawElement =
                (CompoundDrawElement)parentDrawElement;

            // The link is added to the anchored children before arrange runs, so the arrangement
            // includes it.
            myParentDrawElement.getAnchoredChildren().addChild(this);
            myParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
        }
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#setParent(com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
     */
    public void setParent(DrawElement parent) {
        // WorkflowLinkRenderer checks this reference and paints nothing while it is null.
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#getParent()
     */
    public DrawElement getParent() {
        return parent;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#drawWithParent()
     */
    public boolean drawWithParent() {
        // The link is painted by its own renderer rather than as part of its parent.
        return false;
    }
    
    @Override
    public boolean isCloneable() {
        return true;
    }    
}
