/*
 * Reads or writes the stored data of one task named by the "id" path attribute. Query flags parsed
 * by TaskDataService choose among three paths. A portal request returns the data only if the user
 * already holds the lock. A standalone request returns raw XML for format=xml, or otherwise
 * renders the data as an HTML form for a free task. A plain request reads on GET or replaces on
 * POST once the task is free for the user. Missing tasks and OPTIONS both get 404, and the elapsed
 * time is traced after every call.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.rest.task.service.TaskDataService;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Responds the stored data for a given task or sets data for a task.
 *
 * Format [Id = base64Task Id]:
 * <ul>
 * <li>Task/[Id]/data
 * <li>Task/[Id]/data?portal=standalone&format=xml   - the data as XML; without format=xml the data is rendered as HTML form
 * </ul>
 * <ul>
 * <li>GET: the data as a XML
 * <li>POST: sets the task data. The task has to be free for the requesting user!
 * </ul>
 * 
 *
 */
public class TaskDataRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(TaskDataRestlet.class);

  public TaskDataRestlet(TaskAccess taskAccess) {
    super(taskAccess);
  }

  /**
   * One service instance per restlet, used here for flag parsing, HTML form rendering and extra
   * response headers.
   */
  private final TaskDataService taskDataService = new TaskDataService();

  @Override
  public void handle(Request request, Response response) {
    Tracer.debugf("handle()");
    // Start time for the duration traced at the end; that trace runs after the catch, so failed
    // requests are timed as well.
    LocalDateTime start = LocalDateTime.now();
    try {
      Method method = request.getMethod();
      String id = (String) request.getAttributes().get("id");
      Form form = request.getResourceRef().getQueryAsForm();

      boolean isPortalReq = false;
      boolean isStandAlone = false;

      // Sets 404 for OPTIONS up front; the guard below then skips all further work for that
      // method.
      setStatusNotFound(response, method);
      if (!Method.OPTIONS.equals(method)) {
        // Without an id nothing is set, and the response keeps whatever status it already had.
        if (id != null) {
          isPortalReq = taskDataService.getBooleanIsPortalReq(isPortalReq, form);
          isStandAlone = taskDataService.getBooleanIsStandAlone(isStandAlone, form);

          String user = this.getUserContext(request).getUserName();
          Task task = getTask(request, id, true);

          if (task != null) {
            // When both flag checks would succeed, the portal branch wins because it is tested
            // first.
            if (taskDataService.getBooleanPortalForRequestMethod(method, isPortalReq)) {
              processLockedTask(response, id, user, task);
            } else if (taskDataService.getBooleanPortalForRequestMethod(method, isStandAlone)) {
              processTask(request, response, id, form, user, task);
            } else if (isTaskFree(user, task)) {
              processTaskRequest(request, response, method, id);
            } else {
              // A plain request on a task that is not free for the user gets 424 with an
              // explanatory exception.
              response.setStatus(Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                  new RuntimeException("The task need to be locked by the requesting user!"));
            }
          } else {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
          }
        }
      }
    } catch (Exception t) {
      Tracer.error(t);
      showCustomErrorMessage(response, t, response.getStatus().getCode());
    }
    Tracer.debugf("TaskDataRestlet handle  ,Duration " +
        Duration.between(start, LocalDateTime.now())
            .toMillis()
    );
  }

  private void setTaskData(String id, Request request) throws VelnonexException, IOException {
    this.getTaskAccess().setTaskData(id, request.getEntity().getStream());
  }

  private void getTaskData(String id, Response response) throws VelnonexException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    this.getTaskAccess().getTaskData(id, outputStream);
    setEncodedResponse(response, new ByteArrayInputStream(outputStream.toByteArray()), MediaType.TEXT_XML);
  }

  private static void setStatusNotFound(Response response, Method method) {
    if (Method.OPTIONS.equals(method)) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    }
  }

  private void processLockedTask(Response response, String id, String user, Task task) throws VelnonexException {
    // Only an exact match with the user passes, so a task with no lock holder also gets 409 here.
    if (user.equals(task.getLocked())) {
      getTaskData(id, response);
    } else {
      response.setStatus(Status.CLIENT_ERROR_CONFLICT, "The task is locked by an other user!");
    }
  }

  private void processTask(Request request, Response response, String id, Form form, String user, Task task) throws VelnonexException, IOException {
    // With format=xml the stored XML is returned as it is. The HTML rendering path below adds the
    // isTaskFree check.
    if (form.getFirstValue("format") != null && form.getFirstValue("format").equals("xml")) {
      getTaskData(id, response);
    } else {
      if (isTaskFree(user, task)) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream op = new ByteArrayOutputStream();
        // The stored XML is buffered in outputStream and transformed into op, whose bytes become
        // the response body. The stream returned by the service is only closed afterwards.
        this.getTaskAccess().getTaskData(id, outputStream);
        String actionURL = request.getResourceRef().getQueryAsForm().getFirstValue("submitUrl");
        // lang defaults to "en". submitUrl and the portalurl header may be null and are handed to
        // the service unchanged.
        String language = request.getResourceRef().getQueryAsForm().getFirstValue("lang", "en");
        String contextPath = request.getHeaders().getFirstValue("portalurl");

        ByteArrayInputStream entityStream = taskDataService.transformXmlFormToHtml(actionURL, language, contextPath, id, outputStream, op);
        setEncodedResponse(response, new ByteArrayInputStream(op.toByteArray()), MediaType.TEXT_XML);
        // Headers from the service are added after the entity is set, so they land on the same
        // response.
        taskDataService.performAddResponseHeaders(response.getHeaders());
        entityStream.close();
      } else {
        response.setStatus(Status.CLIENT_ERROR_CONFLICT, "The task is locked by an other user!");
      }}
  }

  private void processTaskRequest(Request request, Response response, Method method, String id) throws VelnonexException, IOException {
    if (method.equals(Method.POST)) {
      // POST replaces the stored data with the request body and sets no status or entity. Methods
      // other than GET and POST leave the response untouched.
      setTaskData(id, request);
    } else if (method.equals(Method.GET)) {
      getTaskData(id, response);
    }
  }
}
