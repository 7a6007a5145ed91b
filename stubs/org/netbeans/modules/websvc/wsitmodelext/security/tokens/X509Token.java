// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// an X.509 token.
package org.netbeans.modules.websvc.wsitmodelext.security.tokens;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface X509Token extends ExtensibilityElement {

}
