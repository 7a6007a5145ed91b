// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// a failure of the DMS, with details.
package ixos.dms;

import ixos.base.messages.LocalizableFault;
import java.util.Locale;
import java.util.TimeZone;

public class DmsRuntimeException extends RuntimeException implements LocalizableFault {
    private final String details;

    public DmsRuntimeException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() { return details; }
    public String getLocalizedMessage(Locale locale, TimeZone timeZone) { return getMessage(); }
    public Object getFaultCause() { return getCause() instanceof LocalizableFault ? getCause() : null; }
}
