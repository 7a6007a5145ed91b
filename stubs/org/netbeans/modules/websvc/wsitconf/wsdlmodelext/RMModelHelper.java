// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// WS-ReliableMessaging in a binding's policy: the RMAssertion (with its delivery assurance and inactivity timeout),
// ordered delivery and flow control (with the receive buffer size).
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.EnumMap;
import java.util.Map;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.Binding;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;
import org.netbeans.modules.xml.wsdl.model.WSDLComponent;

public final class RMModelHelper {
    private static final Map<ConfigVersion, RMModelHelper> INSTANCES = new EnumMap<>(ConfigVersion.class);
    private final ConfigVersion version;

    private RMModelHelper(ConfigVersion version) {
        this.version = version;
    }

    public static synchronized RMModelHelper getInstance(ConfigVersion version) {
        return INSTANCES.computeIfAbsent(version, RMModelHelper::new);
    }

    private QName rm(String local) { return new QName(version.rmNs(), local, "wsrm"); }
    private static QName sun(String local) { return new QName(ConfigVersion.SUN_RM_NS, local, "sunrm"); }

    private ExtensibilityElement assertion(Binding b, boolean create) {
        All all = PolicyModelHelper.allOf(b, version, create);
        return all == null ? null : create ? PolicyModelHelper.ensure(all, rm("RMAssertion")) : PolicyModelHelper.child(all, rm("RMAssertion"));
    }

    public boolean isRMEnabled(Binding b) { return assertion(b, false) != null; }

    public void enableRM(Binding b, boolean enable) {
        boolean started = PolicyModelHelper.transaction(b);
        try {
            if (enable) {
                PolicyModelHelper.ensure(assertion(b, true), PolicyQName.POLICY.getQName(version));
            } else {
                PolicyModelHelper.remove(assertion(b, false));
                All all = PolicyModelHelper.allOf(b, version, false);
                if (all != null) {
                    PolicyModelHelper.remove(PolicyModelHelper.child(all, sun("Ordered")));
                    PolicyModelHelper.remove(PolicyModelHelper.child(all, sun("FlowControl")));
                }
            }
        } finally {
            PolicyModelHelper.end(b, started);
        }
    }

    public void setDeliveryAssurance(Binding b, RMDeliveryAssurance assurance) {
        WSDLComponent policy = PolicyModelHelper.ensure(assertion(b, true), PolicyQName.POLICY.getQName(version));
        ExtensibilityElement da = PolicyModelHelper.ensure(policy, rm("DeliveryAssurance"));
        WSDLComponent daPolicy = PolicyModelHelper.ensure(da, PolicyQName.POLICY.getQName(version));
        for (RMDeliveryAssurance other : RMDeliveryAssurance.values()) PolicyModelHelper.remove(PolicyModelHelper.child(daPolicy, rm(other.element)));
        PolicyModelHelper.ensure(daPolicy, rm(assurance.element));
    }

    public void setInactivityTimeout(Binding b, String milliseconds) {
        ExtensibilityElement a = assertion(b, true);
        PolicyModelHelper.ensure(a, rm("InactivityTimeout")).setAnyAttribute(new QName("Milliseconds"), milliseconds);
    }

    public boolean isOrderedEnabled(Binding b) {
        All all = PolicyModelHelper.allOf(b, version, false);
        return all != null && PolicyModelHelper.child(all, sun("Ordered")) != null;
    }

    public void enableOrdered(Binding b, boolean enable) {
        All all = PolicyModelHelper.allOf(b, version, enable);
        if (enable) PolicyModelHelper.ensure(all, sun("Ordered"));
        else if (all != null) PolicyModelHelper.remove(PolicyModelHelper.child(all, sun("Ordered")));
    }

    public void enableFlowControl(Binding b, boolean enable) {
        All all = PolicyModelHelper.allOf(b, version, enable);
        if (enable) PolicyModelHelper.ensure(all, sun("FlowControl"));
        else if (all != null) PolicyModelHelper.remove(PolicyModelHelper.child(all, sun("FlowControl")));
    }

    /** Sets the receive buffer size of flow control (which must be on). */
    public static void setMaxReceiveBufferSize(Binding b, String size) {
        All all = PolicyModelHelper.allOf(b, null, false);
        ExtensibilityElement flow = all == null ? null : PolicyModelHelper.child(all, sun("FlowControl"));
        if (flow == null) throw new IllegalStateException("Flow control is not enabled on binding " + b.getName());
        PolicyModelHelper.setChildText(flow, sun("MaxReceiveBufferSize"), size);
    }
}
