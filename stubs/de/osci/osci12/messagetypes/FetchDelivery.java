// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a request that fetches a stored delivery, selected by rule and mode.
package de.osci.osci12.messagetypes;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;

public class FetchDelivery extends OSCIRequest {
    private String selectionRule;
    private int selectionMode;

    public void setSelectionRule(String rule) { selectionRule = rule; }
    public void setSelectionMode(int mode) { selectionMode = mode; }

    public FetchDelivery(DialogHandler dialog) {
        super(dialog);
    }

    public ResponseToFetchDelivery send() throws OSCIException {
        transmit();
        // Always throws after transmitting in this stub; the OSCI library returns the fetched
        // delivery from the intermediary's reply.
        throw new OSCIException("No response from the intermediary", "9400");
    }
}
