// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// a content of a container: text data, or a reference to an attachment.
package de.osci.osci12.messageparts;

public class Content {
    private final String contentData;
    private final Attachment attachment;
    private String refID;

    public Content(String contentData) {
        this.contentData = contentData;
        this.attachment = null;
    }

    public Content(Attachment attachment) {
        this.contentData = null;
        this.attachment = attachment;
        this.refID = attachment.getRefID();
    }

    public String getContentData() { return contentData; }
    public Attachment getAttachment() { return attachment; }
    public String getRefID() { return refID; }
    public void setRefID(String refID) { this.refID = refID; }
}
