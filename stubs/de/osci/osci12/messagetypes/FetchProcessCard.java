// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a request that fetches process cards, selected by rule, mode and role.
package de.osci.osci12.messagetypes;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;

public class FetchProcessCard extends OSCIRequest {
    private String selectionRule;
    private int selectionMode;
    private int roleForSelection;
    private boolean selectNoReceptionOnly;

    public void setSelectionRule(String rule) { selectionRule = rule; }
    public void setSelectionMode(int mode) { selectionMode = mode; }
    public void setRoleForSelection(int role) { roleForSelection = role; }
    public void setSelectNoReceptionOnly(boolean only) { selectNoReceptionOnly = only; }

    public FetchProcessCard(DialogHandler dialog) {
        super(dialog);
    }

    public ResponseToFetchProcessCard send() throws OSCIException {
        transmit();
        // Always throws after transmitting in this stub, and the selection settings are never
        // sent; the OSCI library returns the process cards.
        throw new OSCIException("No response from the intermediary", "9400");
    }
}
