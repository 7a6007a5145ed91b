// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the intermediary: its certificates and address.
package de.osci.osci12.roles;

import java.net.URI;
import java.security.cert.X509Certificate;

public class Intermed extends Role {
    private final URI uri;

    public Intermed(X509Certificate signatureCertificate, X509Certificate cipherCertificate, URI uri) {
        super(null, null, cipherCertificate);
        this.uri = uri;
    }

    public URI getUri() { return uri; }
}
