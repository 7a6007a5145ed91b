/*
 * Builds the Restlet routing for the process REST interface, sending each path to its restlet
 * through a response encoder and an HTTP Basic authenticator. createInboundRoot creates one router
 * and three chains of Encoder, VelnonexRestAuthenticator and restlet, all checked by a single
 * shared VelnonexRestVerifier. The /processes prefix and /linked/{id} share one chain and
 * therefore one ProcessRestlet instance, while /metadata/{workflowName} and /search each get their
 * own chain. getApplicationInfo adds a title to the generated WADL description.
 */
package com.velnonex.ibis.server.rest.process;

import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.server.rest.security.VelnonexRestAuthenticator;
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
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

public class ProcessRestletApplication extends ISWadlApplication {

  final static IBISTracer Tracer = IBISTracer.getTracer(ProcessRestletApplication.class);

  public static final String BASE_PATH = "/process";

  public ProcessRestletApplication() {
    super();
    // Errors are reported through RESTComponentStatusService, and the user-agent tunnel lets the
    // tunnel service adjust requests according to the client's user agent.
    setStatusService(new RESTComponentStatusService());
    getTunnelService().setUserAgentTunnel(true);
  }

  @Override
  public Restlet createInboundRoot() {
    Tracer.debug("createInboundRoot:");
    // One verifier instance is shared by all three authenticators, so every route checks
    // credentials the same way.
    final Verifier verifier = new VelnonexRestVerifier();
    Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());

    //Processes Restlet
    Restlet processRestlet = new ProcessRestlet();

    ChallengeAuthenticator processRestletAuthenticator = new VelnonexRestAuthenticator(
        RESTComponent.getInstance().getContext().createChildContext(),
        ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
    // The false and true arguments make the encoder compress responses only, never decoding
    // requests.
    Encoder processRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false,
        true, getEncoderService());

    // Each chain runs encoder first, then authentication, then the restlet, so unauthenticated
    // requests never reach the restlet while their responses still pass through the encoder.
    processRestletEncoder.setNext(processRestletAuthenticator);
    processRestletAuthenticator.setVerifier(verifier);
    processRestletAuthenticator.setNext(processRestlet);

    TemplateRoute processesRoute = router.attach("/processes", processRestletEncoder);
    // Prefix matching lets deeper paths such as /processes/Flow/Sales/Name reach ProcessRestlet,
    // which splits the remaining path itself.
    processesRoute.setMatchingMode(Template.MODE_STARTS_WITH);
    // This reuses the /processes encoder, so linked requests pass through the same authenticator
    // and ProcessRestlet instance.
    router.attach("/linked/{id}", processRestletEncoder);

    //Processes MetaData Restlet
    Restlet processMetadataRestlet = new ProcessMetadataRestlet();

    ChallengeAuthenticator processMetadataRestletAuthenticator = new VelnonexRestAuthenticator(
        RESTComponent.getInstance().getContext().createChildContext(),
        ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
    Encoder processMetadataRestletEncoder = new Encoder(RESTComponent.getInstance().getContext()
        .createChildContext(), false, true, getEncoderService());

    processMetadataRestletEncoder.setNext(processMetadataRestletAuthenticator);
    processMetadataRestletAuthenticator.setVerifier(verifier);
    processMetadataRestletAuthenticator.setNext(processMetadataRestlet);

    router.attach("/metadata/{workflowName}", processMetadataRestletEncoder);

    //Processes search Restlet
    Restlet processSearchRestlet = new ProcessSearchRestlet();

    ChallengeAuthenticator processSearchRestletAuthenticator = new VelnonexRestAuthenticator(
        RESTComponent.getInstance().getContext().createChildContext(),
        ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
    Encoder processSearchRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(),
        false,
        true, getEncoderService());

    processSearchRestletEncoder.setNext(processSearchRestletAuthenticator);
    processSearchRestletAuthenticator.setVerifier(verifier);
    processSearchRestletAuthenticator.setNext(processSearchRestlet);

    router.attach("/search", processSearchRestletEncoder);
    return router;
  }

  @Override
  public ApplicationInfo getApplicationInfo(Request request, Response response) {
    Tracer.debug("getApplicationInfo:");
    ApplicationInfo result = super.getApplicationInfo(request, response);

    // The documentation title is set on the ApplicationInfo that the parent class already built
    // for this request.
    DocumentationInfo docInfo = new DocumentationInfo("");
    docInfo.setTitle("Processes viewers");
    result.setDocumentation(docInfo);

    return result;
  }


}
