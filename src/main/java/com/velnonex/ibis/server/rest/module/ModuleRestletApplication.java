/*
 * Sets up the routing for the modules REST interface. Three URL templates (the base path, a module
 * id, and a module id with a version) each lead to their own ModulesRestlet. Every handler sits
 * behind the chain built by getRestletEncoder: Encoder → HTTP Basic authenticator → role
 * authorizer → handler. A request therefore reaches ModulesRestlet only after authentication and
 * the role check both pass. getApplicationInfo titles the WADL description.
 */
package com.velnonex.ibis.server.rest.module;

import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.server.rest.security.VelnonexRestAuthenticator;
import com.velnonex.ibis.server.rest.security.VelnonexRestRoleAuthorizer;
import com.velnonex.ibis.server.rest.security.VelnonexRestVerifier;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.application.Encoder;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.routing.Variable;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.RoleAuthorizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is Restlet Application for modules
 *
 * 
 */
public class ModuleRestletApplication extends ISWadlApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleRestletApplication.class);

    public static final String BASE_PATH = "/modules";

    /**
     * Constructs a new modules restlet app.
     */
    public ModuleRestletApplication() {
        super();
        setStatusService(new RESTComponentStatusService());
        this.getTunnelService().setUserAgentTunnel(true);
    }

    @Override
    public Restlet createInboundRoot() {
        LOGGER.debug("createInboundRoot : ");

        Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());

        // The empty template matches the application's base path itself. Deletes sent here name
        // the module through the moduleName query parameter.
        router.attach("", getRestletEncoder(new ModulesRestlet()));

        // The id segment becomes the id attribute, which ModulesRestlet URL-decodes and uses as
        // the module name.
        router.attach("/{id}", getRestletEncoder(new ModulesRestlet()));

        TemplateRoute version = router.attach("/{id}/version/{version}", getRestletEncoder(new ModulesRestlet()));

        // Replaces the default variable for {version} with one of type 6, which changes what that
        // segment may match. The route object is kept only for this change.
        version.getTemplate().getVariables().put("version", new Variable(6));

        return router;
    }

    @Override
    protected ApplicationInfo getApplicationInfo(Request request, Response response) {
        LOGGER.debug("getApplicationInfo:");
        ApplicationInfo result = super.getApplicationInfo(request, response);
        DocumentationInfo docInfo = new DocumentationInfo("");
        docInfo.setTitle("Modules");
        result.setDocumentation(docInfo);
        return result;
    }

    /**
     * Retrieves the encoder for the given restlet
     * 
     * @param restlet restlet
     * @return restlet encoder
     */
    protected Encoder getRestletEncoder(AbstractVelnonexRestlet restlet) {
        // Each call builds new authenticator, authorizer and encoder instances, so no two routes
        // share a chain.
        ChallengeAuthenticator authenticator = getChallengeAuthenticator();

        RoleAuthorizer authorizer = new VelnonexRestRoleAuthorizer();

        Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        restletEncoder.setNext(authenticator);
        // Order of the chain: encode the response, authenticate, check roles, then handle.
        authenticator.setNext(authorizer);
        authorizer.setNext(restlet);

        return restletEncoder;
    }

    /**
     * Creates the {@link ChallengeAuthenticator} for the application's entry
     * point.
     * 
     * @return authenticator
     */
    private ChallengeAuthenticator getChallengeAuthenticator() {
        ChallengeAuthenticator authenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext()
                .createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
        VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
        // The verifier is given the type processEngineUser before it is attached to the
        // authenticator.
        velnonexRestVerifier.setType("processEngineUser");
        authenticator.setVerifier(velnonexRestVerifier);
        return authenticator;
    }

}
