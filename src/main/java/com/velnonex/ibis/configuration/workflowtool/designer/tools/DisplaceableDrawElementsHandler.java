package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the transformations of DrawElements during dreggins of border lines.
 * 
 *
 */
public class DisplaceableDrawElementsHandler {

	private boolean enabled = true;
	private boolean collectAllElements;
	private boolean collectOnlyIntersectedElements;

	private DrawSurface drawSurface;
	private DrawElement fromDrawElement;
	
	private DisplaceableDrawElements moveableNorthDrawElements;
	private DisplaceableDrawElements moveableSouthDrawElements;
	private DisplaceableDrawElements moveableWestDrawElements;
	private DisplaceableDrawElements moveableEastDrawElements;
	
	
	public DisplaceableDrawElementsHandler(MouseEvent e, DrawSurface drawSurface, DrawElement drawElement, BorderQuadrant draggedBorderQuadrant) {
		
		// Shift alone collects every element beyond the dragged side. Control alone collects only
		// the elements whose span across that side overlaps the dragged element. With both keys or
		// neither, both flags stay false, and move, keepOldBounds and keepNewBounds do nothing.
		collectAllElements = e.isShiftDown() && !e.isControlDown();
		collectOnlyIntersectedElements = !e.isShiftDown() && e.isControlDown();
		
		// These fields and the two flags must be set before the side collections below are built.
		// Their constructors read fromDrawElement and drawSurface, and they call isCollectable,
		// which reads collectAllElements.
		this.drawSurface = drawSurface;
		fromDrawElement = drawElement;
		
		// The four checks are independent, so one drag may build several side collections. Sides
		// left null are skipped everywhere else.
		if (draggedBorderQuadrant.isAnyNorthSideBorder()) {
			moveableNorthDrawElements = new DisplaceableNorthDrawElements();	
		}
		if (draggedBorderQuadrant.isAnySouthSideBorder()) {
			moveableSouthDrawElements = new DisplaceableSouthDrawElements();	
		}
		if (draggedBorderQuadrant.isAnyWestSideBorder()) {
			moveableWestDrawElements = new DisplaceableWestDrawElements();	
		}
		if (draggedBorderQuadrant.isAnyEastSideBorder()) {
			moveableEastDrawElements = new DisplaceableEastDrawElements();	
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	/**
	 * Before the translation of the elements, the old bounds of all moveable 
	 * elements and their affected junctures are undoable souced.
	 * 
	 * @param undoableBoundsEdit the undoable edit for the bounds change
	 */
	public void keepOldBounds(UndoableBoundsEdit undoableBoundsEdit) {

		// This is skipped under the same condition as move, so the edit records only elements that
		// can actually be moved. It must run before move so the recorded bounds are the ones from
		// before the drag.
		if (collectAllElements || collectOnlyIntersectedElements) {
			if (moveableNorthDrawElements != null) {
				undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableNorthDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepOldJunctures(moveableNorthDrawElements.getRelatedConnectionLines());
			}
			if (moveableSouthDrawElements != null) {
				undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableSouthDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepOldJunctures(moveableSouthDrawElements.getRelatedConnectionLines());
			}
			if (moveableWestDrawElements != null) {
				undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableWestDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepOldJunctures(moveableWestDrawElements.getRelatedConnectionLines());
			}
			if (moveableEastDrawElements != null) {
				undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableEastDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepOldJunctures(moveableEastDrawElements.getRelatedConnectionLines());
			}
		}
	}
	
	
	/**
	 * After the translation of the elements is finished, this function sets the 
	 * new bounds of all moveable elements and their affected junctures 
	 * into undoable edit.
	 * 
	 * @param undoableBoundsEdit the undoable edit for the bounds change
	 */
	public void keepNewBounds(UndoableBoundsEdit undoableBoundsEdit) {

		if (collectAllElements || collectOnlyIntersectedElements) {
			if (moveableNorthDrawElements != null) {
				undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableNorthDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepNewJunctures(moveableNorthDrawElements.getRelatedConnectionLines());				
			}
			if (moveableSouthDrawElements != null) {
				undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableSouthDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepNewJunctures(moveableSouthDrawElements.getRelatedConnectionLines());				
			}
			if (moveableWestDrawElements != null) {
				undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableWestDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepNewJunctures(moveableWestDrawElements.getRelatedConnectionLines());				
			}
			if (moveableEastDrawElements != null) {
				undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableEastDrawElements.getMoveableDrawElements());
				undoableBoundsEdit.keepNewJunctures(moveableEastDrawElements.getRelatedConnectionLines());				
			}
		}		
	}
	
	
	/**
	 * North and south elements are moved only by dy, west and east elements only by dx.
	 * 
	 * @param dx difference to the original x
	 * @param dy difference to the original y
	 */
	public boolean move(double dx, double dy) {
		
		// Sides are handled in the order north, south, west, east. The first side that refuses the
		// move ends the call with false, and the later sides are not moved.
		if (collectAllElements || collectOnlyIntersectedElements) {
			if (moveableNorthDrawElements != null) {
				if (moveableNorthDrawElements.move(0.0d, dy) == false) {
					return false;
				}
			}
			if (moveableSouthDrawElements != null) {
				if (moveableSouthDrawElements.move(0.0d, dy) == false) {
					return false;
				}
			}
			if (moveableWestDrawElements != null) {
				if (moveableWestDrawElements.move(dx, 0.0d) == false) {
					return false;
				}
			}
			if (moveableEastDrawElements != null) {
				if (moveableEastDrawElements.move(dx, 0.0d) == false) {
					return false;
				}
			}
		}		
		return true;
	}

	
	/**
	 * With overriding the function {@link #isCollectable(ExtBounds, ExtBounds)}  
	 * the differences between the kinds of displaceable draw elements are realized.
	 * 
	 */
	private abstract class DisplaceableDrawElements {
		
		/**
		 * This stays null when no element qualifies. The getters then return null, and move does
		 * nothing but return true.
		 */
		private ArrayList<DrawElement> moveableDrawElements = null;
		private List<DrawElement> relatedDrawElements = null;
		private List<ConnectionLine> relatedConnectionLines = null;
		
		protected Rectangle selectedUnionRectangle = null;

		public DisplaceableDrawElements() {
			
			ExtBounds fromElementBounds = fromDrawElement.getExtBounds();
			for (DrawElement drawElement: drawSurface.getModel().getDrawElements()) {
				// anchored draw elements are not movable
				if (!(drawElement instanceof AnchoredDrawElement)) {
					if (isCollectable(fromElementBounds, drawElement.getExtBounds())) {
						if (moveableDrawElements == null) {
							moveableDrawElements = new ArrayList<DrawElement>();
						}
						moveableDrawElements.add(drawElement);
					} 
				}
			}
			
			if (moveableDrawElements != null) {
				// Related elements and connection lines are looked up only when something was
				// collected. Otherwise they stay null, and move never reaches them because it
				// checks moveableDrawElements first.
				relatedDrawElements = drawSurface.getRelatedDrawElements(moveableDrawElements);
				relatedConnectionLines = drawSurface.getConnectedConnectionLines(moveableDrawElements);
			}
			
			selectedUnionRectangle  = drawSurface
					.getDecoratedUnionBounds(moveableDrawElements, selectedUnionRectangle);		
		}
		
		public List<DrawElement> getMoveableDrawElements() {
			return moveableDrawElements;
		}
		
		public List<ConnectionLine> getRelatedConnectionLines() {
			return relatedConnectionLines;
		}
		
		/**
		 * test, if the draw elements is movable
		 * @param fromElementBounds the bounds of the drawn element
		 * @param drawElementBounds the bounds of the postential movable element from the draw surface
		 * @return true, if the element is collectable, because the condition is suited
		 */
		protected abstract boolean isCollectable(ExtBounds fromElementBounds, ExtBounds drawElementBounds);

		/**
		 * 
		 * @param dx difference to the original x 
		 * @param dy difference to the original y
		 */
		public boolean move(double dx, double dy) {

			// Do not dragg if there is no collection of selected draw elements
			if (moveableDrawElements != null) {

				// Change the visual part of the selected union rectangle
				this.selectedUnionRectangle.translate((int)dx, (int)dy);
				// Avoid smaller x and y coordinates then 0
				if ((selectedUnionRectangle.x < 0) || (selectedUnionRectangle.y < 0)) {
					// The revert uses the same int truncation as the forward translate, so the
					// rectangle returns exactly to where it was. Example: x=3 and dx=-5.4
					// translate by -5 to x=-2, then back by 5 to x=3. No element has been touched
					// at this point.
					this.selectedUnionRectangle.translate((int)dx * -1, (int)dy * -1);
					return false;
				}

				// Damaging both before and after the translation covers the positions the elements
				// leave as well as the ones they reach.
				drawSurface.damageDrawElements(moveableDrawElements);
				drawSurface.damageDrawElements(relatedDrawElements);
				
				boolean snappingDeltaAlreadyComputed = false;
				for (DrawElement moveableDrawElement : moveableDrawElements) {
					
					// Exclude anchored draw elements
					if (!(moveableDrawElement instanceof AnchoredDrawElement)) {
						// Connection lines are not translated directly, they are adjusted afterwards.
						if (!(moveableDrawElement instanceof ConnectionLine)) {

							// Only the first element that is neither anchored nor a connection
							// line decides the snapped delta. Reusing that delta for all elements
							// keeps their relative positions. The snapped dx and dy also replace
							// the values passed to the connection line adjustment below.
							if (!snappingDeltaAlreadyComputed && Snapper.getInstance().isSnapToGrid()) {
								// The snapped delta of the first element is used for all elements.
								Point snappedDelta = Snapper.getInstance().getSnappedDeltaMovement(moveableDrawElement, (int)dx, (int)dy);
								dx = snappedDelta.x;
								dy = snappedDelta.y;
								// NEVER(!) compute more than once
								snappingDeltaAlreadyComputed = true;
							}

							// Ignore zero-changes due to snaping
							if (dx != 0.0d || dy != 0.0d) {
								moveableDrawElement.translate(dx, dy);
							}
						}
					}
				}

				if (relatedConnectionLines != null) {
					// This receives the delta after snapping, truncated to int, so the lines
					// follow the elements by the same amount.
					DraggingTool.adjustManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines, moveableDrawElements, (int)dx, (int)dy);
				}
				
				drawSurface.damageDrawElements(moveableDrawElements);
				drawSurface.damageDrawElements(relatedDrawElements);
			}
			return true;
		}
	}

	
	/**
	 * To offer the different points of view of the east belonging draw elements 
	 * the function {@link #isCollectable(ExtBounds, ExtBounds)} is overwritten.
	 * 
	 */
	public class DisplaceableEastDrawElements extends DisplaceableDrawElements {

		public DisplaceableEastDrawElements() {
			super();
		}
		
		@Override
		protected boolean isCollectable(ExtBounds fromElementBounds, ExtBounds drawElementBounds) {
			if (collectAllElements) {
				// The comparison is strict: an element whose left edge equals the dragged
				// element's right edge does not count as east. Example: right=100 excludes x=100
				// and includes x=101.
				return (fromElementBounds.right < drawElementBounds.x);
			}
			else {
				// With Control, an element counts as overlapping when it lies strictly inside the
				// dragged element's vertical span, or when the dragged element's top or bottom
				// edge falls within the element's span. Example: a dragged span of 50..150
				// collects an element at 120..200 through its bottom edge, but not one at
				// 160..200.
				boolean isEast = (fromElementBounds.right < drawElementBounds.x);
				
				boolean intersection = false;
				if (isEast) {
					if (!intersection) {
						if ((fromElementBounds.y < drawElementBounds.y) && (fromElementBounds.bottom > drawElementBounds.bottom)) {
							intersection = true;
						}
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.y, drawElementBounds.y, drawElementBounds.bottom)) {
							intersection = true;
						}    	
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.bottom, drawElementBounds.y, drawElementBounds.bottom)) {
							intersection = true;
						}    	
					}	
				}

				return (isEast && intersection);
			}
		}
	}
	
	/**
	 * To offer the different points of view of the west belonging draw elements 
	 * the function {@link #isCollectable(ExtBounds, ExtBounds)} is overwritten.
	 * 
	 */
	public class DisplaceableWestDrawElements extends DisplaceableDrawElements {

		public DisplaceableWestDrawElements() {
			super();
		}
		
		@Override
		protected boolean isCollectable(ExtBounds fromElementBounds, ExtBounds drawElementBounds) {
			if (collectAllElements) {
				// This mirrors the east test: the element's right edge must lie strictly left of
				// the dragged element's x, so equal edges are excluded.
				return (fromElementBounds.x > drawElementBounds.right);
			}
			else {
				// With Control, overlap is tested on the vertical span with the same three checks
				// as the east side.
				boolean isWest = (fromElementBounds.x > drawElementBounds.right);
				boolean intersection = false;

				if (isWest) {
					if (!intersection) {
						if ((fromElementBounds.y < drawElementBounds.y) && (fromElementBounds.bottom > drawElementBounds.bottom)) {
							intersection = true;
						}
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.y, drawElementBounds.y, drawElementBounds.bottom)) {
							intersection = true;
						}    	
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.bottom, drawElementBounds.y, drawElementBounds.bottom)) {
							intersection = true;
						}    	
					}	
				}
				
				return (isWest && intersection);
			}
		}
	}
	
	/**
	 * To offer the different points of view of the south belonging draw elements 
	 * the function {@link #isCollectable(ExtBounds, ExtBounds)} is overwritten.
	 * 
	 */
	public class DisplaceableSouthDrawElements extends DisplaceableDrawElements {

		public DisplaceableSouthDrawElements() {
			super();
		}
		
		@Override
		protected boolean isCollectable(ExtBounds fromElementBounds, ExtBounds drawElementBounds) {
			if (collectAllElements) {
				// The element's top must lie strictly below the dragged element's bottom, so
				// touching edges are not collected.
				return (fromElementBounds.bottom < drawElementBounds.y);
			}
			else {
				// With Control, overlap is tested on the horizontal span, using x and right in
				// place of y and bottom in the east checks.
				boolean isSouth = (fromElementBounds.bottom < drawElementBounds.y);

				boolean intersection = false;
				if (isSouth) {
					if (!intersection) {
						if ((fromElementBounds.x < drawElementBounds.x) && (fromElementBounds.right > drawElementBounds.right)) {
							intersection = true;
						}
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.x, drawElementBounds.x, drawElementBounds.right)) {
							intersection = true;
						}    	
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.right, drawElementBounds.x, drawElementBounds.right)) {
							intersection = true;
						}    	
					}	
				}
				
				return (isSouth && intersection);
			}
		}
	}

	
	
	/**
	 * To offer the different points of view of the north belonging draw elements 
	 * the function {@link #isCollectable(ExtBounds, ExtBounds)} is overwritten.
	 * 
	 */
	public class DisplaceableNorthDrawElements extends DisplaceableDrawElements {

		public DisplaceableNorthDrawElements() {
			super();
		}
		
		@Override
		protected boolean isCollectable(ExtBounds fromElementBounds, ExtBounds drawElementBounds) {
			if (collectAllElements) {
				// The element's bottom must lie strictly above the dragged element's top, so
				// touching edges are not collected.
				return (fromElementBounds.y > drawElementBounds.bottom);
			}
			else {
				// With Control, overlap is tested on the horizontal span, the same way as for the
				// south side.
				boolean isNorth = (fromElementBounds.y > drawElementBounds.bottom);
				
				boolean intersection = false;
				if (isNorth) {
					if (!intersection) {
						if ((fromElementBounds.x < drawElementBounds.x) && (fromElementBounds.right > drawElementBounds.right)) {
							intersection = true;
						}
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.x, drawElementBounds.x, drawElementBounds.right)) {
							intersection = true;
						}    	
					}
					if (!intersection) {
						if (MathUtil.between(fromElementBounds.right, drawElementBounds.x, drawElementBounds.right)) {
							intersection = true;
						}    	
					}	
				}

				return (isNorth && intersection);
			}
		}
	}

	
}
