// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the configuration of a security token service.
package org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface STSConfiguration extends ExtensibilityElement {

}
