/*
 * Answers GET requests telling the calling user whether their task list has changed. It does this
 * by asking the shared TaskRestletApplication to pop the change flag for that user and an optional
 * requester. A true result gives 200 with a plain-text body and false gives 204, while other
 * methods leave the response untouched. Because the flag is popped, a second poll right after a
 * positive one reports no change until the application records a new one.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Rest interface to know if a registered user has changes in his/her task list.
 * <ul>
 * <li>Task/changed
 * <li>Task/changed?requester=... - only checks if the given requester has changed tasks
 * </ul>
 * 
 */
public class ChangedTasksRestlet extends AbstractTaskRestlet {

  private static final IBISTracer TRACER = IBISTracer.getTracer(ChangedTasksRestlet.class);

  /**
   * Shared application holding the per-user change flags; set once by the constructor and
   * consulted on every GET.
   */
  private TaskRestletApplication application;

  public ChangedTasksRestlet(TaskRestletApplication application, TaskAccess taskAccess) {
    super(taskAccess);
    this.application = application;
  }

  @Override
  public void handle(Request request, Response response) {
    TRACER.debug("handle()");
    try {

      if (request.getMethod().equals(Method.GET)) {

        String user = this.getUserContext(request).getUserName();
        // Null when the query has no requester parameter; it is passed on to the application
        // unchanged.
        String requester = request.getResourceRef().getQueryAsForm().getFirstValue("requester");
        if (application.popUserChangedTasks(user, requester)) {
          this.prepareResponseOk(response);
        } else {
          this.prepareResponseNoContent(response);
        }
      }
    } catch (Throwable t) {
      TRACER.error(t);
      // Reports the failure with whatever status code the response carried when the error was
      // thrown.
      showCustomErrorMessage(response, t, response.getStatus().getCode());
    }

  }

  private void prepareResponseNoContent(Response response) {
    response.setStatus(Status.SUCCESS_NO_CONTENT);
    response.setEntity("SUCCESS_NO_CONTENT", MediaType.TEXT_PLAIN);

  }

  private void prepareResponseOk(Response response) {
    response.setStatus(Status.SUCCESS_OK);
    response.setEntity("SUCCESS_OK", MediaType.TEXT_PLAIN);

  }

}
