// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the WS-Addressing 1.0 UsingAddressing element.
package org.netbeans.modules.websvc.wsitmodelext.addressing;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface Addressing10WsdlUsingAddressing extends ExtensibilityElement {

}
