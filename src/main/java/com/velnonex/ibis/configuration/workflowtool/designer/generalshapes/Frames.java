/*
 * A resizable rectangular frame element for the workflow designer. It has styleable background,
 * border color, border type, font and text alignment, plus a set of anchored children that move
 * and are re-arranged with it. Each constructor funnels into the last one. That constructor checks
 * the requested size against shared defaults, installs the child arranger and creates a
 * CommentIndicator with this frame. translate and setBounds keep the anchored children in step.
 * clone copies each style object and the children so a copy can be styled and moved on its own.
 * The frame reports "Label" as module and style identifier and is marked draggable only by its
 * border.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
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

import javax.swing.SwingConstants;

public class Frames extends RectangularDrawElement implements BorderOnlyDraggableDrawElement,
		DraggingAlignedLeftTopDrawElement, ChangeableSizeElement,
		ChangeableBackgroundColorElement, ChangeableBorderColorElement,
		ChangeableBorderTypeElement, ChangeableFontStyleElement,
		ChangeableTextAlignmentElement, GroupedDrawElement,
		CompoundDrawElement, TooltipCaptionSupport {

	/**
	 * Static, so every frame shares the same size defaults; the constructors take both the default
	 * size and the size check from here.
	 */
	private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 200, 300);
	/**
	 * The fill is translucent, with alpha 100 of 255, so elements under the frame stay visible.
	 */
	private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(26, 163, 203, 100));
	/**
	 * Derived once from the initial fill, so this field must stay below changeableBackgroundColor;
	 * later fill changes do not alter the border.
	 */
	private ChangeableColor changeableBorderColor = new ChangeableColor(
			GfxUtil.changeBrightness(changeableBackgroundColor.getColor(), 0.5F));
	private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
	private ChangeableTextAlignment changeableTextAlignment = new ChangeableTextAlignment(SwingConstants.LEFT, SwingConstants.TOP);
	private ChangeableBorderType changeableBorderType = new ChangeableBorderType(1, 1.0f);
	/**
	 * Created without an arranger; the constructor installs the one passed in.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(null);

	public Frames(Point position, AnchoredChildArranger anchoredChildArranger) {
		this(position, changeableSizeDefaultValues.getDefaultSize(), anchoredChildArranger);
	}
	
	public Frames(StyleSheet styleSheet, AnchoredChildArranger anchoredChildArranger) {
		this(styleSheet.getPosition(), styleSheet.getDimension(), anchoredChildArranger);
	}

	public Frames(Point position, Dimension dimension, AnchoredChildArranger anchoredChildArranger) {
		this(position, dimension.width, dimension.height, anchoredChildArranger);
	}

	public Frames(Point position, double w, double h, AnchoredChildArranger anchoredChildArranger) {
		// The requested width and height pass through getCheckedDefaultSize before the rectangle
		// is built.
		super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
		// This runs after super() has returned and field initializers have run, so the
		// anchoredChildren instance exists here.
		getAnchoredChildren().setChildArranger(anchoredChildArranger);
		// The indicator is given this frame and is not stored in a field of this class.
		new CommentIndicator(this);
	}
	
	@Override
	public void translate(double x, double y) {
		// Children move by the same offsets, so a frame translated by (10, -5) takes each anchored
		// child along by (10, -5).
		super.translate(x, y);
		this.anchoredChildren.translate(x, y);
	}

	@Override
	public void setBounds(double x, double y, double w, double h) {
		super.setBounds(x, y, w, h);
		// Every bounds change re-arranges the children against the new rectangle, so resizing
		// keeps them in place relative to the frame.
		this.anchoredChildren.arrange(this);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		// Module identification and style lookup both use the string "Label" for this element.
		return "Label";
	}

	@Override
	public String getStyleIdentifier() {
		return "Label";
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

	@Override
	public ChangeableTextAlignment getChangeableTextAlignment() {
		return changeableTextAlignment;
	}
	
	@Override
	public boolean showChangeableTextAlignmentPanel() {
		return true;
	}

	@Override
	public ChangeableBorderType getChangeableBorderType() {
		return changeableBorderType;
	}

	@Override
	public String getTooltipCaption() {
		// The tooltip text comes from the language resources under this key.
		return BasePanel.getLangString("BusinessWorkflowTooltipFrame");
	}

	@Override
	public boolean isBorderOnlyDraggable() {
		return true;
	}

	@Override
	public boolean drawWithDropShadow() {
		return false;
	}

	@Override
	public Object clone() {
		// Each style object is cloned, so changing a color, font, alignment or border type on the
		// copy leaves the original unchanged.
		Frames clone = (Frames) super.clone();
		clone.changeableBackgroundColor = (ChangeableColor) this.changeableBackgroundColor.clone();
		clone.changeableBorderColor = (ChangeableColor) this.changeableBorderColor.clone();
		clone.changeableFont = (ChangeableFont) this.changeableFont.clone();
		clone.changeableTextAlignment = (ChangeableTextAlignment) this.changeableTextAlignment.clone();
		clone.changeableBorderType = (ChangeableBorderType) this.changeableBorderType.clone();
		// The clone gets its own copies of the anchored children, so moving it leaves this frame's children in place.
		clone.anchoredChildren = (AnchoredChildren) this.anchoredChildren.clone(clone);
		return clone;
	}

	@Override
	public AnchoredChildren getAnchoredChildren() {
		return this.anchoredChildren;
	}
	
}
