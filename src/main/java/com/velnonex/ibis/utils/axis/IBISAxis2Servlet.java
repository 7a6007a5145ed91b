/*
 * Serves Axis2 web-service HTTP traffic only while the IBIS controller exists, is out of
 * maintenance mode and has a listener engine; otherwise it answers 503. Requests that pass go to
 * Axis2, and attachment files are removed afterwards. init clears leftover service subdirectories
 * and then starts Axis2. It then publishes the Axis2 configuration context in a static field read
 * by isInitialized and getStaticConfigurationContext. Finally it deploys the repository service
 * and, in a cluster, the web-service connectors. doGet sends each GET to metadata, schema,
 * service-list or REST handling.
 */
package com.velnonex.ibis.utils.axis;

import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.servlets.ServletUtils;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.transport.http.AxisServlet;
import org.apache.axis2.transport.http.util.QueryStringParser;

/**
 * Axis2 servlet that only serves requests while the IBIS controller is running
 * and not in maintenance mode, and removes attachment files after each request.
 */
public class IBISAxis2Servlet extends AxisServlet {

    private static final long serialVersionUID = 1L;
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISAxis2Servlet.class);
    /**
     * Parameter names that mark a GET as a metadata request, for example ?wsdl or ?xsd. doGet
     * checks them before any URI suffix.
     */
    private static final Set<String> metadataQueryParamNames = new HashSet<>(Arrays.asList("wsdl2", "wsdl", "xsd",
            "policy"));
    /**
     * Shared by all instances and null until init gets past super.init. If Axis2 start-up fails,
     * it stays null, and isInitialized reports false.
     */
    private static ConfigurationContext staticConfigurationContext;

    private static final String LIST_SERVICES_SUFFIX = "/services/listServices";
    /**
     * Matches a bare ".../ibis/services" URI with no trailing listServices segment.
     */
    private static final String LIST_SERVICES_SUFFIX2 = "ibis/services";
    private static final String LIST_FAULTY_SERVICES_SUFFIX = "/services/ListFaultyServices";

    /**
     * Checks the controller and listener engine on every request, not once at start-up, so
     * maintenance mode switched on at runtime begins returning 503 right away.
     */
    @Override
    protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws ServletException, IOException {
        // isControllerCreated is tested first so getInstance is only called once a controller
        // exists.
        if (IBISController.isControllerCreated() && !IBISController.getInstance().isMaintenanceMode()) {

            // Even a running, non-maintenance controller may lack a listener engine, so this gets
            // its own 503 instead of reaching the engine call below.
            if (ServerComponentRegistry.getInstance().getListenerEngine() == null) {
                Tracer.debug("service: ListenerEngine not created");
                ServletUtils.send503(httpServletResponse);
                return;
            }

            // Runs before each Axis2 dispatch, so any waiting on start-up web-service deployment
            // happens before the request reaches Axis2.
            ServerComponentRegistry.getInstance().getListenerEngine().waitForWSDeploymentAtStartup();

            try {
                super.service(httpServletRequest, httpServletResponse);
            } finally {
                // In finally, so attachment files are deleted even when Axis2 throws while
                // handling the request.
                WebServiceConnectorUtil.deleteAttachmentFiles(httpServletRequest);
            }
        } else {
            // Both branches only choose the debug message; the caller gets the same 503 either
            // way.
            if (IBISController.isControllerCreated()) {
                Tracer.debug("service: IBISListenerEngine.maintenanceMode = "
                        + IBISController.getInstance().isMaintenanceMode());
            } else {
                Tracer.debug("service: IBISController not created");
            }
            ServletUtils.send503(httpServletResponse);
        }
    }

    /**
     * Order matters: the services directory is cleared before Axis2 starts, and the two deploy
     * steps run only after configContext exists.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        Tracer.debug("IBISAxis2Servlet.init");
        // Deletes only subdirectories, so super.init does not find leftover unpacked services.
        cleanupServicesDir(config.getServletContext().getRealPath("/WEB-INF/services"));

        try {

            // Any Throwable, Errors included, is logged and wrapped. init then stops, the deploy
            // steps are skipped and the static context stays null.
            super.init(config);
        } catch (Throwable e) {
            Tracer.error("init:", e);
            throw new ServletException(e);
        }

        // configContext is the inherited field that super.init fills in.
        staticConfigurationContext = configContext;

        deployRepositoryWebService();
        deployWSConnectorsIfOtherNodesAlreadyStarted();
    }

    /**
     * The RepositoryHandler must already be registered before this servlet initialises; otherwise
     * init fails with a ServletException.
     */
    private void deployRepositoryWebService() throws ServletException {
        RepositoryHandler repositoryHandler = ServerComponentRegistry.getInstance().getRepositoryHandler();
        if (repositoryHandler == null)
            throw new ServletException("Error initializing IBISAxis2Servlet, RepositoryHandler is not set");
        repositoryHandler.deployAxisRepositoryService();
    }

    private void deployWSConnectorsIfOtherNodesAlreadyStarted() throws ServletException {
        if (!IBISController.isControllerCreated())
            throw new ServletException("Error initializing IBISAxis2Servlet, IBISController is not initialized");

        // Assumes the registry's data facade is a CacheDataFacade; any other implementation fails
        // the cast here.
        CacheManager cacheManager = ((CacheDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
        // A single node (size 1) skips this step. With two or more nodes, deployment is triggered
        // with false.
        if (cacheManager.getClusterSize() > 1) {
            boolean asyncWSDeployment = false;
            IBISController.getInstance().getListenerEngineInstance().doWSDeploymentAtStartup(false);
        }
    }

    /**
     * A missing path or a plain file is ignored, and so is a null listing. Only subdirectories are
     * deleted; plain files stay. A failed deletion is printed, and the loop goes on with the next
     * entry.
     */
    private static void cleanupServicesDir(String servicesDir) {
        File servicesDirFile = new File(servicesDir);
        if (servicesDirFile.exists() && servicesDirFile.isDirectory()) {
            File[] servicesFiles = servicesDirFile.listFiles();
            if (servicesFiles != null) {
                for (int i = 0; i < servicesFiles.length; i++) {
                    if (servicesFiles[i].isDirectory()) {
                        try {
                            IBISFileHandler.deleteDirectoryRecursive(servicesFiles[i].getAbsolutePath());
                        } catch (VelnonexException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Branch order decides routing. For example, /services/Foo?wsdl goes to processListService
     * even though no suffix matches, while /services/foo.xsd goes to processExplicitSchemaAndWSDL.
     * Anything unmatched falls through to REST.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        initContextRoot(request);
        String requestURI = request.getRequestURI();
        String query = request.getQueryString();

        if (query != null && new QueryStringParser(query).search(metadataQueryParamNames)) {
            agent.processListService(request, response);
        } else if (requestURI.endsWith(".xsd") || requestURI.endsWith(".wsdl")) {
            agent.processExplicitSchemaAndWSDL(request, response);
        } else if (requestURI.endsWith(LIST_SERVICES_SUFFIX2) || requestURI.endsWith(LIST_SERVICES_SUFFIX)
                || requestURI.endsWith(LIST_FAULTY_SERVICES_SUFFIX)) {
            if (requestURI.endsWith(LIST_SERVICES_SUFFIX2)) {
                request.getRequestURL().append("/listServices");
            }
            // Checked exceptions from the agent are wrapped so doGet keeps the servlet signature.
            try {
                agent.handle(request, response);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else {
            // disableREST is inherited from AxisServlet; when it is set, unmatched GETs get an
            // error message instead of REST processing.
            if (!disableREST) {
                new RestRequestProcessor("GET", request, response).processURLRequest();
            } else {
                showRestDisabledErrorMessage(response);
            }
        }
    }

    public static boolean isInitialized() {
        return staticConfigurationContext != null;
    }

    /**
     * Returns null if called before init has set the context.
     */
    public static ConfigurationContext getStaticConfigurationContext() {
        Tracer.debug("getStaticConfigurationContext:");
        return staticConfigurationContext;
    }
}
