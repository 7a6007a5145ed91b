// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the answer to FetchDelivery: the delivery fetched.
package de.osci.osci12.messagetypes;

public abstract class ResponseToFetchDelivery extends OSCIResponseTo {
    public abstract String getMessageId();
    public abstract String getSubject();
    public abstract java.util.List<de.osci.osci12.messageparts.ContentContainer> getContentContainer();
    public abstract java.util.List<de.osci.osci12.messageparts.EncryptedDataOSCI> getEncryptedData();
}
