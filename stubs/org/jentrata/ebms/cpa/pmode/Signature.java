// Stand-in for jentrata ebMS (org.jentrata.ebms), which no package registry serves;
// how messages are signed: the alias of the signing key and the algorithms.
package org.jentrata.ebms.cpa.pmode;

public class Signature {
    private String signingKeyAlias;
    private String algorithm;
    private String hashFunction;

    public String getSigningKeyAlias() { return signingKeyAlias; }
    public void setSigningKeyAlias(String signingKeyAlias) { this.signingKeyAlias = signingKeyAlias; }
    public String getAlgorithm() { return algorithm; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
    public String getHashFunction() { return hashFunction; }
    public void setHashFunction(String hashFunction) { this.hashFunction = hashFunction; }
}
