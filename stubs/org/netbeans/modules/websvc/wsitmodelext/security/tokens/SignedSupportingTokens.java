// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the signed supporting tokens.
package org.netbeans.modules.websvc.wsitmodelext.security.tokens;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface SignedSupportingTokens extends ExtensibilityElement {

}
