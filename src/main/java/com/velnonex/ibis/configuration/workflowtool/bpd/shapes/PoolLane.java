/*
 * Models a swimlane lane whose parent is a pool or another lane, so lanes can nest, with getPool
 * walking up the parent chain to the root pool. The default size is taken from the parent: along
 * the pool's title axis the lane spans the parent minus the title, and across it the parent is
 * split by its current lane count. Each lane keeps its own anchored children for sub-lanes. Insert
 * and reorder operations edit the parent's anchored children, then re-arrange from the root pool
 * so the whole lane tree is laid out again.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNLane;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.AutomaticallyResizableElement;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;

public class PoolLane extends RectangularDrawElement implements 
		BorderOnlyDraggableDrawElement,
		ChangeableBackgroundColorElement,
		ChangeableFontStyleElement,
		PoolableDrawElement,
		AnchoredDrawElement<PoolableDrawElement>, 
		AutomaticallyResizableElement,
		WorkflowLinkParentDrawElement,
		TooltipCaptionSupport,
		ModuleWithSpecificDataElement<BPMNLane>
{
	/**
	 * The element whose anchored children contain this lane, either a Pool or another PoolLane.
	 */
	private PoolableDrawElement parent;
	
	private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(248,248,248,230));
	private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
	
	/**
	 * Holds sub-lanes and other anchored elements, laid out by the shared BPDChildArranger.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());
	
	public final static int MINIMUM_WIDTH_OR_HEIGHT = 100;
	
	/**
	 * Size used for both dimensions when the owning pool is neither horizontal nor vertical.
	 */
	private static final int DEFAULT_WIDTH_OR_HEIGHT = 100;
	
	/**
	 * The parent must already be able to answer getPool and getPoolLanes, since the default size
	 * is computed from them before the field is set.
	 */
	public PoolLane(PoolableDrawElement parent) {
		super(0, 
				0, 
				getDefaultWidth(parent), 
				getDefaultHeight(parent));
		this.parent = parent;
	}
	
	public PoolLane(PoolableDrawElement parent, StyleSheet styleSheet) {
		super(styleSheet.getPosition(), styleSheet.getDimension());
		this.parent = parent;
	}	
	
	/**
	 * Horizontal pools give the parent width minus the title and 2, for example 400 - 18 - 2 =
	 * 380; vertical pools divide the parent width by its current lane count, for example 200 / 2 =
	 * 100.
	 */
	private static double getDefaultWidth(PoolableDrawElement parent) {
		Pool pool = parent.getPool();
		if (pool.isHorizontal()) {
			return parent.getBounds2D().getWidth() - pool.getPoolTitleHeight() - 2;
		}
		if (pool.isVertical()) {
			int numberOfLanes = parent.getPoolLanes().size();
			return parent.getBounds2D().getWidth()/numberOfLanes;
		}
		return DEFAULT_WIDTH_OR_HEIGHT;
	}
	
	/**
	 * Mirrors getDefaultWidth: horizontal pools split the parent height by lane count, and
	 * vertical pools subtract the title height and 2 from it.
	 */
	private static double getDefaultHeight(PoolableDrawElement parent) {
		Pool pool = parent.getPool();
		if (pool.isHorizontal()) {
			int numberOfLanes = parent.getPoolLanes().size();
			return parent.getBounds2D().getHeight() / numberOfLanes;
		}
		if (pool.isVertical()) {
			return parent.getBounds2D().getHeight() - pool.getPoolTitleHeight() - 2;
		}		
		return DEFAULT_WIDTH_OR_HEIGHT;
	}
	
	@Override
	public String getWorkflowModuleIdentifier() {
		return "PoolLane";
	}
	
	@Override
	public String getStyleIdentifier() {
		return "PoolLane";
	}
	
	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("BPD_PoolLane");
	}	

	@Override
	public PoolableDrawElement getParent() {
		return parent;
	}	

	@Override
	public void setParent(PoolableDrawElement parent) {
		this.parent = parent;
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
	public boolean drawWithParent() {
		return false;
	}	

	@Override
	public boolean isCloneable() {
		return true;
	}
	
	@Override
	public ChangeableColor getChangeableBackgroundColor() {
		return changeableBackgroundColor;
	}
	
	@Override
	public ChangeableFont getChangeableFont() {
		return changeableFont;
	}		

	/**
	 * Sub-lanes of this lane live here, while the lane itself is stored in its parent's
	 * collection.
	 */
	@Override
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}
	
	/**
	 * The children move by the same offset so sub-lanes stay anchored to this lane.
	 */
	@Override
	public void translate(double x, double y) {
		super.translate(x, y);
		
		anchoredChildren.translate(x, y);
	}
	
	@Override
	public void setBounds(double x, double y, double w, double h) {
		// Only this lane's own children are re-arranged here; pool-wide layout is triggered by the
		// insert and move methods.
		super.setBounds(x, y, w, h);
		
		anchoredChildren.arrange(this);
	}
	
	@Override
	public Class[] getModuleSpecificPaneClasses() {
		// Returning null means lanes offer no settings pane.
		return null;
	}	
	
	@Override
	public BPMNLane getModuleSpecificDataObject() {
		// A new BPMNLane is built from this lane on each call.
		return new BPMNLane(this);
	}
	
	@Override
	public void setModuleSpecificDataObject(BPMNLane bpmnLane) {
		bpmnLane.saveSettingsTo(getDrawElementValue());
	}
	
	@Override
	public Pool getPool() {
		// Recurses through the parents until a Pool returns itself.
		return getParent().getPool();
	}

	@Override
	public ArrayList<PoolLane> getPoolLanes() {
		// Builds a new list of the direct sub-lanes of this lane.
		ArrayList<PoolLane> result = new ArrayList<PoolLane>();
		ArrayList<AnchoredDrawElement<?>> poolLanes = anchoredChildren.getChildsOfClass(PoolLane.class);
		
		for (AnchoredDrawElement<?> poolLane : poolLanes)
			result.add((PoolLane)poolLane);
		
		return result;
	}	
	
	/**
	 * Inserting at this lane's own index in the parent places the new lane before it and pushes
	 * this lane one slot later; the layout is then redone from the root pool.
	 */
	public void addLaneAbove(PoolLane newPoolLane) {
		PoolableDrawElement parent = getParent();
		AnchoredChildren parentAnchoredChildren = parent.getAnchoredChildren();
		int existingPoolLaneIndex = parentAnchoredChildren.getChildIndex(this);
		
		parentAnchoredChildren.addChild(newPoolLane, existingPoolLaneIndex);		
		getPool().getAnchoredChildren().arrange(getPool());
	}
	
	public void addLaneBelow(PoolLane newPoolLane) {
		PoolableDrawElement parent = getParent();
		AnchoredChildren parentAnchoredChildren = parent.getAnchoredChildren();
		int existingPoolLaneIndex = parentAnchoredChildren.getChildIndex(this);		
		
		// For the last child the new lane is appended; otherwise it is inserted at the next index,
		// for example index 0 of three children inserts at 1.
		if (existingPoolLaneIndex == parentAnchoredChildren.getAllChildren().size() -1)
			parentAnchoredChildren.addChild(newPoolLane);
		else
			parentAnchoredChildren.addChild(newPoolLane, existingPoolLaneIndex + 1);
		
		getPool().getAnchoredChildren().arrange(getPool());
	}
	
	@Override
	public void appendLane(PoolLane poolLane) {
		anchoredChildren.addChild(poolLane);
		
		// Arranges from the root pool rather than this lane, since adding a sub-lane can change
		// sizes across the whole pool.
		getPool().getAnchoredChildren().arrange(getPool());		
	}	
	
	@Override
	public void setLane(PoolLane newPoolLane) {
		BPDUtil.setLane(this, newPoolLane);
	}
	
	/**
	 * Orientation comes from the owning pool: height grows for horizontal, width for vertical, and
	 * black-box pools leave the lane unchanged; super.setBounds skips re-arranging the children.
	 */
	@Override
	public void adjustHeightOrWidth(double value) {
		Rectangle currentPoolLaneBounds = getBounds();
		if (getPool().isHorizontal())
			super.setBounds(currentPoolLaneBounds.x, currentPoolLaneBounds.y, currentPoolLaneBounds.width, currentPoolLaneBounds.height + value);
		else if (getPool().isVertical())
			super.setBounds(currentPoolLaneBounds.x, currentPoolLaneBounds.y, currentPoolLaneBounds.width + value, currentPoolLaneBounds.height);
	}
	
	public boolean canMoveUp() {
		ArrayList<PoolLane> parentPoolLanes = getParent().getPoolLanes();
		
		// A lane that is not found in its parent's list gives index -1 and so cannot move up.
		return parentPoolLanes.size() > 1 && parentPoolLanes.indexOf(this) > 0;
	}
	
	public void moveUp() {
		if (canMoveUp()) {
			// The neighbour's index is read before this lane is removed; since that neighbour
			// comes earlier, removing this lane does not shift it, so [A,B] with B moving up
			// becomes [B,A].
			PoolLane poolLaneAbove = getPoolLaneAbove();
			PoolableDrawElement parent = getParent();
			AnchoredChildren parentAnchoredChildren = parent.getAnchoredChildren();			
			int realAbovePoolLaneIdx = parentAnchoredChildren.getChildIndex(poolLaneAbove);
			parentAnchoredChildren.getChildIndex(this);
			
			parentAnchoredChildren.removeChild(this);
			parentAnchoredChildren.addChild(this, realAbovePoolLaneIdx);
			
			getPool().getAnchoredChildren().arrange(getPool());
		}
	}
	
	public PoolLane getPoolLaneAbove() {
		try {
			// Returns null for the first lane (get(-1)) and for a lane missing from its parent
			// (get(-2)), both caught as IndexOutOfBoundsException.
			ArrayList<PoolLane> parentPoolLanes = getParent().getPoolLanes();
			int poolLaneIdx = parentPoolLanes.indexOf(this); 
			return parentPoolLanes.get(poolLaneIdx - 1);
		}
		catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}
	
	public boolean canMoveDown() {
		ArrayList<PoolLane> parentPoolLanes = getParent().getPoolLanes();
		
		return parentPoolLanes.size() > 1 && parentPoolLanes.indexOf(this) < parentPoolLanes.size() - 1;
	}	
	
	public void moveDown() {
		if (canMoveDown()) {
			// The lane below is moved into this lane's slot, which was read before the removal and
			// is unaffected by it, so [A,B,C] with A moving down becomes [B,A,C].
			PoolLane poolLaneBelow = getPoolLaneBelow();
			PoolableDrawElement parent = getParent();
			AnchoredChildren parentAnchoredChildren = parent.getAnchoredChildren();
			parentAnchoredChildren.getChildIndex(poolLaneBelow);
			int realPoolLaneIdx =parentAnchoredChildren.getChildIndex(this);
			
			parentAnchoredChildren.removeChild(poolLaneBelow);
			parentAnchoredChildren.addChild(poolLaneBelow, realPoolLaneIdx);
			
			getPool().getAnchoredChildren().arrange(getPool());
		}
	}
	
	public PoolLane getPoolLaneBelow() {
		try {
			// Returns null for the last lane, where get goes past the end of the list.
			ArrayList<PoolLane> parentPoolLanes = getParent().getPoolLanes();
			int poolLaneIdx = parentPoolLanes.indexOf(this); 
			return parentPoolLanes.get(poolLaneIdx + 1);
		}
		catch (IndexOutOfBoundsException ex) {
			return null;
		}		
	}
	
	@Override
	public Object clone() {
		PoolLane clone = (PoolLane)super.clone();
		// Only the anchored children are re-cloned, with the clone as their new owner; unlike
		// Pool.clone, the color and font objects are not replaced in this method.
		clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
		
		return clone;
	}
}
