// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// the process card of a stored message (given by the intermediary).
package de.osci.osci12.messageparts;

public abstract class ProcessCardBundle {
    public abstract String getMessageId();
    public abstract Timestamp getReception();
}
