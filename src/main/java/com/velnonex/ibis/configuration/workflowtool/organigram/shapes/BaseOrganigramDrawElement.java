/*
 * Rectangular organigram shape that carries its own fill, border color and font, plus a set of
 * anchored children placed by OrgChildArranger. Every constructor funnels into the
 * position-and-size one, which checks the size against the shared defaults and attaches a comment
 * indicator. Moving the shape moves its anchored children by the same offset, while any bounds
 * change makes the arranger recompute their places. Cloning copies each style object and the
 * children, so the copy can be restyled independently of the original.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public abstract class BaseOrganigramDrawElement
        extends RectangularDrawElement
        implements ChangeableSizeElement,
                   ChangeableBackgroundElement,
                   ChangeableBorderColorElement,
                   WorkflowLinkParentDrawElement,
                   ChangeableFontStyleElement,
                   TooltipCaptionSupport {

    /**
     * Static, so one defaults object serves every organigram shape, and a change to it affects all
     * of them.
     */
    private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 108, 30);

    /**
     * Vertical gradient from white at the top to the second color given here.
     */
    private ChangeableFillStyle changeableBackgroundFillStyle = new ChangeableFillStyle(
            ChangeableFillStyle.LINEAR_TOP_TO_BOTTOM, Color.white, new Color(0xff, 0xcc, 0x33));

    /**
     * Computed once at construction by darkening the fill's second color three times; later
     * changes to the fill do not update it.
     */
    private ChangeableColor changeableBorderColor = new ChangeableColor(changeableBackgroundFillStyle
            .getChangeableColor2().getColor().darker().darker().darker());
    private ChangeableFont changeableFont = new ChangeableFont(11, 0, Color.black);
    private AnchoredChildren anchoredChildren = new AnchoredChildren(OrgChildArranger.getInstance());

    public BaseOrganigramDrawElement(final Point position) {
        // Takes the default size from the shared defaults, which the target constructor checks
        // again.
        this(position, changeableSizeDefaultValues.getDefaultSize());
    }

    public BaseOrganigramDrawElement(final StyleSheet styleSheet) {
        this(styleSheet.getPosition(), styleSheet.getDimension());
    }

    public BaseOrganigramDrawElement(final Point position, final Dimension dimension) {
        this(position, dimension.width, dimension.height);
    }

    public BaseOrganigramDrawElement(final Point position, final double w, final double h) {
        super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
        // The indicator is not kept in a field; it is handed this shape in its constructor, so any
        // link to the shape comes from that call.
        @SuppressWarnings("unused")
        CommentIndicator ci = new CommentIndicator(this);
    }

    @Override
    public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
        return changeableSizeDefaultValues;
    }

    @Override
    public ChangeableFillStyle getFillStyle() {
        return changeableBackgroundFillStyle;
    }

    @Override
    public ChangeableColor getChangeableBorderColor() {
        return changeableBorderColor;
    }

    @Override
    public ChangeableFont getChangeableFont() {
        return changeableFont;
    }

    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    @Override
    public void translate(final double x, final double y) {
        // Children are shifted by the same delta rather than re-arranged, so their offsets to the
        // shape stay the same.
        super.translate(x, y);
        anchoredChildren.translate(x, y);
    }

    @Override
    public void setBounds(final double x, final double y, final double w, final double h) {
        // Re-arranging after the resize places the children against the new bounds, for example
        // the comment indicator at the new right edge minus 6.
        super.setBounds(x, y, w, h);
        anchoredChildren.arrange(this);
    }

    public Point2D getPosition() {
        // A new point is built on each call, so changing the returned point does not move the
        // shape.
        return new Point2D.Double(getX(), getY());
    }

    public void setPosition(final double x, final double y) {
        // Keeps the current width and height and goes through setBounds, so the anchored children
        // follow.
        Rectangle bounds = getBounds();
        setBounds(x, y, bounds.getWidth(), bounds.getHeight());
    }

    @Override
    public Object clone() {
        BaseOrganigramDrawElement clone = (BaseOrganigramDrawElement) super.clone();
        clone.changeableBackgroundFillStyle = (ChangeableFillStyle) changeableBackgroundFillStyle.clone();
        clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
        clone.changeableFont = (ChangeableFont) changeableFont.clone();
        // The children are cloned with the new shape as owner, so they follow the copy rather than
        // the original.
        clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
        return clone;
    }

}
