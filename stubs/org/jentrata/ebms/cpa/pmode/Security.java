// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// the security of an agreement.
package org.jentrata.ebms.cpa.pmode;

public class Security {
    private Security509 x509;

    public Security509 getX509() { return x509; }
    public void setX509(Security509 x509) { this.x509 = x509; }
}
