/*
 * Defines the external system shape of the system diagram: a resizable rectangle with a changeable
 * background color, border color and font. It can be a connection source or target and can parent
 * resource and workflow links. Its style objects and anchored children are separate for each
 * instance, and clone copies them so a copied shape can be restyled on its own. Construction,
 * movement and resizing follow the same pattern as the other system diagram shapes.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class ExtSystem extends RectangularDrawElement implements ConnectableAsSourceDrawElement,
        ConnectableAsTargetDrawElement, ResourceLinkParentDrawElement, WorkflowLinkParentDrawElement,
        ChangeableSizeElement, ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement, TooltipCaptionSupport{
    /**
     * Static final and shared, so every external system applies the same size rules, unlike the
     * per-instance color and font objects below.
     */
    private static final ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 80, 30);
    private ChangeableColor changeableBackgroundColor = new ChangeableColor(Colors.VELNONEX_GREEN);
    /**
     * The border color is derived from the background green with GfxUtil.changeBrightness at a
     * factor of 0.7, so the two colors stay related.
     */
    private ChangeableColor changeableBorderColor = new ChangeableColor(GfxUtil.changeBrightness(Colors.VELNONEX_GREEN, 0.7f));
    /**
     * The default font is size 11, plain and white; the renderer applies this to the label on each
     * paint.
     */
    private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.white);
    private AnchoredChildren anchoredChildren = new AnchoredChildren(SDChildArranger.getInstance());

    public ExtSystem(Point position) {
        this(position, changeableSizeDefaultValues.getDefaultSize());
    }

    public ExtSystem(StyleSheet styleSheet) {
        this(styleSheet.getPosition(), styleSheet.getDimension());
    }

    public ExtSystem(Point position, Dimension dimension) {
        this(position, dimension.width, dimension.height);
    }

    public ExtSystem(Point position, double w, double h) {
        super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
        // A comment indicator is created for each new external system, with this shape passed in.
        new CommentIndicator(this);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return "sdExtSystem";
    }

    @Override
    public String getStyleIdentifier() {
        // Returns the same identifier as getWorkflowModuleIdentifier.
        return "sdExtSystem";
    }

    @Override
    public String getTooltipCaption() {
        return BasePanel.getLangString("SystemDiagramTooltipExtSystem");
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
    public ChangeableColor getChangeableBorderColor() {
        return changeableBorderColor;
    }

    @Override
    public ChangeableFont getChangeableFont() {
        return changeableFont;
    }

    // Handling child components (label, comment, document)
    @Override
    public AnchoredChildren getAnchoredChildren() {
        return anchoredChildren;
    }

    @Override
    public void translate(double x, double y) {
        super.translate(x, y);
        anchoredChildren.translate(x, y);
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        super.setBounds(x, y, w, h);
        anchoredChildren.arrange(this);
    }

    @Override
    public Object clone() {
        ExtSystem clone = (ExtSystem) super.clone();
        // Each style object is cloned, because super.clone would otherwise leave the copy sharing
        // them, and restyling one shape would change both.
        clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
        clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
        clone.changeableFont = (ChangeableFont) changeableFont.clone();
        clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
        return clone;
    }
}
