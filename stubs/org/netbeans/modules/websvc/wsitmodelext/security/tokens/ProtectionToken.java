// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the protection token of a symmetric binding.
package org.netbeans.modules.websvc.wsitmodelext.security.tokens;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface ProtectionToken extends ExtensibilityElement {

}
