// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// the security profiles the WSIT configuration knows, by name.
package org.netbeans.modules.websvc.wsitconf.spi;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SecurityProfileRegistry {
    private static final SecurityProfileRegistry DEFAULT = new SecurityProfileRegistry();
    private final Map<String, SecurityProfile> profiles = new LinkedHashMap<>();

    /**
     * These twelve profiles are a fixed list, each given as a structure string that
     * ProfilesModelHelper parses and writes, whereas in NetBeans modules contribute
     * SecurityProfile implementations that the registry collects, and each profile writes its own
     * policy.
     */
    private SecurityProfileRegistry() {
        add("Transport Security (SSL)", "TransportBinding:TransportToken=HttpsToken");
        add("Message Authentication over SSL", "TransportBinding:TransportToken=HttpsToken|1=UsernameToken");
        add("SAML Authorization over SSL", "TransportBinding:TransportToken=HttpsToken|1=SamlToken");
        add("Username Authentication with Symmetric Key", "SymmetricBinding:ProtectionToken=X509Token|1=UsernameToken");
        add("Mutual Certificates Security", "AsymmetricBinding:InitiatorToken=X509Token,RecipientToken=X509Token");
        add("Endorsing Certificate", "SymmetricBinding:ProtectionToken=X509Token|2=X509Token");
        add("SAML Sender Vouches with Certificates", "AsymmetricBinding:InitiatorToken=X509Token,RecipientToken=X509Token|1=SamlToken");
        add("SAML Holder of Key", "AsymmetricBinding:InitiatorToken=SamlToken,RecipientToken=X509Token");
        add("Symmetric Binding with Kerberos Tokens", "SymmetricBinding:ProtectionToken=KerberosToken");
        add("STS Issued Token", "SymmetricBinding:ProtectionToken=IssuedToken");
        add("STS Issued Token with Service Certificate", "AsymmetricBinding:InitiatorToken=IssuedToken,RecipientToken=X509Token");
        add("STS Issued Endorsing Token", "SymmetricBinding:ProtectionToken=X509Token|2=IssuedToken");
    }

    private void add(String name, String structure) {
        profiles.put(name, new SecurityProfile(name, structure));
    }

    public static SecurityProfileRegistry getDefault() { return DEFAULT; }

    public SecurityProfile getProfile(String name) {
        SecurityProfile p = profiles.get(name);
        if (p == null) throw new IllegalArgumentException("Unknown security profile: " + name);
        return p;
    }

    public Collection<SecurityProfile> getSecurityProfiles() { return Collections.unmodifiableCollection(profiles.values()); }
}
