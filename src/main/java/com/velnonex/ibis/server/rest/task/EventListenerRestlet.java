/*
 * Registers a callback URL for the calling user so that change events can be delivered there. A
 * GET with a url query parameter hands the user and URL to the shared TaskRestletApplication and
 * answers 204. A missing url or user name gives 400, and other methods are ignored.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Restlet handling the eventing. The user wants to have information about changes.
 * This restlet works with the called <code>TaskRestletApplication</code>
 *
 * requests look like .../Task/eventlistener?url=...
 */
public class EventListenerRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(EventListenerRestlet.class);

  private TaskRestletApplication application;

  public EventListenerRestlet(TaskRestletApplication application) {
    super(null);
    this.application = application;
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {

      if (request.getMethod().equals(Method.GET)) {
        Form form = request.getResourceRef().getQueryAsForm();
        String user = this.getUserContext(request).getUserName();
        String url = form.getFirstValue("url");
        // Both values are required; a null user name is rejected with the same message as a
        // missing url.
        if (user == null || url == null) {
          response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
              new RuntimeException("Parameter 'url' is needed!"));
        } else {
          // The application keeps the registration; this restlet holds no state of its own beyond
          // the application reference.
          application.addEventing(user, url);
          response.setStatus(Status.SUCCESS_NO_CONTENT);
        }
      }
    } catch (Throwable t) {
      Tracer.error(t);
      showCustomErrorMessage(response, t, response.getStatus().getCode());
    }
  }

}
