// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// the root <application> of a WADL description.
package org.restlet.ext.wadl;

public class ApplicationInfo extends DocumentedInfo {
    private final ResourcesInfo resources = new ResourcesInfo();

    public ResourcesInfo getResources() { return resources; }
}
