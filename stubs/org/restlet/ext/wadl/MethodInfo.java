// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// a <method> of a resource (GET, POST, ...) with its responses.
package org.restlet.ext.wadl;

import java.util.ArrayList;
import java.util.List;
import org.restlet.data.Method;

public class MethodInfo extends DocumentedInfo {
    private Method name;
    private List<ResponseInfo> responses = new ArrayList<>();

    public Method getName() { return name; }
    public void setName(Method name) { this.name = name; }
    public List<ResponseInfo> getResponses() { return responses; }
    public void setResponses(List<ResponseInfo> responses) { this.responses = responses; }
}
