// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the answer to GetMessageId: a new message id.
package de.osci.osci12.messagetypes;

public abstract class ResponseToGetMessageId extends OSCIResponseTo {
    public abstract String getMessageId();
}
