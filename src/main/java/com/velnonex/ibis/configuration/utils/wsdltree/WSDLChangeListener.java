/*
 * Callbacks for changes to a WSDL definition: its target namespace, message names, part names,
 * part types, and parts added or removed.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import javax.xml.namespace.QName;

public interface WSDLChangeListener {
	
	void targetNamespaceChanged(String oldValue, String newValue);
	
	void messageNameChanged(QName oldValue, QName newValue);
	
	void partNameChanged(QName messageQName, String oldValue, String newValue);
	
	// either type or element changed -> check wsdlelement
	void partTypeChanged(QName messageQName, String partName);
	
	void messagePartsAddedRemoved(QName messageQName);
}
