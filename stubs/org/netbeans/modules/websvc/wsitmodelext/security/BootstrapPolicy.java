// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the bootstrap policy of a secure conversation token.
package org.netbeans.modules.websvc.wsitmodelext.security;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface BootstrapPolicy extends ExtensibilityElement {

}
