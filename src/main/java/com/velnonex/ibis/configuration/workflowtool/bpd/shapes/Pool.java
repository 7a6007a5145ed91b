/*
 * Models a diagram pool whose orientation (horizontal, vertical or black box) is fixed at
 * construction and decides its size defaults, module identifier, tooltip and drag behaviour. Lanes
 * and other anchored children live in one AnchoredChildren collection: bounds changes and appended
 * lanes re-arrange it, and translation moves it along with the pool. The pool is the root that
 * lanes reach through getPool. The title height is derived from a label height set from outside
 * plus a marker height when the pool data reports participant multiplicity. Cloning replaces the
 * mutable style objects and children so the copy can change without affecting the original.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.PoolSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPool;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPoolType;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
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
import java.awt.Rectangle;
import java.util.ArrayList;

public class Pool extends RectangularDrawElement implements
		BorderOnlyDraggableDrawElement, 
		DraggingAlignedLeftTopDrawElement,
		ChangeableSizeElement,
		ChangeableBackgroundColorElement,
		ChangeableBorderColorElement,
		ChangeableFontStyleElement,
		PoolableDrawElement,
		ConnectableAsSourceDrawElement,
		ConnectableAsTargetDrawElement,
		WorkflowLinkParentDrawElement,
		TooltipCaptionSupport,
		ModuleWithSpecificDataElement<BPMNPool>
{
	/**
	 * Title height used while no positive label height has been set through
	 * setPoolTitleLabelHeight.
	 */
	public static final int DEFAULT_POOL_TITLE_HEIGHT = 18;
	
	/**
	 * Extra title height added when the pool's data reports a participant multiplicity.
	 */
	public static final int POOL_MARKER_HEIGHT = 10;
	
	/**
	 * Size defaults returned for both horizontal and black-box pools; being static, every such
	 * pool shares this one instance.
	 */
	private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 400, 100);
	/**
	 * Size defaults for vertical pools.
	 */
	private static ChangeableSizeDefaults changeableSizeDefaultValuesVertical = new ChangeableSizeDefaults(30, 40, 200, 400);
	
	private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(248,248,248,230));
	private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
	private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);	
	
	/**
	 * Holds the lanes and other anchored elements, laid out by the shared BPDChildArranger
	 * whenever arrange is called.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());
	
	/**
	 * Overwritten by every constructor; the initial value only holds while the superclass
	 * constructor runs.
	 */
	private BPMNPoolType orientation = BPMNPoolType.Horizontal;
	
	/**
	 * Zero or negative means no measured label height, so getPoolTitleHeight falls back to
	 * DEFAULT_POOL_TITLE_HEIGHT.
	 */
	private int poolTitleLabelHeight = 0;
	
	/**
	 * Uses the default width and height of the given orientation as the initial size.
	 */
	public Pool(Point position, BPMNPoolType orientation) {
		this(position, getDefaultWidth(orientation), getDefaultHeight(orientation), orientation);
	}
	
	public Pool(StyleSheet styleSheet, BPMNPoolType orientation) {
		this(styleSheet.getPosition(), styleSheet.getDimension(), orientation);
	}
	
	private Pool(Point position, Dimension dimension, BPMNPoolType orientation) {
		this(position, dimension.width, dimension.height, orientation);
	}
	
	/**
	 * The size defaults are looked up from the parameter, not the field, because instance fields
	 * are assigned only after super returns; getCheckedDefaultSize passes w and h through the
	 * orientation's defaults before the rectangle is built.
	 */
	private Pool(Point position, double w, double h, BPMNPoolType orientation) {
		super(position, getDefaultValues(orientation).getCheckedDefaultSize(w, h));
		this.orientation = orientation;
		// attaches a comment indicator to this pool
		new CommentIndicator(this);
	}
	
	private static int getDefaultWidth(BPMNPoolType orientation) {
		return getDefaultValues(orientation).getDefaultWidth();
	}
	
	private static int getDefaultHeight(BPMNPoolType orientation) {
		return getDefaultValues(orientation).getDefaultHeight();
	}	
	
	/**
	 * Black-box pools share the horizontal defaults; a null or any other orientation gets a fresh
	 * fallback object on each call.
	 */
	private static ChangeableSizeDefaults getDefaultValues(BPMNPoolType orientation) {
		if (orientation == BPMNPoolType.Horizontal)
			return changeableSizeDefaultValues;
		else if (orientation == BPMNPoolType.Vertical)
			return changeableSizeDefaultValuesVertical;
		else if (orientation == BPMNPoolType.BlackBox)
			return changeableSizeDefaultValues;
		
		
		return new ChangeableSizeDefaults(30, 30, 40, 40);
	}
	
	@Override
	public boolean drawWithDropShadow() {
		return false;
	}
	
	/**
	 * Returns null when the orientation is none of the three known types.
	 */
	@Override
	public String getWorkflowModuleIdentifier() {
		if (isHorizontal())
			return "PoolHorizontal";
		if (isVertical())
			return "PoolVertical";
		if (isBlackBox())
			return "PoolBlackBox";
		
		return null;
	}
	
	@Override
	public String getStyleIdentifier() {
		return "Pool";
	}
	
	/**
	 * The caption is a localized string chosen by orientation, or null for an unknown orientation.
	 */
	@Override
	public String getTooltipCaption() {
		if (isHorizontal())
			return BasePanel.getLangString("BPD_Pool_Horizontal");
		if (isVertical())
			return BasePanel.getLangString("BPD_Pool_Vertical");
		if (isBlackBox())
			return BasePanel.getLangString("BPD_Pool_BlackBox");
		return null;
	}
	
	/**
	 * Only black-box pools can be dragged from anywhere; horizontal, vertical and unknown
	 * orientations are draggable by the border only.
	 */
	@Override
	public boolean isBorderOnlyDraggable() {
		if (isHorizontal())
			return true;
		if (isVertical()) {
			return true;
		}
		if (isBlackBox()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Follows the current orientation, so it matches the defaults applied at construction.
	 */
	@Override
	public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
		return getDefaultValues(orientation);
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
	
	public boolean isHorizontal() {
		return orientation == BPMNPoolType.Horizontal;
	}
	  
	public boolean isVertical() {
		return orientation == BPMNPoolType.Vertical;
	}
	
	public boolean isBlackBox() {
		return orientation == BPMNPoolType.BlackBox;
	}

	@Override
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}

	/**
	 * Moving the children by the same offset keeps them anchored to the pool.
	 */
	@Override
	public void translate(double x, double y) {
		super.translate(x, y);
		anchoredChildren.translate(x, y);
	}
	
	/**
	 * Re-arranging after every bounds change keeps the lanes fitted to the new pool size.
	 */
	@Override
	public void setBounds(double x, double y, double w, double h) {
		super.setBounds(x, y, w, h);
		anchoredChildren.arrange(this);
	}
	
	/**
	 * The pool ends the getPool chain that lanes follow through their parents.
	 */
	@Override
	public Pool getPool() {
		return this;
	}

	/**
	 * Builds a new list of the direct PoolLane children only; sub-lanes of lanes are not included.
	 * The cast is needed because getChildsOfClass returns them typed as AnchoredDrawElement.
	 */
	@Override
	public ArrayList<PoolLane> getPoolLanes() {
		ArrayList<PoolLane> result = new ArrayList<PoolLane>();
		ArrayList<AnchoredDrawElement<?>> poolLanes = anchoredChildren.getChildsOfClass(PoolLane.class);
		
		for (AnchoredDrawElement<?> poolLane : poolLanes)
			result.add((PoolLane)poolLane);
		
		return result;
	}
	
	/**
	 * Grows height for horizontal pools and width for vertical ones, for example 400x100 with
	 * value 50 gives 400x150 when horizontal; black-box pools are left unchanged. Calling
	 * super.setBounds skips the re-arrangement done by this class's setBounds.
	 */
	@Override
	public void adjustHeightOrWidth(double value) {
		Rectangle currentPoolBounds = getBounds();
		if (isHorizontal())
			super.setBounds(currentPoolBounds.x, currentPoolBounds.y, currentPoolBounds.width, currentPoolBounds.height + value);
		else if (isVertical())
			super.setBounds(currentPoolBounds.x, currentPoolBounds.y, currentPoolBounds.width + value, currentPoolBounds.height);
	}
	
	@Override
	public void setLane(PoolLane newPoolLane) {
		BPDUtil.setLane(this, newPoolLane);
	}
	
	/**
	 * The children are arranged right after the add so the new lane is laid out at once.
	 */
	@Override
	public void appendLane(PoolLane poolLane) {
		anchoredChildren.addChild(poolLane);
		anchoredChildren.arrange(this);
	}
	
	@Override
	public Class[] getModuleSpecificPaneClasses() {
		return new Class[]{PoolSettingsPane.class};
	}	
	
	/**
	 * A new BPMNPool is built from this pool on each call, so changes to it only take effect
	 * through setModuleSpecificDataObject.
	 */
	@Override
	public BPMNPool getModuleSpecificDataObject() {
		return new BPMNPool(this);
	}
	
	@Override
	public void setModuleSpecificDataObject(BPMNPool bpmnPool) {
		// Writes the edited settings back into this element's draw element value.
		bpmnPool.saveSettingsTo(getDrawElementValue());
	}	
	
	public void setPoolTitleLabelHeight(int poolTitleLabelHeight) {
		this.poolTitleLabelHeight = poolTitleLabelHeight;
	}
	
	/**
	 * Example: with no label height set it returns 18, or 28 with participant multiplicity; a
	 * label height of 25 gives 25 or 35. Each call builds a new BPMNPool to check the
	 * multiplicity.
	 */
	public int getPoolTitleHeight() {
		int poolTitleHeight = (poolTitleLabelHeight <= 0) ? DEFAULT_POOL_TITLE_HEIGHT : poolTitleLabelHeight;
		if (getModuleSpecificDataObject().existsParticipantMultiplicity())
			poolTitleHeight += POOL_MARKER_HEIGHT;
		
		return poolTitleHeight;
	}
	
	@Override
	public Object clone() {
		// super.clone shares the field references, so each mutable style object is replaced below;
		// the children are cloned with the new pool passed in as their owner.
		Pool clone = (Pool)super.clone();

		clone.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
		clone.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
		clone.changeableFont = (ChangeableFont)changeableFont.clone();
		clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
		
		return clone;
	}
}
