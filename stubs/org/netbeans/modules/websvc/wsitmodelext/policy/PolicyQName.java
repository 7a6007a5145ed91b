// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the names of the WS-Policy elements and attributes, per configuration version.
package org.netbeans.modules.websvc.wsitmodelext.policy;

import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;

public enum PolicyQName {
    POLICY("Policy"), POLICYREFERENCE("PolicyReference"), EXACTLYONE("ExactlyOne"), ALL("All"), OPTIONAL("Optional");

    private final String local;

    PolicyQName(String local) {
        this.local = local;
    }

    public QName getQName(ConfigVersion version) {
        return new QName(version.policyNs(), local, "wsp");
    }
}
