// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// WS-SecurityPolicy in a policy: the security binding (Transport, Symmetric or Asymmetric binding) and its removal.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.EnumMap;
import java.util.Map;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.Policy;
import org.netbeans.modules.websvc.wsitmodelext.security.BootstrapPolicy;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.KeyStore;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.TrustStore;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.ValidatorConfiguration;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;
import org.netbeans.modules.xml.wsdl.model.WSDLComponent;

public final class SecurityPolicyModelHelper {
    static final String[] BINDING_TYPES = {"TransportBinding", "SymmetricBinding", "AsymmetricBinding"};
    static final String[] SUPPORTING = {"SupportingTokens", "SignedSupportingTokens", "EndorsingSupportingTokens", "SignedEndorsingSupportingTokens"};
    private static final Map<ConfigVersion, SecurityPolicyModelHelper> INSTANCES = new EnumMap<>(ConfigVersion.class);
    private final ConfigVersion version;

    private SecurityPolicyModelHelper(ConfigVersion version) {
        this.version = version;
    }

    public static synchronized SecurityPolicyModelHelper getInstance(ConfigVersion version) {
        return INSTANCES.computeIfAbsent(version, SecurityPolicyModelHelper::new);
    }

    /** Where the security assertions of a component stand: the nested policy of a bootstrap policy, else the component's All. */
    static WSDLComponent scope(WSDLComponent c) {
        if (c instanceof BootstrapPolicy) return PolicyModelHelper.nestedPolicy(c);
        if (c instanceof Policy || c instanceof All) return c;
        return PolicyModelHelper.allOf(c, null, false);
    }

    public static WSDLComponent getSecurityBindingTypeElement(WSDLComponent c) {
        WSDLComponent scope = c == null ? null : scope(c);
        if (scope == null) return null;
        for (ExtensibilityElement e : scope.getExtensibilityElements()) {
            for (String t : BINDING_TYPES) if (t.equals(e.getQName().getLocalPart()) && isSecurityPolicyNs(e)) return e;
        }
        return null;
    }

    static boolean isSecurityPolicyNs(ExtensibilityElement e) {
        for (ConfigVersion v : ConfigVersion.values()) if (v.securityPolicyNs().equals(e.getQName().getNamespaceURI())) return true;
        return false;
    }

    public static boolean isSecurityEnabled(WSDLComponent c) {
        return getSecurityBindingTypeElement(c) != null;
    }

    /** Removes the security binding, the supporting tokens and WSS/Trust options; with the stores also the key and trust stores. */
    public void disableSecurity(WSDLComponent c, boolean removeStores) {
        WSDLComponent scope = scope(c);
        if (scope == null) return;
        boolean started = PolicyModelHelper.transaction(c);
        try {
            for (ExtensibilityElement e : scope.getExtensibilityElements()) {
                String local = e.getQName().getLocalPart();
                boolean security = isSecurityPolicyNs(e) && (java.util.Arrays.asList(BINDING_TYPES).contains(local)
                        || java.util.Arrays.asList(SUPPORTING).contains(local) || local.startsWith("Wss") || local.startsWith("Trust"));
                boolean store = removeStores && (e instanceof KeyStore || e instanceof TrustStore || e instanceof ValidatorConfiguration);
                if (security || store) PolicyModelHelper.remove(e);
            }
        } finally {
            PolicyModelHelper.end(c, started);
        }
    }
}
