// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// binary data sent with a message, named by its reference id (with the cipher it is to be encrypted with, if any).
package de.osci.osci12.messageparts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Attachment {
    private final byte[] data;
    private final String refID;
    private final String cipherAlgorithm;

    public Attachment(InputStream data, String refID, String cipherAlgorithm) throws IOException {
        this.data = data.readAllBytes();
        this.refID = refID;
        this.cipherAlgorithm = cipherAlgorithm;
    }

    public Attachment(InputStream data, String refID) throws IOException {
        this(data, refID, null);
    }

    public InputStream getStream() { return new ByteArrayInputStream(data); }
    public String getRefID() { return refID; }
    public String getCipherAlgorithm() { return cipherAlgorithm; }
    byte[] bytes() { return data; }
}
