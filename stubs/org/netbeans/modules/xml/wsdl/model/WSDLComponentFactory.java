// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// makes a new component (a new element of the given name) for a parent; adding it to the parent is the caller's.
package org.netbeans.modules.xml.wsdl.model;

import javax.xml.namespace.QName;

public interface WSDLComponentFactory {
    ExtensibilityElement create(WSDLComponent parent, QName name);
}
