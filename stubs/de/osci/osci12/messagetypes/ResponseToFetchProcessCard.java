// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the answer to FetchProcessCard: the process cards selected.
package de.osci.osci12.messagetypes;

public abstract class ResponseToFetchProcessCard extends OSCIResponseTo {
    public abstract de.osci.osci12.messageparts.ProcessCardBundle[] getProcessCardBundles();
}
