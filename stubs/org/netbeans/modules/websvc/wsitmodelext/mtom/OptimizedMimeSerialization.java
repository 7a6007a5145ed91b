// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the MTOM assertion.
package org.netbeans.modules.websvc.wsitmodelext.mtom;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface OptimizedMimeSerialization extends ExtensibilityElement {

}
