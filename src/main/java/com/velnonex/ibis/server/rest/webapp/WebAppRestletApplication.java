/*
 * Builds the routing tree for the webapp API. Every route gets its own chain from
 * configureEncoder: an Encoder that compresses responses, then an HTTP Basic
 * VelnonexRestAuthenticator that uses one verifier shared across the application, then the target
 * restlet. Unlike the user application, these chains have no role authorizer, so any user the
 * verifier accepts reaches the restlet. getApplicationInfo gives the WADL description the title
 * "webApp".
 */
package com.velnonex.ibis.server.rest.webapp;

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
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

public class WebAppRestletApplication extends ISWadlApplication {

  final static IBISTracer Tracer = IBISTracer.getTracer(WebAppRestletApplication.class);

  public static final String BASE_PATH = "/webapp";
  /**
   * This path is where the logout restlet is attached.
   */
  public static final String SESSION_INSTANCES = "/session/instances";

  public WebAppRestletApplication() {
    super();
    setStatusService(new RESTComponentStatusService());
    getTunnelService().setUserAgentTunnel(true);
  }

  @Override
  public Restlet createInboundRoot() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("WebAppRestletApplication : createInboundRoot");
    }

    // This single verifier is shared by the authenticators of all eight routes built below.
    Verifier verifier = new VelnonexRestVerifier();
    Router router = new Router(RESTComponent.getInstance().getContext()
        .createChildContext());
    {
      Restlet webAppViewRestlet = new WebAppViewRestlet();
      Encoder webAppEncoderRestletEncoder = configureEncoder(verifier, webAppViewRestlet);
      // The {id} segment becomes a request attribute named "id" for the target restlet.
      router.attach("/{id}", webAppEncoderRestletEncoder);
    }

    {
      Restlet webAppSubmitRestlet = new WebAppSubmitRestlet();
      Encoder webAppSubmitEncoderRestletEncoder = configureEncoder(verifier, webAppSubmitRestlet);
      // WebAppSubmitRestlet reads its identifier from the "webappidentifier" header, not from this
      // {WebAppIdentifier} attribute.
      router.attach("/submit/{WebAppIdentifier}", webAppSubmitEncoderRestletEncoder);
    }

    {
      Restlet webAppLogoutRestlet = new WebAppLogoutRestlet();
      Encoder webAppLogoutRestletEncoder = configureEncoder(verifier, webAppLogoutRestlet);
      router.attach(SESSION_INSTANCES, webAppLogoutRestletEncoder);
    }

    {
      Restlet webAppCustomResourceRestlet = new WebAppCustomResourceRestlet();
      Encoder webAppCustomResourceRestletEncoder = configureEncoder(verifier, webAppCustomResourceRestlet);
      // WebAppCustomResourceRestlet reads both "id" and "resourceType" from these template
      // variables.
      router.attach("/{id}/resources/{resourceType}", webAppCustomResourceRestletEncoder);
    }

    {
      Restlet webAppWidgetJumpRestlet = new WebappWidgetJumpRestlet();
      Encoder webAppWidgetJumpRestletEncoder = configureEncoder(verifier, webAppWidgetJumpRestlet);
      // The {widget} and {id} segments are stored as request attributes for
      // WebappWidgetJumpRestlet.
      router.attach("/widgets/jump/{widget}/{id}", webAppWidgetJumpRestletEncoder);
    }

    {
      Restlet webAppViewStandAloneRestlet = new WebAppViewStandAloneRestlet();
      Encoder webAppViewStandAloneRestletEncoder = configureEncoder(verifier, webAppViewStandAloneRestlet);
      router.attach("/standalone/view/{id}", webAppViewStandAloneRestletEncoder);
    }

    {
      Restlet webAppIndependentListRestlet = new WebAppIndependentListRestlet();
      Encoder webAppIndependentListRestletEncoder = configureEncoder(verifier, webAppIndependentListRestlet);
      // This route has no template variables; WebAppIndependentListRestlet takes its options from
      // the query string instead.
      router.attach("/standalone/webapps", webAppIndependentListRestletEncoder);
    }

    {
      Restlet webAppSubmitStandAloneRestlet = new WebAppSubmitStandAloneRestlet();
      Encoder webAppSubmitStandAloneRestletEncoder = configureEncoder(verifier, webAppSubmitStandAloneRestlet);
      router.attach("/standalone/submit/{id}", webAppSubmitStandAloneRestletEncoder);
    }
    return router;
  }

  /**
   * Creates a new authenticator and encoder on each call, so no two routes share a chain; only the
   * verifier passed in is shared.
   */
  private Encoder configureEncoder(Verifier verifier, Restlet restlet){
    ChallengeAuthenticator webAppRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent
            .getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC,
            "velnonex REST interface");
    // Request encoding is off and response encoding is on, so only the replies are compressed.
    Encoder webAppEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
    webAppEncoderRestletEncoder.setNext(webAppRestletAuthenticator);
    webAppRestletAuthenticator.setVerifier(verifier);
    // The authenticator hands requests straight to the restlet, with no role check between them.
    webAppRestletAuthenticator.setNext(restlet);
    return webAppEncoderRestletEncoder;
  }

  @Override
  public ApplicationInfo getApplicationInfo(Request request, Response response) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getApplicationInfo:");
    }
    ApplicationInfo result = super.getApplicationInfo(request, response);
    DocumentationInfo docInfo = new DocumentationInfo("");
    docInfo.setTitle("webApp");
    result.setDocumentation(docInfo);
    return result;    
  }
}
