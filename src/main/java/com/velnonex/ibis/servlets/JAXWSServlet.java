/*
 * Hands JAX-WS (Metro) HTTP requests to a shared WSServletDelegate that it reads from a servlet
 * context attribute. init saves the JavaBeans Activation default CommandMap and loads the
 * delegate. service answers 503 until the controller exists, is out of maintenance mode and has a
 * listener engine, then waits for startup web service deployment before dispatching. Each
 * do-method puts the saved CommandMap back before handing off, and temporary attachment files are
 * deleted after every dispatched request, even one that throws.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.io.IOException;

import javax.activation.CommandMap;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the servlet for JAX-WS implementation (incl. Metro)
 * 
 *
 */
public class JAXWSServlet extends HttpServlet {

	/**
	 * Constructor
	 */
	public JAXWSServlet(){
	}
	
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(JAXWSServlet.class);
	/**
	 * Static, so one delegate serves every instance; while it is null the do-methods return
	 * without writing a response.
	 */
	private static WSServletDelegate delegate = null;
	/**
	 * Holds the map current at init; until init runs it is null.
	 */
	private static CommandMap defaultCommandMap;
	
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        Tracer.debug("JAXWSServlet.init");
        JAXWSServlet.defaultCommandMap = CommandMap.getDefaultCommandMap();
        
        reloadWSServletDelegate(servletConfig.getServletContext());
    }
    
    /**
     * Reload the servlet delegate
     * 
     * @param servletContext - ServletContext
     */
	public static void reloadWSServletDelegate(ServletContext servletContext) {
		// Overwrites the shared delegate for all instances, with null if the attribute is absent,
		// so it can be called again after init to pick up a new delegate.
		delegate = (WSServletDelegate) servletContext.getAttribute("com.sun.xml.ws.server.http.servletDelegate");
	}

	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    	// When no controller exists, getInstance is never called, because the short-circuit skips
    	// it.
    	if (!IBISController.isControllerCreated() || IBISController.getInstance().isMaintenanceMode()){
    		if (IBISController.isControllerCreated()){
    			Tracer.debug("service: IBISListenerEngine.maintenanceMode = " + IBISController.getInstance().isMaintenanceMode());
    		}else{
    			Tracer.debug("service: IBISController not created");
    		}
    		ServletUtils.send503(httpServletResponse);
    		return;
    	}

		if (ServerComponentRegistry.getInstance().getListenerEngine() == null) {
			Tracer.debug("service: ListenerEngine not created");
    		ServletUtils.send503(httpServletResponse);
			return;
		}
		ServerComponentRegistry.getInstance().getListenerEngine().waitForWSDeploymentAtStartup();
    	
		// The finally block makes attachment cleanup run even when the delegate throws.
		try {
			super.service(httpServletRequest, httpServletResponse);
		}finally {
			//delete temporary MIME-files
			WebServiceConnectorUtil.deleteAttachmentFiles(httpServletRequest);
		}
	}


	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ensureDefaultCommandMapInUse();
		if (delegate != null) {
			delegate.doPost(request, response, getServletContext());
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ensureDefaultCommandMapInUse();
		if (delegate != null) {
			delegate.doGet(request, response, getServletContext());
		}
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ensureDefaultCommandMapInUse();
		if (delegate != null) {
			delegate.doPut(request, response, getServletContext());
		}
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ensureDefaultCommandMapInUse();
		if (delegate != null) {
			delegate.doDelete(request, response, getServletContext());
		}
	}
	
	/**
	 * Restores whatever map init saved, so a request always sees the same default no matter what
	 * other code installed in between.
	 */
	public static void ensureDefaultCommandMapInUse() {
		CommandMap.setDefaultCommandMap(defaultCommandMap);
	}
	
}
