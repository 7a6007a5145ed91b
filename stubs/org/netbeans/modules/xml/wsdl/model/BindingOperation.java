// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// an operation of a binding.
package org.netbeans.modules.xml.wsdl.model;

public interface BindingOperation extends WSDLComponent {
    String getName();
    BindingInput getBindingInput();
    BindingOutput getBindingOutput();
    java.util.Collection<BindingFault> getBindingFaults();
}
