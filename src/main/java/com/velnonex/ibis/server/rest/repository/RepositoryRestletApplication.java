/*
 * Builds the Restlet routing tree for the repository endpoints: a user tree at /usertree, an
 * object list at /files, one object's content at /files/file, and deletion at the application's
 * own root. validateAuthenticationRestlet puts each endpoint behind a response encoder followed by
 * an HTTP Basic authenticator, so a request passes authentication before it reaches the endpoint.
 * The application also installs a custom status service and gives its WADL description the title
 * RepositoryCompare.
 */
package com.velnonex.ibis.server.rest.repository;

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

/**
 * This restlet application supplies the end points RepositoryUserTree, RepositoryObjectList,
 * RepositoryObjectContent and RepositoryDelete
 *
 */
public class RepositoryRestletApplication extends ISWadlApplication{

    static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryRestletApplication.class);

    public static final String BASE_PATH = "/repository";

    public RepositoryRestletApplication() {

        setStatusService(new RESTComponentStatusService());
        getTunnelService().setUserAgentTunnel(true);
    }

    @Override
    public Restlet createInboundRoot() {
        TRACER.debug("createInboundRoot : ");
        // The router and every encoder and authenticator get their own child of the shared REST
        // component context.
        Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());

        // Set Authentication for repository user tree restlet
        Restlet repositoryUserTreeRestlet = new RepositoryUserTreeRestlet();
        Encoder repositoryUserTreeRestletEncoder = validateAuthenticationRestlet(repositoryUserTreeRestlet);
        router.attach("/usertree", repositoryUserTreeRestletEncoder);

        // Set Authentication for repository object list restlet
        Restlet repositoryObjectListRestlet = new RepositoryObjectListRestlet();
        Encoder repositoryObjectListRestletEncoder = validateAuthenticationRestlet(repositoryObjectListRestlet);
        router.attach("/files",repositoryObjectListRestletEncoder);


        // Set Authentication for repository object content restlet
        Restlet repositoryObjectContentRestlet = new RepositoryObjectContentRestlet();
        Encoder repositoryObjectContentRestletEncoder = validateAuthenticationRestlet(repositoryObjectContentRestlet);
        router.attach("/files/file",repositoryObjectContentRestletEncoder);

        // Set Authentication for repository object delete restlet
        Restlet repositoryDeleteRestlet = new RepositoryDeleteRestlet();
        Encoder repositoryDeleteRestletEncoder = validateAuthenticationRestlet(repositoryDeleteRestlet);
        // The empty template matches the application root itself, which is where the DELETE
        // endpoint is served.
        router.attach("",repositoryDeleteRestletEncoder);
        return  router;
    }

    // Wraps the restlet in an encoder and a basic authenticator for process engine users
    private Encoder validateAuthenticationRestlet(Restlet compareRestlet){
        ChallengeAuthenticator infoAuthenticator =
                new VelnonexRestAuthenticator(RESTComponent.getInstance().getContext().createChildContext(),
                        ChallengeScheme.HTTP_BASIC, "velnonex REST interface");
        // The flags leave request bodies unencoded and let the encoder compress responses using
        // the application's encoder service.
        Encoder restletEncoder = new Encoder(RESTComponent.getInstance().getContext().createChildContext(),false, true, this.getEncoderService());
        restletEncoder.setNext(infoAuthenticator);
        VelnonexRestVerifier velnonexRestVerifier = new VelnonexRestVerifier();
        // Sets the verifier type to processEngineUser before the verifier is attached to the
        // authenticator.
        velnonexRestVerifier.setType("processEngineUser");
        infoAuthenticator.setVerifier(velnonexRestVerifier);
        // The chain is encoder, then authenticator, then endpoint; the encoder is returned so the
        // router attaches the outermost link.
        infoAuthenticator.setNext(compareRestlet);
        return restletEncoder;
    }

    @Override
    protected ApplicationInfo getApplicationInfo(final Request request,
            final Response response) {

        if ( TRACER.isDebugEnabled() ) {
            TRACER.debug("getApplicationInfo:");
        }

        // Starts from the WADL description built by the parent class and replaces only its
        // documentation.
        ApplicationInfo result = super.getApplicationInfo(request, response);

        // add documentation of the service
        DocumentationInfo docInfo = new DocumentationInfo("");
        docInfo.setTitle("RepositoryCompare");
        result.setDocumentation(docInfo);
        return result;
    }
}
