// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the names of the WS-Addressing 1.0 WSDL binding elements.
package org.netbeans.modules.websvc.wsitmodelext.addressing;

import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;

public enum Addressing10WsdlQName {
    USINGADDRESSING("UsingAddressing");

    private final String local;

    Addressing10WsdlQName(String local) {
        this.local = local;
    }

    public QName getQName() {
        return new QName(ConfigVersion.ADDRESSING_WSDL_NS, local, "wsaw");
    }
}
