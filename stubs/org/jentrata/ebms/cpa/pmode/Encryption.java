// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// how messages are encrypted: the alias of the partner's certificate and the algorithm.
package org.jentrata.ebms.cpa.pmode;

public class Encryption {
    private String certificate;
    private String algorithm;

    public String getCertificate() { return certificate; }
    public void setCertificate(String certificate) { this.certificate = certificate; }
    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
}
