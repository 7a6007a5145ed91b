package com.velnonex.ibis.configuration.xslt;

import java.util.EventListener;

/**
 * Listeners that are on the watch for Xslt transformations.
 */
interface XsltTransformationListener extends EventListener {

	/**
	 * Notifies all listeners by triggering an event for each transformation performed.
	 * @param evt contains the XSLT transformation's debugging information
	 */
	void transformationEventOccured(XsltDebuggerEvent evt);
}
