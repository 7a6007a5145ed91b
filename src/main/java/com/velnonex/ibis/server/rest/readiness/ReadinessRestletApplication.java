/*
 * Builds the Restlet application mounted at /ready and wires two routes: the bare path goes
 * straight to ReadinessRestlet, while /{status} passes through a chain of response encoder, HTTP
 * Basic authenticator and role authorizer before reaching SetReadinessRestlet. Reading readiness
 * therefore needs no credentials, but changing it does. The constructor installs the shared REST
 * status service, and getApplicationInfo gives the generated WADL a title.
 */
package com.velnonex.ibis.server.rest.readiness;

import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.server.rest.security.VelnonexRestAuthenticator;
import com.velnonex.ibis.server.rest.security.VelnonexRestRoleAuthorizer;
import com.velnonex.ibis.server.rest.security.VelnonexRestVerifier;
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

public class ReadinessRestletApplication extends ISWadlApplication {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ReadinessRestletApplication.class);
    public static final String BASE_PATH = "/ready";

    public ReadinessRestletApplication() {
        setStatusService(new RESTComponentStatusService());
        getTunnelService().setUserAgentTunnel(true);
    }

    @Override
    protected ApplicationInfo getApplicationInfo(Request request, Response response) {
        TRACER.debug("getApplicationInfo: ");
        DocumentationInfo docInfo = new DocumentationInfo("");
        docInfo.setTitle("Readiness Rest endpoints");
        ApplicationInfo result = super.getApplicationInfo(request, response);
        result.setDocumentation(docInfo);

        return result;
    }

    @Override
    public Restlet createInboundRoot() {
        TRACER.debug("createInboundRoot : ");

        Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());
        Restlet readinessRestlet = new ReadinessRestlet(new ReadinessDataHelper());
        Restlet setReadinessRestlet = new SetReadinessRestlet(new ReadinessDataHelper());
        // The empty pattern matches the application's base path itself, so GET and HEAD on /ready
        // reach this restlet with no authentication step in front.
        router.attach("", readinessRestlet);
        // The {status} segment is stored as a request attribute named status, which
        // SetReadinessRestlet reads.
        router.attach("/{status}", getRestletEncoder(setReadinessRestlet));
        return router;
    }

    protected Encoder getRestletEncoder(Restlet restlet) {
        ChallengeAuthenticator authenticator = getChallengeAuthenticator();

        RoleAuthorizer authorizer = new VelnonexRestRoleAuthorizer();


        // With false then true the encoder encodes responses only and leaves request bodies
        // untouched.
        Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());


        // Order matters: a request is authenticated first, the authorizer then checks the verified
        // user's roles, and only then does it reach the restlet.
        restletEncoder.setNext(authenticator);
        authenticator.setNext(authorizer);
        authorizer.setNext(restlet);

        return restletEncoder;
    }

    private ChallengeAuthenticator getChallengeAuthenticator() {
        ChallengeAuthenticator authenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext()
                .createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
        VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
        velnonexRestVerifier.setType("processEngineUser");
        authenticator.setVerifier(velnonexRestVerifier);
        return authenticator;
    }


}
