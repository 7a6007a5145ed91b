// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// the <resources> element: the base reference and the resources under it.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;
import org.restlet.data.Reference;

public class ResourcesInfo extends DocumentedInfo {
    private Reference baseRef;
    private List<ResourceInfo> resources = new ArrayList<>();

    public Reference getBaseRef() { return baseRef; }
    public void setBaseRef(Reference baseRef) { this.baseRef = baseRef; }
    public List<ResourceInfo> getResources() { return resources; }
    public void setResources(List<ResourceInfo> resources) { this.resources = resources; }
}
