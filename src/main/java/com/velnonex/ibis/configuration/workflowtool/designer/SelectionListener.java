package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.List;

/**
 *
 * Listener for adding, removing {@link DrawElement}s to a {@link SelectionModel}
 *
 */
public interface SelectionListener {
	/**
	 * Called when an element was added to the model.
	 * 
	 * @param model
	 * @param element
	 */
	public void drawElementAdded (SelectionModel model, DrawElement element);

	/**
	 * Called when a list of elements were added to the model.
	 * 
	 * @param model
	 * @param elements
	 */
	public void drawElementsAdded (SelectionModel model, List<DrawElement> elements);	

	/**
	 * Called when an element was removed from the model.
	 * 
	 * @param model
	 * @param element
	 */
	public void drawElementRemoved (SelectionModel model, DrawElement element);

	/**
	 * Called when a list of elements were removed from the model.
	 * 
	 * @param model
	 * @param elements
	 */
	public void drawElementsRemoved (SelectionModel model, List<DrawElement> elements);

}
