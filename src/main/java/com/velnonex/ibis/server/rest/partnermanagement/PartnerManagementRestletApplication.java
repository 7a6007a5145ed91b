/*
 * Builds the Restlet application mounted at /partnermanagement: requests to "/data" pass through
 * an Encoder, an HTTP Basic ChallengeAuthenticator using VelnonexRestVerifier, and a
 * VelnonexRestRoleAuthorizer before reaching one PartnerManagementRestlet instance. The
 * constructor sets the shared status service and turns on the user-agent tunnel.
 * getApplicationInfo adds a title to the generated WADL description.
 */
package com.velnonex.ibis.server.rest.partnermanagement;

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
import org.restlet.security.Verifier;

/**
 * Restlet application to integrate the partner management
 * restlet into the containing component.
 */
public class PartnerManagementRestletApplication extends ISWadlApplication {

	static final IBISTracer Tracer = IBISTracer.getTracer(PartnerManagementRestlet.class);

	public static final String BASE_PATH = "/partnermanagement";

	public PartnerManagementRestletApplication() {
		this.setStatusService(new RESTComponentStatusService());
		this.getTunnelService().setUserAgentTunnel(true);
	}

	public Restlet createInboundRoot() {
		Verifier verifier = new VelnonexRestVerifier();

		Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());
		
		RoleAuthorizer roleAuth = new VelnonexRestRoleAuthorizer();

		// One restlet instance serves every request routed through this root, which is why its
		// handle method is synchronized.
		Restlet partnerManagementRestlet = new PartnerManagementRestlet();

		ChallengeAuthenticator partmanageRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent
				.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
		
		// Each filter and the router get their own child context of the shared RESTComponent
		// context.
		Encoder logEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext()
				.createChildContext(), false, true, getEncoderService());
		// The chain order is Encoder, then authenticator, then role authorizer, then the restlet,
		// so the restlet only runs after verification succeeds.
		logEncoderRestletEncoder.setNext(partmanageRestletAuthenticator);
		partmanageRestletAuthenticator.setVerifier(verifier);
		partmanageRestletAuthenticator.setNext(roleAuth);
		roleAuth.setNext(partnerManagementRestlet);
		router.attach("/data", logEncoderRestletEncoder);
	
		return router;
	}

	@Override
	public ApplicationInfo getApplicationInfo(Request request, Response response) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getApplicationInfo:");
		}

		ApplicationInfo result = super.getApplicationInfo(request, response);
		// Only the title is set on the documentation entry; everything else comes from the
		// inherited WADL description.
		DocumentationInfo docInfo = new DocumentationInfo("");
		docInfo.setTitle("Partner Management");
		result.setDocumentation(docInfo);

		return result;
	}

  }
