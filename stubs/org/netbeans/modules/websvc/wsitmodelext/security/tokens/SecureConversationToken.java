// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// a secure conversation token.
package org.netbeans.modules.websvc.wsitmodelext.security.tokens;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface SecureConversationToken extends ExtensibilityElement {

}
