// Stand-in for NetBeans' WSDL model (org.netbeans.modules.xml.wsdl.model), which no package registry serves:
// a component of a WSDL document (a view of one DOM element of the model).
package org.netbeans.modules.xml.wsdl.model;

import java.util.List;
import org.w3c.dom.Element;

public interface WSDLComponent {
    WSDLModel getModel();
    WSDLComponent getParent();
    List<WSDLComponent> getChildren();
    List<ExtensibilityElement> getExtensibilityElements();
    <T extends ExtensibilityElement> List<T> getExtensibilityElements(Class<T> type);
    void addExtensibilityElement(ExtensibilityElement element);
    void removeExtensibilityElement(ExtensibilityElement element);
    Element getPeer();
}
