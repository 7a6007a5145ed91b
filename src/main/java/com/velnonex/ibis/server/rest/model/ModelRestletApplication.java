/*
 * Builds the Restlet routing tree for the model REST interface. Four handler restlets (models,
 * instances, import/export and schema) each sit behind their own Encoder and HTTP Basic
 * authenticator, and a Router maps URL templates to the front of those chains. A request therefore
 * passes Router → Encoder → authenticator → handler, and the handler runs only after the verifier
 * accepts the credentials. All four authenticators share one verifier instance. getApplicationInfo
 * gives the WADL description its title.
 */
package com.velnonex.ibis.server.rest.model;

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

/**
 * <code>restlet.Application</code> for the model interface.
 */
public class ModelRestletApplication extends ISWadlApplication {

	public ModelRestletApplication() {
		super();
		// Error statuses for this application are rendered by RESTComponentStatusService.
		setStatusService(new RESTComponentStatusService());
		// Lets the tunnel service adjust client preferences from the User-Agent header.
		this.getTunnelService().setUserAgentTunnel(true);
	}

	/* (non-Javadoc)
	 * @see org.restlet.Application#createInboundRoot()
	 */
	@Override
	public Restlet createInboundRoot() {
		// One verifier instance is shared by the four authenticators below, so every route checks
		// credentials the same way.
		Verifier verifier = new VelnonexRestVerifier();

		// The router and each link of every chain get their own child context of the component's
		// context.
		Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());

		Restlet modelRestlet = new ModelRestlet();
		ChallengeAuthenticator modelRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
		// The Encoder arguments leave request entities as they are and encode response entities
		// according to the application's encoder service.
		Encoder modelEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
		// The chain order matters: encoding wraps authentication, so ModelRestlet is reached only
		// when the authenticator passes the request on.
		modelEncoderRestletEncoder.setNext(modelRestletAuthenticator);
		modelRestletAuthenticator.setVerifier(verifier);
		modelRestletAuthenticator.setNext(modelRestlet);
		// Five templates share one chain. ModelRestlet gets the template attributes the router
		// fills in, such as modelName and nodeId, and has to tell the routes apart itself.
		router.attach("/models", modelEncoderRestletEncoder);
		router.attach("/versionsByName/{modelName}", modelEncoderRestletEncoder);
		router.attach("/modelByName/{modelName}", modelEncoderRestletEncoder);
		router.attach("/nodeByModel/{modelName}/{nodeId}", modelEncoderRestletEncoder);
		router.attach("/nodeByName/{nodeName}", modelEncoderRestletEncoder);

		// Same chain shape for instance queries, keyed by modelName or processId.
		Restlet processRestlet = new ModelInstancesRestlet();
		ChallengeAuthenticator processRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
		Encoder processEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
		processEncoderRestletEncoder.setNext(processRestletAuthenticator);
		processRestletAuthenticator.setVerifier(verifier);
		processRestletAuthenticator.setNext(processRestlet);
		router.attach("/instancesByName/{modelName}", processEncoderRestletEncoder);
		router.attach("/instance/{processId}", processEncoderRestletEncoder);

		// Same chain shape for import and for export by modelName.
		Restlet importExportRestlet = new ModelImportExportRestlet();
		ChallengeAuthenticator importExportRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
		Encoder importExportEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
		importExportEncoderRestletEncoder.setNext(importExportRestletAuthenticator);
		importExportRestletAuthenticator.setVerifier(verifier);
		importExportRestletAuthenticator.setNext(importExportRestlet);
		router.attach("/import", importExportEncoderRestletEncoder);
		router.attach("/export/{modelName}", importExportEncoderRestletEncoder);

		// /schema and /schema/{schema} both reach SchemaRestlet. On the first, the schema
		// attribute is unset, which SchemaRestlet treats as a request for its default schema.
		Restlet schemaRestlet = new SchemaRestlet();
		ChallengeAuthenticator schemaRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
		Encoder schemaEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
		schemaEncoderRestletEncoder.setNext(schemaRestletAuthenticator);
		schemaRestletAuthenticator.setVerifier(verifier);
		schemaRestletAuthenticator.setNext(schemaRestlet);
		router.attach("/schema", schemaEncoderRestletEncoder);
		router.attach("/schema/{schema}", schemaEncoderRestletEncoder);
		

		return router;
	}

	@Override
	public ApplicationInfo getApplicationInfo(Request request, Response response) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getApplicationInfo:");
		// Starts from the WADL description built by the parent class and replaces its
		// documentation with one titled Models.
		ApplicationInfo result = super.getApplicationInfo(request, response);
		DocumentationInfo docInfo = new DocumentationInfo("");
		docInfo.setTitle("Models");
		result.setDocumentation(docInfo);
		return result;
	}

	/**
	 * Class-wide tracer; getApplicationInfo checks isDebugEnabled before it logs.
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer(ModelRestletApplication.class);
	
	public static final String BASE_PATH = "/model";

}
