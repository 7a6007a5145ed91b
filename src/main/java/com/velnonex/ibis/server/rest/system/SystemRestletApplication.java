/*
 * Defines the Restlet application mounted for system endpoints. It routes "/info" to SystemRestlet
 * and "/connections" to SystemConnectionInfoRestlet. Each route is wrapped in the same chain: a
 * response-compressing Encoder, then an HTTP Basic authenticator with its own verifier, then the
 * target restlet. The "/connections" verifier is given the type "processEngineUser", which the
 * "/info" verifier is not. getApplicationInfo adds a WADL title to the generated description.
 */
package com.velnonex.ibis.server.rest.system;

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

public class SystemRestletApplication extends ISWadlApplication {

	static final IBISTracer Tracer = IBISTracer
			.getTracer(SystemRestletApplication.class);

	public static final String BASE_PATH = "/system";

	public SystemRestletApplication() {
		setStatusService(new RESTComponentStatusService());
		// Enables the tunnel service's user-agent tunnel, so Restlet may adjust client preferences
		// based on the User-Agent header.
		getTunnelService().setUserAgentTunnel(true);
	}

	@Override
	public Restlet createInboundRoot() {

		Verifier verifier = new VelnonexRestVerifier();

		// The router and each chain element get their own child context of the shared
		// RESTComponent context, not the application's context.
		Router router = new Router(RESTComponent.getInstance().getContext()
				.createChildContext());

		Restlet systemRestlet = new SystemRestlet();
		Encoder systemEncoderRestletEncoder = validateAuthenticationRestlet(
				verifier, systemRestlet);

		router.attach("/info", systemEncoderRestletEncoder);
		
		
		// A separate verifier instance is needed because its type is set. Reusing the "/info"
		// verifier would change how that route authenticates as well.
		VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
		velnonexRestVerifier.setType("processEngineUser");
		
		Restlet systemConnectionsRestlet = new SystemConnectionInfoRestlet();
		Encoder userDetailRestLetEncoder = validateAuthenticationRestlet(velnonexRestVerifier, systemConnectionsRestlet);
		
		 router.attach("/connections", userDetailRestLetEncoder);


		return router;
	}

	/**
	 * Builds the chain Encoder → authenticator → restlet, with a new authenticator per call, so
	 * the two routes share no authenticator state. The Encoder arguments (false, true) compress
	 * responses only, and they cover error responses written by the authenticator too. The
	 * verifier must be set before requests arrive, which holds because this runs while the inbound
	 * root is built.
	 */
	private Encoder validateAuthenticationRestlet(Verifier verifier,
			Restlet restlet) {
		ChallengeAuthenticator infoAuthenticator = new VelnonexRestAuthenticator(
				RESTComponent.getInstance().getContext().createChildContext(),
				ChallengeScheme.HTTP_BASIC, "velnonex REST interface");

		Encoder restletEncoder = new Encoder(RESTComponent.getInstance()
				.getContext().createChildContext(), false, true,
				getEncoderService());

		restletEncoder.setNext(infoAuthenticator);
		infoAuthenticator.setVerifier(verifier);
		infoAuthenticator.setNext(restlet);

		return restletEncoder;
	}

	@Override
	public ApplicationInfo getApplicationInfo(Request request, Response response) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getApplicationInfo:");
		}
		ApplicationInfo result = super.getApplicationInfo(request, response);

		// The documentation text is empty. Only the title "systemsInfo" is supplied, and it
		// overwrites whatever documentation the parent had set on the result.
		DocumentationInfo docInfo = new DocumentationInfo("");
		docInfo.setTitle("systemsInfo");
		result.setDocumentation(docInfo);
		return result;
	}

}
