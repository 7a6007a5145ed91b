// Stand-in for Restlet's WADL extension (org.restlet.ext.wadl), which no package registry serves for Restlet 2.5:
// an Application that answers OPTIONS on its root with a WADL (or HTML) description built from its routes.
package org.restlet.ext.wadl;

import java.util.Arrays;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Variant;
import org.restlet.routing.Filter;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

public class WadlApplication extends Application {

    @Override
    public void handle(Request request, Response response) {
        String rest = request.getResourceRef() == null ? null : request.getResourceRef().getRemainingPart(false, false);
        if (Method.OPTIONS.equals(request.getMethod()) && (rest == null || rest.isEmpty() || "/".equals(rest))) {
            ApplicationInfo info = getApplicationInfo(request, response);
            Variant preferred = getPreferredWadlVariant(request);
            WadlRepresentation representation = new WadlRepresentation(info);
            response.setEntity(MediaType.TEXT_HTML.equals(preferred.getMediaType()) ? representation.getHtmlRepresentation() : representation);
            response.setStatus(org.restlet.data.Status.SUCCESS_OK);
        } else {
            super.handle(request, response);
        }
    }

    /** The form of the description the client prefers: WADL, or HTML for a browser. */
    public Variant getPreferredWadlVariant(Request request) {
        MediaType preferred = request.getClientInfo().getPreferredMediaType(Arrays.asList(MediaType.APPLICATION_WADL, MediaType.TEXT_HTML));
        return new Variant(MediaType.TEXT_HTML.equals(preferred) ? MediaType.TEXT_HTML : MediaType.APPLICATION_WADL);
    }

    /** Describes this application: one resource for each route of its inbound root. */
    protected ApplicationInfo getApplicationInfo(Request request, Response response) {
        ApplicationInfo info = new ApplicationInfo();
        if (request != null && request.getResourceRef() != null) {
            Reference base = request.getResourceRef().getBaseRef();
            if (base != null) info.getResources().setBaseRef(base);
        }
        describe(info, getInboundRoot(), "", null);
        return info;
    }

    private static void describe(ApplicationInfo info, Restlet restlet, String path, ResourceInfo parent) {
        while (restlet instanceof Filter && !(restlet instanceof WadlDescribable)) restlet = ((Filter) restlet).getNext();
        if (restlet instanceof Router) {
            for (Route route : ((Router) restlet).getRoutes()) {
                String pattern = route instanceof TemplateRoute ? ((TemplateRoute) route).getTemplate().getPattern() : "";
                describe(info, route.getNext(), path + pattern, parent);
            }
        } else if (restlet != null) {
            // Any route target that is not WadlDescribable becomes an empty ResourceInfo with only
            // its path, so no methods or responses are listed for it. Restlet's WadlApplication
            // instead asks a Finder's target resource to describe itself, which can add its
            // methods.
            ResourceInfo resource = restlet instanceof WadlDescribable
                    ? ((WadlDescribable) restlet).getResourceInfo(info) : new ResourceInfo();
            if (resource == null) return;
            if (resource.getPath() == null) resource.setPath(path.startsWith("/") ? path.substring(1) : path);
            if (parent == null) info.getResources().getResources().add(resource);
            else parent.getChildResources().add(resource);
        }
    }
}
