// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// the business service of an agreement and its type.
package org.jentrata.ebms.cpa.pmode;

public class Service {
    private String service;
    private String type;

    public String getService() { return service; }
    public void setService(String service) { this.service = service; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
