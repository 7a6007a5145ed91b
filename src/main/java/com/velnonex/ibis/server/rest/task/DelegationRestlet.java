/*
 * Handles delegation of one task, named by the "id" path attribute, to organisational units. GET
 * returns the units the caller may delegate to as XML, and POST reads an XML document of target
 * units from the body and delegates to them. PUT delegates to all allowed units and answers with
 * the resulting number as text. Each branch creates its own TaskDelegation, and OPTIONS is
 * answered with 404. User and tenant are taken from the request's user context before the method
 * is examined, so a failure there ends in the catch block for every method.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.rules.TaskDelegation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Restlet for delegation actions
 *
 * <table border="1">
 * 	<tr>
 * 		<td>/Task/x1y2z3/delegate</td>
 * 		<td>
 * 			<ul>
 * 				<li> GET: List of allowed target units to delegate the task to
 * 				<li> POST: delegate the task to the posted units
 * 				<li> PUT: delegate the task to all
 * 			</ul>
 * 		</td>
 * 	</tr>
 *
 * </table>
 */
public class DelegationRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DelegationRestlet.class);

  public DelegationRestlet() {
    // Passes no TaskAccess to the base class; all delegation work goes through TaskDelegation
    // instead.
    super(null);
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();
      ProcessUserContext context = getUserContext(request);
      String user = context.getUserName();
      String tenant = context.getTenantName();

      if (Method.OPTIONS.equals(method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      } else {
        // The id stays null when the route carries no id attribute and is handed to TaskDelegation
        // as it is.
        String id = (String) request.getAttributes().get("id");
        if (method.equals(Method.GET)) {
          Document allowedUnits = new TaskDelegation().getAllowedDelegateTargetUnits(request, user, id, tenant);
          setEncodedResponse(response, XmlUtil.documentToInputStream(allowedUnits), MediaType.TEXT_XML);
        } else if (method.equals(Method.POST)) {
          new TaskDelegation().delegateToUnits(id, XmlUtil.getDocument(request.getEntity().getStream()));
        } else if (method.equals(Method.PUT)) {
          Integer result = new TaskDelegation().delegateToAll(request, user, null, null, id, tenant);
          // The Integer is turned into text by string concatenation, so a result of 3 gives the
          // body "3".
          response.setEntity("" + result, MediaType.TEXT_ALL);
        }

      }
    } catch (Exception e) {
      Tracer.error(e);
      showCustomErrorMessage(response, e, response.getStatus().getCode());
    }
  }

}
