/*
 * A drawing element that joins a source element to a target element, with methods to test and set
 * each end and a collection of juncture points.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Point;
import java.util.Collection;

public interface ConnectionDrawElement extends DrawElement {
	
	public boolean isSource(DrawElement ConnectedDrawElement);
	public DrawElement getSource();
	public DrawElement setAsSource(DrawElement source);
	
	public boolean isTarget(DrawElement ConnectedDrawElement);
	public DrawElement getTarget();
	public DrawElement setAsTarget(DrawElement target);
	
	public Collection<Point> getJunctures();
	void setJunctures(Collection<Point> locs);
	
}
