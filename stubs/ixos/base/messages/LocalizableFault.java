// Stand-in for IXOS DMS (ixos.dms), which no package registry serves; the IXOS DMS server is a host that is not rebuilt:
// a fault whose message can be given in a language and time zone, with the fault that caused it.
package ixos.base.messages;

import java.util.Locale;
import java.util.TimeZone;

public interface LocalizableFault {
    String getLocalizedMessage(Locale locale, TimeZone timeZone);
    Object getFaultCause();
}
