/*
 * Restlet challenge authenticator that chooses, for each request, which verifier checks the
 * caller. authenticate first asks the shared OpenID handler for a token; with no token, and unless
 * the mode is OpenIDAuth, the request goes to the default portal or technical verifier, otherwise
 * to the OpenID token verifier. Both constructors build a process-user Basic Auth verifier and an
 * OpenID verifier that share one OpenIDAuthenticationHandler; they differ in whether an explicit
 * URL and module properties are passed.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.authentication.openid.OpenIDAuthenticationHandler;
import com.velnonex.ibis.authentication.openid.OpenIDAuthenticationVerifier;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.server.rest.PortalOrTechnicalRESTVerifier;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Parameter;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.SecretVerifier;
import org.restlet.security.Verifier;

/**
 * Authenticator in the REST filter chain, which decides per request whether to verify Basic Auth
 * credentials or an OpenID token
 */
public class DynamicAuthenticator extends ChallengeAuthenticator {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DynamicAuthenticator.class);
	/**
	 * The mode in which this authenticator was created.
	 */
	public enum AuthenticatorMode {
		/**
		 * when created from within a process user server
		 */
		ProcessUserServer,
		/**
		 * when created from within openid auth rest endpoint
		 */
		OpenIDAuth
	}

	private final OpenIDAuthenticationHandler openIDAuthenticationHandler;
	private final Verifier defaultBasicAuthVerifier = new PortalOrTechnicalRESTVerifier();
	private final Verifier basicAuthVerifier;
	private final Verifier openIDTokenVerifier;

	/**
	 * Set to true on every authenticate call and never reset, so getScheme answers CUSTOM only
	 * before the first request has been authenticated.
	 */
	private boolean useBasicAuth = false;
	private final AuthenticatorMode authenticatorMode;

	public DynamicAuthenticator(AuthenticatorMode authenticatorMode) {
		// The context is passed as null; the verifier is chosen later, in authenticate, for each
		// request.
		super(null, ChallengeScheme.HTTP_BASIC, "velnonex REST interface");

		this.authenticatorMode = authenticatorMode;
		this.basicAuthVerifier = createBasicAuthVerifier(null);

		this.openIDAuthenticationHandler = new OpenIDAuthenticationHandler();
		this.openIDTokenVerifier = createOpenIDTokenVerifier(null, openIDAuthenticationHandler);
	}

	public DynamicAuthenticator(AuthenticatorMode authenticatorMode, String explicitUrl, RESTConnectorProperties moduleProperties) {
		super(null, ChallengeScheme.HTTP_BASIC, "velnonex REST interface");

		this.authenticatorMode = authenticatorMode;
		this.basicAuthVerifier = createBasicAuthVerifier(explicitUrl);

		this.openIDAuthenticationHandler = new OpenIDAuthenticationHandler();
		// Here the OpenID verifier's flag is true only when explicitUrl is set, whereas the
		// one-argument constructor always passes true.
		this.openIDTokenVerifier = createOpenIDTokenVerifier(explicitUrl, moduleProperties, openIDAuthenticationHandler);
	}

	private Verifier createOpenIDTokenVerifier(RESTConnectorProperties moduleProperties, OpenIDAuthenticationHandler openIDAuthenticationHandler) {
		return new OpenIDAuthenticationVerifier(
				moduleProperties,
				openIDAuthenticationHandler,
				true);
	}
	
	private Verifier createOpenIDTokenVerifier(String imUrl, RESTConnectorProperties moduleProperties, OpenIDAuthenticationHandler openIDAuthenticationHandler) {
		if(Tracer.isDebugEnabled()) Tracer.debug("createOpenIDTokenVerififer: URL: " + imUrl);

		return new OpenIDAuthenticationVerifier(
				moduleProperties,
				openIDAuthenticationHandler,
				StringUtil.isSet(imUrl));
	}

	/**
	 * imUrl is only logged; the returned verifier checks credentials against the process user
	 * system.
	 */
	private static Verifier createBasicAuthVerifier(final String imUrl) {
		if(Tracer.isDebugEnabled()) Tracer.debug("createBasicAuthVerifier: URL: " + imUrl);

		return new SecretVerifier() {

			private String paramTenant;

			@Override
			public int verify(Request request, Response response) {

				// Records the first client query parameter, or null when it is absent, then lets
				// SecretVerifier pull the identifier and secret from the request and call
				// verify(String, char[]) below.
				Parameter param = request.getResourceRef().getQueryAsForm().getFirst("client");
				paramTenant = null != param ? param.getValue() : null;

				return super.verify(request, response);
			}

			public int verify(String identifier, char[] inputSecret) {
				try {
					// A failed login and any exception from the process user system both yield
					// RESULT_INVALID, with the exception also logged.
					if(!ProcessUserSystemFactory.getInstance().newInterface(null).isUserLoginValid(identifier, new String(inputSecret))) return RESULT_INVALID;
					else return RESULT_VALID;

				} catch (VelnonexException | VelnonexExternalException ex) {
					Tracer.error("Error in REST authentication as process user!", ex);
					return RESULT_INVALID;
				}
			}
		};
	}

	/**
	 * Synchronized because the chosen verifier is stored on this shared instance before
	 * super.authenticate reads it; without the lock, one request could swap out the verifier
	 * another is still using. Example: a request without a token in ProcessUserServer mode uses
	 * the default verifier, while the same request in OpenIDAuth mode goes to the token verifier.
	 */
	@Override
	protected synchronized boolean authenticate(Request request, Response response) {

		String openIDToken = openIDAuthenticationHandler.extractOpenIDToken(request);

		if (null == openIDToken && !AuthenticatorMode.OpenIDAuth.equals(authenticatorMode)) {
			setVerifier(defaultBasicAuthVerifier);
		} else {
			setVerifier(openIDTokenVerifier);
		}

		useBasicAuth = true;
		return super.authenticate(request, response);
	}

	public ChallengeScheme getScheme() {
		if (useBasicAuth) {
			return ChallengeScheme.HTTP_BASIC;
		} else {
			return ChallengeScheme.CUSTOM;
		}
	}
}
