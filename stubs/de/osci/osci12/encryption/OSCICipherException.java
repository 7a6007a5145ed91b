// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// an error while encrypting or decrypting.
package de.osci.osci12.encryption;

import de.osci.osci12.OSCIException;

public class OSCICipherException extends OSCIException {
    public OSCICipherException(String message, Throwable cause) {
        super(message, "cipher");
        initCause(cause);
    }
}
