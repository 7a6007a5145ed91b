// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// the output of a binding operation.
package org.netbeans.modules.xml.wsdl.model;

public interface BindingOutput extends WSDLComponent {
    String getName();
}
