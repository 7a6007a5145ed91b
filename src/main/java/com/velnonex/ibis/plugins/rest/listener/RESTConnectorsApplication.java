package com.velnonex.ibis.plugins.rest.listener;

import com.velnonex.ibis.server.rest.ISWadlApplication;
import com.velnonex.ibis.server.rest.RESTComponentStatusService;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.DocumentationInfo;
import org.restlet.representation.Variant;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.util.RouteList;

/**
 *
 * Restlet application which is the root restlet for a set of several workflow modules; typically there is one
 * application for a group of workflow modules, which e.g. belong to one project - deployed to the same path; but it
 * is also possible to deploy all modules to the application simply called "rc" -  REST connectors.
 *
 *
 *
 */
public class RESTConnectorsApplication extends ISWadlApplication
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(RESTConnectorsApplication.class);

	/**
	 * Standard constructor; sets the status service and enables the user agent tunnel
	 */
	public RESTConnectorsApplication()
	{
		setStatusService(new RESTComponentStatusService());
		getTunnelService().setUserAgentTunnel(true);
	}
	
	@Override
	public void handle(Request request, Response response)
	{
		// The guard avoids building the detailed request dump when debug tracing is off.
		if (Tracer.isDebugEnabled())
			Tracer.debug(getRequestDebugInfo(request, true));
		super.handle(request, response);
	}
	
	/**
	 * Creates a Router as the "inbound root"
	 */
	@Override
	public Restlet createInboundRoot()
	{
		Router router = new Router();
		// With best match the route scoring highest against the URI wins, not the first one
		// attached, so the order in which modules are attached does not decide routing.
		router.setRoutingMode(1); // best match
		return router;
	}
	
	/**
	 * Returns the inner router
	 * @return the inner router
	 */
	public Router getRouter()
	{
		// The cast holds because createInboundRoot above always returns a Router.
		return (Router)getInboundRoot();
	}
	
	@Override
	public Variant getPreferredWadlVariant(Request request) {
		return super.getPreferredWadlVariant(request);
	}
	
	@Override
	public ApplicationInfo getApplicationInfo(Request request,
			Response response)
	{
		ApplicationInfo result = super.getApplicationInfo(request, response);
		// Replaces any documentation set by the superclass with a fixed title.
		DocumentationInfo docInfo = new DocumentationInfo("");
		docInfo.setTitle("REST connector resources");
		result.setDocumentation(docInfo);
		return result;
	}

	/**
	 * Attaches the restConnectorRestlet to this application
	 * @param moduleRestlet restConnectorRestlet to attach
	 */
	public void attachRESTConnectorRestlet(RESTConnectorRestletFacade moduleRestlet)
	{
		// The context must be set before addToRouter, since the CORS filter is built from the
		// facade's context.
		moduleRestlet.setContext(getContext());
		moduleRestlet.addToRouter(getRouter());
		
		if (Tracer.isDebugEnabled())
			Tracer.debug("attachRESTConnectorRestlet() all routes now:\n"+getCurrentRoutesDebugString());
	}

	/**
	 * Detaches a restConnectorRestlet from the inner Router;
	 * if a CORS filter was attached for it, the CORS filter is detached instead of the moduleRestlet itself
	 * @param moduleRestlet
	 */
	public void detachRESTConnectorRestlet(RESTConnectorRestletFacade moduleRestlet)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("detachRESTConnectorRestlet() current routes:\n"+getCurrentRoutesDebugString());
			
		// Detaches the object that addToRouter attached: the CORS filter if one was created,
		// otherwise the facade. Detaching the facade while its filter is routed would leave that
		// route in place.
		if(moduleRestlet.getCf()==null) {
			getRouter().detach(moduleRestlet);			
		} else {
			getRouter().detach(moduleRestlet.getCf());
			
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("detachRESTConnectorRestlet() moduleRestlet has been detached; remaining routes:\n"+getCurrentRoutesDebugString());
	}

	/**
	 * Formats the current routes of this application's Router getRouter() as a string;
	 * <p> - Template: '[pattern of the restlet's RoutingTemplate]', Restlet: [name of the restlet attached to the RoutingTemplate] </p>
	 * for each route;
	 * @return
	 */
	private String getCurrentRoutesDebugString()
	{
		final StringBuilder strBuilder = new StringBuilder();

		RouteList rl = getRouter().getRoutes();
		for (Route route : rl)
		{
			if(route instanceof TemplateRoute)
			{
				TemplateRoute templateRoute = (TemplateRoute)route;

				// A route without a template is listed with an empty pattern.
				final String uriTemplate = templateRoute.getTemplate()!=null?templateRoute.getTemplate().getPattern():"";

				String restletName = null;
				if(route.getNext()!=null)
				{
					restletName = route.getNext().getName();
				}
				else
				{
					restletName = "null";
				}
				strBuilder.append(" - Template: '").append(uriTemplate).append("', Restlet: ").append(restletName).append("\n");
			}
		}

		return strBuilder.toString();
	}

	/**
	 * Returns detailed debug output for a request as a string; Format:
	 * <p>Request received</p>
	 * <p>ResourceRef: [ResourceReference of Request]</p>
	 * <p>ResourceRef.getRemainingPart(): [remaining part of request]</p>
	 * <p>ResourceBaseRef: [ResourceBaseRef, i.e. base URL]</p>
	 * @param request just for the debug message
	 * @param detailed if true, attributes, method, address, port and further info about the request will be logged
	 * @return debug information formatted as described above
	 */
	public static String getRequestDebugInfo(Request request, boolean detailed)
	{
		StringBuilder strBuilder = new StringBuilder("Request received\n");
		strBuilder.append("ResourceRef: ").append(request.getResourceRef().toString()).append("\n");
		// The remaining part is taken neither decoded nor with its query.
		strBuilder.append("ResourceRef.getRemainingPart(): ").append(request.getResourceRef().getRemainingPart(false, false)).append("\n");
		strBuilder.append("ResourceBaseRef: ").append(request.getResourceRef().getBaseRef().toString()).append("\n");
		if(detailed)
		{
			strBuilder.append("Attributes:\n");
			// Each attribute value is dereferenced directly, so a null value would throw while
			// building the output.
			for (String attributeName : request.getAttributes().keySet())
			{
				strBuilder.append(" ").append(attributeName).append(" = ").append(request.getAttributes().get(attributeName).toString());
				strBuilder.append(" (class:").append(request.getAttributes().get(attributeName).getClass().getCanonicalName()).append(")\n");
			}
			strBuilder.append("Method:").append(request.getMethod()).append("\n");
			strBuilder.append("Address: ").append(request.getClientInfo().getAddress()).append("\n");
			strBuilder.append("Port: ").append(request.getClientInfo().getPort()).append("\n");
			strBuilder.append("UpstreamAddress: ").append(request.getClientInfo().getUpstreamAddress()).append("\n");
			strBuilder.append("ForwardedAddresses: ").append(request.getClientInfo().getForwardedAddresses()).append("\n");
		}
		return strBuilder.toString();
	}

	@Override
	public String toString() {
		return "REST connector resources";
	}
}
