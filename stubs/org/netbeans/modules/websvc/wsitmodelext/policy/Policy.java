// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// a wsp:Policy, with its wsu:Id.
package org.netbeans.modules.websvc.wsitmodelext.policy;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface Policy extends ExtensibilityElement {
    String getID();
    void setID(String id);
    ExactlyOne getExactlyOne();
}
