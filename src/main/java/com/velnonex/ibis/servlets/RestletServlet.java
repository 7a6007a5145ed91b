/*
 * Runs the REST component inside the servlet container. Requests are let through only while the
 * controller exists and maintenance mode is off, or when ServletUtils allows the endpoint during
 * maintenance. createComponent always returns the shared RESTComponent instance, and createServer
 * marks that instance as initialized once the server helper is built.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.RESTComponent;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Component;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.ext.servlet.ServerServlet;

public class RestletServlet extends ServerServlet {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(RestletServlet.class);

  @Override
  public void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    // When the controller is missing or maintenance mode is on, only endpoints accepted by the
    // maintenance check pass; all others get 503.
    if ((IBISController.isControllerCreated() && !IBISController.getInstance().isMaintenanceMode()) ||
        ServletUtils.checkAllowedRestEndPointsInMaintenanceMode(httpServletRequest)) {
      super.service(httpServletRequest, httpServletResponse);
    } else {
      if (IBISController.isControllerCreated()) {
        Tracer.debug("service: IBISListenerEngine.maintenanceMode = " + IBISController.getInstance().isMaintenanceMode());
      } else {
        Tracer.debug("service: IBISController not created");
      }
      ServletUtils.send503(httpServletResponse);
    }
  }

  @Override
  protected HttpServerHelper createServer(HttpServletRequest request) {
      HttpServerHelper server = super.createServer(request);
      // The flag is set only after the superclass has built the helper, so it is never true before
      // a server exists.
      RESTComponent.getInstance().setServerInitialized(true);
      return server;
  }

  @Override
  protected Component createComponent() {
      return RESTComponent.getInstance();
  }

}
