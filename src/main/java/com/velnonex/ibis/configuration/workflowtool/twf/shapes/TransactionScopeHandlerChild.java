/*
 * Represents a 15 by 15 handler box anchored to a transaction scope; the only handler type is the
 * rollback handler. It can start a connection but is not connectable as a target. It is drawn and
 * cloned together with its scope and casts no drop shadow.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.Point;

public class TransactionScopeHandlerChild extends RectangularDrawElement implements AnchoredDrawElement<TransactionScope> , ConnectableAsSourceDrawElement , TooltipCaptionSupport {

    /**
     * Each value gets its tooltip from a language key ending in its name. The arranger computes
     * position 0 for every handler, so a second value would be placed on top of the first.
     */
    public static enum Type {
        ROLLBACK_HANDLER
    }

    private TransactionScope parent;

    private final Type type;

    public TransactionScopeHandlerChild(TransactionScope parent , Type type , Point position) {
        super(position , 15.0 , 15.0);
        this.parent = parent;
        this.type = type;
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        // Returns null, as the scope's ports do, so the handler has no module identifier of its
        // own.
        return null;
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("DrawElement.Tooltip.TransactionScopeType." + getType());
    }

    @Override
    public boolean drawWithDropShadow() {
        return false;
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

    public Type getType() {
        return type;
    }

    public boolean isType(Type type) {
        return this.type == type;
    }

    public boolean isRollbackHandler() {
        return this.type == Type.ROLLBACK_HANDLER;
    }
}
