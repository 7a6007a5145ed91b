// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// a security profile: a named set of WS-SecurityPolicy assertions (its security binding, token kinds and supporting tokens).
package org.netbeans.modules.websvc.wsitconf.spi;

public final class SecurityProfile {
    private final String displayName;
    private final String structure;

    SecurityProfile(String displayName, String structure) {
        this.displayName = displayName;
        this.structure = structure;
    }

    public String getDisplayName() { return displayName; }

    /** "Binding:Kind=Token,Kind=Token|supportingKind=Token" */
    public String getStructure() { return structure; }
}
