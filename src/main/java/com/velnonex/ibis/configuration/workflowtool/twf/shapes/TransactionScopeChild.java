/*
 * Represents one connection port of a transaction scope: a diamond that can be both the source and
 * the target of connections and is either the inbound or the outbound side. It keeps a back
 * reference to its scope, and the port renderer reads the border color through that reference.
 * drawWithParent and isCloneable both return true.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.DiamondDrawElement;

import java.awt.Point;

public class TransactionScopeChild extends DiamondDrawElement implements InboundOutboundChild<TransactionScope> , ConnectableAsSourceDrawElement , ConnectableAsTargetDrawElement , TooltipCaptionSupport {

    private TransactionScope parent;

    private InboundOutboundChild.Type type;

    public TransactionScopeChild(TransactionScope parent , InboundOutboundChild.Type type , Point position) {
        super(position , 22.0);
        this.parent = parent;
        this.type = type;
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        // Returns null, so a port has no workflow module identifier of its own.
        return null;
    }

    @Override
    public String getTooltipCaption() {
        // The language key ends with the type's enum name, so each side gets its own tooltip
        // string.
        return BasePanel.getLangString("DrawElement.Tooltip.TransactionScopeSide." + getType());
    }

    @Override
    public void setParent(TransactionScope parent) {
        this.parent = parent;
    }

    @Override
    public TransactionScope getParent() {
        return this.parent;
    }

    @Override
    public boolean drawWithParent() {
        return true;
    }

    @Override
    public boolean isCloneable() {
        return true;
    }

    @Override
    public InboundOutboundChild.Type getType() {
        return this.type;
    }

    @Override
    public boolean isType(InboundOutboundChild.Type type) {
        return this.type == type;
    }

    @Override
    public boolean isInbound() {
        return this.type == InboundOutboundChild.Type.INBOUND;
    }

    @Override
    public boolean isOutbound() {
        return this.type == InboundOutboundChild.Type.OUTBOUND;
    }
}
