/*
 * Builds the Restlet routing tree for diagram requests and adds WADL metadata titled Workflows.
 * createInboundRoot attaches five URL templates to one Router. For each template it wraps a fresh
 * DiagramRestlet in a chain built by getRestletEncoder: a response encoder, then an HTTP basic
 * authenticator from getChallengeAuthenticator, then a role authorizer, then the restlet. Every
 * route therefore owns its own chain objects. All contexts are children of the shared
 * RESTComponent instance's context, so that component must exist before the router is created.
 */
package com.velnonex.ibis.server.rest.diagram;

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
import org.restlet.routing.Variable;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.RoleAuthorizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramRestletApplication extends ISWadlApplication {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DiagramRestletApplication.class);

	/**
	 * paths entry point
	 */
	public static final String BASE_PATH = "/diagrams";

	/**
	 * default constructor
	 */
	public DiagramRestletApplication() {
		super();
		// Error responses of this application are shaped by RESTComponentStatusService instead of
		// the default status service.
		setStatusService(new RESTComponentStatusService());
		getTunnelService().setUserAgentTunnel(true);
	}
	
	@Override
	public Restlet createInboundRoot() {
		LOGGER.debug("createInboundRoot : ");
		
		// The router and every element of every chain get separate child contexts of the one
		// RESTComponent context.
		Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());
		router.attach("", getRestletEncoder(new DiagramRestlet()));

		// Each template gets its own DiagramRestlet and chain. The version template below is then
		// narrowed by setting a variable type on its template, which is changed in place after
		// attach, so the narrowing applies to that route only.
		router.attach("/{id}", getRestletEncoder(new DiagramRestlet()));

		//version segment restricted to variable type 6 (digits)
		router.attach("/{id}/version/{version}", getRestletEncoder(new DiagramRestlet()))
		.getTemplate().getVariables().put("version", new Variable(6));
		
		//to handle URL workflowname to fetch diagram directly
		router.attach("/diagram/{workflowname}", getRestletEncoder(new DiagramRestlet()));
		
		//to handle URL workflowname to fetch module directly
		router.attach("/module/{workflowname}", getRestletEncoder(new DiagramRestlet()));
		
		return router;

	}

	@Override
	protected ApplicationInfo getApplicationInfo(Request request,
			Response response) {
		LOGGER.debug("getApplicationInfo:");
		// Starts from the WADL description built by the superclass and only replaces its
		// documentation, so the title becomes Workflows.
		ApplicationInfo result = super.getApplicationInfo(request, response);
		DocumentationInfo docInfo = new DocumentationInfo("");
		docInfo.setTitle("Workflows");
		result.setDocumentation(docInfo);
		return result;
	}
	
	/**
	 * This method creates a new Encoder instance 
	 * @param restlet the restlet placed behind authentication and authorization
	 * @return the encoder chained to the authenticator
	 */
	protected Encoder getRestletEncoder(AbstractVelnonexRestlet restlet) {
		// A new authenticator and authorizer are created on every call, so the five routes never
		// share security filter instances.
		ChallengeAuthenticator authenticator = getChallengeAuthenticator();
		
		RoleAuthorizer authorizer = new VelnonexRestRoleAuthorizer();

		// The encoder flags false and true leave request bodies as sent, while responses may be
		// encoded according to the application's encoder service.
		Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
		// The order matters: the encoder wraps everything, authentication must succeed before role
		// checks run, and only then does the request reach the restlet.
		restletEncoder.setNext(authenticator);
		authenticator.setNext(authorizer);
		authorizer.setNext(restlet);		
		return restletEncoder;
	}

	/**
	 * gives a ChallengeAuthenticator using HTTP basic authentication
	 * and a verifier for process engine users
	 * @return the configured authenticator
	 */
	private ChallengeAuthenticator getChallengeAuthenticator() {
		// Each authenticator uses HTTP basic with the realm text given here and a fresh
		// VelnonexRestVerifier typed processEngineUser.
		ChallengeAuthenticator authenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), 
				ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
		VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
		velnonexRestVerifier.setType("processEngineUser");
		authenticator.setVerifier(velnonexRestVerifier);

		return authenticator;
	}

}
