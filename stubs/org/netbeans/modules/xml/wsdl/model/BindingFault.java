// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// a fault of a binding operation.
package org.netbeans.modules.xml.wsdl.model;

public interface BindingFault extends WSDLComponent {
    String getName();
}
