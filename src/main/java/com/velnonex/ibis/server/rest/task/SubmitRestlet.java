/*
 * Accepts output data for the task named by the "id" path attribute and passes it to
 * TaskAccess.submitTask. Before submitting, the task must exist, a user must be set and the task
 * must be free for that user. If the user does not hold the lock yet, the task is locked to them
 * and stored, unless the query says isPortal=true, which requires an existing lock. The body is
 * sent as it is, or first converted from an HTML form post for standalone portal requests. A next
 * task returned by the submit yields 201 with its id, otherwise 204.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.rest.XmlFormToHtmlTranformUtil;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Submits data for a task.
 * <p>
 * The task has to be free for the submitting user.
 *
 * Format [Id = base64Task Id]:
 * <ul>
 * <li>Task/[Id]/submit
 * </ul>
 * <ul>
 * <li>POST: submits the task output data. If a next task is returned, its id is responded with status 201.
 * </ul>
 *
 */
public class SubmitRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(SubmitRestlet.class);

  public SubmitRestlet(TaskAccess taskAccess) {
    super(taskAccess);
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    // Read before the try so the standalone check below can use it; isPortal and wait are read
    // separately from the resource reference.
    Form form = request.getResourceRef().getQueryAsForm();
    Task task = null;
    try {
      Method method = request.getMethod();
      if (Method.POST.equals(method)) {
        String id = (String) request.getAttributes().get("id");
        if (id == null) {
          response.setStatus(Status.SERVER_ERROR_INTERNAL,
              new RuntimeException("The 'id' is needed to submit the task data!"));
          return;
        }

        String user = this.getUserContext(request).getUserName();

        task = getTask(request, id, false);
        if (task == null) {
          response.setStatus(Status.SERVER_ERROR_INTERNAL,
              new RuntimeException("The task with the id '" + id + " could not be found!"));
          return;
        }
        if(StringUtil.isNotSet(user)) {
            response.setStatus(Status.CLIENT_ERROR_EXPECTATION_FAILED, "User is not set");
            return;
        }

        // Switched on for the rest of this request; the finally block switches it off on every
        // exit once a task was loaded, early returns included.
        task.setUseTaskUsersCache(true);

        if (!this.isTaskFree(user, task)) {
          response.setStatus(Status.CLIENT_ERROR_LOCKED,
              new RuntimeException("The task is locked by an other user!"));
          return;
        }

        // Portal requests must already hold the lock; otherwise the task is locked for the submitting user.
        if (!user.equals(task.getLocked())) {
          // A missing parameter or any value other than "true" (ignoring case) counts as
          // non-portal, so the lock is taken here for the submitting user.
          if (Boolean.parseBoolean(request.getResourceRef().getQueryAsForm().getFirstValue("isPortal"))) {
            response.setStatus(Status.CLIENT_ERROR_LOCKED, new RuntimeException("Task not available for the user"));
            return;
          }
          task.setLocked(user);
          // The new lock is stored before submitting, so the stored task already names this user
          // when submitTask runs.
          getTaskAccess().setTask(task);
        }

        String wait = request.getResourceRef().getQueryAsForm().getFirstValue("wait");
        Long waitAsLong = null;
        // An unparseable value such as "10s" leaves waitAsLong null, which is the same as sending
        // no wait parameter.
        if(wait!=null) {
          try {
            waitAsLong = Long.parseLong(wait);
          } catch (NumberFormatException e) {
            //invalid value, submit without waiting
          }
        }
        final Task nextTaskOnWait;

        // Only portal=standalone without format=xml goes through the HTML form conversion. With
        // format=xml, or any other portal value, the raw entity stream is submitted.
        if (form != null && form.getFirstValue("portal") != null
            && form.getFirstValue("portal").equals("standalone")
            && (form.getFirstValue("format") == null || !form.getFirstValue("format").equals("xml"))) {
          String inputString = new String(XmlFormToHtmlTranformUtil.processResponse(request));
          nextTaskOnWait = getTaskAccess().submitTask(task, new ByteArrayInputStream(inputString.getBytes()), waitAsLong);
        } else {
          nextTaskOnWait = getTaskAccess().submitTask(task, request.getEntity().getStream(), waitAsLong);
        }
        // Non-null only when submitTask returns a following task; its id becomes the plain-text
        // body of the 201.
        if (nextTaskOnWait != null) {
          response.setStatus(Status.SUCCESS_CREATED);
          response.setEntity(nextTaskOnWait.getId(), MediaType.TEXT_PLAIN); 
        } else {
          response.setStatus(Status.SUCCESS_NO_CONTENT);
        }
      }
    } catch (Exception t) {
      Tracer.error(t);
      showCustomErrorMessage(response, t, response.getStatus().getCode());
    } finally {
      if(task != null) task.setUseTaskUsersCache(false);
    }

  }

}
