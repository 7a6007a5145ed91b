// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a request of a dialog. Sending opens the dialog's transport to the intermediary, which fails here.
package de.osci.osci12.messagetypes;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;

public abstract class OSCIRequest {
    protected final DialogHandler dialog;

    protected OSCIRequest(DialogHandler dialog) {
        this.dialog = dialog;
    }

    protected void transmit() throws OSCIException {
        dialog.getTransport().send(dialog.getIntermed().getUri());
    }
}
