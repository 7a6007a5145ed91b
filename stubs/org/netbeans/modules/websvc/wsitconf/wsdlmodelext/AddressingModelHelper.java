// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// WS-Addressing in a binding's policy: wsaw:UsingAddressing (version 1.0) or wsam:Addressing (1.3).
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.EnumMap;
import java.util.Map;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing10WsdlQName;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing10WsdlUsingAddressing;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing13WsdlAddressing;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.Binding;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;

public final class AddressingModelHelper {
    private static final Map<ConfigVersion, AddressingModelHelper> INSTANCES = new EnumMap<>(ConfigVersion.class);
    private final ConfigVersion version;

    private AddressingModelHelper(ConfigVersion version) {
        this.version = version;
    }

    public static synchronized AddressingModelHelper getInstance(ConfigVersion version) {
        return INSTANCES.computeIfAbsent(version, AddressingModelHelper::new);
    }

    /** Adds the addressing assertion to the alternative, marked optional if asked. */
    public void enableAddressing(All all, boolean optional) {
        ExtensibilityElement e;
        if (version == ConfigVersion.CONFIG_1_0) {
            e = PolicyModelHelper.ensure(all, Addressing10WsdlQName.USINGADDRESSING.getQName());
        } else {
            e = PolicyModelHelper.ensure(all, new QName(ConfigVersion.ADDRESSING_METADATA_NS, "Addressing", "wsam"));
            PolicyModelHelper.ensure(e, PolicyQName.POLICY.getQName(version));
        }
        if (optional) e.setAnyAttribute(PolicyQName.OPTIONAL.getQName(version), "true");
    }

    public static boolean isAddressingEnabled(Binding binding) {
        All all = PolicyModelHelper.allOf(binding, null, false);
        return all != null && (!all.getExtensibilityElements(Addressing10WsdlUsingAddressing.class).isEmpty()
                || !all.getExtensibilityElements(Addressing13WsdlAddressing.class).isEmpty());
    }

    public static void disableAddressing(Binding binding) {
        All all = PolicyModelHelper.allOf(binding, null, false);
        if (all == null) return;
        boolean started = PolicyModelHelper.transaction(binding);
        try {
            for (ExtensibilityElement e : all.getExtensibilityElements(Addressing10WsdlUsingAddressing.class)) PolicyModelHelper.remove(e);
            for (ExtensibilityElement e : all.getExtensibilityElements(Addressing13WsdlAddressing.class)) PolicyModelHelper.remove(e);
        } finally {
            PolicyModelHelper.end(binding, started);
        }
    }
}
