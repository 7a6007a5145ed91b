/*
 * Holds the ordered list of child elements anchored to one parent drawing element, and passes
 * moves, arrangement and indicator visibility on to them. The list is created lazily on first add,
 * so "no children" can mean either a null list or an empty one, and existChildren guards each walk
 * over it. Lookups scan in list order and return the first child of the requested type; the static
 * helpers reach a collection through a CompoundDrawElement. Arrangement is handed to the pluggable
 * AnchoredChildArranger, which receives both the parent and this collection. Cloning copies only
 * children that report themselves cloneable and points each copy at the new parent.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;

import java.util.ArrayList;

/**
 * This class handle anchored children. 
 * Anchored children are child DrawElements anchored into parent DrawElements. 
 * the parent pass its translations and drawings to the child DrawElements. 
 */
public class AnchoredChildren {
	
	/**
	 * Stays null until the first addChild or setAsChildren. Order matters because lookups return
	 * the first match.
	 */
	private ArrayList<AnchoredDrawElement> anchoredChildrenList = null;
	/**
	 * May be null, in which case arrange does nothing.
	 */
	private AnchoredChildArranger childArranger = null;
	
	public AnchoredChildren(AnchoredChildArranger anchoredChildArranger) {
		this.anchoredChildrenList = null;
		this.childArranger = anchoredChildArranger;
	}
	
	public void setChildArranger(AnchoredChildArranger childArranger) {
		this.childArranger = childArranger;
	}
	
	/**
	 * Returns null when the line is not a CompoundDrawElement or has no test mode point child.
	 */
	public static TestModePointDrawElement getTestModePoint(ConnectionLine connectionLine) {
		if (connectionLine instanceof CompoundDrawElement) {
			CompoundDrawElement compoundDrawElement = (CompoundDrawElement)connectionLine;
			return compoundDrawElement.getAnchoredChildren().getTestModePoint();
		}
		
		return null;
	}
	
	/**
	 * Removes the point from its compound parent's children. Does nothing for null input or for a
	 * parent that is not compound.
	 */
	public static void removeTestModePoint(TestModePointDrawElement testModePointDrawElement) {
		if (testModePointDrawElement != null) {
			DrawElement parentDrawElement = testModePointDrawElement.getParent();
			if (parentDrawElement instanceof CompoundDrawElement) {
				CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement)parentDrawElement;
				compoundParentDrawElement.getAnchoredChildren().removeChild(testModePointDrawElement);
			}
		}
	}
	
	/**
	 * Returns the first TestModePointDrawElement in list order, or null when there is none.
	 */
	public TestModePointDrawElement getTestModePoint() {
		TestModePointDrawElement result = null;
		
		if (existChildren()) {
			int numberOfChildren = anchoredChildrenList.size();
			
			for (int i = 0; i < numberOfChildren; i++) {
				AnchoredDrawElement childDrawElement = anchoredChildrenList.get(i);
				if (childDrawElement instanceof TestModePointDrawElement) {
					return (TestModePointDrawElement)childDrawElement;
				}
			}
		}
		
		return result;
	}
	
	public WorkflowLink getWorkflowLink() {
		return (WorkflowLink)getFirstChildOfClass(WorkflowLink.class);
	}
	
	public LinkChangesElement getLinkChangesElement() {
		return (LinkChangesElement)getFirstChildOfClass(LinkChangesElement.class);
	}
	
	public ReportsLink getReportsLink() {
		return (ReportsLink)getFirstChildOfClass(ReportsLink.class);
	}
	
	public ResourceLink getResourceLink() {
		return (ResourceLink)getFirstChildOfClass(ResourceLink.class);
	}
	
	/**
	 * Uses Class.isInstance, so subclasses and implementers also match. For example, with children
	 * [ReportsLink, WorkflowLink] and WorkflowLink.class, the second element is returned. Returns
	 * null when nothing matches.
	 */
	public AnchoredDrawElement getFirstChildOfClass(Class childClass) {
		if (existChildren()) {
			int numberOfChildren = anchoredChildrenList.size();
			
			for (int i = 0; i < numberOfChildren; i++) {
				AnchoredDrawElement childDrawElement = anchoredChildrenList.get(i);
				if (childClass.isInstance(childDrawElement)) {
					return childDrawElement;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike getFirstChildOfClass, this returns a new, possibly empty list rather than null.
	 */
	public ArrayList<AnchoredDrawElement<?>> getChildsOfClass(Class<?> childClass) {
		ArrayList<AnchoredDrawElement<?>> result = new ArrayList<AnchoredDrawElement<?>>();
		
		if (existChildren()) {
			int numberOfChildren = anchoredChildrenList.size();
			
			for (int i = 0; i < numberOfChildren; i++) {
				AnchoredDrawElement<?> childDrawElement = anchoredChildrenList.get(i);
				if (childClass.isInstance(childDrawElement)) {
					result.add((AnchoredDrawElement<?>)childDrawElement);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Creates the list on first use and skips an element that is already present by equals, so
	 * each child appears at most once.
	 */
	public void addChild(AnchoredDrawElement anchoredChildDrawElement) {
		if (anchoredChildrenList == null) {
			anchoredChildrenList = new ArrayList<AnchoredDrawElement>();
		}
		
		if (!anchoredChildrenList.contains(anchoredChildDrawElement)) {
			anchoredChildrenList.add(anchoredChildDrawElement);
		}
	}
	
	/**
	 * Uses the same duplicate rule as addChild. The index must lie between 0 and the current size,
	 * otherwise ArrayList throws IndexOutOfBoundsException; on a freshly created list only 0 is
	 * valid.
	 */
	public void addChild(AnchoredDrawElement anchoredChildDrawElement, int index) {
		if (anchoredChildrenList == null) {
			anchoredChildrenList = new ArrayList<AnchoredDrawElement>();
		}
		
		if (!anchoredChildrenList.contains(anchoredChildDrawElement)) {
			anchoredChildrenList.add(index, anchoredChildDrawElement);
		}
	}
	
	/**
	 * Returns -1 when the child is not in the list.
	 */
	public int getChildIndex(AnchoredDrawElement anchoredChild) {
		return anchoredChildrenList.indexOf(anchoredChild);
	}
	
	
	public void removeChild(AnchoredDrawElement anchoredDrawElement){
		if (existChildren()) {
			anchoredChildrenList.remove(anchoredDrawElement);
		}
	}
	
	/**
	 * Shifts each child by the parent's offset, so children keep their position relative to the
	 * parent.
	 */
	public void translate(double x, double y){
		if (existChildren()) {
			int numberOfChildren = anchoredChildrenList.size();
			
			for (int i = 0; i < numberOfChildren; i++) {
				DrawElement childDrawElement = anchoredChildrenList.get(i);
				childDrawElement.translate(x, y);
			}
		}
	}
	
	public void arrange(DrawElement parentDrawElement) {
		if(childArranger != null && existChildren()) {
			childArranger.arrange(parentDrawElement, this);
		}
	}
	
	public boolean existChildren(){
		return anchoredChildrenList != null && !anchoredChildrenList.isEmpty();
	}
	
	public ArrayList<AnchoredDrawElement> getAllChildren(){
		// Returns the live list, so changes made through it affect this collection. Returns null
		// for an empty list as well as an absent one.
		return existChildren() ? anchoredChildrenList : null;
	}
	
	/**
	 * Adopts the given list as is, without filtering out duplicates.
	 */
	public void setAsChildren(ArrayList<AnchoredDrawElement> anchoredChildren){
		this.anchoredChildrenList = anchoredChildren;
	}
	
	/**
	 * Only indicator children are touched, and the surface is damaged only for those whose
	 * visibility actually changes.
	 */
	public void setIndicatorsVisible(DrawSurface drawSurface, boolean visible) {
		if (existChildren()) {
			int numberOfChildren = anchoredChildrenList.size();
			
			for (int i = 0; i < numberOfChildren; i++) {
				DrawElement childDrawElement = anchoredChildrenList.get(i);
				if (childDrawElement instanceof AnchoredIndicatorDrawElement) {
					AnchoredIndicatorDrawElement anchoredIndicatorDrawElement = (AnchoredIndicatorDrawElement)childDrawElement;
					if (anchoredIndicatorDrawElement.isVisible() != visible) {
						anchoredIndicatorDrawElement.setVisible(visible);
						drawSurface.damageDrawElement(anchoredIndicatorDrawElement);
					}
				}
			}
		}
	}
	
	/**
	 * The clone shares the arranger. Each copy is re-parented to parentDrawElement and added
	 * through addChild, so the clone may hold fewer children than this one.
	 */
	public Object clone(DrawElement parentDrawElement) {		
		AnchoredChildren anchoredChildrenClone = new AnchoredChildren(this.childArranger);
	    if (anchoredChildrenList != null) {
		    int numberOfChildren = anchoredChildrenList.size();
		    
		    anchoredChildrenClone.anchoredChildrenList = new ArrayList<AnchoredDrawElement>(numberOfChildren);
	    	for(int i = 0; i < numberOfChildren; i++) {
	    		DrawElement anchoredDrawElement = (DrawElement)anchoredChildrenList.get(i);
	    		if (((AnchoredDrawElement)anchoredDrawElement).isCloneable()) {
	    			DrawElement clonedAnchoredDrawElement = (DrawElement)anchoredDrawElement.clone();
	    			((AnchoredDrawElement)clonedAnchoredDrawElement).setParent(parentDrawElement);
	    			anchoredChildrenClone.addChild((AnchoredDrawElement)clonedAnchoredDrawElement);
	    		}
	    	}
	    }
	    
	    return anchoredChildrenClone;
	}

}
