package com.velnonex.ibis.configuration.form;

import javax.swing.JComponent;

import org.dom4j.Element;

/**
 * Provides access to all classes building a form element from an XUL
 * definition.
 */
public interface XulWidget {
	/**
	 * @param currentElement
	 *            XUL defintion of the widget
	 * @param factory
	 *            access to other XUL classes
	 * @return a JComponent representing the given XUL element
	 */
	JComponent parse(Element currentElement, XulFactory factory, boolean isShowMode);

	/**
	 * @return namespace used inside XUL files for this extension
	 */
	String getNamespaceURI();

}
