// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the name of the MTOM policy assertion.
package org.netbeans.modules.websvc.wsitmodelext.mtom;

import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;

public enum MtomQName {
    OPTIMIZEDMIMESERIALIZATION("OptimizedMimeSerialization");

    private final String local;

    MtomQName(String local) {
        this.local = local;
    }

    public QName getQName() {
        return new QName(ConfigVersion.MTOM_NS, local, "wsoma");
    }
}
