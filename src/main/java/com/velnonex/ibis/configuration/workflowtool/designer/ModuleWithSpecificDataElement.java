package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * An element implementing this interface has panes for some module specific data
 * of type {@code T}.
 *
 */
public interface ModuleWithSpecificDataElement<T> extends DrawElement {

	/**
	 * Pane classes used to edit this element's module specific data.
	 */
	public Class[] getModuleSpecificPaneClasses();
	
	/**
	 * Returns an object which stores info specific to certain module.
	 */
	public T getModuleSpecificDataObject();
	
	/**
	 * Replaces the module specific data object.
	 */
	public void setModuleSpecificDataObject(T obj);
}
