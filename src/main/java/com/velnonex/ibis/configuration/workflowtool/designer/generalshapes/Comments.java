/*
 * Models a comment note on the workflow design surface: a rectangular element with its own size
 * defaults, background, border, font and text alignment, plus anchored children that move with it.
 * Every constructor funnels into the one taking position, width, height and arranger, which hands
 * the arranger to the anchored children. Moving the comment shifts those children by the same
 * delta, and resizing it makes them re-arrange against the new bounds. Cloning deep-copies every
 * per-instance style object and the children, so a copy can be restyled without touching the
 * original.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableBorderType;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableTextAlignment;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderTypeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableTextAlignmentElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class Comments extends RectangularDrawElement
implements DraggingAlignedLeftTopDrawElement, ChangeableSizeElement, ChangeableBackgroundColorElement, ChangeableBorderColorElement,
	ChangeableBorderTypeElement, ChangeableFontStyleElement, ChangeableTextAlignmentElement, CompoundDrawElement,
	TooltipCaptionSupport
{
	/**
	 * Static, so one defaults object is shared by every comment and is not copied by clone.
	 */
	private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 100, 66);

	private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(255, 255, 204, 255));

	private ChangeableBorderType changeableBorderType = new ChangeableBorderType(1, 1f);
	/**
	 * This initializer reads changeableBackgroundColor, so that field must stay declared above
	 * this one. Java runs field initializers in textual order, and moving it below would hit a
	 * null.
	 */
	private ChangeableColor changeableBorderColor = new ChangeableColor(GfxUtil.changeBrightness(changeableBackgroundColor.getColor(), 0.5f));

	private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
	private ChangeableTextAlignment changeableTextAlignment = new ChangeableTextAlignment(2, 1);

	/**
	 * Starts with no arranger; the main constructor sets the arranger passed in by the caller.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(null);

	public Comments(Point topLeft, AnchoredChildArranger anchoredChildArranger)
	{
		this(topLeft, changeableSizeDefaultValues.getDefaultSize(), anchoredChildArranger);
	}

	public Comments(StyleSheet styleSheet, AnchoredChildArranger anchoredChildArranger)
	{
		this(styleSheet.getPosition(), styleSheet.getDimension(), anchoredChildArranger);
	}

	public Comments(Point topLeft, Dimension size, AnchoredChildArranger anchoredChildArranger)
	{
		this(topLeft, size.width, size.height, anchoredChildArranger);
	}

	/**
	 * All other constructors delegate here. The requested width and height pass through the shared
	 * size defaults' getCheckedDefaultSize before they reach the superclass.
	 */
	public Comments(Point topLeft, double width, double height,
		AnchoredChildArranger anchoredChildArranger)
	{
		super(topLeft, changeableSizeDefaultValues.getCheckedDefaultSize(width, height));

		getAnchoredChildren().setChildArranger(anchoredChildArranger);
		// Builds a CommentIndicator for this element. The instance is not kept in a field of this
		// class.
		new CommentIndicator(this);
	}

	@Override
	public void translate(double dx, double dy)
	{
		super.translate(dx, dy);

		// Children move by the same dx and dy as the comment, so their offsets from it stay fixed.
		anchoredChildren.translate(dx, dy);
	}

	@Override
	public void setBounds(double x, double y, double width, double height)
	{
		super.setBounds(x, y, width, height);

		// Arranging runs after super.setBounds so that the children are placed against the new
		// bounds rather than the old ones.
		anchoredChildren.arrange(this);
	}

	@Override
	public String getWorkflowModuleIdentifier()
	{
		// The module and style identifiers are both the literal "Comment".
		return "Comment";
	}

	@Override
	public String getStyleIdentifier()
	{
		return "Comment";
	}

	public ChangeableSizeDefaults getChangeableSizeDefaultValues()
	{
		return changeableSizeDefaultValues;
	}

	public ChangeableColor getChangeableBackgroundColor()
	{
		return changeableBackgroundColor;
	}

	public ChangeableColor getChangeableBorderColor()
	{
		return changeableBorderColor;
	}

	public ChangeableFont getChangeableFont()
	{
		return changeableFont;
	}

	public ChangeableTextAlignment getChangeableTextAlignment()
	{
		return changeableTextAlignment;
	}

	public boolean showChangeableTextAlignmentPanel()
	{
		// comments offer no text alignment panel
		return false;
	}

	public ChangeableBorderType getChangeableBorderType()
	{
		return changeableBorderType;
	}

	@Override public String getTooltipCaption()
	{
		return BasePanel.getLangString("BusinessWorkflowTooltipComment");
	}

	@Override
	public Object clone()
	{
		// super.clone gives a shallow copy. Without the assignments below, the copy would share
		// its style objects with the original.
		Comments drawElement = (Comments) super.clone();

		drawElement.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
		drawElement.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();

		drawElement.changeableFont = (ChangeableFont) changeableFont.clone();
		drawElement.changeableTextAlignment = (ChangeableTextAlignment) changeableTextAlignment.clone();

		drawElement.changeableBorderType = (ChangeableBorderType) changeableBorderType.clone();

		// The children are cloned with the new element as their owner, so the copy's children
		// follow the copy and not the original.
		drawElement.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(drawElement);

		return drawElement;
	}

	@Override
	public AnchoredChildren getAnchoredChildren()
	{
		return anchoredChildren;
	}
}
