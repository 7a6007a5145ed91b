package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps draw elements ordered by layer level, paints them in that order, and answers hit tests on
 * the diagram.
 */
public interface LayerHandler {

	public void clearLayers();
	
	/**
	 * Paints all layers onto g and returns the resulting size.
	 */
	public Dimension paintLayers(Graphics2D g);

	public Dimension computeDiagramSize();

	public void addDrawElementToLayer(DrawElement drawElement);
	public void removeDrawElementFromLayer(DrawElement drawElement);
	
	public void updateLayerLevels();

	// Checks whether the given draw element is currently being dragged.
	public boolean isDrawElementCurrentlyDragged(DrawElement drawElement);

	public void lowerDrawElements();
	public void raiseDrawElements(ArrayList<DrawElement> toBeRaised);
	
	/**
	 * Moves the given element to the given layer level.
	 */
	public void adjustLayerLevel(DrawElement drawElement, int layerLevel);
	
	public int getDrawElementLayer(DrawElement drawElement);
	
	/**
	 * finds a DrawElement within the drawing we know
	 * if it matches the pos
	 * 
	 * Returns null if no such element could be found
	 */
	public DrawElement findDrawElement(Point2D pt);

	/**
	 * finds a DrawElement within the drawing we know
	 * if it matches the pos. Ensures that excludedDrawElement will not be matched.
	 * 
	 * Returns null if no such element could be found
	 */
	public DrawElement findDrawElement(Point2D pt, DrawElement excludedDrawElement);

	/**
	 * next controls whether the search continues past the first match; null is returned when
	 * nothing matches.
	 */
	public DrawElement findDrawElementBySelector(Point2D pt, DrawElementSelector selector, boolean next);
	
	public DrawElement findDrawElementByClass(Point2D pt, Class cls, boolean next);
	
	/**
	 * Matches an element whose class is one of those in clsArr.
	 */
	public DrawElement findDrawElementByClasses(Point2D pt, Class[] clsArr);
	
	/**
	 * Returns the elements that move together with the given ones.
	 */
	public ArrayList<DrawElement> exploreMoveableDrawElements(List<DrawElement> drawElements);
	
	public ArrayList<DrawElement> getDrawElementsByClass(Class cls);
	public ArrayList<DrawElement> getDrawElementsByClass(Class[] clsArr);
	
	/**
	 * Found children are collected into foundDrawElements, which is also the list that is
	 * returned.
	 */
	public ArrayList<DrawElement> getAllChildsOfGroupedDrawElement(GroupedDrawElement groupedDrawElement, ArrayList<DrawElement> foundDrawElements);
	
	/**
	 * Finds the topmost grouped draw element which contains
	 * the given point.
	 * 
	 * @return GroupedDrawElement which is under the mouse position or {@code null} 
	 */
	public GroupedDrawElement findGroupedDrawElement(Point2D pt, List<DrawElement> exclude);
	
	
	/**
	 * Finds a grouped element at pt that can take drawElement, skipping the elements in exclude.
	 */
	public GroupedDrawElement findGroupableDrawElement(Point2D pt, DrawElement drawElement, List<DrawElement> exclude);
	
	
	/** 
	 * Finds the grouped draw element which is below of the given draw element and bigger.
	 */
	public GroupedDrawElement findIntersectedGroupedDrawElement(DrawElement drawElement, ArrayList<DrawElement> exclude);
	/**
	 * Like findIntersectedGroupedDrawElement, but without an exclude list.
	 */
	public GroupedDrawElement findIntersectedGroupedDrawElementBelow(DrawElement drawElement);
	
	/** 
	 * Checks if the given element can be added to the given grouped element
	 */
	public boolean isGroupable(DrawElement groupedDrawElement, DrawElement drawElement, List<DrawElement> exclude);
	
	/** 
	 * Finds the first drawn connection line bounds of which intersect with the bounds of the given draw element. 
	 */
	public ConnectionLine findIntersectedConnectionLine(DrawElement drawElement);
	
}
