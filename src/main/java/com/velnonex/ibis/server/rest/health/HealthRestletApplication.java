/*
 * Restlet application for the health endpoint. The constructor installs the shared REST status
 * service and turns on user-agent tunnelling on the tunnel service. createInboundRoot routes every
 * request to one HealthRestlet that owns a HealthData, and getApplicationInfo adds a HealthCheck
 * title to the WADL description the parent class builds.
 */
package com.velnonex.ibis.server.rest.health;

import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.routing.Router;

public class HealthRestletApplication extends ISWadlApplication
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(HealthRestletApplication.class);

   public static final String PATH_HEALTHCHECK = "/healthcheck";

   public static final String PATH_HEALTH = "/health";

   /**
    * Constructor.
    */
   public HealthRestletApplication()
   {
      super();
      setStatusService(new RESTComponentStatusService());
      getTunnelService().setUserAgentTunnel(true);
   }

   @Override
   public Restlet createInboundRoot()
   {
      // The router runs in a child of the REST component's context rather than in the
      // application's own context.
      final Router router = new Router(RESTComponent.getInstance().getContext().createChildContext());
      // One restlet instance serves every request, so HealthRestlet and its HealthData must not
      // hold per-request state.
      final Restlet handler = new HealthRestlet(new HealthData());

      /**
       * This covers both resource paths i.e. /healthcheck and /health
       */
      router.attach("", handler);

      return router;
   }

   @Override
   public ApplicationInfo getApplicationInfo(Request request, Response response)
   {
      if (Tracer.isDebugEnabled()) {
         Tracer.debug("getApplicationInfo:");
      }

      // The parent's application info is kept, and only its documentation is replaced.
      final ApplicationInfo result = super.getApplicationInfo(request, response);

      final DocumentationInfo docInfo = new DocumentationInfo("");
      docInfo.setTitle("HealthCheck");

      result.setDocumentation(docInfo);

      return result;
   }

}
