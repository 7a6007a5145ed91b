// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// security profiles on a binding: writes a profile's WS-SecurityPolicy assertions, tells which profile a binding has,
// and turns secure conversation on (the protection token becomes a SecureConversationToken whose bootstrap policy
// holds the profile's assertions) or off.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.EnumMap;
import java.util.Map;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitconf.spi.SecurityProfile;
import org.netbeans.modules.websvc.wsitconf.spi.SecurityProfileRegistry;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.Policy;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.security.BootstrapPolicy;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.ProtectionToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.SecureConversationToken;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.Binding;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;
import org.netbeans.modules.xml.wsdl.model.WSDLComponent;
import org.w3c.dom.Element;

public final class ProfilesModelHelper {
    private static final Map<ConfigVersion, ProfilesModelHelper> INSTANCES = new EnumMap<>(ConfigVersion.class);
    private final ConfigVersion version;
    private final SecurityTokensModelHelper tokens;

    private ProfilesModelHelper(ConfigVersion version) {
        this.version = version;
        this.tokens = SecurityTokensModelHelper.getInstance(version);
    }

    public static synchronized ProfilesModelHelper getInstance(ConfigVersion version) {
        return INSTANCES.computeIfAbsent(version, ProfilesModelHelper::new);
    }

    /** Replaces the binding's security assertions with those of the profile. */
    public void setSecurityProfile(Binding b, String profileName, boolean updateServiceUrl) {
        SecurityProfile profile = SecurityProfileRegistry.getDefault().getProfile(profileName);
        boolean started = PolicyModelHelper.transaction(b);
        try {
            SecurityPolicyModelHelper.getInstance(version).disableSecurity(b, false);
            write(PolicyModelHelper.allOf(b, version, true), profile.getStructure());
        } finally {
            PolicyModelHelper.end(b, started);
        }
    }

    private void write(WSDLComponent scope, String structure) {
        String[] parts = structure.split("\\|");
        String[] binding = parts[0].split(":");
        ExtensibilityElement sb = PolicyModelHelper.ensure(scope, tokens.sp(binding[0]));
        WSDLComponent sbPolicy = PolicyModelHelper.ensure(sb, PolicyQName.POLICY.getQName(version));
        for (String kindToken : binding[1].split(",")) {
            String[] kt = kindToken.split("=");
            tokens.token(PolicyModelHelper.ensure(sbPolicy, tokens.sp(kt[0])), kt[1]);
        }
        for (int i = 1; i < parts.length; i++) {
            String[] st = parts[i].split("=");
            tokens.token(PolicyModelHelper.ensure(scope, tokens.sp(SecurityPolicyModelHelper.SUPPORTING[Integer.parseInt(st[0])])), st[1]);
        }
    }

    /** The name of the profile whose assertions the binding has ("" if none matches). */
    public static String getWSITSecurityProfile(Binding b) {
        WSDLComponent sb = SecurityPolicyModelHelper.getSecurityBindingTypeElement(b);
        if (sb == null) return "";
        WSDLComponent scope = sb.getParent();
        WSDLComponent protection = SecurityTokensModelHelper.getTokenTypeElement(SecurityTokensModelHelper.getTokenElement(sb, ProtectionToken.class));
        if (protection instanceof SecureConversationToken) {
            BootstrapPolicy boot = (BootstrapPolicy) SecurityTokensModelHelper.getTokenElement(protection, BootstrapPolicy.class);
            if (boot != null && SecurityPolicyModelHelper.getSecurityBindingTypeElement(boot) != null) {
                sb = SecurityPolicyModelHelper.getSecurityBindingTypeElement(boot);
                scope = sb.getParent();
            }
        }
        String found = structureOf(sb, scope);
        for (SecurityProfile p : SecurityProfileRegistry.getDefault().getSecurityProfiles()) if (p.getStructure().equals(found)) return p.getDisplayName();
        return "";
    }

    private static String structureOf(WSDLComponent sb, WSDLComponent scope) {
        StringBuilder s = new StringBuilder(((ExtensibilityElement) sb).getQName().getLocalPart()).append(':');
        Policy p = PolicyModelHelper.nestedPolicy(sb);
        boolean first = true;
        if (p != null) {
            for (ExtensibilityElement kind : p.getExtensibilityElements()) {
                WSDLComponent token = SecurityTokensModelHelper.getTokenTypeElement(kind);
                if (!(token instanceof ExtensibilityElement)) continue;
                s.append(first ? "" : ",").append(kind.getQName().getLocalPart()).append('=').append(((ExtensibilityElement) token).getQName().getLocalPart());
                first = false;
            }
        }
        for (int kind = 0; kind < SecurityPolicyModelHelper.SUPPORTING.length; kind++) {
            WSDLComponent supporting = SecurityTokensModelHelper.getSupportingToken(scope, kind);
            WSDLComponent token = SecurityTokensModelHelper.getTokenTypeElement(supporting);
            if (token instanceof ExtensibilityElement) s.append('|').append(kind).append('=').append(((ExtensibilityElement) token).getQName().getLocalPart());
        }
        return s.toString();
    }

    public static boolean isSCEnabled(Binding b) {
        WSDLComponent sb = SecurityPolicyModelHelper.getSecurityBindingTypeElement(b);
        return SecurityTokensModelHelper.getTokenTypeElement(SecurityTokensModelHelper.getTokenElement(sb, ProtectionToken.class)) instanceof SecureConversationToken;
    }

    public void setSecureConversation(Binding b, boolean enable) {
        if (enable == isSCEnabled(b)) return;
        WSDLComponent sb = SecurityPolicyModelHelper.getSecurityBindingTypeElement(b);
        WSDLComponent kind = SecurityTokensModelHelper.getTokenElement(sb, ProtectionToken.class);
        if (kind == null) throw new IllegalStateException("Secure conversation needs a security binding with a protection token");
        All all = PolicyModelHelper.allOf(b, version, true);
        boolean started = PolicyModelHelper.transaction(b);
        try {
            if (enable) {
                Element bootCopy = (Element) sb.getPeer().cloneNode(true);
                ExtensibilityElement sc = tokens.token(kind, "SecureConversationToken");
                WSDLComponent scPolicy = PolicyModelHelper.ensure(sc, PolicyQName.POLICY.getQName(version));
                WSDLComponent bootPolicy = PolicyModelHelper.ensure(PolicyModelHelper.ensure(scPolicy, tokens.sp("BootstrapPolicy")), PolicyQName.POLICY.getQName(version));
                bootPolicy.getPeer().appendChild(bootCopy);
                for (int k = 0; k < SecurityPolicyModelHelper.SUPPORTING.length; k++) {
                    WSDLComponent supporting = SecurityTokensModelHelper.getSupportingToken(b, k);
                    if (supporting == null) continue;
                    bootPolicy.getPeer().appendChild(supporting.getPeer().cloneNode(true));
                    scPolicy.getPeer().appendChild(supporting.getPeer());
                }
            } else {
                WSDLComponent sc = SecurityTokensModelHelper.getTokenTypeElement(kind);
                BootstrapPolicy boot = (BootstrapPolicy) SecurityTokensModelHelper.getTokenElement(sc, BootstrapPolicy.class);
                WSDLComponent bootBinding = boot == null ? null : SecurityPolicyModelHelper.getSecurityBindingTypeElement(boot);
                WSDLComponent bootPolicy = PolicyModelHelper.nestedPolicy(boot);
                PolicyModelHelper.remove(sb);
                if (bootBinding != null) {
                    for (ExtensibilityElement e : bootPolicy.getExtensibilityElements()) {
                        all.getPeer().appendChild(e.getPeer());
                    }
                }
            }
        } finally {
            PolicyModelHelper.end(b, started);
        }
    }
}
