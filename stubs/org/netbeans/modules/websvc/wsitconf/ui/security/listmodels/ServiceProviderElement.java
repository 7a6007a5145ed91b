// Stand-in for NetBeans' WSIT configuration helpers (org.netbeans.modules.websvc.wsitconf), which no package registry serves:
// a service provider of a security token service as the table shows it: endpoint, certificate alias, token and key type.
package org.netbeans.modules.websvc.wsitconf.ui.security.listmodels;

public class ServiceProviderElement {
    private final String endpoint;
    private final String certAlias;
    private final String tokenType;
    private final String keyType;

    public ServiceProviderElement(String endpoint, String certAlias, String tokenType, String keyType) {
        this.endpoint = endpoint;
        this.certAlias = certAlias;
        this.tokenType = tokenType;
        this.keyType = keyType;
    }

    public String getEndpoint() { return endpoint; }
    public String getCertAlias() { return certAlias; }
    public String getTokenType() { return tokenType; }
    public String getKeyType() { return keyType; }
}
