// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// an element of another namespace inside a WSDL document (a policy assertion, for instance).
package org.netbeans.modules.xml.wsdl.model;

import javax.xml.namespace.QName;

public interface ExtensibilityElement extends WSDLComponent {
    QName getQName();
    void setAnyAttribute(QName name, String value);
    String getAnyAttribute(QName name);
}
