/*
 * Builds the router for the report REST routes. Requests under /reports and /reportdata pass
 * through a response-compressing Encoder and an HTTP Basic authenticator before reaching
 * ReportRestlet or ReportListRestlet. Both authenticators share one verifier. /detail goes through
 * an encoder, an authenticator whose verifier is typed processEngineUser, and a role authorizer
 * before ReportDeployRestlet. Every router and filter gets its own child context of the
 * RESTComponent context.
 */
package com.velnonex.ibis.server.rest.report;

import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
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
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.RoleAuthorizer;
import org.restlet.security.Verifier;

/**
 * This class routes the calls to the report restlets.
 *
 *
 */
public class ReportRestletApplication extends ISWadlApplication {

	static final IBISTracer Tracer = IBISTracer.getTracer( ReportRestletApplication.class );
	
	public static final String BASE_PATH = "/report";

	
	public ReportRestletApplication() {
		super();
		// Installed before any route is built, so error responses from every route below pass
		// through RESTComponentStatusService.
		this.setStatusService(new RESTComponentStatusService());
		//this will allow the "user-agent-tunnel"
		getTunnelService().setUserAgentTunnel(true);
	}

	/* (non-Javadoc)
	 * @see org.restlet.Application#createInboundRoot()
	 */
	public Restlet createInboundRoot() {
	    if (Tracer.isDebugEnabled()) {
			Tracer.debug("createInboundRoot:");
		}
		// This one verifier is shared by the first two authenticators and, unlike the one made in
		// getChallengeAuthenticator, gets no type set.
		Verifier verifier = new VelnonexRestVerifier();
		
        Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());


        // GET mode
        Restlet taskRestlet = new ReportRestlet();

        ChallengeAuthenticator taskRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
        
        //Compress(gzip) the resource representation on the fly. This filter wraps an authenticator
        Encoder taskRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        // The Encoder flags leave request entities untouched and encode only responses. The chain
        // runs encoder, then authenticator, then restlet, so compression also applies to
        // authentication failures.
        taskRestletEncoder.setNext(taskRestletAuthenticator);
        
        taskRestletAuthenticator.setVerifier(verifier);
        taskRestletAuthenticator.setNext(taskRestlet);
        TemplateRoute getRoute = router.attach("/reports", taskRestletEncoder);
        // Starts-with matching lets subfolder paths such as /reports/Sales reach the same restlet,
        // which reads the rest of the path itself.
        getRoute.setMatchingMode(Template.MODE_STARTS_WITH);
        
        //Restlet to populate the reports list
        Restlet reportListRestlet = new ReportListRestlet();

        ChallengeAuthenticator reportListRestletAuthenticator = new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
        
        //Compress(gzip) the resource representation on the fly. This filter wraps an authenticator
        Encoder reportListRestletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        reportListRestletEncoder.setNext(reportListRestletAuthenticator);
        
        reportListRestletAuthenticator.setVerifier(verifier);
        reportListRestletAuthenticator.setNext(reportListRestlet);
        TemplateRoute getReportListRoute = router.attach("/reportdata", reportListRestletEncoder);
        // Starts-with matching again lets /reportdata/ followed by a report ID reach
        // ReportListRestlet.
        getReportListRoute.setMatchingMode(Template.MODE_STARTS_WITH);
        
        // Attach the ReportsList resource
        // GET mode (Report Deploy)		
        router.attach("/detail", getRestletEncoder(new ReportDeployRestlet()));
        
		return router;
	}

	
	
    /**
     * Returns a restlet to which an authenticator and an authorization checker has been applied. 
     * 
     * @param restlet
     * @return
     */
    protected Encoder getRestletEncoder(AbstractVelnonexRestlet restlet) {
        // Each call builds a fresh authenticator and authorizer, so the chains never share filter
        // instances. The order encoder, authenticator, authorizer, restlet means role checks run
        // only for requests that passed authentication.
        ChallengeAuthenticator authenticator = getChallengeAuthenticator();
        RoleAuthorizer authorizer = new VelnonexRestRoleAuthorizer(true);

        //Compress(gzip) the resource representation on the fly. This filter wraps an authenticator
        Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(), false, true, getEncoderService());
        restletEncoder.setNext(authenticator);
        authenticator.setNext(authorizer);
        authorizer.setNext(restlet);

        return restletEncoder;
    }

    /**
     * Returns a ChallengeAuthenticator with credentials verification.
     */
    private ChallengeAuthenticator getChallengeAuthenticator() {
        ChallengeAuthenticator authenticator = new VelnonexRestAuthenticator( RESTComponent.getInstance().getContext().createChildContext(), ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
        VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
        velnonexRestVerifier.setType("processEngineUser");
        authenticator.setVerifier(velnonexRestVerifier);

        return authenticator;
    }


	/* 
	 * Overwritten method to set the readable application name
	 */
	@Override
	public ApplicationInfo getApplicationInfo(Request request, Response response) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getApplicationInfo:");
		}
		// Starts from the WADL information the superclass builds and replaces its documentation
		// with a single entry titled Reports viewers.
		ApplicationInfo result = super.getApplicationInfo(request, response);
		DocumentationInfo docInfo = new DocumentationInfo("");
		docInfo.setTitle("Reports viewers");
		result.setDocumentation(docInfo);
		return result;
	}
}
