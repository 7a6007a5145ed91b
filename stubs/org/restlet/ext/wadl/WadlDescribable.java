// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// a restlet that describes itself as a WADL resource.
package org.restlet.ext.wadl;

public interface WadlDescribable {
    ResourceInfo getResourceInfo(ApplicationInfo applicationInfo);
}
