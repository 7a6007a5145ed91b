/*
 * A drawing element anchored to a typed parent, saying whether it draws and clones with it.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

public interface AnchoredDrawElement<T extends DrawElement> extends DrawElement {
	
	public T getParent();
	
	public void setParent(T parent);
	
	public boolean drawWithParent();
	
	public boolean isCloneable();
}
