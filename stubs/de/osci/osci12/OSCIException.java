// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// an OSCI error with its code.
package de.osci.osci12;

public class OSCIException extends Exception {
    private final String errorCode;

    public OSCIException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
