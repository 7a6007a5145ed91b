/*
 * Restlet application that exposes the metrics endpoint and its WADL description.
 * createInboundRoot builds the request chain: a router, then an encoder, then an HTTP Basic
 * authenticator checked by VelnonexRestVerifier, and finally a MetricsRestlet over a new
 * MetricsData. Each link gets its own child context from the RESTComponent singleton.
 * getApplicationInfo adds a documentation entry titled "Metrics" to the generated WADL.
 */
package com.velnonex.ibis.server.rest.metrics;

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
 * This is the {@link org.restlet.Application} launching our metrics interface.
 */
public class MetricsRestletApplication extends ISWadlApplication {

    /** logger */
    private static final IBISTracer Tracer = IBISTracer.getTracer(MetricsRestletApplication.class);
    /**
     * This is the base path for the REST interface.
     */
    public static final String BASE_PATH = "/metrics";

    /**
     * Constructs a new {@link MetricsRestletApplication}.
     */
    public MetricsRestletApplication() {
        super();
        // Status pages for this application come from RESTComponentStatusService.
        setStatusService(new RESTComponentStatusService());
        getTunnelService().setUserAgentTunnel(true);
    }


    /**
     * Creates the inbound root Restlet that will receive all incoming calls.
     *
     * In this case, a router is set up with a single route to the encoded, authenticated metrics restlet.
     *
     * @see org.restlet.Application#createInboundRoot()
     */
    @Override
    public Restlet createInboundRoot() {
        Verifier verifier = new VelnonexRestVerifier();
        // The router and each link below take a separate child context of the shared RESTComponent
        // context.
        Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());
        // One MetricsRestlet and one MetricsData exist per inbound root, so concurrent requests
        // share them.
        Restlet metricsRestlet = new MetricsRestlet(new MetricsData());
        // Callers must send HTTP Basic credentials, and the challenge uses the realm "velnonex
        // REST interface".
        ChallengeAuthenticator metricsRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                ChallengeScheme.HTTP_BASIC,
                "velnonex REST interface");
        // With encodingRequest false and encodingResponse true, only responses are compressed,
        // using the application's encoder service.
        Encoder metricsEncoderRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        // The order is encoder, then authenticator, then restlet, so even challenge and error
        // replies pass through the encoder.
        metricsEncoderRestletEncoder.setNext(metricsRestletAuthenticator);
        metricsRestletAuthenticator.setVerifier(verifier);
        metricsRestletAuthenticator.setNext(metricsRestlet);
        // The empty template attaches the whole chain at the application's own root.
        router.attach("", metricsEncoderRestletEncoder);
        return router;
    }

    /**
     * @see org.restlet.ext.wadl.WadlApplication#getApplicationInfo(org.restlet.Request, org.restlet.Response)
     */
    @Override
    public ApplicationInfo getApplicationInfo(Request request, Response response) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getApplicationInfo:");
        }
        // The generated info is kept, and only its documentation is replaced with an entry titled
        // Metrics and empty text.
        ApplicationInfo result = super.getApplicationInfo(request, response);
        DocumentationInfo docInfo = new DocumentationInfo("");
        docInfo.setTitle("Metrics");
        result.setDocumentation(docInfo);

        return result;
    }

}
