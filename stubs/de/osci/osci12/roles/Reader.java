// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// who may read an encrypted container: by its certificate (to encrypt for) or its decrypter (to decrypt with).
package de.osci.osci12.roles;

import de.osci.osci12.samples.impl.crypto.PKCS12Decrypter;
import java.security.cert.X509Certificate;

public class Reader extends Role {
    public Reader(X509Certificate cipherCertificate) {
        super(null, null, cipherCertificate);
    }

    public Reader(PKCS12Decrypter decrypter) {
        super(null, decrypter, null);
    }
}
