/*
 * Builds the Restlet routing tree for the user API. createInboundRoot attaches each resource
 * behind a chain that runs in this order: an Encoder, an HTTP Basic VelnonexRestAuthenticator, a
 * VelnonexRestRoleAuthorizer, and then the resource Restlet. Most chains share one
 * VelnonexRestVerifier. The /group and /users/{username} routes instead get a chain from
 * getRestletEncoder, whose verifier has the "processEngineUser" type and whose authorizer is built
 * with true. A custom route placed first in the router sends only DELETE requests on /users to the
 * deletion Restlet; other methods fall through to the ordinary /users route.
 */
package com.velnonex.ibis.server.rest.user;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.server.rest.security.VelnonexRestAuthenticator;
import com.velnonex.ibis.server.rest.security.VelnonexRestRoleAuthorizer;
import com.velnonex.ibis.server.rest.security.VelnonexRestVerifier;
import com.velnonex.ibis.server.workflow.UserDeleter;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.engine.application.Encoder;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.RoleAuthorizer;
import org.restlet.security.Verifier;

/**
 * Definition for the routing of the USEr REST API
 * 
 */

public class UserRestletApplication extends ISWadlApplication {

  final static IBISTracer Tracer = IBISTracer.getTracer(UserRestletApplication.class);

  public static final String BASE_PATH = "/user";
  
  public UserRestletApplication() {
    super();
    // The tunnel service with the user-agent tunnel on lets Restlet adjust the client's
    // preferences from the User-Agent header before routing.
    setStatusService(new RESTComponentStatusService());
    getTunnelService().setUserAgentTunnel(true);
  }
  
  @Override
  public Restlet createInboundRoot() {
    
    // One verifier instance is shared by every chain built inline in this method, but not by the
    // chains from getRestletEncoder.
    Verifier verifier = new VelnonexRestVerifier();
    // Each router, authenticator and encoder gets its own child of the RESTComponent singleton's
    // context, so their settings do not leak into one another.
    Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());
    {
      // User Restlet
      RoleAuthorizer auth = new VelnonexRestRoleAuthorizer();
      Restlet restlet = new UserRestlet();
      ChallengeAuthenticator restletAuthenticator = new VelnonexRestAuthenticator(RESTComponent
          .getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC,
          "velnonex REST interface");
      // The Encoder is built with request encoding off and response encoding on, so only the
      // responses are compressed, using the application's encoder service.
      Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(),
          false, true, getEncoderService());
      // The setNext calls fix the order encoder, authenticator, authorizer, restlet. The encoder
      // is outermost, so it also compresses the authenticator's challenge responses.
      restletEncoder.setNext(restletAuthenticator);
      restletAuthenticator.setVerifier(verifier);
      restletAuthenticator.setNext(auth);
      auth.setNext(restlet);
      router.attach("/users", restletEncoder);
    }

    {
      // Role Restlet
      Restlet restlet = new RolesRestlet();
      RoleAuthorizer auth = new VelnonexRestRoleAuthorizer();
      ChallengeAuthenticator restletAuthenticator = new VelnonexRestAuthenticator(RESTComponent
          .getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC,
          "velnonex REST interface");
      Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(),
          false, true, getEncoderService());
      restletEncoder.setNext(restletAuthenticator);
      restletAuthenticator.setVerifier(verifier);
      restletAuthenticator.setNext(auth);
      auth.setNext(restlet);
      router.attach("/roles", restletEncoder);
      // The same chain instance serves both templates; for the second, the {user} segment is
      // stored as a request attribute for RolesRestlet.
      router.attach("/roles/{user}", restletEncoder);
    }

    {
      // BooleanQueryResult Restlet
      Restlet restlet = new BooleanQueryResultRestlet();
      RoleAuthorizer auth = new VelnonexRestRoleAuthorizer();
      ChallengeAuthenticator restletAuthenticator = new VelnonexRestAuthenticator(RESTComponent
          .getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC,
          "velnonex REST interface");
      Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(),
          false, true, getEncoderService());
      restletEncoder.setNext(restletAuthenticator);
      restletAuthenticator.setVerifier(verifier);
      restletAuthenticator.setNext(auth);
      auth.setNext(restlet);
      router.attach("/hasrole", restletEncoder);
    }
    {
      AbstractVelnonexRestlet restlet = new UserDetailRestlet();
      // This chain comes from getRestletEncoder, so it uses the "processEngineUser" verifier
      // rather than the shared one.
      router.attach("/group", getRestletEncoder(restlet));

    }
    {
      // User Deletion Restlet
      UserDeletionRestlet restlet = new UserDeletionRestlet(IBISUserEngine.getInstance(), new UserDeleter(), IBISController.getInstance());
      RoleAuthorizer auth = new VelnonexRestRoleAuthorizer();
      ChallengeAuthenticator restletAuthenticator = new VelnonexRestAuthenticator(RESTComponent
          .getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC,
          "velnonex REST interface");
      Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(),
          false, true, getEncoderService());
      restletEncoder.setNext(restletAuthenticator);
      restletAuthenticator.setVerifier(verifier);
      restletAuthenticator.setNext(auth);
      auth.setNext(restlet);
      // Overriding score to return 0 for any method other than DELETE means the router never picks
      // this route for those requests. A DELETE is scored normally against the "/users" template.
      TemplateRoute deletionRoute = new TemplateRoute(router, "/users", restletEncoder) {
        @Override
        public float score(Request request, Response response) {
          return Method.DELETE.equals(request.getMethod()) ? super.score(request, response) : 0F;
        }
      };
      // Copying the router's default matching mode makes this hand-built route match "/users" the
      // same way an attach call would.
      deletionRoute.setMatchingMode(router.getDefaultMatchingMode());
      // Inserting the route at index 0 puts it ahead of the "/users" route attached earlier. A
      // DELETE, which both routes would accept, reaches UserDeletionRestlet first, while GET and
      // the other methods still go to UserRestlet.
      router.getRoutes().add(0, deletionRoute);
      // The same UserDeletionRestlet instance also answers any method on /users/{username}, but
      // through a separate getRestletEncoder chain with its own authenticator and authorizer.
      router.attach("/users/{username}", getRestletEncoder(restlet));
    }
    return router;
  }

  /**
   * Builds a new authenticator, authorizer and encoder on every call, so the routes that use it
   * share no security objects. The verifier is already attached to the authenticator before the
   * chain is linked.
   */
  protected Encoder getRestletEncoder(AbstractVelnonexRestlet restlet) {
    ChallengeAuthenticator authenticator = getChallengeAuthenticator();
    // Unlike the inline chains, this authorizer is constructed with true.
    RoleAuthorizer authorizer = new VelnonexRestRoleAuthorizer(true);
    Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true
            , getEncoderService());
    restletEncoder.setNext(authenticator);
    authenticator.setNext(authorizer);
    authorizer.setNext(restlet);
    return restletEncoder;
  }

  private ChallengeAuthenticator getChallengeAuthenticator() {
    ChallengeAuthenticator authenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext()
            .createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
    VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
    // Only the chains built here carry this verifier type; the shared verifier in
    // createInboundRoot keeps its default.
    velnonexRestVerifier.setType("processEngineUser");
    authenticator.setVerifier(velnonexRestVerifier);
    return authenticator;
  }

  
  @Override
  public ApplicationInfo getApplicationInfo(Request request, Response response) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getApplicationInfo:");
    }
    // Starts from the WADL description built by the superclass and replaces only its
    // documentation, titled "Users".
    ApplicationInfo result = super.getApplicationInfo(request, response);
    DocumentationInfo docInfo = new DocumentationInfo("");
    docInfo.setTitle("Users");
    result.setDocumentation(docInfo);
    return result;    
  }
}
