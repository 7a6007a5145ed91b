// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// one <doc> element of a WADL description, with an optional title and its text.
package org.restlet.ext.wadl;

public class DocumentationInfo {
    private String title;
    private String textContent;

    public DocumentationInfo(String textContent) {
        this.textContent = textContent;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTextContent() { return textContent; }
    public void setTextContent(String textContent) { this.textContent = textContent; }
}
