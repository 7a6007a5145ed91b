/*
 * A 13x13 circular scheduler marker anchored to a TechnicalWorkflowModule. Constructing it
 * registers it with the parent's anchored children and arranges them, so the marker gets its
 * position from the parent's arranger. It is not drawn together with its parent, gives a localized
 * tooltip caption and has no module identifier.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircularDrawElement;

public class SchedulerIndicator extends CircularDrawElement implements AnchoredDrawElement<TechnicalWorkflowModule>, TooltipCaptionSupport {

    /**
     * Width and height of the element, matching the 13x13 icon that the renderer paints at the
     * element's size.
     */
    public static final int IMAGE_WIDTH = 13;
    public static final int IMAGE_HEIGHT = 13;

    private TechnicalWorkflowModule parent;

    public SchedulerIndicator(TechnicalWorkflowModule parentDrawElement) {
        // The marker starts at the parent's top-left corner. It then adds itself to the parent's
        // children and triggers arrange, in that order, so that arrange covers it; without the
        // second call it would stay at the corner until the next arrange.
        super(parentDrawElement.getBounds().x, parentDrawElement.getBounds().y, IMAGE_WIDTH, IMAGE_HEIGHT);
        this.parent = parentDrawElement;
        parentDrawElement.getAnchoredChildren().addChild(this);
        parentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        // NOP
        return null;
    }

    @Override
    public TechnicalWorkflowModule getParent() {
        return parent;
    }

    @Override
    public void setParent(TechnicalWorkflowModule parent) {
        this.parent = parent;
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("twf.module.tooltip.scheduler");
    }

    /**
     * False, unlike PartnerManagementChild, so the marker is not drawn with its parent.
     */
    @Override
    public boolean drawWithParent() {
        return false;
    }

    @Override
    public boolean isCloneable() {
        return true;
    }

    /**
     * Only delegates to the superclass; paired with hashCode so that the two stay consistent.
     */
    @Override
    public boolean equals(Object otherObject) {
        return super.equals(otherObject);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
