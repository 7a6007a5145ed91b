/*
 * Defines a set of selected draw elements. It can be queried by instance or by class, filled one
 * element or a list at a time, and emptied. SelectionListener callbacks are registered and removed
 * here.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.ArrayList;
import java.util.List;

/**
*
* A model that can contain references to draw elements 
*
*/
public interface SelectionModel {
	public int size();
	
	public boolean contains(Class c);
	public boolean contains(DrawElement e);
	public boolean contains(ConnectionDrawElement e);
	public void add(DrawElement e);
	public void add(DrawElement e, boolean externallyDeleted);
	public void add(List<DrawElement> e);
	public void remove(DrawElement e);
	public void removeAll();
	public ArrayList<DrawElement> getAll();
	
	public void addSelectionListener(SelectionListener listener);
	public void removeSelectionListener(SelectionListener listener);
	public void removeAllSelectionListener();
	
}
