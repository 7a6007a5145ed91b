/*
 * Models a transaction scope in the workflow designer: a resizable, styleable rectangle that is
 * dragged only by its border. It carries anchored children: an inbound diamond port centered on
 * its left edge, an outbound port centered on its right edge and a rollback handler in its
 * bottom-left corner. Construction creates these children at the scope's position and lets
 * TransactionScopeChildArranger place them from the scope's bounds. A bounds change re-runs that
 * arrangement, while a move shifts the children by the same offset. Lookups scan the anchored
 * children by class and type, and clone gives the copy its own style objects and children.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftCenterDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableBorderType;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;

public class TransactionScope extends RectangularDrawElement implements BorderOnlyDraggableDrawElement , DraggingAlignedLeftCenterDrawElement , ChangeableSizeElement , ChangeableBackgroundColorElement , ChangeableBorderTypeElement , ChangeableBorderColorElement , ChangeableFontStyleElement , CompoundDrawElement , GroupedDrawElement , LabeledDrawElement , TooltipCaptionSupport {

    /**
     * One instance is shared by every scope and returned by getChangeableSizeDefaultValues. The
     * constructors take both the default size and the size check from it.
     */
    private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40 , 30 , 300 , 150);

    /**
     * Holds the ports, the rollback handler and any other anchored elements. The arranger decides
     * where each one goes relative to this scope's bounds. In clone it is replaced with a copy
     * bound to the new scope.
     */
    protected AnchoredChildren anchoredChildren = new AnchoredChildren(TransactionScopeChildArranger.getInstance());

    /**
     * Each style value is a mutable object held per instance, which is why clone replaces every
     * one of them with its own copy.
     */
    private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(245 , 245 , 245 , 255));

    private ChangeableBorderType changeableBorderType = new ChangeableBorderType(2 , 1.0f);

    private ChangeableColor changeableBorderColor = new ChangeableColor(new Color(138 , 138 , 138));

    private ChangeableFont changeableFont = new ChangeableFont(11 , Font.PLAIN , Color.black);

    public TransactionScope(Point position) {
        this(position , changeableSizeDefaultValues.getDefaultSize());
    }

    public TransactionScope(Point position , Dimension dimension) {
        this(position , dimension.width , dimension.height);
    }

    /**
     * The requested size goes through getCheckedDefaultSize before the bounds are set. The
     * children must be added before arrange is called, or there is nothing to place; arrange then
     * moves them from the initial position to their anchored spots. The CommentIndicator is
     * created with this scope but is not kept in a field here.
     */
    public TransactionScope(Point position , double w , double h) {
        super(position , changeableSizeDefaultValues.getCheckedDefaultSize(w , h));
        initializeAnchoredChildren(position);
        this.anchoredChildren.arrange(this);
        new CommentIndicator(this);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "TransactionScope";
    }

    @Override
    public String getStyleIdentifier() {
        return "TransactionScope";
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("DrawElement.Tooltip.TransactionScope");
    }

    @Override
    public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
        return changeableSizeDefaultValues;
    }

    @Override
    public ChangeableColor getChangeableBackgroundColor() {
        return changeableBackgroundColor;
    }

    @Override
    public ChangeableBorderType getChangeableBorderType() {
        return changeableBorderType;
    }

    @Override
    public ChangeableColor getChangeableBorderColor() {
        return changeableBorderColor;
    }

    @Override
    public ChangeableFont getChangeableFont() {
        return changeableFont;
    }

    private void initializeAnchoredChildren(Point position) {
        this.anchoredChildren.addChild(new TransactionScopeChild(this , InboundOutboundChild.Type.INBOUND , position));
        this.anchoredChildren.addChild(new TransactionScopeChild(this , InboundOutboundChild.Type.OUTBOUND , position));
        this.anchoredChildren.addChild(new TransactionScopeHandlerChild(this , TransactionScopeHandlerChild.Type.ROLLBACK_HANDLER , position));
    }

    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    /**
     * A move shifts each child by the same offset instead of re-arranging it. This keeps the
     * layout, because the size has not changed.
     */
    @Override
    public void translate(double x , double y) {
        super.translate(x , y);
        this.anchoredChildren.translate(x , y);
    }

    /**
     * A bounds change can alter width and height, so the children are placed again from the new
     * bounds. For example, the outbound port follows the right edge after the scope is widened.
     */
    @Override
    public void setBounds(double x , double y , double w , double h) {
        super.setBounds(x , y , w , h);
        this.anchoredChildren.arrange(this);
    }

    /**
     * Returns the first ElementLabel among the anchored children, or null if there is none.
     */
    @Override
    public ElementLabel getLabel() {
        return (ElementLabel) this.anchoredChildren.getFirstChildOfClass(ElementLabel.class);
    }

    @Override
    public ElementLabelLocation getLabelLocation() {
        return ElementLabelLocation.TOP_INSIDE;
    }

    @Override
    public boolean isBorderOnlyDraggable() {
        return true;
    }

    /**
     * Returns true for every scope, matching the constructor, which always adds a rollback
     * handler.
     */
    public boolean hasRollbackHandlerChild() {
        return true;
    }

    public TransactionScopeHandlerChild getRollbackHandlerChild() {
        return getHandlerChild(TransactionScopeHandlerChild.Type.ROLLBACK_HANDLER);
    }

    /**
     * Does a linear scan and returns the first handler child of the given type. Returns null when
     * the scope has no children or none of them matches.
     */
    protected TransactionScopeHandlerChild getHandlerChild(TransactionScopeHandlerChild.Type type) {
        if (this.anchoredChildren.existChildren()) {
            ArrayList<AnchoredDrawElement> childs = this.anchoredChildren.getAllChildren();
            for (AnchoredDrawElement child : childs) {
                if (child instanceof TransactionScopeHandlerChild) {
                    TransactionScopeHandlerChild transactionScopeChild = (TransactionScopeHandlerChild) child;
                    if (transactionScopeChild.isType(type)) {
                        return transactionScopeChild;
                    }
                }
            }
        }
        return null;
    }

    public TransactionScopeChild getInboundChild() {
        return getChild(InboundOutboundChild.Type.INBOUND);
    }

    public TransactionScopeChild getOutboundChild() {
        return getChild(InboundOutboundChild.Type.OUTBOUND);
    }

    /**
     * Does the same scan for the inbound or outbound port, comparing types by identity.
     */
    private TransactionScopeChild getChild(InboundOutboundChild.Type childType) {
        if (this.anchoredChildren.existChildren()) {
            ArrayList<AnchoredDrawElement> childs = this.anchoredChildren.getAllChildren();
            for (AnchoredDrawElement child : childs) {
                if (child instanceof TransactionScopeChild) {
                    TransactionScopeChild transactionScopeChild = (TransactionScopeChild) child;
                    if (transactionScopeChild.getType() == childType) {
                        return transactionScopeChild;
                    }
                }
            }
        }
        return null;
    }

    /**
     * These static checks return false for null and for any element of another class, so any draw
     * element can be passed in.
     */
    public static boolean isInboundChild(DrawElement drawElement) {
        return (drawElement instanceof TransactionScopeChild) && ((TransactionScopeChild) drawElement).isInbound();
    }

    public static boolean isOutboundChild(DrawElement drawElement) {
        return (drawElement instanceof TransactionScopeChild) && ((TransactionScopeChild) drawElement).isOutbound();
    }

    public static boolean isRollbackHandlerChild(DrawElement drawElement) {
        return (drawElement instanceof TransactionScopeHandlerChild) && ((TransactionScopeHandlerChild) drawElement).isRollbackHandler();
    }

    /**
     * After super.clone, each style object and the child collection are replaced with copies, so
     * the clone never changes this scope's instances. The children are cloned with the new scope
     * as their parent. If both the clone and its inbound child carry values, the inbound child's
     * value id is set to the scope's id so the two match.
     */
    @Override
    public Object clone() {
        TransactionScope clone = (TransactionScope) super.clone();
        clone.changeableBackgroundColor = (ChangeableColor) this.changeableBackgroundColor.clone();
        clone.changeableBorderColor = (ChangeableColor) this.changeableBorderColor.clone();
        clone.changeableBorderType = (ChangeableBorderType) this.changeableBorderType.clone();
        clone.changeableFont = (ChangeableFont) this.changeableFont.clone();
        clone.anchoredChildren = (AnchoredChildren) this.anchoredChildren.clone(clone);
        if (clone.hasDrawElementValue() && clone.getInboundChild() != null && clone.getInboundChild().hasDrawElementValue()) {
            clone.getInboundChild().getDrawElementValue().setId(clone.getDrawElementValue().getId());
        }
        return clone;
    }
}
