/*
 * Answers GET and POST with an XML list of the distinct units of the current user, each with its
 * task count. handle reads the user and tenant from the user context and picks the lookup by
 * process-user server type. unitsToInputStream then turns the list into a Units element, placing a
 * typeless unit first as an aggregate entry.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;

/**
 * 
 * Rest Service for retrieving all executeUnits for a given user
 *
 */
public class UnitsRestlet extends AbstractTaskRestlet {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(UnitsRestlet.class);
	
	public UnitsRestlet(final TaskAccess access) {
		super(access);
	}

	@Override
	public void handle(Request request, Response response) {
		Tracer.debug("handle()");
		try{
			//determine method
            Method method =  request.getMethod();
            // Other methods produce no entity here.
            if (method.equals(Method.GET) || method.equals(Method.POST)) {
            	ProcessUserContext userContext = getUserContext(request); 
            	String user = userContext.getUserName();
				// The decoded user name is used both for the lookup and for the user attribute of
				// the response.
				user = URLDecoder.decode (user, "UTF-8");
            	String tenant = userContext.getTenantName();
            	
            	// get units
            	List<Unit> units = null;

				// For the BPC and KeyCloak process-user types, the lookup is driven by the
				// request. For every other type, it uses the user name and tenant.
				if(!ServerConfiguration.getProcessUserServerType().equals("ProcessUserBPC")
					&& !ServerConfiguration.getProcessUserServerType().equals("ProcessUserKeyCloak")) {
					units = getTaskAccess().getDistinctUnits(user, tenant);
				}
				else {
					units = getTaskAccess().getDistinctUnits(user, request);
				}
            	
            	// return
            	setEncodedResponse(response, unitsToInputStream(user, units), MediaType.TEXT_XML);
            }
		}catch (UnsupportedEncodingException ex) {
			Tracer.error(ex);
			showCustomErrorMessage(response, ex, response.getStatus().getCode());
		}
	}
	
	/**
	 * convert the list of valid units to xml for the response 
	 * @param user
	 * @param units
	 * @return the units xml as stream
	 */
	private InputStream unitsToInputStream(String user, List<Unit> units){
		// A unit with a null type is kept aside rather than listed as a typed entry; if present,
		// it is inserted first with only a tasks attribute. For example, unit A of type X with 3
		// tasks plus a typeless unit with 7 gives Unit tasks=7 followed by Unit type=X name=A
		// tasks=3.
		Element result = DocumentHelper.createElement("Units").addAttribute("user", user);

		Unit all = null;
		for (Unit unit : units) {
			if(unit.getType() == null){
				// If several units have no type, the last one wins.
				all = unit;
			}
			else{
				String type = unit.getType().toString();
				String name = unit.getName();
				String tasks = ""+unit.getCounter();
				result.addElement("Unit").addAttribute("type", type).addAttribute("name", name).addAttribute("tasks", tasks);
			}
		}
		
		if(all != null){
			// Inserting at index 0 of the element list places the aggregate before all typed
			// units.
			result.elements().add(0, DocumentHelper.createElement("Unit").addAttribute("tasks", ""+all.getCounter()));
		}
		return XmlUtil.documentToInputStream(result);
	}
}
