/*
 * Builds an HTML page listing web services. The Metro part comes from the adapters of the JAX-WS
 * servlet delegate in the controller's servlet context, sorted by service name and enriched with
 * workflow details from WebServiceRegistry. The Axis2 part is an iframe that loads its own service
 * list. service applies the same gating as the JAX-WS servlet (503 without a controller, in
 * maintenance mode, or without a listener engine) before doGet runs. Every address starts from the
 * request scheme plus either the first x-forwarded-host entry or the request host and port.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.websvc.WSConnectorCallbackListener;
import com.velnonex.ibis.server.websvc.WSConnectorListener;
import com.velnonex.ibis.server.websvc.WebServiceEndpoint;
import com.velnonex.ibis.server.websvc.WebServiceListener;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * 
 * This servlet lists all available web services for iBIS
 *
 */
public class ListWebServicesServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(ListWebServicesServlet.class);
	/**
	 * A single stateless instance, shared by all requests for sorting.
	 */
	private static final Comparator<QName> QNAME_CASE_INSENSITIVE_ORDER = new QNameComparator();
	
	/**
	 * Constructor
	 */
	public ListWebServicesServlet(){
	}


	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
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
		// Runs only after both checks pass, just before the request is dispatched to doGet.
		ServerComponentRegistry.getInstance().getListenerEngine().waitForWSDeploymentAtStartup();
    	
		super.service(httpServletRequest, httpServletResponse);
	}

	/**
	 * doGet
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The header may list several hosts separated by commas, and only the text before the
		// first comma is kept, e.g. "hostA, hostB" gives "hostA".
		String loadBalancer = req.getHeader("x-forwarded-host");
		if (loadBalancer != null && loadBalancer.indexOf(",") != -1) {
			loadBalancer = loadBalancer.substring(0, loadBalancer.indexOf(","));
		}
		
		// Stays empty if the request URL can't be parsed, so the links then start directly with
		// "/ibis".
		String rootAddress = "";
		try {
			URL requestURL = new URL(req.getRequestURL().toString());
			rootAddress = requestURL.getProtocol() + "://" + (loadBalancer != null ? loadBalancer : (requestURL.getHost() + (requestURL.getPort() != -1 ? ":" + requestURL.getPort() : "")));
		}catch(MalformedURLException mue) {}
		
		resp.setHeader("Content-Type", "text/html; charset=UTF-8");
		// The writer encodes in UTF-8 to match the charset declared in the header and the meta
		// tag.
		Writer writer = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");

		writer.write("<html><head><title>Web Services</title>\n");
		writer.write("<meta content=\"text/html; charset=UTF-8\" http-equiv=\"content-type\">\n");
		
		writer.write("<style type=\"text/css\">\n");
		writer.write("BODY { background-color : \"#FFFFFF\"; font-family:Arial; font-size:11pt; }\n");
		writer.write("h1 { font-family: Arial; font-size: 16pt; font-weight: bold }\n");
		writer.write("h2 { font-family: Arial; font-size: 13pt; font-weight: bold; color: #5D0D7D }");
		writer.write("</style>");
		
		// On load, the script grows the iframe to its content height plus 100 px and retargets its
		// links to the top window, so a clicked Axis2 link replaces the whole page.
		writer.write("<script type=\"text/javascript\">\n"
				+"function formatAxisServicesList() {\n"
			    +"    document.getElementById(\"axisServices\").style.height = (document.getElementById(\"axisServices\").contentWindow.document.body.scrollHeight + 100) + \"px\";\n"
				+"    for (var i = 0; i < document.getElementById(\"axisServices\").contentWindow.document.links.length; i++) {"
				+"        document.getElementById(\"axisServices\").contentWindow.document.links[i].target = \"_top\";"
				+"    }"
				+"}\n"
				+"</script>");
		
		writer.write("</head>");
		writer.write("<body onload=\"formatAxisServicesList();\">");
		writer.write("<h1>Web Services (Metro)</h1>\n");
		
		// Takes the context held by the controller rather than this servlet's own; if it is null,
		// the Metro section stays empty.
		ServletContext context = IBISController.getInstance().getServletContext();
		if (context != null) {
			WSServletDelegate enterpriseWSServletDelegate = (WSServletDelegate) context.getAttribute("com.sun.xml.ws.server.http.servletDelegate");
			if (enterpriseWSServletDelegate != null && enterpriseWSServletDelegate.adapters != null) {
				Map<QName, ServletAdapter> adaptersMap = new HashMap<QName, ServletAdapter>();
				List<QName> serviceQNames = new ArrayList<QName>();
				for (ServletAdapter servletAdapter : enterpriseWSServletDelegate.adapters) {
					// Adapters without a service name, or with an empty local part, are skipped;
					// the map lets the sorted names be turned back into adapters.
					if (servletAdapter.getEndpoint().getServiceName() != null && servletAdapter.getEndpoint().getServiceName().getLocalPart().length() > 0) {
						adaptersMap.put(servletAdapter.getEndpoint().getServiceName(), servletAdapter);
						serviceQNames.add(servletAdapter.getEndpoint().getServiceName());
					}
				}
				Collections.sort(serviceQNames, QNAME_CASE_INSENSITIVE_ORDER);
				
				ServletAdapter servletAdapter;
				WebServiceEndpoint webServiceEndpoint;
				String operationName;
				WebServiceListener listener;
				String endpointAddress;
				for (QName serviceQName : serviceQNames) {			
					servletAdapter = adaptersMap.get(serviceQName);
					// The registry is looked up by the full service QName plus the port's local
					// name.
					webServiceEndpoint = WebServiceRegistry.getInstance().
							getWebServiceEndpoint(servletAdapter.getEndpoint().getServiceName(), servletAdapter.getEndpoint().getPortName().getLocalPart());
					// An endpoint is listed when the registry doesn't know it, when it is a
					// security token service, when it has no endpoint properties, or when its
					// properties set useMetro (default false); otherwise it is left out of this
					// section.
					if (webServiceEndpoint == null || webServiceEndpoint.isSecurityTokenService()
						|| (webServiceEndpoint.getEndpointProperties() == null || webServiceEndpoint.getEndpointProperties().isEndpointPropertiesNull()
						||	webServiceEndpoint.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("useMetro", false))) {

						// The address is escaped once and then reused for both the WSDL link and
						// the visible text.
						endpointAddress = StringUtil.escapeHtml(servletAdapter.getAddress(rootAddress + "/ibis").toString());
						writer.write("<h2><font color=\"blue\">");
						writer.write("<a href=\"" + endpointAddress + "?wsdl\">");
						writer.write(servletAdapter.getEndpoint().getServiceName().getLocalPart());
						if (isCallbackListener(webServiceEndpoint)) {
							writer.write(" (Callback listener)"); 
						}
						writer.write("</a>");
						writer.write("</font></h2>\n");
						writer.write("Address: " + endpointAddress + "<br>\n");
						
						// Endpoints unknown to the registry show only their name and address.
						if (webServiceEndpoint != null) {
							if (webServiceEndpoint.isSecurityTokenService()) {
								writer.write("MexEndpoint address: " + endpointAddress + "/mex<br>\n");
							}
							if (webServiceEndpoint.isOperationHandler()) {
								writer.write("<ul>");
								// Only operations whose listener is a WSConnectorListener are
								// shown, in the key order of the operation map.
								for (Iterator<String> operationIt = webServiceEndpoint.getOperationListenersMap().keySet().iterator(); operationIt.hasNext(); ) {
									operationName = operationIt.next();
									listener = webServiceEndpoint.getOperationListener(operationName);
									if (listener instanceof WSConnectorListener) {
										WSConnectorListener wsConnectorListener = (WSConnectorListener)listener;
										writer.write("<li>Operation: " + operationName + "<br>\n");
										writer.write("Workflow: " + wsConnectorListener.getWorkflowName() + "<br>");
										writer.write("Module: " + wsConnectorListener.getModuleName());
										if (wsConnectorListener.getDescription() != null && wsConnectorListener.getDescription().length() > 0) {
											writer.write("<br>Description: " + getHTMLString(wsConnectorListener.getDescription())); 
										}
										writer.write("</li>");
									}
								}
								writer.write("</ul>");
							}else {
								if (webServiceEndpoint.getPortListener() != null && webServiceEndpoint.getPortListener() instanceof WSConnectorListener) {
									WSConnectorListener wsConnectorListener = (WSConnectorListener)webServiceEndpoint.getPortListener();
									writer.write("Workflow: " + wsConnectorListener.getWorkflowName() + "<br>");
									writer.write("Module: " + wsConnectorListener.getModuleName() + "<br>");
									if (wsConnectorListener.getDescription() != null && wsConnectorListener.getDescription().length() > 0) {
										writer.write("Description: " + getHTMLString(wsConnectorListener.getDescription()) + "<br>");
									}
								}
							}
						}							
					}
				}
			}
		}
		
		// The Axis2 list is fetched by the browser from rootAddress plus
		// "/ibis/services/listServices", so it uses the same host as the Metro links.
		writer.write("<br>&nbsp;<h1>Apache Axis2 - Services:</h1>");
		String axisListServicesURL = rootAddress + "/ibis/services/listServices"; 
		writer.write("<iframe src=\"" + StringUtil.escapeHtml(axisListServicesURL) + "\" name=\"axisServices\" width=\"100%\" height=\"100%\" id=\"axisServices\" style=\"border-style: none; margin-top: 5;\"></iframe>");
		writer.write("</body>");
		writer.write("</html>");

		// The writer wraps the response stream, so buffered characters must be flushed before it
		// is closed.
		writer.flush();
		writer.close();
	}


	/**
	 * Checks only the first operation listener of an operation handler, or else the port listener;
	 * a null endpoint or missing listener gives false.
	 */
	private boolean isCallbackListener (WebServiceEndpoint webServiceEndpoint) {
		if (webServiceEndpoint == null) {
			return false;
		}
		
		WebServiceListener listener = null;
		if(webServiceEndpoint.isOperationHandler()){
			if (!webServiceEndpoint.getOperationListeners().isEmpty()) {
				listener = webServiceEndpoint.getOperationListeners().get(0);
			}
		}else {
			listener = webServiceEndpoint.getPortListener();
		}
		
		return (listener instanceof WSConnectorCallbackListener);
	}

	/**
	 * Escapes the description for HTML first and then passes it through StringUtil.encodeCR.
	 */
	private static String getHTMLString(String input) {
		return StringUtil.encodeCR(StringUtil.escapeHtml(input));
	}
	
	
    /**
     * Orders case-insensitively by local part; only exactly equal local parts fall back to the
     * full "{namespace}local" string. So "{urn:b}Order" sorts before "{urn:c}Order", while "Order"
     * and "order" compare as 0 whatever their namespaces.
     */
    public static class QNameComparator implements Comparator<QName> {		
		public int compare(QName qName1, QName qName2) {
			if (qName1.getLocalPart().equals(qName2.getLocalPart())) {
				return String.CASE_INSENSITIVE_ORDER.compare(qName1.toString(), qName2.toString());
			}
			return String.CASE_INSENSITIVE_ORDER.compare(qName1.getLocalPart(), qName2.getLocalPart());
		}
    }
    
}
