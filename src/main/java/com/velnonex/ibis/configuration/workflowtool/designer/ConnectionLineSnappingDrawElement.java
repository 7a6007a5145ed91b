package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

/**
 * This interface marks a DrawElement which must be snapped on a ConnectionLine. 
 */
public interface ConnectionLineSnappingDrawElement extends DrawElement {
	
	public boolean canBePlacedOnConnectionLine(ConnectionLine connectionLine);
	
	/**
	 * Position along the line from getSnappedConnectionLine, measured from its source end;
	 * meaningful only while isSnappedToConnectionLine holds.
	 */
	public double getPercentFromSource();
	public void setPercentFromSource(double percentFromSource);
	
	public boolean isSnappedToConnectionLine();

	public ConnectionLine getSnappedConnectionLine();

	public void setSnappedConnectionLine(ConnectionLine val);
}
