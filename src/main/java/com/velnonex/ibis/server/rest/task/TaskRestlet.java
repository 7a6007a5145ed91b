package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.task.Name;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.io.STAXEventReader;
import org.infinispan.util.concurrent.TimeoutException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.representation.Representation;

/**
 * Routes REST requests on tasks by HTTP method and by whether the route supplied an id attribute.
 * Without an id: GET and DELETE list or bulk-delete the tasks, POST creates one, and PUT stores a
 * whole task read from the body. With an id: GET and POST return the task as XML, PUT changes it
 * through a body or a path/value pair once the lock check passes, and DELETE removes it and writes
 * an audit entry. handle turns timeouts into 408 or 504 and sends every other failure through
 * showCustomErrorMessage.
 */
public class TaskRestlet extends AbstractTaskRestlet implements WadlDescribable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TaskRestlet.class);

    public TaskRestlet(TaskAccess access) {
        super(access);
    }

    @Override
    public void handle(Request request, Response response) {
        Tracer.debug("handle()");
        try {

          Method method = request.getMethod();
            // OPTIONS is answered with 404 before any id or body handling.
            if (Method.OPTIONS.equals(method)) {
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            } else {
              String id = (String)request.getAttributes().get("id");
              if (id == null) {
                emptyIdRequestHandle(request, response, method);
              } else {
                requestHandleWithId(request, response, method, id);
              }
            }
        } catch (TimeoutException e) {
            // Only the Infinispan TimeoutException maps to 408; the JDK TimeoutException is looked
            // for in the cause chain below.
            response.setStatus(Status.CLIENT_ERROR_REQUEST_TIMEOUT, e.getMessage());
        } catch (Exception e) {
            Tracer.error(e);

            // check the cause of the exception, if one of the causes is a timeout
            // the server sends a gateway timeout
            Throwable cause = e;
            // The do/while tests e itself first, then each cause in turn, so a timeout wrapped at
            // any depth gives 504.
            do {
              if (cause instanceof java.util.concurrent.TimeoutException) {
                response.setStatus(Status.SERVER_ERROR_GATEWAY_TIMEOUT, e.getMessage());
                return;
              }
              cause = cause.getCause();
            } while (cause != null);

            // The status already on the response, possibly set by a handler before it threw, is
            // passed along as the error code.
            showCustomErrorMessage(response, e, (response.getStatus().getCode()));
        }
    }

  private void requestHandleWithId(Request request, Response response, Method method, String id) throws XMLStreamException, VelnonexException, IOException {
    if (method.equals(Method.PUT)) {

      put(id, request, response);

    } else if (method.equals(Method.DELETE)) {

      try {
        // The user and task name are read before deleting, because the audit entry needs the name
        // and the task can no longer be fetched afterwards.
        String userName = getUserContext(request).getUserName();
        String taskName = null;

        Optional<Name> names = getTask(request, id, true).getNames().stream().findFirst();
        if (names.isPresent()) {
          taskName = names.get().getName();
        }

        // Deletion needs only the id, so a bare Task carrying just that id is built instead of the
        // fetched one.
        Task task = new Task();
        task.setId(id);
        deleteTask(request.getResourceRef().getQueryAsForm(), task);
        response.setStatus(Status.SUCCESS_NO_CONTENT);

        // The audit entry is written only after deleteTask and the 204 status succeeded; any
        // exception skips it and turns the reply into 500.
        IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteTask", "Task : " + taskName, System.currentTimeMillis(), true,
            "Task has been deleted : " + id, userName, "");
      } catch (Exception ex) {
        Tracer.debug(ex);
        response.setStatus(Status.SERVER_ERROR_INTERNAL);
        handleException(ex, response);
      }

    } else if (method.equals(Method.GET) || method.equals(Method.POST)) {

      Task task = getTask(request, id, false);
      if (task != null) {
        setEncodedResponse(response, task.toInputStream(), MediaType.TEXT_XML);
      } else {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, new RuntimeException());
      }
    }
  }

  private void emptyIdRequestHandle(Request request, Response response, Method method) throws IOException, VelnonexException {
    if (method.equals(Method.POST)) {
      // check for the portal property
      Form form = request.getResourceRef().getQueryAsForm();
      // A missing form, a missing portal value, or any value other than "standalone" leads to a
      // create. Only portal=standalone turns the POST into a listing.
      if ((form == null) || (form.getFirstValue("portal") == null) || !form.getFirstValue("portal").equals("standalone")) {
        post(request, response);
      } else {// for the standalone portal a POST lists the tasks like a GET
        deleteOrGetTasks(request, response);
      }
    } else if (method.equals(Method.PUT)) {
      put(request, response);
    } else {
      // GET, DELETE and any other method share this path; deleteOrGetTasks decides from the
      // request method again.
      deleteOrGetTasks(request, response);
    }
  }

  private void deleteTask(Form form, Task task) {
    // Only the exact value "false" removes just the stored task. A missing or other value removes
    // the task workflow by id instead.
    if ("false".equals(form.getFirstValue("process"))) {
      getTaskAccess().removeTask(task);
    } else {
      // if the "process" property is not set to false, the task workflow is removed
      ServerComponentRegistry.getInstance().getTaskGenerator().removeTaskWF(task.getId());
    }
  }

    private void deleteOrGetTasks(Request request, Response response) throws VelnonexException, IOException {
        Tracer.debug("list()");
        // The entity is buffered so that it can still be read after getTasklist has looked at it.
        request.bufferEntity();
        Tasklist tasklist = getTasklist(getTaskAccess(), request);
        if (request.getMethod().equals(Method.DELETE)) {
            Form form = request.getResourceRef().getQueryAsForm();
            // Every task in the selected list is deleted with the same process flag, and 202 is
            // returned without a body.
            for (Task task : tasklist.getTasks()) {
                deleteTask(form, task);
            }
            response.setStatus(Status.SUCCESS_ACCEPTED);
        } else {
            // The basic-auth user name is null when the client sent no user; it and the "root"
            // query value are passed to the XML serializer.
            String basicAuthUser = request.getClientInfo().getUser() != null ? request.getClientInfo().getUser().getName() : null;
            String rootRequestParamValue = request.getResourceRef().getQueryAsForm().getFirstValue("root");
            setEncodedResponse(response, tasklist.toInputStream(basicAuthUser, rootRequestParamValue), MediaType.TEXT_XML);
        }
    }

    private void post(Request request, Response response) throws IOException {
        Task task = new Task();
        task.read(request.getEntity().getStream());
        // setTask returns the stored task, and its id, possibly assigned by the store, is sent
        // back as plain text.
        task = getTaskAccess().setTask(task);
        response.setStatus(Status.SUCCESS_CREATED);
        response.setEntity(task.getId(), MediaType.TEXT_PLAIN);
    }

    private void put(Request request, Response response) throws IOException, VelnonexException {
        String user = getUserContext(request).getUserName();
        Task task = new Task();
        task.read(request.getEntity().getStream());

        // A whole-task PUT without an id in the body is answered with 500, not 400.
        if (task.getId() == null) {
            response.setStatus(Status.SERVER_ERROR_INTERNAL, new RuntimeException("The 'id' of the task needs to be filled for an update!"));
        } else {
            Task oldTask = getTask(request, task.getId(), false);
            // The update is refused only if a task with that id exists, has a lock value set, and
            // that lock belongs to another user. A new id or an unlocked task is stored.
            if (oldTask != null && !StringUtil.isNotSet(oldTask.getLocked()) && !user.equals(oldTask.getLocked())) {
                response.setStatus(Status.CLIENT_ERROR_LOCKED, new RuntimeException("The task is locked by an other user!"));
            } else {
                task = getTaskAccess().setTask(task);
                response.setStatus(Status.SUCCESS_CREATED);
                response.setEntity(task.getId(), MediaType.TEXT_PLAIN);
            }
        }
    }

    private void put(String id, Request request, Response response) throws VelnonexException, IOException {
        final Form form = request.getResourceRef().getQueryAsForm();
        String user = getUserContext(request).getUserName();

        // In the Business Process Center an unlock request may act as the user given in the "user" parameter
        if (ServerConfiguration.getPortalServerType().equals("Business Process Center")){
            String unlockBpcUser = request.getResourceRef().getQueryAsForm().getFirstValue("user");
            // The override applies only when the "user" value differs from the caller and path is
            // "@locked", so only lock changes can act for someone else.
            if (unlockBpcUser != null && !user.equals(unlockBpcUser) && "@locked".equals(request.getResourceRef().getQueryAsForm().getFirstValue("path"))){
                user = unlockBpcUser;
            }
        }

        String path = form.getFirstValue("path");
        final String value = form.getFirstValue("value");

        final Representation body = request.getEntity();
        // The stream is buffered because isBodyEmpty needs mark and reset to peek at the first
        // byte without losing it.
        InputStream stream = new BufferedInputStream(body.getStream());

        final boolean bodyIsEmpty = isBodyEmpty(stream);

        if (id == null) {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The parameter 'id' need to be set!"));
        } else if (bodyIsEmpty && path == null) {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The http message body or parameters 'path' and 'value' need to be set!"));
        } else {
            Task task = getTask(request, id, false);
            if (task == null) {
                response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The task with id=" + id + " could not be found!"));
            } else if (isTaskFree(user, task)) {
                handleTaskForPut(id, response, path, value, stream, bodyIsEmpty, task);
            } else {
                response.setStatus(Status.CLIENT_ERROR_LOCKED, new RuntimeException("The task is locked by an other user!"));
            }
        }
    }

    private void handleTaskForPut(String id, Response response, String path, String value, InputStream stream, boolean bodyIsEmpty, Task task) throws VelnonexException {
        if (StringUtil.isNotSet(path) && !bodyIsEmpty) {
            try {
                task.read(stream);
            } catch (Exception e) {
                throw new VelnonexException("Error by parsing of task: " + e.getMessage(), e);
            }
            // The id from the URL overrides any id in the body, so the body cannot redirect the
            // update to another task.
            task.setId(id);
            getTaskAccess().setTask(task, true);
            response.setStatus(Status.SUCCESS_NO_CONTENT);
        } else {
            // setTaskData returns null when the path is unknown, which becomes 400 and leaves the
            // stored task unchanged.
            task = setTaskData(task, path, value);
            if (task != null) {
                getTaskAccess().setTask(task, true);
                response.setStatus(Status.SUCCESS_NO_CONTENT);
            } else {
                response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The path '" + path + "' was not found!"));
            }
        }
    }

    private boolean isBodyEmpty(InputStream stream) throws IOException {
        // A read limit of 1 is enough, since at most one byte is read before reset.
        stream.mark(1);
        try {

            if (stream.read() == -1) {
                return true;
            } else {
                stream.reset();
                return false;
            }

        } catch (IOException ex) {
            Tracer.debug("IOException, can be ignored");
            // A read failure is treated as an empty body, so the caller then requires the path
            // parameters.
            return true;
        } finally {
            // The reset in finally puts the stream back at its start on every path, so a later
            // task.read sees the first byte again.
            stream.reset();
        }
    }

    public static Document getDocument(InputStream inputStream)
            throws VelnonexException {
        // The stream is parsed into a dom4j Document through StAX events.
        STAXEventReader reader = new STAXEventReader();

        try {
            return reader.readDocument(inputStream);
        } catch (XMLStreamException e) {
            // Only the exception's text is kept; the XMLStreamException is not attached as a
            // cause.
            throw new VelnonexException(e.toString());
        }
    }

    @Override
    public ResourceInfo getResourceInfo(final ApplicationInfo applicationInfo) {
        return getResourceInfo();
    }

    public ResourceInfo getResourceInfo() {
        // The WADL description holds just the identifier "Task", with no methods or parameters.
        final ResourceInfo resourceInfo = new ResourceInfo();
        resourceInfo.setIdentifier("Task");
        return resourceInfo;
    }
}
