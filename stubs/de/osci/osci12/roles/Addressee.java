// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the recipient of a delivery, known by its certificates.
package de.osci.osci12.roles;

import java.security.cert.X509Certificate;

public class Addressee extends Role {
    private final X509Certificate signatureCertificate;

    public Addressee(X509Certificate signatureCertificate, X509Certificate cipherCertificate) {
        super(null, null, cipherCertificate);
        this.signatureCertificate = signatureCertificate;
    }

    public X509Certificate getSignatureCertificate() { return signatureCertificate; }
}
