// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the WS-Addressing metadata Addressing assertion.
package org.netbeans.modules.websvc.wsitmodelext.addressing;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface Addressing13WsdlAddressing extends ExtensibilityElement {

}
