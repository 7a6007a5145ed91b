// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a container of contents (and the attachments they refer to), which its originator may sign.
package de.osci.osci12.messageparts;

import de.osci.osci12.encryption.OSCICipherException;
import de.osci.osci12.roles.Originator;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class ContentContainer {
    private final List<Content> contents = new ArrayList<>();
    private String refID;
    private byte[] signature;

    public void addContent(Content content) { contents.add(content); }
    public List<Content> getContents() { return contents; }

    public List<Attachment> getAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        for (Content c : contents) if (c.getAttachment() != null) attachments.add(c.getAttachment());
        return attachments;
    }

    public String getRefID() { return refID; }
    public void setRefID(String refID) { this.refID = refID; }
    public byte[] getSignature() { return signature; }

    /** Signs the contents (text and attachment data) with the originator's key. */
    public void sign(Originator originator) throws OSCICipherException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Content c : contents) {
            if (c.getContentData() != null) data.writeBytes(c.getContentData().getBytes(StandardCharsets.UTF_8));
            if (c.getAttachment() != null) data.writeBytes(c.getAttachment().bytes());
        }
        try {
            signature = originator.getSigner().sign(data.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new OSCICipherException("Cannot sign the content container " + refID, e);
        }
    }
}
