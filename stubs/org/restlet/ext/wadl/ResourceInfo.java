// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// a <resource> with its id, path relative to the base, methods and child resources.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;

public class ResourceInfo extends DocumentedInfo {
    private String identifier;
    private String path;
    private List<MethodInfo> methods = new ArrayList<>();
    private List<ResourceInfo> childResources = new ArrayList<>();

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public List<MethodInfo> getMethods() { return methods; }
    public void setMethods(List<MethodInfo> methods) { this.methods = methods; }
    public List<ResourceInfo> getChildResources() { return childResources; }
}
