package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the draw elements of a DrawSurface in a layered container and gives each a layer level
 * based on its type and relations. Painting runs from the first index to the last and hit tests
 * run in reverse, so the element painted last is found first.
 */
public class DefaultLayerHandler implements LayerHandler
{
	private static IBISTracer Tracer = IBISTracer.getTracer(DefaultLayerHandler.class);

	public static final int SELECTION_INCREMENT = 1;

	private static final int DYNAMIC_INCREMENT = -3;
	private static final int POOL_LANE_INCREMENT = 1;
	private static final int DEFAULT_INCREMENT = 10;
	private static final int ANCHORED_CHILDS_INCREMENT = 2;
	private static final int CONNECTIONLINE_INCREMENT = -1;
	private static final int FRAMES_INCREMENT = -6;

	private static final int DRAGGING_ELEMENTS_INCREMENT = 10000;

	private static final int POOL_INCREMENT = 15;
	private static final int TOOLMODULES_INCREMENT = 15;

	protected DrawSurface drawSurface;
	
	protected LayeredDrawElementsContainer layeredDrawElements = null;
	private ArrayList<DrawElement> alreadyRaisedDrawElements = null;
	private ArrayList<ConnectionLine> raisedConnectionLines = null;

	protected Rectangle decoratedBounds = new Rectangle();
	protected Rectangle clip = new Rectangle();

	public DefaultLayerHandler(DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
		this.layeredDrawElements = new LayeredDrawElementsContainer();
		this.alreadyRaisedDrawElements = new ArrayList<DrawElement>();
		this.raisedConnectionLines = new ArrayList<ConnectionLine>();
	}
	
	public void clearLayers() {
		this.layeredDrawElements.clear();
		this.alreadyRaisedDrawElements.clear();
		this.raisedConnectionLines.clear();
	}

	public Dimension paintLayers(Graphics2D g2d) {
		Enlarger enlarger = new Enlarger();
		this.clip = g2d.getClipBounds();
		for(int i = 0; i < this.layeredDrawElements.size(); i++) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			if (! shouldBePainted(drawElement)) {
				continue;
			}
			// Anchored children drawn with their parent, and all pool lanes, are skipped here
			// because paintDrawElement paints them right after their parent; painting them here
			// too would draw them twice.
			if(!(drawElement instanceof AnchoredDrawElement &&
					((AnchoredDrawElement) drawElement).drawWithParent()) && !(drawElement instanceof PoolLane)) {
				paintDrawElement(g2d, drawElement, enlarger);
			}
		}
		return enlarger.getUsedSize();
	}

	protected void paintDrawElement(Graphics2D g2d, DrawElement drawElement, Enlarger enlarger) {
		if(drawElement == null) {
			return;
		}
		DrawElementRenderer renderer = this.drawSurface.getDrawElementRenderer(drawElement);
		if(renderer == null) {
			Tracer.error("Could not find the renderer for the draw element:" + drawElement.getClass().getName());
			return;
		}
		//compute the segments of a connection line that should always be repainted.
		if(renderer instanceof ConnectionLineRenderer) {
			if(drawElement instanceof ConnectionLine) {
				ConnectionLineRenderer connectionLineRenderer = (ConnectionLineRenderer) renderer;
				ConnectionLine connectionLine = (ConnectionLine) drawElement;
				connectionLineRenderer.doRecomputeConnectionLineSegments(connectionLine);
				if(connectionLine instanceof CompoundDrawElement) {
					CompoundDrawElement compoundConnectionLine = (CompoundDrawElement) connectionLine;
					compoundConnectionLine.getAnchoredChildren().arrange(compoundConnectionLine);
				}
			}
		}
		// decoratedBounds is one rectangle reused for every element, including the recursive calls
		// for children. Read it before the next paintDrawElement call.
		this.decoratedBounds = (Rectangle) renderer.getDecoratedBounds(this.decoratedBounds);
		// The used size grows before the clip test, so elements outside the clip still count
		// toward the returned Dimension.
		enlarger.update(this.decoratedBounds);
		
		// A null clip paints every element. Children and lanes below are visited only when their
		// parent intersects the clip; otherwise they are neither painted nor counted in the size.
		if(this.clip == null || this.decoratedBounds.intersects(this.clip)) {
			SelectionModel selectionModel = this.drawSurface.getSelectionModel();
			int renderingHint = 0;// normal
			// Hover takes precedence over selection, so a hovered selected element gets hint 2.
			if(this.drawSurface.isCurrentHoveredDrawElement(drawElement)) {
				renderingHint = 2;// hovered
			} else if(selectionModel != null && selectionModel.contains(drawElement)) {
				renderingHint = 1;// selected
			}
			Component component = renderer.getRendererComponent(renderingHint);
			this.drawSurface.getCellRendererPane().paintComponent(
					g2d, component, this.drawSurface,
					this.decoratedBounds.x, this.decoratedBounds.y, 
					this.decoratedBounds.width, this.decoratedBounds.height, true);
			//paint all anchored children of a compound draw element.
			if (drawElement instanceof CompoundDrawElement compoundDrawElement
					&& compoundDrawElement.getAnchoredChildren().existChildren()) {
				for (AnchoredDrawElement anchoredChild : compoundDrawElement.getAnchoredChildren().getAllChildren()) {
					if (anchoredChild.drawWithParent()) {
						paintDrawElement(g2d, anchoredChild, enlarger);
					}
				}
			}
			//paint all pool lanes of a poolable draw element.
			if(drawElement instanceof PoolableDrawElement) {
				PoolableDrawElement poolableDrawElement = (PoolableDrawElement) drawElement;
				// PoolLane is itself a PoolableDrawElement, so nested lanes are painted
				// recursively through this branch.
				for(PoolLane poolLane : poolableDrawElement.getPoolLanes()) {
					paintDrawElement(g2d, poolLane, enlarger);
				}
			}
		}
	}

	/**
	 * Unlike paintLayers, this measures every element in the container, including anchored
	 * children and pool lanes, with no clip and no shouldBePainted check.
	 */
	public Dimension computeDiagramSize() {
		Enlarger enlarger = new Enlarger();
		for(int i = 0; i < this.layeredDrawElements.size(); i++) {
			DrawElement drawElement = this.layeredDrawElements.get(i);

			if(drawElement == null) {
				Tracer.error("The draw element to be painted is null.");
				continue;
			}
			DrawElementRenderer renderer = this.drawSurface.getDrawElementRenderer(drawElement);
			if(renderer == null) {
				Tracer.error("Could not find the renderer for the draw element:" + drawElement.getClass().getName());
				continue;
			}

			this.decoratedBounds = (Rectangle) renderer.getDecoratedBounds(this.decoratedBounds);
			enlarger.update(this.decoratedBounds);
		}
		return enlarger.getUsedSize();

	}

	/**
	 * Sets the initial level from the element's type. The branch order matters: a fixed level wins
	 * over everything, and an element matching several types takes the first branch that applies.
	 */
	public void addDrawElementToLayer(DrawElement drawElement) {
		int layerLevel = DEFAULT_INCREMENT;
		if(drawElement instanceof FixedLayerLevelDrawElement) {
			layerLevel = ((FixedLayerLevelDrawElement) drawElement).getFixedLayerLevel();
		} else if(drawElement instanceof ConnectionLine) {
			ConnectionLine connectionLine = (ConnectionLine) drawElement;
			// A line sits one level below its higher endpoint. Example: source at 10 and target at
			// 25 give 24.
			layerLevel = Math.max(
					getDrawElementLayer(connectionLine.getSource()),
					getDrawElementLayer(connectionLine.getTarget()))
						+ CONNECTIONLINE_INCREMENT;
		} else if (drawElement instanceof PoolLane) {
			PoolLane poolLane = (PoolLane) drawElement;
			layerLevel = getDrawElementLayer(poolLane.getParent()) + POOL_LANE_INCREMENT;
		} else if (drawElement instanceof Pool) {
			layerLevel = POOL_INCREMENT;
		} else if (drawElement instanceof Scope || drawElement instanceof TransactionScope
				|| drawElement instanceof PartnerManagement || drawElement instanceof Flow
				|| drawElement instanceof RepeatUntil || drawElement instanceof While
				|| drawElement instanceof If || drawElement instanceof Switch) {
			layerLevel = TOOLMODULES_INCREMENT;
		} else if(drawElement instanceof AnchoredDrawElement) {
			AnchoredDrawElement anchoredDrawElement = (AnchoredDrawElement) drawElement;
			DrawElement parent = anchoredDrawElement.getParent();
			if(parent instanceof ConnectionLine && anchoredDrawElement instanceof TestModePointDrawElement) {
				// A test mode point on a line goes one level above the line's other anchored
				// children, at parent + 3 instead of parent + 2.
				layerLevel = getDrawElementLayer(parent) + ANCHORED_CHILDS_INCREMENT + 1;
			} else {
				// When the parent's level is 0, the child is placed at 17 rather than 2.
				if(getDrawElementLayer(parent) == 0) {
					layerLevel = 17;
				} else {
					layerLevel = getDrawElementLayer(parent) + ANCHORED_CHILDS_INCREMENT;
				}
			}
		} else if(drawElement instanceof Frames) {
			// Frames start 6 below the default: 10 - 6 = 4.
			layerLevel -= 6;
		}
		this.layeredDrawElements.insert(drawElement, layerLevel);
	}
	
	public void removeDrawElementFromLayer(DrawElement drawElement) {
		this.layeredDrawElements.remove(drawElement);
	}
	
	/**
	 * Recomputes every level in a fixed order, because each pass reads levels set by the earlier
	 * ones. The order is grouped elements, plain elements, dynamic layer elements, anchored
	 * children, connection lines, then snapping elements. Changing the order makes levels come
	 * from stale values.
	 */
	public void updateLayerLevels() {
		this.alreadyRaisedDrawElements.clear();
		// The array is a snapshot. The passes change levels while they iterate, but the set of
		// elements stays fixed.
		DrawElement[] drawElements = this.layeredDrawElements.getAll();
		if(drawElements == null) {
			return;
		}
		
		// update all GroupedDrawElements first (except ConnectionLines, 
		// ConnectionLineSnappingDrawElements, PoolLanes and DynamicLayerDrawElements)
		for(DrawElement drawElement : drawElements) {
			if(drawElement instanceof GroupedDrawElement
					&& !(drawElement instanceof ConnectionLine)
					&& !(drawElement instanceof ConnectionLineSnappingDrawElement)
					&& !(drawElement instanceof PoolLane)
					&& !(drawElement instanceof DynamicLayerDrawElement)) {
				GroupedDrawElement groupedDrawElement = (GroupedDrawElement) drawElement;
				updateLayerLevelOfGroupedDrawElement(groupedDrawElement);
			}
		}

		//Update layer level of all other DrawElements
		for(DrawElement drawElement : drawElements) {
			if(!(drawElement instanceof GroupedDrawElement) 
					&& !(drawElement instanceof ConnectionLine)
					&& !(drawElement instanceof AnchoredDrawElement)
					&& !(drawElement instanceof DynamicLayerDrawElement)) {
				if(drawElement instanceof ConnectionLineSnappingDrawElement) {
					ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement
						= (ConnectionLineSnappingDrawElement) drawElement;
					// Snapped elements are skipped here because the last pass places them relative
					// to their line.
					if(!connectionLineSnappingDrawElement.isSnappedToConnectionLine()) {
						updateLayerLevelOfDrawElement(drawElement);
					}
				} else {
					updateLayerLevelOfDrawElement(drawElement);
				}
			}
		}

		//Update layer level of dynamicLayerDrawElements according to their contents
		for(DrawElement drawElement : drawElements) {
			if(drawElement instanceof DynamicLayerDrawElement) {
				DynamicLayerDrawElement dynamicLayerDrawElement = (DynamicLayerDrawElement) drawElement;
				updateLayerLevelOfDynamicLayerDrawElement(dynamicLayerDrawElement);
			}
		}
		
		//Update layer level of all other anchored DrawElements
		for(DrawElement drawElement : drawElements) {
			if(drawElement instanceof AnchoredDrawElement
					&& !(drawElement instanceof GroupedDrawElement)
					&& !(drawElement instanceof ConnectionLine)
					&& !(drawElement instanceof ConnectionLineSnappingDrawElement)
					&& !(drawElement instanceof PoolLane)
					&& !(drawElement instanceof DynamicLayerDrawElement)) {
				AnchoredDrawElement anchoredDrawElement = (AnchoredDrawElement) drawElement;
				// Children of connection lines are left to the connection line pass, which sets
				// them to the line's new level + 2.
				if(anchoredDrawElement.getParent() instanceof ConnectionLine) {
					continue;
				}
				DrawElement parent = anchoredDrawElement.getParent();
				setDrawElementLayer(anchoredDrawElement, 
						getDrawElementLayer(parent) + ANCHORED_CHILDS_INCREMENT);
			}
		}

		// update all ConnectionLines
		for(DrawElement drawElement : drawElements) {
			if(drawElement instanceof ConnectionLine) {
				ConnectionLine connectionLine = (ConnectionLine) drawElement;
				int newConnectionLineLayer = updateLayerLevelOfConnectionLine(connectionLine);
				if(connectionLine instanceof CompoundDrawElement) {
					CompoundDrawElement compoundConnectionLine = (CompoundDrawElement) connectionLine;
					ArrayList<AnchoredDrawElement> anchoredChildren =
							compoundConnectionLine.getAnchoredChildren().getAllChildren();
					if(anchoredChildren != null) {
						for(AnchoredDrawElement anchoredDrawElement : anchoredChildren) {
							setDrawElementLayer(anchoredDrawElement, newConnectionLineLayer + ANCHORED_CHILDS_INCREMENT);
						}
					}
				}
			}
		}


		// update ConnectionLineSnappingDrawElements
		for(DrawElement drawElement : drawElements) {
			if(drawElement instanceof ConnectionLineSnappingDrawElement) {
				ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement = 
					(ConnectionLineSnappingDrawElement) drawElement;
				updateLayerLevelOfConnectionLineSnappingDrawElement(connectionLineSnappingDrawElement);
			}
		}
	}

	/**
	 * Walks up the parent chain so the parent's level is set before the child's level is derived
	 * from it. Ancestors are recomputed once for every descendant visited.
	 */
	private void updateLayerLevelOfGroupedDrawElement(GroupedDrawElement groupedDrawElement) {
		GroupedDrawElement parent = this.drawSurface.getModel().getParentDrawElement(groupedDrawElement);
		// update parent first
		if(areCircularReferenced(groupedDrawElement, parent)) {
			Tracer.error("Found circular reference between " + groupedDrawElement + " and " + parent + ".");
			clearCircularReference(groupedDrawElement, parent);
		}
		if (parent != null && groupedDrawElement != parent) {
			updateLayerLevelOfGroupedDrawElement(parent);
		}
		
		// A poolable element keeps its own level; only its lanes are recomputed.
		if(groupedDrawElement instanceof PoolableDrawElement) {
			PoolableDrawElement poolableDrawElement = (PoolableDrawElement) groupedDrawElement;
			updateLayerLevelOfPoolableDrawElement(poolableDrawElement);
		} else {
			updateLayerLevelOfDrawElement(groupedDrawElement);
		}
	}

	private boolean areCircularReferenced(GroupedDrawElement firstGroupedDrawElement,
			GroupedDrawElement secondGroupedDrawElement) {
		GroupedDrawElement firstParent = this.drawSurface.getModel().getParentDrawElement(firstGroupedDrawElement);
		GroupedDrawElement secondParent = this.drawSurface.getModel().getParentDrawElement(secondGroupedDrawElement);
		
		if(firstParent == null 
				|| secondParent == null) {
			return false;
		}
		return ((firstParent == secondGroupedDrawElement)
				&& (secondParent == firstGroupedDrawElement));
	}

	private void clearCircularReference(GroupedDrawElement firstGroupedDrawElement,
			GroupedDrawElement secondGroupedDrawElement) {
		
		if(firstGroupedDrawElement.intersects(secondGroupedDrawElement.getBounds())) {
			this.drawSurface.getModel().removeParentDrawElementReference(secondGroupedDrawElement, firstGroupedDrawElement);
		} else {
			this.drawSurface.getModel().removeParentDrawElementReference(firstGroupedDrawElement, secondGroupedDrawElement);
		}
	}

	private void updateLayerLevelOfDrawElement(DrawElement drawElement) {
		if(drawElement instanceof FixedLayerLevelDrawElement) {
			setDrawElementLayer(drawElement, ((FixedLayerLevelDrawElement) drawElement).getFixedLayerLevel());
		} else {
			int selectedIncrement = 0;
			// Poolable and dynamic layer elements get no selection bump, since their levels are
			// derived elsewhere.
			if(!(drawElement instanceof PoolableDrawElement) && !(drawElement instanceof DynamicLayerDrawElement)) {
				SelectionModel selectionModel = this.drawSurface.getSelectionModel();
				if(selectionModel != null
						&& selectionModel.contains(drawElement)) {
					selectedIncrement = SELECTION_INCREMENT;
				}
			}
			int additionalIncrement = 0;
			if(drawElement instanceof Frames) {
				additionalIncrement -= 6;
			}
			GroupedDrawElement parent = this.drawSurface.getModel().getParentDrawElement(drawElement);
			int newLayerLevel = getNewLayerLevel(drawElement,	selectedIncrement, additionalIncrement,
					parent);
			setDrawElementLayer(drawElement, newLayerLevel);
		}
	}

	/**
	 * Levels are relative to the parent's level. Example: a plain element inside a parent at 15
	 * gets 25, or 26 when selected. A top-level tool module gets a flat 15, with no selection bump
	 * or extra offset.
	 */
	private int getNewLayerLevel(DrawElement drawElement, int selectedIncrement, int additionalIncrement,
			GroupedDrawElement parent) {
		int newLayerLevel;
		if (parent != null) {
			if (drawElement instanceof Scope || drawElement instanceof TransactionScope
					|| drawElement instanceof PartnerManagement || drawElement instanceof Flow
					|| drawElement instanceof RepeatUntil || drawElement instanceof While
					|| drawElement instanceof If || drawElement instanceof Switch) {
				newLayerLevel = getDrawElementLayer(parent) + TOOLMODULES_INCREMENT + selectedIncrement
						+ additionalIncrement;
			} else {
				newLayerLevel = getDrawElementLayer(parent) + DEFAULT_INCREMENT + selectedIncrement
						+ additionalIncrement;
			}
		} else {
			if (drawElement instanceof Scope || drawElement instanceof TransactionScope
					|| drawElement instanceof PartnerManagement || drawElement instanceof Flow
					|| drawElement instanceof RepeatUntil || drawElement instanceof While
					|| drawElement instanceof If || drawElement instanceof Switch) {
				newLayerLevel = TOOLMODULES_INCREMENT;
			} else {
				newLayerLevel = DEFAULT_INCREMENT + selectedIncrement + additionalIncrement;
			}
		}
		return newLayerLevel;
	}

	private void updateLayerLevelOfConnectionLineSnappingDrawElement(
			ConnectionLineSnappingDrawElement connectionLineSnappingChildDrawElement) {
		if (connectionLineSnappingChildDrawElement != null
				&& connectionLineSnappingChildDrawElement.isSnappedToConnectionLine()) {
			setDrawElementLayer(connectionLineSnappingChildDrawElement,
					getDrawElementLayer(connectionLineSnappingChildDrawElement.getSnappedConnectionLine())
							+ ANCHORED_CHILDS_INCREMENT);
		}
	}
	
	public int updateLayerLevelOfConnectionLine(ConnectionLine connectionLine) {
		int connectionLineSourceLayer = getDrawElementLayer(connectionLine.getSource());
		int connectionLineTargetLayer = getDrawElementLayer(connectionLine.getTarget());
		int maxLayer = Math.max(connectionLineSourceLayer, connectionLineTargetLayer);
		final int newLayer = maxLayer + CONNECTIONLINE_INCREMENT;
		setDrawElementLayer(connectionLine, newLayer);
		return newLayer;
	}

	/**
	 * Each lane goes one level above its owner, recursively. Example: pool at 15, lane at 16,
	 * nested lane at 17.
	 */
	private void updateLayerLevelOfPoolableDrawElement(PoolableDrawElement poolableDrawElement) {
		int poolableDrawElementLayer = getDrawElementLayer(poolableDrawElement);
		for(PoolLane poolLane : poolableDrawElement.getPoolLanes()) {
			setDrawElementLayer(poolLane, poolableDrawElementLayer + POOL_LANE_INCREMENT);
			updateLayerLevelOfPoolableDrawElement(poolLane);
		}
	}

	/**
	 * Places a dynamic layer element just below the elements it contains. With none, it goes above
	 * the elements it overlaps, and with neither it goes to 7.
	 */
	private void updateLayerLevelOfDynamicLayerDrawElement(DynamicLayerDrawElement dynamicLayerDrawElement) {
		int minDynamicLayerLevel = Integer.MAX_VALUE;
		for(DrawElement drawElement : this.layeredDrawElements.getAll()) {
			if(drawElement != dynamicLayerDrawElement
					&& !(drawElement instanceof AnchoredDrawElement)
					&& !(drawElement instanceof ConnectionLine)
					&& !(drawElement instanceof DynamicLayerDrawElement)) {
				if(dynamicLayerDrawElement.contains(drawElement.getBounds())) {
					int drawElementLayer = getDrawElementLayer(drawElement);
					// decrease if drawElement is currently selected
					SelectionModel selectionModel = this.drawSurface.getSelectionModel();
					if(selectionModel != null 
							&& selectionModel.contains(drawElement)) {
						// Undoes the selection bump, so selecting a contained element does not
						// move the dynamic element. Example: contents at 25 and a selected one at
						// 11 give a minimum of 10, which puts the dynamic element at 7.
						drawElementLayer--;
					}
					minDynamicLayerLevel = Math.min(minDynamicLayerLevel, drawElementLayer);
				}
			}
		}
		// layerLevel is set below the minLayerLevel of drawElements in this DynamicLayerDrawElement
		if(minDynamicLayerLevel != Integer.MAX_VALUE) {
			setDrawElementLayer(dynamicLayerDrawElement, minDynamicLayerLevel + DYNAMIC_INCREMENT);
			return;
		}
		//If there are no drawElements within this DynamicLayerDrawElement,
		//the DynamicLayerDrawElement is set above all elements which intersect it.
		int maxDynamicLayerLevel = Integer.MIN_VALUE;
		for(DrawElement drawElement : this.layeredDrawElements.getAll()) {
			// Unlike the first scan, this one also counts anchored elements, connection lines and
			// other dynamic elements.
			if(drawElement != dynamicLayerDrawElement
					&& dynamicLayerDrawElement.intersects(drawElement.getBounds())) {
				int drawElementLayer = getDrawElementLayer(drawElement);
				maxDynamicLayerLevel = Math.max(maxDynamicLayerLevel, drawElementLayer);
			}
		}
		// layerLevel is set to maxLayerLevel of all intersecting drawElements + incrementValue
		if(maxDynamicLayerLevel != Integer.MIN_VALUE) {
			// Example: a highest overlapping level of 25 gives 25 + 10 - 3 = 32.
			setDrawElementLayer(dynamicLayerDrawElement, 
					maxDynamicLayerLevel + DEFAULT_INCREMENT + DYNAMIC_INCREMENT);
			return;
		}
		//If there are no intersecting drawElements, the
		// DynamicLayerDrawElement is set to default level
		setDrawElementLayer(dynamicLayerDrawElement,
				POOL_LANE_INCREMENT + POOL_LANE_INCREMENT
						+ POOL_LANE_INCREMENT + POOL_LANE_INCREMENT
						+ POOL_LANE_INCREMENT + POOL_LANE_INCREMENT
						+ POOL_LANE_INCREMENT);
	}

	public boolean isDrawElementCurrentlyDragged(DrawElement drawElement) {
		// Raising adds DRAGGING_ELEMENTS_INCREMENT, so any level at or above 10000 counts as
		// dragged. Regular levels must stay below that value, or they are reported as dragged and
		// lowerDrawElements lowers them.
		return getDrawElementLayer(drawElement) >= DRAGGING_ELEMENTS_INCREMENT;
	}
	
	/******************************************************************
	 *                   RAISE / LOWER OPERATIONS                     *
	 ******************************************************************/
	public void lowerDrawElements() {
		for(int i = 0; i < this.layeredDrawElements.size(); i++) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			int drawElementLayer = getDrawElementLayer(drawElement);
			if(drawElementLayer >= DRAGGING_ELEMENTS_INCREMENT) {
				// Subtracts the offset once, which undoes a single raise. Example: 10020 becomes
				// 20.
				setDrawElementLayer(drawElement, drawElementLayer - DRAGGING_ELEMENTS_INCREMENT);
			}
		}
	}
	
	

	public void raiseDrawElements(ArrayList<DrawElement> drawElements) {
		// Each raise call starts with empty tracking lists. A second raise with no
		// lowerDrawElements in between adds the offset again.
		this.alreadyRaisedDrawElements.clear();
		this.raisedConnectionLines.clear();
		
		if(drawElements == null || drawElements.isEmpty()) {
			return;
		}
		
		// update layerLevels of all DrawElements and child DrawElements
		for(DrawElement drawElement : drawElements) {
			raiseDrawElement(drawElement);
		}
		
		// update all ConnectionLines that have an updated DrawElement as source or target
		for(int i = 0; i < this.alreadyRaisedDrawElements.size(); i++) {
			DrawElement alreadyRaisedDrawElement = this.alreadyRaisedDrawElements.get(i);
			raiseRelatedConnectionLines(alreadyRaisedDrawElement);
			if(alreadyRaisedDrawElement instanceof CompoundDrawElement) {
				CompoundDrawElement compoundDrawElement = (CompoundDrawElement) alreadyRaisedDrawElement;
				ArrayList<AnchoredDrawElement> anchoredChildren = 
					compoundDrawElement.getAnchoredChildren().getAllChildren();
				if(anchoredChildren != null) {
					for(AnchoredDrawElement anchoredDrawElement : anchoredChildren) {			
						raiseRelatedConnectionLines(anchoredDrawElement);
					}
				}
			}
		}
		// update connectionLineSnappingDrawElements that are snapped to a raised ConnectionLine
		if(!this.raisedConnectionLines.isEmpty()) {
			DrawElement[] drawElements2 = this.layeredDrawElements.getAll();
			if(drawElements2 != null) {
				for(DrawElement drawElement : drawElements2) {
					if(drawElement instanceof ConnectionLineSnappingDrawElement) {
						ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement 
							= (ConnectionLineSnappingDrawElement) drawElement;
						if(connectionLineSnappingDrawElement.isSnappedToConnectionLine()
								&& this.raisedConnectionLines
									.contains(connectionLineSnappingDrawElement.getSnappedConnectionLine())) {
							updateLayerLevelOfConnectionLineSnappingDrawElement(connectionLineSnappingDrawElement);
						}
					}
				}
			}
		}
	}
		
	private void raiseDrawElement(DrawElement drawElement) {
		if(drawElement == null) {
			return;
		}
		if(drawElement instanceof GroupedDrawElement 
				&& !(drawElement instanceof ConnectionLine)) {
			ArrayList<DrawElement> childs = 
				exploreMoveableDrawElements(Arrays.asList(new DrawElement[] {drawElement}));
			for(DrawElement child : childs) {
				if(child instanceof ConnectionLine
						|| alreadyProcessed(child)) {
					continue;
				}
				setDrawElementLayer(child, getDrawElementLayer(child) + DRAGGING_ELEMENTS_INCREMENT);
				raiseAnchoredChildLevels(child);
			}
		} else {
			// The ConnectionLine test runs first, so lines are never recorded as processed here.
			// Their level comes later from their endpoints in raiseRelatedConnectionLines.
			if(drawElement instanceof ConnectionLine
					|| alreadyProcessed(drawElement)) {
				return;
			}
			setDrawElementLayer(drawElement, getDrawElementLayer(drawElement) + DRAGGING_ELEMENTS_INCREMENT);
			raiseAnchoredChildLevels(drawElement);
		}
	}

	/**
	 * If there are any connection lines (connectionLines) connected to
	 * the specified draw element (drawElement), then this method will update their
	 * respective layer levels according to their source and target draw elements.
	 *  
	 * @param drawElement the draw element
	 */
	private void raiseRelatedConnectionLines(DrawElement drawElement){
		if(drawElement == null || drawElement instanceof ConnectionLine) {
			return;
		}
		List<ConnectionDrawElement> connectionLines = this.drawSurface.getConnectedConnectionLines(drawElement);
		if(connectionLines == null) {
			return;
		}
		for(ConnectionDrawElement connectionDrawElement : connectionLines) {
			ConnectionLine connectionLine = (ConnectionLine) connectionDrawElement;
			if(connectionLine != null && !alreadyProcessed(connectionLine)) {
				// The line's level comes from endpoints that are already raised. Example: source
				// raised from 10 to 10010 and target at 25 gives 10009, just below the source
				// while dragging.
				updateLayerLevelOfConnectionLine(connectionLine);
				// Adds 10000 to each child's current level rather than deriving it from the line's
				// new level. Example: a child at 11 becomes 10011.
				raiseAnchoredChildLevels(connectionLine);
				if(!this.raisedConnectionLines.contains(connectionLine)) {
					this.raisedConnectionLines.add(connectionLine);
				}
			}
		}
	}
	
	private void raiseAnchoredChildLevels(DrawElement drawElement) {
		if(drawElement instanceof CompoundDrawElement) {
			CompoundDrawElement compoundDrawElement = (CompoundDrawElement) drawElement;
			ArrayList<AnchoredDrawElement> anchoredChildren =
					compoundDrawElement.getAnchoredChildren().getAllChildren();
			if(anchoredChildren != null) {
				for(AnchoredDrawElement anchoredChild : anchoredChildren) {
					if(!alreadyProcessed(anchoredChild)) {
						setDrawElementLayer(anchoredChild, getDrawElementLayer(anchoredChild) + DRAGGING_ELEMENTS_INCREMENT);
						raiseAnchoredChildLevels(anchoredChild);
					}
				}
			}
		}
	}

	/**
	 * Checking also marks the element: the first call records it and returns false, and every
	 * later call returns true until the list is cleared. Call it only where the element is about
	 * to be raised, because the call itself claims it.
	 */
	private boolean alreadyProcessed(DrawElement drawElement) {
		if(this.alreadyRaisedDrawElements.contains(drawElement)) {
			return true;
		} else {
			this.alreadyRaisedDrawElements.add(drawElement);
			return false;
		}
	}
	
	/**
	 * Updates the layer level of draw elements.
	 */
	
	public void adjustLayerLevel(DrawElement drawElement, int layerLevelDelta) {
		// Poolable and dynamic layer elements ignore manual adjustment because their levels are
		// derived from other elements.
		if((drawElement instanceof PoolableDrawElement) || (drawElement instanceof DynamicLayerDrawElement)) {
			return;
		}
		setDrawElementLayer(drawElement, this.layeredDrawElements.getLayer(drawElement) + layerLevelDelta);
	}

	/**
	 * Fixed-level elements are never moved by any update path. The equality check skips container
	 * updates when nothing changes, and negative levels are clamped to 0. Example: 2 - 3 becomes
	 * 0.
	 */
	protected void setDrawElementLayer(DrawElement drawElement, int layer) {
		if(drawElement instanceof FixedLayerLevelDrawElement) {
			return;
		}
		if(layer == this.layeredDrawElements.getLayer(drawElement)) {
			return;
		}
		this.layeredDrawElements.update(drawElement, layer > 0 ? layer : 0);
	}

	public int getDrawElementLayer(DrawElement drawElement) {
		return this.layeredDrawElements.getLayer(drawElement);
	}

	
	/******************************************************************
	 *               HIT HANDLING OF DRAWELEMENTS                     *
	 ******************************************************************/

	/**
	 * Searches for a draw element that is located under the specified point.
	 *
	 * @param pt The point to be checked (usually the mouse cursor)
	 * @return The draw element found or <code>null</code>, otherwise. In the case of overlapping
	 *           draw elements the one with the highest layer level will be returned.
	 */
	public DrawElement findDrawElement(Point2D pt) {
		return findDrawElementBySelector(pt, null, true);
	}

	/**
	 *  Searches for a draw element that is located under the specified point and that is not
	 *  the ignore draw element. Additionally diggs down.
	 *
	 * @param pt                 The point to be checked (usually the mouse cursor)
	 * @param drawElementToIgnore The draw element to be excluded from the search
	 * @return The draw element found or <code>null</code>, otherwise.
	 */
	public DrawElement findDrawElement(Point2D pt, DrawElement drawElementToIgnore) {
		return findDrawElementBySelector(pt, DrawElementSelectorFactory.ignoreDrawElement(drawElementToIgnore), true);
	}

	/**
	 * Invisible elements are passed over. If diggDeeperUntilFound is false, the first visible
	 * element under the point that the selector rejects ends the search with null.
	 */
	public DrawElement findDrawElementBySelector(Point2D pt, DrawElementSelector drawElementSelector, boolean diggDeeperUntilFound) {
		for(int i = this.layeredDrawElements.size()-1; i >= 0; i--) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			if(drawElement != null 
					&& drawElement.contains(pt)
					&& isDrawElementVisible(drawElement)) {
				if(drawElementSelector == null) {
					return drawElement;
				}
				if(drawElementSelector.accepts(drawElement)) {
					return drawElement;
				}
				if(!diggDeeperUntilFound ) {
					return null;
				}
			}
		}
		return null;
	}

	protected boolean isDrawElementVisible(DrawElement drawElement) {
		if(drawElement instanceof VisibilityDrawElement) {
			VisibilityDrawElement visibilityDrawElement = (VisibilityDrawElement) drawElement;
			return visibilityDrawElement.isVisible(this.drawSurface);
		}
		return true;
	}

	/**
	 * Finds a visible draw element of the specified class type under the specified point.
	 *
	 * The draw elements are checked from the highest layer level downwards.
	 *
	 * @param pt the intersected point
	 * @param drawElementClass the searched class
	 * @param diggDeeperUntilFound whether to continue below a non-matching draw element under the point
	 * @return null if no matching {@link DrawElement} has been found, otherwise the found {@link DrawElement}
	 */
	public DrawElement findDrawElementByClass(Point2D pt, Class drawElementClass, boolean diggDeeperUntilFound) {
		return findDrawElementBySelector(pt, DrawElementSelectorFactory.byClass(drawElementClass), diggDeeperUntilFound);
	}

	public DrawElement findDrawElementByClasses(Point2D pt, Class[] drawElementClasses) {
		return findDrawElementBySelector(pt, DrawElementSelectorFactory.byClasses(drawElementClasses), true);
	}

	/**
	 * Explores all moveable draw elements that result from the specified draw elements. For each
	 * {@link GroupedDrawElement} all of its child draw elements are added as well.
	 * Connection lines and anchored draw elements are skipped.
	 *
	 * @param drawElements the draw elements fetched from the DrawSurface
	 * @return all selected draw elements including all child draw elements
	 */
	public ArrayList<DrawElement> exploreMoveableDrawElements(List<DrawElement> drawElements) {
		ArrayList<DrawElement> result = new ArrayList<DrawElement>();
		if(drawElements == null || drawElements.isEmpty()) {
			return result;
		}
		for(DrawElement drawElement : drawElements) {
			// Only the given elements are filtered. Descendants collected through
			// getAllChildsOfGroupedDrawElement may include lines and anchored elements, which is
			// why raiseDrawElement skips lines itself.
			if(drawElement instanceof ConnectionLine
					|| drawElement instanceof AnchoredDrawElement
					|| result.contains(drawElement)) {
				continue;
			}
			result.add(drawElement);
			if(drawElement instanceof GroupedDrawElement) {
				getAllChildsOfGroupedDrawElement((GroupedDrawElement) drawElement, result);
			}
		}
		return result;
	}


	/******************************************************************
	 *                    Improved Search                             *
	 ******************************************************************/

	/**
	 * Returns all {@link DrawElement}s with the specified class type.
	 *
	 * The order of the result list will be based on the layer level of the found DrawElements,
	 * i.e. the first element of the returned list is the one with the highest layer level
	 * within the specified class type.
	 *
	 * @param drawElementClass
	 * @return all {@link DrawElement}s with the specified class type
	 */
	public ArrayList<DrawElement> getDrawElementsByClass(Class drawElementClass) {
		ArrayList<DrawElement> result = new ArrayList<DrawElement>();
		for(int i = this.layeredDrawElements.size()-1; i >= 0; i--) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			// Only the exact runtime class matches, so subclasses are not returned.
			if(drawElement.getClass().equals(drawElementClass)) {
				result.add(drawElement);
			}
		}
		return result;
	}
	public ArrayList<DrawElement> getDrawElementsByClass(Class[] drawElementClasses) {
		ArrayList<DrawElement> result = new ArrayList<DrawElement>();
		// Results are joined class by class, so the combined list is ordered by layer only within
		// each class.
		for(Class drawElementClass : drawElementClasses) {
			result.addAll(getDrawElementsByClass(drawElementClass));
		}
		return result;
	}

	/******************************************************************
	 *            OBTAINING ANY DRAWELEMENT TOPOLOGY INFORMATION      *
	 ******************************************************************/

	/**
	 * Returns all child draw elements of the specified {@link GroupedDrawElement}.
	 *
	 * Applies itself recursively to all grouped child draw elements.
	 *
	 * @param groupableDrawElement       The parent draw element
	 * @param targetContainer  the target instance
	 * @return The target instance with the found child, grand-child draw elements
	 */
	public ArrayList<DrawElement> getAllChildsOfGroupedDrawElement(GroupedDrawElement groupableDrawElement, ArrayList<DrawElement> targetContainer) {
		// The model must return a non-null child list.
		List<DrawElement> groupedChildren = this.drawSurface.getModel().getChildDrawElements(groupableDrawElement);
		if(groupedChildren.isEmpty()) {
			return targetContainer;
		}

		int numberOfGroupedChilds = groupedChildren.size();
		for(int i = 0; i < numberOfGroupedChilds; i++) {
			DrawElement drawElement = groupedChildren.get(i);
			// continue search deeper into the children to fetch all elements
			// (only draw elements still registered in the draw surface model are collected)
			if (this.drawSurface.getModel().hasDrawElement(drawElement)) {
				// A null target is created only when a registered child exists, so passing null
				// when there is none returns null.
				if(targetContainer == null) {
					targetContainer = new ArrayList<DrawElement>();
				}
				// The contains check prevents duplicates and keeps a cyclic grouping from
				// recursing forever, since an element already collected is not descended into
				// again.
				if(!targetContainer.contains(drawElement)) {
					targetContainer.add(drawElement);
					if(drawElement instanceof GroupedDrawElement) {
						getAllChildsOfGroupedDrawElement((GroupedDrawElement) drawElement, targetContainer);
					}
				}
			}
		}

		return targetContainer;
	}

	/**
	 * Finds a {@link GroupedDrawElement} that contains the specified point.
	 *
	 * The GroupedDrawElement with the highest layer level will be returned.
	 *
	 * @param pt
	 * @return the {@link GroupedDrawElement} with the highest layer level
	 */
	public GroupedDrawElement findGroupedDrawElement(Point2D pt, List<DrawElement> drawElementsToIgnore) {
		return (GroupedDrawElement) findDrawElementBySelector(pt,
				DrawElementSelectorFactory.andConditioned(
						DrawElementSelectorFactory.byClass(GroupedDrawElement.class),
						DrawElementSelectorFactory.ignoreDrawElements(drawElementsToIgnore)
						), true);
	}

	/**
	 *  Finds a {@link GroupedDrawElement} that will be groupable with a specified {@link DrawElement} if it is moved
	 * under one of the found {@link GroupedDrawElement}.
	 *
	 * All {@link GroupedDrawElement} instances in the list of elements to ignore will be ignored.
	 *
	 * @param pt
	 * @param checkDrawElement a special draw element to be used during checking (containing more information)
	 * @param drawElementsToIgnore a list of draw elements to be ignored
	 * @return found {@link GroupedDrawElement} or <code>null</code>, if no grouping is possible/available
	 */
	public GroupedDrawElement findGroupableDrawElement(Point2D pt, DrawElement checkDrawElement, List<DrawElement> drawElementsToIgnore) {
		return (GroupedDrawElement) findDrawElementBySelector(pt,
				DrawElementSelectorFactory.andConditioned(
						DrawElementSelectorFactory.byClass(GroupedDrawElement.class),
						DrawElementSelectorFactory.onlyGroupableDrawElements(this, checkDrawElement, drawElementsToIgnore)),
				true // diggDeeperUntilFound
		);
	}

	/**
	 * Finds the {@link GroupedDrawElement} with the highest layer level that
	 * intersects with the specified draw element.
	 *
	 * @param childDrawElement the draw element to be checked
	 * @param drawElementsToIgnore the draw elements to be ignored
	 * @return the found draw element or null if nothing was found.
	 */
	public GroupedDrawElement findIntersectedGroupedDrawElement(DrawElement childDrawElement, ArrayList<DrawElement> drawElementsToIgnore) {
		for(int i = this.layeredDrawElements.size()-1; i >= 0; i--) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			if(this.isGroupable(childDrawElement, drawElement, drawElementsToIgnore)
					&& childDrawElement.getBounds().intersects(drawElement.getBounds())) {
				return (GroupedDrawElement) drawElement;
			}
		}
		return null;
	}
	
	/**
	 * Finds the next {@link GroupedDrawElement} (it has a lower layer level) that
	 * intersects with the specified draw element. 
	 * 
	 * @param childDrawElement the draw element to be checked
	 * @return the found draw element or null if nothing was found.
	 */
	public GroupedDrawElement findIntersectedGroupedDrawElementBelow(DrawElement childDrawElement) {
		boolean below = false;
		for (int i = this.layeredDrawElements.size() - 1; i >= 0; i--) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			// Elements above the child are ignored. The child itself is then rejected by
			// isGroupable, so the search effectively starts just below it. If the child is not in
			// the container, nothing is found.
			if (drawElement == childDrawElement) {
				below = true;
			}
			if (below && isGroupable(childDrawElement, drawElement, null)
					&& childDrawElement.getBounds().intersects(drawElement.getBounds())) {
				return (GroupedDrawElement) drawElement;
			}
		}
		return null;
	}

	public boolean isGroupable(DrawElement drawElement, DrawElement groupableDrawElement, List<DrawElement> drawElementsToIgnore) {
		if(!(groupableDrawElement instanceof GroupedDrawElement)) {
			return false;
		} else if(drawElement == groupableDrawElement) {
			return false;
		} else if(drawElementsToIgnore != null && !drawElementsToIgnore.isEmpty()) {
			return !drawElementsToIgnore.contains(groupableDrawElement);
		}
		return true;
	}

	/**
	 * Finds the related (intersection) ConnectionLine (that draw element intersects)
	 *
	 * @param aDrawElement the draw element to be tested
	 * @return if the draw element intersects a connection line, the connection line will be returned, otherwise null
	 */
	public ConnectionLine findIntersectedConnectionLine(DrawElement aDrawElement) {
		for(int i = this.layeredDrawElements.size() - 1; i >= 0; i--) {
			DrawElement drawElement = this.layeredDrawElements.get(i);
			if(drawElement instanceof ConnectionLine) {
				ConnectionLine connectionLine = (ConnectionLine) drawElement;
				// A snapping element must also accept the line, not just overlap it.
				if(aDrawElement instanceof ConnectionLineSnappingDrawElement) {
					ConnectionLineSnappingDrawElement connectionLineSnappingChildDrawElement =
						(ConnectionLineSnappingDrawElement) aDrawElement;
					if(connectionLineSnappingChildDrawElement.canBePlacedOnConnectionLine(connectionLine)
							&& connectionLine.intersects(aDrawElement.getBounds())) {
						return connectionLine;
					}
				} else if(connectionLine.intersects(aDrawElement.getBounds())) {
					return connectionLine;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("UnusedParameters")
	public boolean shouldBePainted(DrawElement drawElement) {
		return true;
	}
	
	/**
	 * Tracks the furthest right and bottom screen edges seen, starting from 0. The size is
	 * therefore measured from the origin, and negative coordinates never shrink it.
	 */
	private class Enlarger {
		private int lXMax;
		private int lYMax=0;
		private Rectangle reusableRectangle;
		
		public Enlarger () {
			lXMax = 0;
			reusableRectangle = new Rectangle();
		}
		public void update(Rectangle drawElementBounds) {
			// Model bounds are converted to screen coordinates with the surface's scaler before
			// they are compared.
			reusableRectangle = drawSurface.getScaler().toScreen(drawElementBounds, reusableRectangle);
			this.lXMax = Math.max(this.lXMax, reusableRectangle.x + reusableRectangle.width);
			this.lYMax = Math.max(this.lYMax, reusableRectangle.y + reusableRectangle.height);
		}
		
		public Dimension getUsedSize() {
			return new Dimension( lXMax, lYMax);
		}
	}
	
	
}
