// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a dialog of a client with the intermediary over a transport.
package de.osci.osci12.common;

import de.osci.osci12.roles.Intermed;
import de.osci.osci12.roles.Originator;
import de.osci.osci12.samples.impl.HttpTransport;

public class DialogHandler {
    private final Originator client;
    private final Intermed intermed;
    private final HttpTransport transport;

    public DialogHandler(Originator client, Intermed intermed, HttpTransport transport) {
        this.client = client;
        this.intermed = intermed;
        this.transport = transport;
    }

    public Originator getClient() { return client; }
    public Intermed getIntermed() { return intermed; }
    public HttpTransport getTransport() { return transport; }
}
