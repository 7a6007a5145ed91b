/*
 * Serves the filtered task list for POST on the bare /Task resource and describes that resource
 * for WADL. Requests that carry an id attribute, and every method other than POST and OPTIONS,
 * fall through with nothing set on the response. OPTIONS gets 404. Infinispan timeouts become 408
 * carrying the exception message, and any other failure becomes 500 before handleException runs.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;

import org.infinispan.util.concurrent.TimeoutException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

/**
 * Responds the filtered task list for POST requests on /Task.
 */
public class TaskBaseFilterRestlet extends AbstractTaskRestlet implements WadlDescribable {

  private static final IBISTracer Tracer = IBISTracer.getTracer(TaskBaseFilterRestlet.class);

  public TaskBaseFilterRestlet(TaskAccess taskAccess) {
    super(taskAccess);
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();

      if (Method.OPTIONS.equals(method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      } else {
        // Any non-null id leaves the response unchanged.
        String id = (String) request.getAttributes().get("id");
        //only working at /Task
        if (id == null) {
          emptyIdRequestHandle(request, response, method);
        }
      }
    } catch (TimeoutException e) {
      // This catch is tried before the generic one, so a timeout maps to 408 rather than 500.
      response.setStatus(Status.CLIENT_ERROR_REQUEST_TIMEOUT, e.getMessage());
    } catch (Exception ex) {
      Tracer.debug(ex);
      // The 500 is placed on the response first, so handleException sees it there.
      response.setStatus(Status.SERVER_ERROR_INTERNAL);
      handleException(ex, response);
    }
  }

  private void emptyIdRequestHandle(Request request, Response response, Method method) throws IOException, VelnonexException {
    if(method.equals(Method.POST)){
      post(request, response);
    }
  }

  private void post(Request request, Response response) throws IOException, VelnonexException {
    Tracer.debug("post()");
    Tasklist tasklist = getTasklist(getTaskAccess(), request);
    // The task list is serialised to XML and written through the base class's encoding helper.
    setEncodedResponse(response, tasklist.toInputStream(), MediaType.TEXT_XML);
  }

  @Override
  public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
    return getResourceInfo();
  }

  /**
   * Only the identifier "Task" is filled in; no methods or parameters are described for WADL.
   */
  public ResourceInfo getResourceInfo() {
    ResourceInfo resourceInfo=new ResourceInfo();
    resourceInfo.setIdentifier("Task");
    return resourceInfo;
  }
}
