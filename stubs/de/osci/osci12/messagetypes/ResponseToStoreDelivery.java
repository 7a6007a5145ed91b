// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the answer to StoreDelivery.
package de.osci.osci12.messagetypes;

public abstract class ResponseToStoreDelivery extends OSCIResponseTo {
    public abstract String getMessageId();
    public abstract String[] getInspections();
    public abstract de.osci.osci12.messageparts.Timestamp getTimestampCreation();
    public abstract de.osci.osci12.messageparts.Timestamp getRecentModification();
}
