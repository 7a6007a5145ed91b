// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// a wsp:PolicyReference to a policy by URI.
package org.netbeans.modules.websvc.wsitmodelext.policy;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface PolicyReference extends ExtensibilityElement {
    String getPolicyURI();
    void setPolicyURI(String uri);
}
