// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// a service provider known to a security token service.
package org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface ServiceProvider extends ExtensibilityElement {
    String getEndpoint();
}
