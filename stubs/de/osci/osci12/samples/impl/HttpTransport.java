// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the HTTP transport to the intermediary. No intermediary can be reached from this stand-in, so opening a connection
// fails with an OSCIException that names it.
package de.osci.osci12.samples.impl;

import de.osci.osci12.OSCIException;
import java.net.URI;

public class HttpTransport {
    public void send(URI intermediary) throws OSCIException {
        throw new OSCIException("Cannot reach the OSCI intermediary " + intermediary
                + ": OSCI-Transport is a stand-in here (de.osci.osci12) without an intermediary", "9400");
    }
}
