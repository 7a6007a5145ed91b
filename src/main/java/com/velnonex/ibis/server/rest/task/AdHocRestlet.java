/*
 * Serves ad hoc processes over REST. GET returns, as XML, the ad hoc process modules available to
 * the calling user and tenant; POST starts one for a user and id taken from request attributes.
 * After a start it asks the task storage for the user's next task created since the start, and
 * answers 201 with that task's id or 204 when none comes back. Errors in either path are traced
 * and turned into a custom error message with the response's current status code.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class AdHocRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(AdHocRestlet.class);
  private static final String UTF_8 = "UTF-8";

  public AdHocRestlet(TaskAccess access) {
    super(access);
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();
      ProcessUserContext userContext = this.getUserContext(request);
      String tenant = userContext.getTenantName();

      // Methods other than GET and POST leave the response untouched.
      if (Method.GET.equals(method)) {
        getAllAdhocModules(request, response, userContext, tenant);
      } else if (Method.POST.equals(method)) {
        startAdhocProcess(request, response, tenant);
      }
    } catch (Exception t) {
      Tracer.error(t);
      
      this.showCustomErrorMessage(response, t, response.getStatus().getCode());
    }
  }

  private void startAdhocProcess(Request request, Response response, String tenant)
      throws UnsupportedEncodingException, VelnonexException {
    String user = (String) request.getAttributes().get("user");
    String id = (String) request.getAttributes().get("id");

    // Both attributes arrive URL-encoded and are decoded as UTF-8 before use; if either is missing
    // the request fails with a server error.
    if (id != null && user != null) {
      id = URLDecoder.decode(id, UTF_8);
      user = URLDecoder.decode(user, UTF_8);
      Form form = request.getResourceRef().getQueryAsForm();
      Element params = null;

      // copy the query params into an XML element that is handed to the task generator
      if (!form.isEmpty()) {
        params = DocumentHelper.createElement("Parameters");
        for (Map.Entry<String, String> entry : form.getValuesMap().entrySet()) {
          params.addElement(entry.getKey()).addText(entry.getValue());
        }
      }

      // The timestamp is taken before the process starts, so a task created while the start call
      // runs still counts as newer.
      long greaterThan = System.currentTimeMillis();
      String processId = ServerComponentRegistry.getInstance().getTaskGenerator().startAdHocProcess(id, user, params, tenant);
      
      Task nextTaskOnWait = this.getTaskAccess().pollNextForUser(user, greaterThan, 10L, "taskCreation");
      
      processTaskForResponse(request, response, processId, nextTaskOnWait);
    } else {
      response
          .setStatus(Status.SERVER_ERROR_INTERNAL, new RuntimeException("User and Id are needed to start an ad hoc process!"));
    }
  }

	private void processTaskForResponse(Request request, Response response,
			String processId, Task nextTaskOnWait) {

		if (nextTaskOnWait != null) {
			response.setStatus(Status.SUCCESS_CREATED);
			// An Info task also gets the com.velnonex.infoTask header set to true; the body is the
			// task id in plain text.
			if (Task.Action.Info.equals(nextTaskOnWait.getAction())) {
				setInfoTaskHeader(response);
			}
			response.setEntity(nextTaskOnWait.getId(), MediaType.TEXT_PLAIN);
		} else {
		    boolean isProcessEngineUser = checkForProcessEngineUser(request);
			// The process id header is sent only when no task came back, a process id is set, the
			// portal is Business Process Center and the caller is not a process engine user.
			if(StringUtil.isSet(processId) && ServerConfiguration.getPortalServerType().equalsIgnoreCase("Business Process Center") && !isProcessEngineUser) {
				response.getHeaders().add("com.velnonex.processID",processId);
			}
			response.setStatus(Status.SUCCESS_NO_CONTENT);
		}
	}

  private void getAllAdhocModules(Request request, Response response, ProcessUserContext userContext, String tenant)
      throws UnsupportedEncodingException {
    String user = userContext.getUserName();
    // The user name from the context is URL-decoded like the POST attributes, and the language
    // defaults to de.
    user = URLDecoder.decode(user, UTF_8);
    Form form = request.getResourceRef().getQueryAsForm();
    String lang = form.getFirstValue("lang", "de");

    Document adHocModules = ServerComponentRegistry.getInstance().getTaskGenerator().getAdHocProcessModules(user, lang, tenant);
    setEncodedResponse(response, XmlUtil.documentToInputStream(adHocModules), MediaType.TEXT_XML);
  }

	private void setInfoTaskHeader(Response response) {
		response.getHeaders().add("com.velnonex.infoTask", "true");
	}

}
