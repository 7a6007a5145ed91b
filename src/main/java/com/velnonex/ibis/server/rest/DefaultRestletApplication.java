/*
 * Builds the REST application whose root router maps each endpoint path to its resource, wrapping
 * every resource in a response Encoder. Except for the isconnector route, each wrapper chains the
 * Encoder, an HTTP Basic authenticator and a role authorizer in front of the resource, so a
 * request reaches the resource only after both checks pass. The router and every filter get their
 * own child context of the RESTComponent singleton, so that component must be obtainable when
 * createInboundRoot runs. getApplicationInfo adds a title to the generated WADL description.
 */
package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.server.rest.edi.EDIFilesRestlet;
import com.velnonex.ibis.server.rest.edi.EDIRulesRestlet;
import com.velnonex.ibis.server.rest.isconnector.ISConnectorRestlet;
import com.velnonex.ibis.server.rest.keymanager.KeyManagerRestlet;
import com.velnonex.ibis.server.rest.library.LibraryRestlet;
import com.velnonex.ibis.server.rest.license.LicenseRestlet;
import com.velnonex.ibis.server.rest.scheduler.SchedulerManagerRestlet;
import com.velnonex.ibis.server.rest.security.VelnonexRestAuthenticator;
import com.velnonex.ibis.server.rest.security.VelnonexRestRoleAuthorizer;
import com.velnonex.ibis.server.rest.security.VelnonexRestVerifier;
import com.velnonex.ibis.server.rest.serverconfig.ServerConfDeployRestlet;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.application.Encoder;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.RoleAuthorizer;

/**
 * Default implementation of velnonex ISRestlet
 *
 */
public class DefaultRestletApplication extends ISWadlApplication {

    static final IBISTracer TRACER = IBISTracer.getTracer(DefaultRestletApplication.class);
    public static final String BASE_PATH = "/";

    public DefaultRestletApplication() {
        super();
        // Errors from this application are turned into responses by the same status service type
        // that RESTComponent installs for itself.
        setStatusService(new RESTComponentStatusService());

        //allow tunneling via user agent
        this.getTunnelService().setUserAgentTunnel(true);
    }


    @Override
    protected ApplicationInfo
    getApplicationInfo(Request request, Response response) {
        TRACER.debug("getApplicationInfo: ");

        ApplicationInfo result;
        DocumentationInfo docInfo= new DocumentationInfo("");
        docInfo.setTitle("Velnonex Rest endpoints");

        // The base WADL description is built first and its documentation is then replaced with the
        // titled one, so any documentation the superclass set is overwritten.
        result= super.getApplicationInfo(request, response);
        result.setDocumentation(docInfo);
        return result;
    }

    /**
     * @see org.restlet.Application#createInboundRoot()
     */
    public Restlet createInboundRoot() {
        TRACER.debug("createInboundRoot : ");
        Router router= new Router(RESTComponent.getInstance().getContext().createChildContext());

        router.attach("license", getRestletEncoder(new LicenseRestlet()));
        router.attach("keys", getRestletEncoder(new KeyManagerRestlet()));
        // Attached before the broader "libraries" prefix route so that a request naming a single
        // file can match this template first; the two routes get separate LibraryRestlet
        // instances.
        router.attach("libraries/{libraryFileName}",  getRestletEncoder(new LibraryRestlet()));
        // template matching mode 1: match routes starting with "libraries"
        router.attach("libraries", getRestletEncoder(new LibraryRestlet()), 1);
        router.attach("configurations", getRestletEncoder(new ServerConfDeployRestlet()));
        router.attach(("schedulers"), getRestletEncoder(new SchedulerManagerRestlet()));
        router.attach("edirules", getRestletEncoder(new EDIRulesRestlet()));
        router.attach("edirules/edirule/{rulename}", getRestletEncoder(new EDIFilesRestlet()));
        // This route is wrapped without authenticator or authorizer, so its requests reach
        // ISConnectorRestlet after encoding only.
        router.attach("isconnector", getISConRestletEncoder(new ISConnectorRestlet()));

        return router;
    }

    protected Encoder getRestletEncoder(AbstractVelnonexRestlet resource) {
        ChallengeAuthenticator auth= getChallengeAuthenticator();
        RoleAuthorizer authRole = new VelnonexRestRoleAuthorizer(true);

        // The arguments false and true mean request entities are passed on as sent, while response
        // entities may be encoded according to the application's encoder service.
        Encoder restletEncoder= new Encoder(RESTComponent.getInstance()
                .getContext().createChildContext(),
                false, true, getEncoderService());

        // The resulting chain is encoder, then credential check, then role check, then the
        // resource; reordering these links changes which filter sees the request first.
        restletEncoder.setNext(auth);
        auth.setNext(authRole);
        authRole.setNext(resource);
        return restletEncoder;
    }


    protected Encoder getISConRestletEncoder(AbstractVelnonexRestlet resource) {
        Encoder restletEncoder= new Encoder(RESTComponent.getInstance()
                .getContext().createChildContext(),
                false, true, getEncoderService());
        restletEncoder.setNext(resource);
        return restletEncoder;
    }

    /**
     * A new authenticator is built on each call, so every route owns its own instance; it
     * challenges with HTTP Basic in the realm RESTComponent defines and hands the credentials to a
     * verifier typed "processEngineUser".
     */
    private ChallengeAuthenticator getChallengeAuthenticator() {
        ChallengeAuthenticator auth= new VelnonexRestAuthenticator(
                RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                RESTComponent.DEFAULT_AUTHENTICATION_REALM);
        VelnonexRestVerifier inurv= new VelnonexRestVerifier();
        inurv.setType("processEngineUser");
        auth.setVerifier(inurv);
        return auth;
    }

}
