// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// one collaboration protocol agreement (processing mode): its id, agreement reference, protocol, business info and security.
package org.jentrata.ebms.cpa;

import org.jentrata.ebms.cpa.pmode.BusinessInfo;
import org.jentrata.ebms.cpa.pmode.Protocol;
import org.jentrata.ebms.cpa.pmode.Security;

public class PartnerAgreement {
    private String id;
    private String agreement;
    private Protocol protocol;
    private BusinessInfo businessInfo;
    private Security security;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAgreement() { return agreement; }
    public void setAgreement(String agreement) { this.agreement = agreement; }
    public Protocol getProtocol() { return protocol; }
    public void setProtocol(Protocol protocol) { this.protocol = protocol; }
    public BusinessInfo getBusinessInfo() { return businessInfo; }
    public void setBusinessInfo(BusinessInfo businessInfo) { this.businessInfo = businessInfo; }
    public Security getSecurity() { return security; }
    public void setSecurity(Security security) { this.security = security; }
}
