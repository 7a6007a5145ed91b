// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// the business service and action an agreement covers.
package org.jentrata.ebms.cpa.pmode;

public class BusinessInfo {
    private Service service;
    private String action;

    public Service getService() { return service; }
    public void setService(Service service) { this.service = service; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
}
