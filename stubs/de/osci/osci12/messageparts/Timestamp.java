// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a time stamp of a message event.
package de.osci.osci12.messageparts;

import java.util.Date;

public abstract class Timestamp {
    public abstract Date getTime();
}
