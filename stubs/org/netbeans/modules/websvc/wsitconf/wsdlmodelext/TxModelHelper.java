// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// WS-AtomicTransaction on a binding operation: Required and Mandatory add the wsat:ATAssertion, Supported adds it as
// optional, Never and NotSupported remove it.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.BindingOperation;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public final class TxModelHelper {
    private TxModelHelper() {
    }

    /** node: the node of the editor that asks (not needed here). */
    public static void setTx(BindingOperation op, Object node, String value) {
        ConfigVersion v = PolicyModelHelper.getConfigVersion(op.getParent());
        QName at = new QName(v.txNs(), "ATAssertion", "wsat");
        boolean started = PolicyModelHelper.transaction(op);
        try {
            boolean on = "Required".equals(value) || "Mandatory".equals(value) || "Supported".equals(value);
            All all = PolicyModelHelper.allOf(op, v, on);
            if (all == null) return;
            PolicyModelHelper.remove(PolicyModelHelper.child(all, at));
            if (on) {
                ExtensibilityElement a = PolicyModelHelper.ensure(all, at);
                if ("Supported".equals(value)) a.setAnyAttribute(PolicyQName.OPTIONAL.getQName(v), "true");
            } else if (!"Never".equals(value) && !"NotSupported".equals(value)) {
                throw new IllegalArgumentException("Unknown transaction value " + value);
            }
        } finally {
            PolicyModelHelper.end(op, started);
        }
    }
}
