/*
 * A connection that attaches to other connection lines at a relative position on the source and
 * target lines, with calls to allocate points and set one by index.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.geom.Point2D;

public interface ConnectableWithOtherConnectionLine extends ConnectionDrawElement {
	public double getPercentOnSourceConnectionLine();
	public void setPercentOnSourceConnectionLine(double relPosition);
	
	public double getPercentOnTargetConnectionLine();
	public void setPercentOnTargetConnectionLine(double relPosition);
	
	public void allocate(int size);
	public void setPN(int i, Point2D pt);
}
