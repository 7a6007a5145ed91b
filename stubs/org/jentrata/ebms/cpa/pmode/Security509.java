// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// the X.509 signing and encryption settings of an agreement.
package org.jentrata.ebms.cpa.pmode;

public class Security509 {
    private Signature signature;
    private Encryption encryption;

    public Signature getSignature() { return signature; }
    public void setSignature(Signature signature) { this.signature = signature; }
    public Encryption getEncryption() { return encryption; }
    public void setEncryption(Encryption encryption) { this.encryption = encryption; }
}
