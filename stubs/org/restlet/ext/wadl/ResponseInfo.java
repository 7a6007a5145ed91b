// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// a <response> of a method with the representations it may return.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;

public class ResponseInfo extends DocumentedInfo {
    private List<RepresentationInfo> representations = new ArrayList<>();

    public List<RepresentationInfo> getRepresentations() { return representations; }
    public void setRepresentations(List<RepresentationInfo> representations) { this.representations = representations; }
}
