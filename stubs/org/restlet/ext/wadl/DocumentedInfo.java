// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// the base of every described WADL element, holding its <doc> entries.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;

public abstract class DocumentedInfo {
    private List<DocumentationInfo> documentations = new ArrayList<>();

    public List<DocumentationInfo> getDocumentations() { return documentations; }

    public void setDocumentation(String text) {
        setDocumentation(new DocumentationInfo(text));
    }

    public void setDocumentation(DocumentationInfo documentation) {
        documentations = new ArrayList<>();
        documentations.add(documentation);
    }
}
