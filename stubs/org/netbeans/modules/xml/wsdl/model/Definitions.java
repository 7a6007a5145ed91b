// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// the definitions (root) of a WSDL document.
package org.netbeans.modules.xml.wsdl.model;

public interface Definitions extends WSDLComponent {
    java.util.Collection<Binding> getBindings();
}
