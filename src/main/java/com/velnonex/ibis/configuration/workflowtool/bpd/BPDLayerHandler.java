/*
 * Applies BPD rules to the designer's layer handling: which elements move together when a
 * selection is dragged, which element may take another as a child, and which elements are shown.
 * exploreMoveableDrawElements widens a selection to the children of grouped elements, to the pool
 * of any selected lane, and to groups that lie inside a moved pool. isGroupable runs an ordered
 * chain of type checks in which the first matching return decides; an intermediate event that fits
 * on another element's border is accepted before the task, collapsed and ignore-list checks run.
 * Both visibility methods defer to BPDUtil.isVisible with the handler's draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.ArrayList;
import java.util.List;

public class BPDLayerHandler extends DefaultLayerHandler {
	
	public BPDLayerHandler(DrawSurface drawSurface) {
		super(drawSurface);
	}

	
	@Override
	public ArrayList<DrawElement> exploreMoveableDrawElements(List<DrawElement> drawElements) {
		ArrayList<DrawElement> moveableDrawElements;
		
		moveableDrawElements = new ArrayList<DrawElement>();
		
		// Null or empty input yields an empty list rather than null.
		if(drawElements == null || drawElements.isEmpty() ){
			return moveableDrawElements;
		};
		
		//first collect all draw elements that should be moved
		for(DrawElement currentDrawElement:drawElements){
			// Lines and anchored elements are skipped because they follow the elements they belong
			// to; lanes are exempt from this skip, so a selected lane is still collected.
			if(!(currentDrawElement instanceof PoolLane) && ((currentDrawElement instanceof ConnectionLine) 
					|| (currentDrawElement instanceof AnchoredDrawElement))){
				//connection lines will be moved implicitly, so we do not have to add them
				continue;
			} else if(moveableDrawElements.contains(currentDrawElement)){
				//do nothing
				continue;
			}
			moveableDrawElements.add(currentDrawElement);
			if(currentDrawElement instanceof GroupedDrawElement){
				// The children are collected into the same result list, so a selected element that
				// is already a child is caught by the contains check above and is not added twice.
				this.getAllChildsOfGroupedDrawElement((GroupedDrawElement)currentDrawElement, moveableDrawElements);
			}
			
			//add Pool Elements if a Lane is selected
			if(currentDrawElement instanceof PoolLane){
				Pool pool = ((PoolLane) currentDrawElement).getPool();
				// Moving a lane moves its whole pool and the pool's contents; the check keeps the
				// pool from being added twice when several of its lanes are selected.
				if(!moveableDrawElements.contains(pool)){
					moveableDrawElements.add(pool);
					getAllChildsOfGroupedDrawElement(pool, moveableDrawElements);
				}
			}
		}
		
		if(!moveableDrawElements.isEmpty()){
			
			List<Group> allGroupDrawElements = this.drawSurface
					.getModel().getDrawElementsByClass(Group.class);
			
			// Groups are gathered in a separate list, created only when needed, because adding
			// them to moveableDrawElements while iterating over it would throw
			// ConcurrentModificationException.
			ArrayList<DrawElement> moveableGroups = null;
			
			//add groups, that are completely within the pool 
			for(DrawElement resultDrawElement:moveableDrawElements){
				if(resultDrawElement instanceof Pool){
					Pool pool = (Pool)resultDrawElement;
					
					for(Group groupDrawElement:allGroupDrawElements){
						// Only groups whose bounds lie completely within the pool move with it; a
						// group that reaches outside the pool stays in place.
						if(pool.contains(groupDrawElement.getBounds())){
							if(moveableGroups == null){
								moveableGroups = new ArrayList<DrawElement>();
							}
							if(!moveableGroups.contains(groupDrawElement) && !moveableDrawElements.contains(groupDrawElement)){
								moveableGroups.add(groupDrawElement);
							}
						};
					}
				}
			};
			
			if(moveableGroups != null){
				moveableDrawElements.addAll(moveableGroups);
			}
		}
		
		return moveableDrawElements;
	}

	@Override
	public boolean isGroupable(DrawElement drawElement, DrawElement groupableDrawElement, List<DrawElement> drawElementsToIgnore) {
		// The checks run from top to bottom, and the first branch that returns decides; a branch
		// that does not return falls through to the general checks below.
		if(groupableDrawElement == null){
			return false;
		} else if(!(groupableDrawElement instanceof GroupedDrawElement)){
			return false;
		} else if(drawElement == groupableDrawElement){
			//groupableDrawElement and drawElement should not be the same
			return false;
		} else if(groupableDrawElement instanceof CallActivity){
			//for Call Activity, only an IntermediateEvent should be able to overlap
			if(!(drawElement instanceof IntermediateEvent)){
				return false;
			}
		} else if(drawElement instanceof Group) {
			//Group cannot overlap with any drawElement
			return false;
		} else if(groupableDrawElement instanceof Pool && ((Pool)groupableDrawElement).isBlackBox()){
			return false;
		} else if(((drawElement instanceof Pool) || (drawElement instanceof PoolLane)) && ((groupableDrawElement instanceof Pool) 
				|| (groupableDrawElement instanceof PoolLane))){
			//both objects are Pools or Lanes, so they shouldn't be groupable
			return false;
		} else if(((drawElement instanceof Pool) || (drawElement instanceof PoolLane)) && ((groupableDrawElement instanceof SubProcess) 
				|| (groupableDrawElement instanceof ChoreographySubProcess))){
			//a Pool should not be draged into Subprocesses
			return false; 
		} else if(groupableDrawElement instanceof ConnectionLine){
			ConnectionLine groupableConnectionLine = (ConnectionLine)groupableDrawElement;
			if(!(drawElement instanceof ConnectionLineSnappingDrawElement)){
				//ConnectionLines are only allowed to contain ConnectionLineSnappingDrawElements
				return false;
			} else if(groupableConnectionLine.isSource(drawElement) || groupableConnectionLine.isTarget(drawElement)){
				return false;
			} else if(drawElement instanceof ConnectionLineSnappingDrawElement){
				ConnectionLineSnappingDrawElement connectionLineSnappingDrawElement = (ConnectionLineSnappingDrawElement)drawElement;
				// If the element cannot be placed on the line, the method goes on to the general
				// checks instead of returning false.
				if(connectionLineSnappingDrawElement.canBePlacedOnConnectionLine(groupableConnectionLine)){
					return true;
				}
			}
		}
		
		if(drawElement instanceof IntermediateEvent){
			IntermediateEvent intermediateEvent = (IntermediateEvent)drawElement;
			// This check runs before the task check, so an intermediate event can attach to a
			// task's border even though tasks take no other children.
			if(intermediateEvent.canBePlacedOnBorderOf(this.drawSurface, groupableDrawElement)){
				return true;
			}
		}
        
        if(groupableDrawElement instanceof Task){
            //we do not allow Nesting in Tasks
            return false;
        }

		if(groupableDrawElement instanceof CollapsibleDrawElement){
			CollapsibleDrawElement collapsibleDrawElement = (CollapsibleDrawElement)groupableDrawElement;
			// A collapsed element takes no children until it is expanded.
			if(collapsibleDrawElement.isCollapsed()){
				return false;
			}
		}
		
		if(this.isDrawElementToIgnore(groupableDrawElement, drawElementsToIgnore)){
			return false;
		}

		
		return true;
	}
	
	private boolean isDrawElementToIgnore(DrawElement groupableDrawElement, List<DrawElement> drawElementsToIgnore){
		// A null ignore list means that nothing is ignored.
		return (drawElementsToIgnore != null && drawElementsToIgnore.contains(groupableDrawElement));
	}

	@Override
	public boolean shouldBePainted(DrawElement drawElement) {
		return BPDUtil.isVisible(this.drawSurface, drawElement);
	}
	
	@Override
	protected boolean isDrawElementVisible(DrawElement drawElement) {
		boolean visible = super.isDrawElementVisible(drawElement);
		if(visible){
			// An element is visible only when both the base handler and BPDUtil agree; BPDUtil is
			// not consulted for elements the base already hides.
			return BPDUtil.isVisible(this.drawSurface, drawElement);
		} 
		return visible;
	}
}
