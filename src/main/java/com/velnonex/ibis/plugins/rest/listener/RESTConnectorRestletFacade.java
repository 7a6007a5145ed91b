package com.velnonex.ibis.plugins.rest.listener;

import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.HashSet;
import java.util.List;

import org.restlet.Restlet;
import org.restlet.engine.application.CorsFilter;
import org.restlet.engine.application.Encoder;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.WrapperRestlet;

/**
 *
 * This is a Restlet, which "wraps" an instance of RESTConnectorRestlet and adds features such as encoding and authentication.
 * It has to be added to a RESTConnectorsApplication.
 *
 *
 */
public class RESTConnectorRestletFacade extends WrapperRestlet implements WadlDescribable
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(RESTConnectorRestletFacade.class);


	private final RESTConnectorRestlet restConnectorRestlet;
	private CorsFilter cf;

	/**
	 * @return the cf
	 */
	public CorsFilter getCf()
	{
		return cf;
	}

	/**
	 * @param cf the cf to set
	 */
	public void setCf(CorsFilter cf)
	{
		this.cf = cf;
	}

	/**
	 * Factory method to create a RESTConnectorRestletFacade instance
	 * @param moduleName
	 * @param moduleComment
	 * @param workflowName
	 * @param userName
	 * @param moduleProperties
	 * @return
	 * @throws VelnonexException
	 */
	public static RESTConnectorRestletFacade createInstance(
			final String						moduleName,
			final String						moduleComment,
			final String						workflowName,
			final String                       userName,
			final RESTConnectorProperties     	moduleProperties) throws VelnonexException
	{
		final RESTConnectorRestlet restConnectorRestlet = new RESTConnectorRestlet(moduleName, moduleComment, workflowName, userName, moduleProperties);
		return createInstance(restConnectorRestlet);
	}

	/**
	 * Factory method to create a RESTConnectorRestletFacade instance
	 * @param restConnectorRestlet
	 * @return
	 * @throws VelnonexException
	 */
	public static RESTConnectorRestletFacade createInstance(
			final RESTConnectorRestlet			restConnectorRestlet) throws VelnonexException
	{
		// Builds the chain encoder, then an optional ChallengeAuthenticator, then the module
		// restlet. The facade wraps only the encoder, so every request passes encoding and
		// authentication before it reaches the module restlet.
		final RESTConnectorProperties moduleProperties = restConnectorRestlet.getModuleProperties();
		// The flag is false when the property is absent. The encoder is created either way, so the
		// shape of the chain never depends on this flag.
		final boolean encodeResponse = moduleProperties.getBoolProperty("EnableResponseEncoding", false);
		
		//add the service for encoding the response; an encoder always needs a next restlet,
		//so it is created from a temporary application's encoder service.
		Encoder wrappedEncoder = new ResponseEncoder(encodeResponse).getTempEncodrService();
		Restlet encoderNextRestlet = restConnectorRestlet;
		
		if(moduleProperties.getBoolProperty("AuthRequired", false))
		{
			// Login and Password must both be set unless portal, OIDC, process-engine-user or
			// alias authentication is chosen. A missing value fails here at deployment, not when a
			// request arrives.
			if( ! (moduleProperties.getBoolProperty("AuthUsePortal", false)
					|| moduleProperties.getBoolProperty("AuthUseOIDC", false)
					|| moduleProperties.getBoolProperty("AuthUseProcessEngineUser", false)
					|| moduleProperties.getBoolProperty("IsAliasSelected", false))
					&& (StringUtil.isNotSet(moduleProperties.getProperty("Login"))
							|| StringUtil.isNotSet(moduleProperties.getProperty("Password"))))
			{
				throw new VelnonexException("No userName/password provided");
			}

			// The authenticator sits between the encoder and the module restlet, so a rejected
			// request never reaches the workflow.
			ChallengeAuthenticator authenticatorFilter = RESTConnectorHelper.createChallengeAuthenticator(moduleProperties);
			authenticatorFilter.setNext(restConnectorRestlet);
			encoderNextRestlet = authenticatorFilter;
		}
		
		// This runs after the authentication decision, so the encoder points at whichever restlet
		// ended up directly behind it.
		wrappedEncoder.setNext(encoderNextRestlet);
		
		return new RESTConnectorRestletFacade(wrappedEncoder, restConnectorRestlet);
	}

	/**
	 * Wraps the given encoder, which is the first restlet of the chain;
	 * the last restlet in the chain, the restConnectorRestlet, is stored as instance variable of this class.
	 * @param wrappedEncoder
	 * @param restConnectorRestlet
	 */
	private RESTConnectorRestletFacade(Encoder wrappedEncoder, RESTConnectorRestlet restConnectorRestlet)
	{
		super(wrappedEncoder);//will already have encoder in the chain
		this.restConnectorRestlet = restConnectorRestlet;
	}

	/**
	 * Add this restlet to the given router;
	 * Middleware in the chain (e.g. ChallengeAuthentiacationFilter) have already been set as "next"-Restlet
	 * @param router
	 */
	public void addToRouter(Router router)
	{
	    final RESTConnectorProperties restConnectorProperties = getRestConnectorRestlet().getModuleProperties();

	    TemplateRoute route;
	    // With CORS the router targets the CorsFilter, which forwards to this facade. The filter
	    // is kept through setCf so that detaching can remove the same object that was attached.
	    if (restConnectorProperties.getBoolProperty("UseCORS"))
	    {
	      Tracer.debug("Cors Filter is added.");
	      final IBISProperty origins = restConnectorProperties.get("cors.origins");
	      // cors.origins and cors.headers must hold List<String> values. The casts are unchecked,
	      // and a null list makes the HashSet copy throw.
	      final List<String> listOfOrigins = (List<String>) origins.getValue();
	      final IBISProperty headers = restConnectorProperties.get("cors.headers");
	      final List<String> listOfHeaders = (List<String>) headers.getValue();
	      final boolean credetians = restConnectorProperties.getBoolProperty("cors.credentials");

	      // This uses the facade's context, so setContext must run first, as
	      // attachRESTConnectorRestlet does.
	      CorsFilter corsFilter = new CorsFilter(this.getContext(), this);
	      corsFilter.setAllowedOrigins(new HashSet<String>(listOfOrigins));
	      corsFilter.setAllowedCredentials(credetians);
	      corsFilter.setAllowedHeaders(new HashSet<String>(listOfHeaders));

	      route = router.attach(this.restConnectorRestlet.getURITemplate(), corsFilter);

	      setCf(corsFilter);
	    }
	    else
	    {
	      route = router.attach(this.restConnectorRestlet.getURITemplate(), this);
	    }

	    if (this.restConnectorRestlet.isMatchingModeStartsWith())
	    {
	      // 1 is the Restlet starts-with mode, so any URI that begins with the template matches.
	      // Otherwise the router's default mode applies.
	      route.getTemplate().setMatchingMode(1);
	    }
	    else
	    {
	      route.getTemplate().setMatchingMode(router.getDefaultMatchingMode());
	    }
	}

	public String getURITemplate()
	{
		return this.restConnectorRestlet.getURITemplate();
	}

	/**
	 * Returns the application path of the restConnectorRestlet
	 * @return
	 */
	public String getApplicationPath() {
		return restConnectorRestlet.getApplicationPath();
	}


   
	@Override
	public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
		// The ApplicationInfo argument is ignored; the WADL data comes from the module restlet
		// alone.
		return getResourceInfo();
	}
	
	public ResourceInfo getResourceInfo() {
		return restConnectorRestlet.getResourceInfo();
	}

	@Override
	public String getName()
	{
		// Prints "null" in place of the module name when no module restlet was given.
		return "[Facade for " + (restConnectorRestlet!=null?restConnectorRestlet.getName():"null") + "]";
	}
	/**
	 * @return the restConnectorRestlet
	 */
	public RESTConnectorRestlet getRestConnectorRestlet() {
		return restConnectorRestlet;
	}
	
	/**
	 * An ISWadlApplication, which uses the default encoder of the ISWadlApplication. 
	 * It is the easiest way to create an encoding service with settings we want. 
	 */
	private static class ResponseEncoder extends ISWadlApplication {
		
		boolean encodeResponse;
		public ResponseEncoder(boolean encodeResponse) {
			this.encodeResponse = encodeResponse;;
		}
		
		/**
		 * Always returns a new Encoder based on the encoder returned by the default service.
		 * @return a new encoder service based on the default one.
		 */
		public Encoder getTempEncodrService() {
			// Each call returns a fresh Encoder in a child context of the RESTComponent, so
			// facades never share one. The false turns off request encoding, and encodeResponse
			// controls response encoding.
			return new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, encodeResponse, getEncoderService());
		}
	}
}
