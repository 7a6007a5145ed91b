/*
 * A drawing element that can be expanded or collapsed, reports whether it starts expanded by
 * default, and has changeable background and border colors.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;

public interface CollapsibleDrawElement extends DrawElement, ChangeableBackgroundColorElement, ChangeableBorderColorElement {
		
	public boolean isExpanded();
	
	public boolean isCollapsed();
	
	public boolean isDefaultExpanded();
	
	public void setExpanded(boolean expanded);
}
