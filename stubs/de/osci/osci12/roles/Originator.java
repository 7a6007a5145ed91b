// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the sender (or fetching recipient) of messages: signs and decrypts with its own keys.
package de.osci.osci12.roles;

import de.osci.osci12.samples.impl.crypto.PKCS12Decrypter;
import de.osci.osci12.samples.impl.crypto.PKCS12Signer;

public class Originator extends Role {
    public Originator(PKCS12Signer signer, PKCS12Decrypter decrypter) {
        super(signer, decrypter, null);
    }
}
