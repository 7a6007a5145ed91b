/*
 * A 16.0-sized circle anchored to a PartnerManagement that can act as both source and target of
 * connections and is drawn together with its parent. It has no workflow module identifier of its
 * own and gives a localized tooltip caption.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircleDrawElement;

import java.awt.Point;

/**
 * Circle element to connect an information source
 */
public class PartnerManagementChild extends CircleDrawElement implements AnchoredDrawElement<PartnerManagement>, ConnectableAsSourceDrawElement,
                                                                         ConnectableAsTargetDrawElement, TooltipCaptionSupport {

    /**
     * Set by the constructor and replaceable through setParent; the renderer reads the parent's
     * border color through it.
     */
    private PartnerManagement parent;

    public PartnerManagementChild(PartnerManagement parent, Point position) {
        // 16.0 is the circle size; the arranger halves the resulting width and height to center
        // the circle on the parent's left edge.
        super(position, 16.0);
        this.parent = parent;
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        // Returns null: the circle carries no module identifier of its own.
        return null;
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("twf.module.tooltip.partnermanagement");
    }

    @Override
    public void setParent(PartnerManagement parent) {
        this.parent = parent;
    }

    @Override
    public PartnerManagement getParent() {
        return parent;
    }

    /**
     * True, so the circle is drawn with its parent.
     */
    @Override
    public boolean drawWithParent() {
        return true;
    }

    @Override
    public boolean isCloneable() {
        return true;
    }

}
