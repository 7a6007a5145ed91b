// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a party of a message: its certificates and, for own roles, its signer and decrypter.
package de.osci.osci12.roles;

import de.osci.osci12.samples.impl.crypto.PKCS12Decrypter;
import de.osci.osci12.samples.impl.crypto.PKCS12Signer;
import java.security.cert.X509Certificate;

public abstract class Role {
    protected final PKCS12Signer signer;
    protected final PKCS12Decrypter decrypter;
    protected final X509Certificate cipherCertificate;

    protected Role(PKCS12Signer signer, PKCS12Decrypter decrypter, X509Certificate cipherCertificate) {
        this.signer = signer;
        this.decrypter = decrypter;
        this.cipherCertificate = cipherCertificate != null ? cipherCertificate : decrypter != null ? decrypter.getCertificate() : null;
    }

    public PKCS12Signer getSigner() { return signer; }
    public PKCS12Decrypter getDecrypter() { return decrypter; }
    public X509Certificate getCipherCertificate() { return cipherCertificate; }
}
