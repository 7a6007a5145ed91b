// Stand-in for NetBeans' WSIT model extensions (org.netbeans.modules.websvc.wsitmodelext), which no package registry serves:
// the version of the WS-* specifications a WSIT configuration follows, with the namespaces of each.
package org.netbeans.modules.websvc.wsitmodelext.versioning;

public enum ConfigVersion {
    CONFIG_1_0("http://schemas.xmlsoap.org/ws/2004/09/policy", "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy",
            "http://schemas.xmlsoap.org/ws/2005/02/rm/policy", "http://schemas.xmlsoap.org/ws/2004/10/wsat"),
    CONFIG_1_3("http://www.w3.org/ns/ws-policy", "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
            "http://docs.oasis-open.org/ws-rx/wsrmp/200702", "http://docs.oasis-open.org/ws-tx/wsat/2006/06");

    public static final String ADDRESSING_WSDL_NS = "http://www.w3.org/2006/05/addressing/wsdl";
    public static final String ADDRESSING_METADATA_NS = "http://www.w3.org/2007/05/addressing/metadata";
    public static final String MTOM_NS = "http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization";
    public static final String SERVER_NS = "http://schemas.sun.com/2006/03/wss/server";
    public static final String CLIENT_NS = "http://schemas.sun.com/2006/03/wss/client";
    public static final String STS_NS = "http://schemas.sun.com/ws/2006/05/trust/server";
    public static final String SUN_RM_NS = "http://sun.com/2006/03/rm";

    private final String policyNs, securityPolicyNs, rmNs, txNs;

    ConfigVersion(String policyNs, String securityPolicyNs, String rmNs, String txNs) {
        this.policyNs = policyNs;
        this.securityPolicyNs = securityPolicyNs;
        this.rmNs = rmNs;
        this.txNs = txNs;
    }

    public static ConfigVersion getDefault() { return CONFIG_1_3; }

    public String policyNs() { return policyNs; }
    public String securityPolicyNs() { return securityPolicyNs; }
    public String rmNs() { return rmNs; }
    public String txNs() { return txNs; }
}
