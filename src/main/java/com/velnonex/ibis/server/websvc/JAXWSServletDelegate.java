/*
 * Servlet delegate that fills the current thread's local data before handing over to the default
 * JAX-WS GET handling, for GET requests that are metadata queries or carry an x-forwarded-host
 * header. It resolves the servlet adapter for the request and looks up the matching registered web
 * service endpoint by service name and port local name. It then records the forwarded host as the
 * load balancer address, and for metadata queries it also sets the endpoint's user and tag
 * context. Every request still reaches super.doGet, whether or not this setup succeeded.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.server.IBISController;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 *
 * {@link JAXWSServletDelegate} sets up the thread context for metadata
 * queries and load balancer GET requests before default handling
 *
 *
 */
public class JAXWSServletDelegate extends WSServletDelegate{

	public JAXWSServletDelegate(List<ServletAdapter> adapters,
			ServletContext context) {
		super(adapters, context);
	}
	
	@Override
	public void doGet(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, ServletContext context) throws ServletException {
		
		if (isMetadataQuery(httpServletRequest.getQueryString()) || isGETRequestFromLoadbalancer(httpServletRequest)){
			try {
				ServletAdapter target = getTarget(httpServletRequest);
				if (target != null){
					WebServiceEndpoint webServiceEndpoint = WebServiceRegistry.getInstance().getWebServiceEndpoint(target.getEndpoint().getServiceName(), target.getEndpoint().getPortName().getLocalPart());
					if (webServiceEndpoint != null){
						IBISController.getInstance().getCurrentThreadThreadLocalData().setLoadBalancerAddress(httpServletRequest.getHeader("x-forwarded-host"));
						if (isMetadataQuery(httpServletRequest.getQueryString())){
							IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(webServiceEndpoint.getUserContext());
							IBISController.getInstance().getCurrentThreadThreadLocalData().setTag(webServiceEndpoint.getTagContext());		
						}
					}
				}
			} catch (Exception e){
				// the thread context is optional; continue with default handling
			}
		} 
		
		super.doGet(httpServletRequest, httpServletResponse, context);
	}
	
	/**
	 * Case matters: a query of exactly WSDL, or one starting with lowercase wsdl or xsd=, matches,
	 * so wsdl and xsd=1 match while Wsdl does not.
	 */
	private boolean isMetadataQuery(String query){
		return query != null && (query.equals("WSDL") || query.startsWith("wsdl") || query.startsWith("xsd="));
	}
	
	private boolean isGETRequestFromLoadbalancer(HttpServletRequest request){
		return request.getRequestURI() != null && request.getMethod().equalsIgnoreCase("GET") && request.getHeader("x-forwarded-host") != null;
	}
}
