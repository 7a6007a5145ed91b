/*
 * Serves the server's SOAP interface through the Apache SOAP RPC router. Every request is refused
 * with 503 until IBISController exists; otherwise it goes through the router. Before each POST,
 * the router's XML document builder factory is reset to the internal implementation. Implementing
 * SingleThreadModel makes the container avoid running two requests at once on the same servlet
 * instance.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.soap.server.http.RPCRouterServlet;
import org.apache.soap.util.xml.XMLParserUtils;

/**
 * Servlet that exposes the SOAP interface to the velnonex Server
 *
 */
public class IBISSoapServlet extends RPCRouterServlet implements
		SingleThreadModel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISSoapServlet.class);

	 /**
	   * Called by the web server to indicate this servlet is in
	   * service.
	   */
	  protected void service(HttpServletRequest httpServletRequest,
			                 HttpServletResponse httpServletResponse)
	    throws ServletException, IOException {

		  // Blocks calls during startup or after a failed start, before the router touches any
		  // server component.
		  if(!IBISController.isControllerCreated()) {
			  ServletUtils.send503(httpServletResponse);
			  return;
		  }
		super.service(httpServletRequest, httpServletResponse);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Tracer.log("\n\n\tIBISSoapServlet.doGet ----------------- new server call \n");
		super.doGet( req, res );
		Tracer.log("\n\n\tIBISSoapServlet.doGet ----------------- server end \n");
    }

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Tracer.log("\n\n\tIBISSoapServlet.doPost ----------------- new server call \n");
		
		// re-set the document builder factory to the internal implementation before each call
		XMLParserUtils.refreshDocumentBuilderFactory("com.velnonex.ibis.servlets.IBISDocumentBuilderFactoryImpl", true, false);

		// The SOAP request is parsed only after the document builder factory has been refreshed,
		// so each call uses the internal factory.
		super.doPost( req, res );
		Tracer.log("\n\n\tIBISSoapServlet.doPost ----------------- server call end \n");
   }
}
