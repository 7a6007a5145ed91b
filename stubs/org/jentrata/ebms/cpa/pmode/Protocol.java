// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// the transport of an agreement: the address messages go to and the SOAP version.
package org.jentrata.ebms.cpa.pmode;

public class Protocol {
    private String address;
    private String soapVersion;

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getSoapVersion() { return soapVersion; }
    public void setSoapVersion(String soapVersion) { this.soapVersion = soapVersion; }
}
