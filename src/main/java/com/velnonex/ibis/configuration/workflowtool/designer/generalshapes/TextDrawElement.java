/*
 * Diagram element for free text, with a rectangle whose size is checked against shared defaults, a
 * per-instance font and text alignment, and anchored children. TextDrawElementRenderer reads the
 * font and alignment to style the label. All constructors chain into the width-and-height
 * constructor, which sets the child arranger and creates a comment indicator. translate and
 * setBounds keep the anchored children in step, and clone gives the copy its own children, font
 * and alignment.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableTextAlignment;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.SwingConstants;

/**
 * diagram element for displaying plain text
 *
 */
public class TextDrawElement extends RectangularDrawElement implements ChangeableSizeElement, ChangeableFontStyleElement, ChangeableTextAlignmentElement, CompoundDrawElement, TooltipCaptionSupport
{
    public static final String TOOLTIP = "TextDrawElement.DefaultLabelValue";

    /**
     * Shared static size defaults for all text elements, returned directly by
     * getChangeableSizeDefaultValues.
     */
    private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 20, 200, 40);

    /**
     * Each instance starts with its own bold black font of size 18.
     */
    private ChangeableFont changeableFont = new ChangeableFont(18, Font.BOLD, Color.black);

    /**
     * New text starts top-left aligned; the renderer passes these values to its label.
     */
    private ChangeableTextAlignment changeableTextAlignment = new ChangeableTextAlignment(SwingConstants.LEFT, SwingConstants.TOP);
    /**
     * Created without an arranger; the final constructor sets it.
     */
    private AnchoredChildren anchoredChildren = new AnchoredChildren(null);

    /* ****************************************************************************************************************
     * constructors
     * ****************************************************************************************************************
     */
    public TextDrawElement(Point position, AnchoredChildArranger anchoredChildArranger)
    {
        // Unlike the image elements, all four constructors here are public; each delegates to the
        // width-and-height one.
        this(position, changeableSizeDefaultValues.getDefaultSize(), anchoredChildArranger);
    }
    
    public TextDrawElement(StyleSheet styleSheet, AnchoredChildArranger anchoredChildArranger)
    {
    	this(styleSheet.getPosition(), styleSheet.getDimension(), anchoredChildArranger);
    }
    
    public TextDrawElement(Point position, Dimension dimension, AnchoredChildArranger anchoredChildArranger)
    {
    	this(position, dimension.width, dimension.height, anchoredChildArranger );
    }

    public TextDrawElement(Point position, double w, double h, AnchoredChildArranger anchoredChildArranger)
    {
        // The size is checked against the defaults before the base class stores it.
        super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));

        // The anchoredChildren initializer has run after super(), so the field is set here.
        getAnchoredChildren().setChildArranger(anchoredChildArranger);

        // Only the element is passed to the indicator; no reference to it is kept in this class.
        new CommentIndicator(this);
    }

    @Override
    public void translate(double dx, double dy)
    {
        super.translate(dx, dy);
        // Children move with the text by the same delta.
        anchoredChildren.translate(dx, dy);
    }

    public void setBounds(double x, double y, double w, double h)
    {
        super.setBounds(x, y, w, h);
        // Children are arranged again after the base class stores the new bounds.
        anchoredChildren.arrange(this);
    }

    /* ****************************************************************************************************************
     * BasisDrawElement implementation
     * ****************************************************************************************************************
     */

    @Override
    public String getWorkflowModuleIdentifier()
    {
        // The module and style identifiers are both "Text".
        return "Text";
    }

    public String getStyleIdentifier()
    {
        return "Text";
    }

    public ChangeableSizeDefaults getChangeableSizeDefaultValues()
    {
        return changeableSizeDefaultValues;
    }

    /* ****************************************************************************************************************
     * ChangeableFontElement
     * ****************************************************************************************************************
     */
    public ChangeableFont getChangeableFont()
    {
        return changeableFont;
    }

    /* ****************************************************************************************************************
     * ChangeableTextAlignmentElement
     * ****************************************************************************************************************
     */
    public ChangeableTextAlignment getChangeableTextAlignment()
    {
        return changeableTextAlignment;
    }

    public boolean showChangeableTextAlignmentPanel()
    {
        // Always true, so the text alignment panel is offered for every text element.
        return true;
    }

    /* ****************************************************************************************************************
     * CompoundDrawElement implementation
     * ****************************************************************************************************************
     */
    public AnchoredChildren getAnchoredChildren()
    {
        return anchoredChildren;
    }

    /* ****************************************************************************************************************
     * TooltipCaptionSupport implementation
     * ****************************************************************************************************************
     */
    public String getTooltipCaption()
    {
        // Tooltip text comes from the language resources by key.
        return BasePanel.getLangString("BusinessWorkflowTooltipText");
    }

    /* ****************************************************************************************************************
     * Cloneable implementation
     * ****************************************************************************************************************
     */

    @Override
    public Object clone()
    {
        // super.clone makes a shallow copy; the lines below replace the fields that must not be
        // shared.
        TextDrawElement clone = (TextDrawElement) super.clone();
        // Font and alignment are copied so that style changes on the clone leave the original
        // untouched. The clone gets its own copies of the anchored children, with the same arranger.
        clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
        clone.changeableFont = (ChangeableFont) changeableFont.clone();
        clone.changeableTextAlignment = (ChangeableTextAlignment) changeableTextAlignment.clone();
        return clone;
    }

}
