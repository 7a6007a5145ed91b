// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// the input of a binding operation.
package org.netbeans.modules.xml.wsdl.model;

public interface BindingInput extends WSDLComponent {
    String getName();
}
