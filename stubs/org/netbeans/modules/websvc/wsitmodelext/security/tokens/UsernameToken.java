// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// a username token.
package org.netbeans.modules.websvc.wsitmodelext.security.tokens;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface UsernameToken extends ExtensibilityElement {

}
