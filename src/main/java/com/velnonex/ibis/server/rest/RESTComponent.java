package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Component;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.HttpServerHelper;
import org.restlet.engine.connector.HttpsServerHelper;
import org.restlet.routing.Route;
import org.restlet.routing.TemplateRoute;

/**
 * Custom Component
 *
 */
public class RESTComponent extends Component {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RESTComponent.class);

    private static final String DEFAULT_CONTEXT_PATH = "/ibis/rest";
    public static final String DEFAULT_AUTHENTICATION_REALM = "velnonex REST interface";

    private boolean serverInitialized = false;

    private static class SingletonHolder {
        static final RESTComponent INSTANCE = new RESTComponent();
    }

    /**
     * Gets the single instance of this restlet component
     * @return an instance of this component
     */
    public static RESTComponent getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RESTComponent() {
        super();
        // The server helpers are registered with the engine so that HTTP and HTTPS server
        // connectors can be resolved.
        Engine.getInstance().getRegisteredServers().add(new HttpsServerHelper(null));
        Engine.getInstance().getRegisteredServers().add(new HttpServerHelper(null));
        setStatusService(new RESTComponentStatusService());

        // No access log is written for requests.
        getLogService().setEnabled(false);
        // routing mode 1: best match
        getDefaultHost().setRoutingMode(1);

        // Calling getInstance also runs the client's static setup, which registers
        // HttpClientHelper as the only client connector.
        getClients().add(DefaultRestletClient.getInstance());
    }

    /**
     * Stops this component
     */
    public static void stopInstance() {
        try {
            // Errors during stop are swallowed, so stopInstance never throws.
            SingletonHolder.INSTANCE.stop();
        } catch (Exception e) {// ignore
        }
    }

    @Override
    public void handle(Request request, Response response) {
        // requests are handled as anonymous user
        if (IBISController.isControllerCreated()) {
            // Before dispatch, the thread-local user is set to "anonymous" for each request, but
            // only once the controller exists.
            IBISController.getInstance().getCurrentThreadThreadLocalData().setUser("anonymous");
        }
        super.handle(request, response);
    }

    /**
     * Attaches a Restlet to the given uri path and let it point
     * to the default shared engine context path.
     * 
     * @param path
     * @param restlet
     */
    public void attachRestlet(String path, Restlet restlet) {
        TemplateRoute attachedRoute = getDefaultHost().attach(path, restlet);

        // Routes attached after initialization get the "/ibis/rest" prefix, e.g. "/foo" becomes
        // "/ibis/rest/foo". Routes attached earlier keep their pattern as given.
        if(serverInitialized) {
            attachedRoute.getTemplate().setPattern(DEFAULT_CONTEXT_PATH + attachedRoute.getTemplate().getPattern());
        }
    }

    /**
     * Detaches a certain restlet.
     * @param restlet the restlet to detach
     */
    public void detachRestlet(Restlet restlet) {
        // Removes every route that points to this restlet.
        getDefaultHost().detach(restlet);
    }

    /**
     * Looks up the restlet attached to the given uri path, prefixed with the
     * default shared engine context path if the server is initialized.
     *
     * @param path the path to seek the restlet for
     * @return the attached restlet, or null if none matches
     */
    public Restlet getAttachedRestlet(String path) {
        // Applies the same prefix rule as attachRestlet. A route attached before initialization is
        // not found by its path afterwards.
        if(serverInitialized) {
            path = DEFAULT_CONTEXT_PATH + path;
        }

        for (Route route : getDefaultHost().getRoutes()) {
            if (route instanceof TemplateRoute) {
                TemplateRoute templateRoute = (TemplateRoute) route;
                // Compares the raw pattern string exactly, without template matching. The first
                // equal route wins.
                if(path.equals(templateRoute.getTemplate().getPattern())){
                    return route.getNext();
                }
            }
        }

        return null;

    }

    /**
     * Marks this REST component as initialized so that routes are mapped differently
     * @param serverInitialized true if the server has been initialized, false otherwise
     */
    public void setServerInitialized(boolean serverInitialized) {
        this.serverInitialized = serverInitialized;
    }

    /**
     *
     * @return true if this rest component is initialized by the IBIS server context, false otherwise
     */
    public boolean isServerInitialized() {
        return serverInitialized;
    }
}
