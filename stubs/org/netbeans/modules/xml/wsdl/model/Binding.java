// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// a binding of a port type.
package org.netbeans.modules.xml.wsdl.model;

public interface Binding extends WSDLComponent {
    String getName();
    java.util.Collection<BindingOperation> getBindingOperations();
}
