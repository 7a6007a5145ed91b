// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// the tokens of WS-SecurityPolicy: token kinds (ProtectionToken, InitiatorToken, ...) hold a token type (X509Token,
// UsernameToken, IssuedToken, ...) in their nested policy; supporting tokens stand beside the security binding.
package org.netbeans.modules.websvc.wsitconf.wsdlmodelext;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.Policy;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;
import org.netbeans.modules.xml.wsdl.model.WSDLComponent;

public final class SecurityTokensModelHelper {
    private static final Map<ConfigVersion, SecurityTokensModelHelper> INSTANCES = new EnumMap<>(ConfigVersion.class);
    private static final Map<String, String> TOKEN_TYPES = Map.of("Username", "UsernameToken", "X509", "X509Token", "SamlToken", "SamlToken",
            "Issued", "IssuedToken", "Kerberos", "KerberosToken", "Https", "HttpsToken");
    private final ConfigVersion version;

    private SecurityTokensModelHelper(ConfigVersion version) {
        this.version = version;
    }

    public static synchronized SecurityTokensModelHelper getInstance(ConfigVersion version) {
        return INSTANCES.computeIfAbsent(version, SecurityTokensModelHelper::new);
    }

    /** The element of the type in the component's nested policy (or among its children). */
    public static WSDLComponent getTokenElement(WSDLComponent c, Class<?> type) {
        if (c == null) return null;
        Policy p = PolicyModelHelper.nestedPolicy(c);
        for (ExtensibilityElement e : (p != null ? p : c).getExtensibilityElements()) if (type.isInstance(e)) return e;
        return null;
    }

    /** The token type inside a token kind (the first assertion of its nested policy). */
    public static WSDLComponent getTokenTypeElement(WSDLComponent tokenKind) {
        Policy p = PolicyModelHelper.nestedPolicy(tokenKind);
        List<ExtensibilityElement> list = p == null ? List.of() : p.getExtensibilityElements();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The supporting tokens of the kind (0 plain, 1 signed, 2 endorsing, 3 signed endorsing) of a component, or null. */
    public static WSDLComponent getSupportingToken(WSDLComponent c, int kind) {
        WSDLComponent scope = SecurityPolicyModelHelper.scope(c);
        if (scope == null) return null;
        for (ExtensibilityElement e : scope.getExtensibilityElements()) {
            if (SecurityPolicyModelHelper.SUPPORTING[kind].equals(e.getQName().getLocalPart()) && SecurityPolicyModelHelper.isSecurityPolicyNs(e)) return e;
        }
        return null;
    }

    public static void removeSupportingTokens(WSDLComponent c) {
        boolean started = PolicyModelHelper.transaction(c);
        try {
            for (int kind = 0; kind < SecurityPolicyModelHelper.SUPPORTING.length; kind++) PolicyModelHelper.remove(getSupportingToken(c, kind));
        } finally {
            PolicyModelHelper.end(c, started);
        }
    }

    /** Adds supporting tokens of the kind holding a token of the type (Username, X509, SamlToken, Issued, Kerberos). */
    public void setSupportingTokens(WSDLComponent c, String tokenType, int kind) {
        String token = TOKEN_TYPES.get(tokenType);
        if (token == null) throw new IllegalArgumentException("Unknown token type " + tokenType);
        boolean started = PolicyModelHelper.transaction(c);
        try {
            All all = PolicyModelHelper.allOf(c, version, true);
            ExtensibilityElement supporting = PolicyModelHelper.ensure(all, sp(SecurityPolicyModelHelper.SUPPORTING[kind]));
            token(supporting, token);
        } finally {
            PolicyModelHelper.end(c, started);
        }
    }

    QName sp(String local) { return new QName(version.securityPolicyNs(), local, "sp"); }

    /** Puts a token of the type into the nested policy of a token kind, replacing the one there. */
    ExtensibilityElement token(WSDLComponent kind, String tokenLocal) {
        WSDLComponent p = PolicyModelHelper.ensure(kind, PolicyQName.POLICY.getQName(version));
        for (ExtensibilityElement e : p.getExtensibilityElements()) PolicyModelHelper.remove(e);
        return PolicyModelHelper.ensure(p, sp(tokenLocal));
    }

    /** The issuer address of the issued token of a binding's protection (or initiator) token, or null. */
    public static String getIssuedIssuerAddress(WSDLComponent binding) {
        WSDLComponent sb = SecurityPolicyModelHelper.getSecurityBindingTypeElement(binding);
        Policy p = PolicyModelHelper.nestedPolicy(sb);
        if (p == null) return null;
        for (ExtensibilityElement kind : p.getExtensibilityElements()) {
            WSDLComponent token = getTokenTypeElement(kind);
            if (token instanceof ExtensibilityElement && "IssuedToken".equals(((ExtensibilityElement) token).getQName().getLocalPart())) {
                ExtensibilityElement issuer = PolicyModelHelper.child(token, new QName(((ExtensibilityElement) token).getQName().getNamespaceURI(), "Issuer"));
                return issuer == null ? null : PolicyModelHelper.childText(issuer, "Address");
            }
        }
        return null;
    }

    /** Sets the issuer (address and metadata address) of an issued token. */
    public void setIssuedTokenAddressAttributes(WSDLComponent token, String address, String metadataAddress) {
        ExtensibilityElement issuer = PolicyModelHelper.ensure(token, sp("Issuer"));
        PolicyModelHelper.setChildText(issuer, new QName("http://www.w3.org/2005/08/addressing", "Address", "wsa"), address);
        if (metadataAddress != null && !metadataAddress.isEmpty()) {
            PolicyModelHelper.setChildText(issuer, new QName("http://www.w3.org/2005/08/addressing", "Metadata", "wsa"), metadataAddress);
        }
    }

    /** Sets the request template of an issued token: SAML version (1.0, 1.1, 2.0), key type and key size. */
    public void setIssuedTokenRSTAttributes(WSDLComponent token, String samlVersion, String keyType, String keySize) {
        String trust = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
        ExtensibilityElement template = PolicyModelHelper.ensure(token, sp("RequestSecurityTokenTemplate"));
        String tokenType = "2.0".equals(samlVersion) ? "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0"
                : "1.1".equals(samlVersion) ? "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1"
                : "urn:oasis:names:tc:SAML:1.0:assertion";
        PolicyModelHelper.setChildText(template, new QName(trust, "TokenType", "t"), tokenType);
        if (keyType != null && !keyType.isEmpty()) PolicyModelHelper.setChildText(template, new QName(trust, "KeyType", "t"), keyType);
        if (keySize != null && !keySize.isEmpty()) PolicyModelHelper.setChildText(template, new QName(trust, "KeySize", "t"), keySize);
    }
}
