// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the AnonymousResponses assertion inside Addressing.
package org.netbeans.modules.websvc.wsitmodelext.addressing;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface Addressing13WsdlAnonymousResponses extends ExtensibilityElement {

}
