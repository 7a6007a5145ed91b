// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a request that opens an explicit dialog.
package de.osci.osci12.messagetypes;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;

public class InitDialog extends OSCIRequest {

    public InitDialog(DialogHandler dialog) {
        super(dialog);
    }

    public OSCIResponseTo send() throws OSCIException {
        transmit();
        throw new OSCIException("No response from the intermediary", "9400");
    }
}
