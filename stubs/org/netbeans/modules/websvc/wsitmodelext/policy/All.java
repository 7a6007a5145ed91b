// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// a wsp:All alternative.
package org.netbeans.modules.websvc.wsitmodelext.policy;

import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public interface All extends ExtensibilityElement {

}
