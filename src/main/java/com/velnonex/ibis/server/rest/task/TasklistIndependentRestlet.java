/*
 * Answers HTTP requests on task resources. handle dispatches on the method and on whether the
 * route supplied an "id" attribute: with an id it reads, updates or deletes one task, and without
 * one it creates, updates or bulk-deletes tasks or returns a task-grid page. Stored tasks are read
 * and written through the TaskAccess given to the constructor, while task lookup, user context,
 * lock checks and error rendering come from inherited helpers. Updates keep one rule: a stored
 * task is overwritten only when it has no lock value or its lock equals the caller's user name.
 * The grid page is a bundled HTML template with header and query values spliced into its text.
 */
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
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.infinispan.util.concurrent.TimeoutException;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;
import org.restlet.representation.Representation;

/**
 * Registered as a Restlet and also described in WADL through getResourceInfo.
 */
public class TasklistIndependentRestlet extends AbstractTaskRestlet implements WadlDescribable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(TasklistIndependentRestlet.class);

    /**
     * The TaskAccess is handed to the superclass, which returns it from getTaskAccess for every
     * storage call below.
     */
    public TasklistIndependentRestlet(TaskAccess access) {
        super(access);
    }

    /**
     * A TimeoutException from the storage layer becomes 408 with its message. Any other exception
     * is logged and mapped to a status by customExceptionHandler, and showCustomErrorMessage then
     * renders whatever status that handler set.
     */
    @Override
    public void handle(Request request, Response response) {
        Tracer.debug("handle()");


        try {
            // OPTIONS requests are answered with "not found"
            Method method = request.getMethod();
            if (Method.OPTIONS.equals(method)) {
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            } else {
                // The id comes from the route's path attributes; null means the request targets
                // the whole collection rather than one task.
                String id = (String) request.getAttributes().get("id");

                if (id == null) {
                    emptyIdRequestHandle(request,response,method);
                } else {
                    requestHandleWithId(request,response,method,id);
                }

            }
        } catch (TimeoutException e) {
            response.setStatus(Status.CLIENT_ERROR_REQUEST_TIMEOUT, e.getMessage());
        } catch (Exception e) {
            Tracer.error("Error in TasklistIndependentRestlet : " + e);
            customExceptionHandler(e,response);
            showCustomErrorMessage(response, e, response.getStatus().getCode());
        }
    }

    /**
     * Only PUT, DELETE and GET are handled here; any other method leaves the response as it was.
     */
    private void requestHandleWithId(Request request, Response response, Method method, String id) throws VelnonexException, IOException {
        if (method.equals(Method.PUT)) {
            put(id, request, response);
        } else if (method.equals(Method.DELETE)) {
            try {
                // The user and the task's first name are read before deletion so the audit entry
                // can still name the task after it is gone; a task without names leaves taskName
                // null.
                final String userName = getUserContext(request).getUserName();
                String taskName = null;
                Optional<Name> names = getTask(request, id, true).getNames().stream().findFirst();

                if (names.isPresent())
                    taskName = names.get().getName();

                // Removal needs only the id, so a new Task carrying just that id is passed on.
                Task task = new Task();
                task.setId(id);
                deleteTask(request.getResourceRef().getQueryAsForm(), task);
                response.setStatus(Status.SUCCESS_NO_CONTENT);
                // The audit entry is written only after deleteTask returned without throwing.
                IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteTask", "Task : " + taskName, System.currentTimeMillis(), true, "Task has been deleted : " + id, userName, "");
            } catch (
                    Exception ex) {
                Tracer.debug(ex);
                // Every failure in the delete branch is first set to 500 and then passed to
                // handleException.
                response.setStatus( Status.SERVER_ERROR_INTERNAL);
               handleException(ex,response);
            }
        } else if (method.equals(Method.GET)) {
            // The false flag makes getTask return null for an unknown id, which is answered with
            // 404.
            Task task = getTask(request, id, false);

            if (task != null) {
                setEncodedResponse(response,task.toInputStream(), MediaType.TEXT_XML);
            } else {
                response.setStatus(Status.CLIENT_ERROR_NOT_FOUND,new RuntimeException());
            }
        }
    }

    /**
     * Collection-level dispatch: POST creates, PUT updates by the id in the body, and every other
     * method, including GET and DELETE, goes to list.
     */
    private void emptyIdRequestHandle(Request request, Response response, Method method ) throws IOException, VelnonexException {
        if (method.equals(Method.POST)) {
            post(request, response);
        } else if (method.equals(Method.PUT)) {
            put(request, response);
        } else {
            // handles GET (the task grid) and also the removal of multiple tasks (DELETE)
            list(request, response);
        }
    }

    /**
     * Only a "process" query value of exactly "false" removes the task directly through
     * TaskAccess; any other value, or none at all, removes it by id through the task generator's
     * removeTaskWF.
     */
    private void deleteTask(Form form, Task task) {
        if ("false".equals(form.getFirstValue("process"))) {
            getTaskAccess().removeTask(task);
        } else {
            ServerComponentRegistry.getInstance().getTaskGenerator().removeTaskWF(task.getId());
        }
    }

    /**
     * For DELETE, every task returned by getTasklist for this request is removed with the same
     * "process" rule, and the response is 202. The GET branch does not use the list and returns
     * the grid page instead.
     */
    private void list(Request request, Response response) throws VelnonexException, IOException {
        Tracer.debug("list()");
        Tasklist tasklist = getTasklist(getTaskAccess(), request);
        if (request.getMethod().equals(Method.DELETE)) {
            Form form = request.getResourceRef().getQueryAsForm();

            for (Task t : tasklist.getTasks())
                deleteTask(form, t);

            response.setStatus(Status.SUCCESS_ACCEPTED);
        } else {
            Tracer.debug("tasklistIndependentRestlet : handle");
            // A missing actionurl header gives an empty string. The value is URL-encoded with
            // UTF-8 so that a quote or space in it cannot end the template's attribute value
            // early.
            String actionUrl = request.getHeaders().getFirstValue("actionurl", "");
            actionUrl = URLEncoder.encode(actionUrl, StandardCharsets.UTF_8);
            StringBuilder contentBuilder = new StringBuilder();
            prepareTasklistGridResponseContent(request, actionUrl, contentBuilder);
            String res = contentBuilder.toString();
            setEncodedResponse(response, new ByteArrayInputStream(res.getBytes()), MediaType.TEXT_XML);
        }
    }

    /**
     * This method prepares the response content for the tasklist grid HTML.
     * <p>
     * @param request       The HTTP request object.
     * @param actionUrl     The action URL to be included in the HTML.
     * @param contentBuilder The StringBuilder object to build the response content.
     */
    void prepareTasklistGridResponseContent(Request request, String actionUrl, StringBuilder contentBuilder) {
        // The template is loaded as a class resource relative to this class's package.
        InputStream filePath = TasklistIndependentRestlet.class.getResourceAsStream("./ExtJSTaskGrid.html");

        try {
            assert filePath != null;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(filePath))) {
                String line;
                while ((line = br.readLine()) != null) {
                    contentBuilder.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            Tracer.error("Exception occurred: " + e);
        }

        // Replaces the value of the first actionUrl attribute. The marker is 11 characters long,
        // so if it starts at index 10, startIndex is 21 and the replaced span runs up to the next
        // quote.
        int startIndex = contentBuilder.toString().indexOf("actionUrl=\"") + "actionUrl=\"".length();
        int endIndex = contentBuilder.toString().indexOf("\"", startIndex);
        contentBuilder.replace(startIndex, endIndex, actionUrl);

        // A missing portalurl header gives an empty context path.
        String contextPath = request.getHeaders().getFirstValue("portalurl", "");

        // The query parameter name is matched ignoring case. When it is absent, "true" is used, so
        // CSS and scripts stay in the page unless they are explicitly turned off.
        Parameter includeCssParam = request.getResourceRef().getQueryAsForm().getFirst("includecss", true);
        String includeCss = includeCssParam != null ? includeCssParam.getValue() : "true";

        Parameter includeScriptParam = request.getResourceRef().getQueryAsForm().getFirst("includescript", true);
        String includeScript = includeScriptParam != null ? includeScriptParam.getValue() : "true";

        // The placeholder token in the template that is replaced with the context path.
        String currentHref = "{contextPath}";

        handleDivElements(contentBuilder, contextPath, includeCss, includeScript, currentHref);
    }

    /**
     * This method handles the div elements in the given StringBuilder. It removes the includeCss and includeScript div
     * contents based on the provided parameters and replaces the occurrences of the currentHref with the contextPath.
     * <p>
     * @param contentBuilder The StringBuilder object containing the HTML content to be modified.
     * @param contextPath    The context path to replace the occurrences of currentHref.
     * @param includeCss     The string indicating whether to include CSS ("false" to exclude).
     * @param includeScript  The string indicating whether to include script ("false" to exclude).
     * @param currentHref    The current href to be replaced by contextPath.
     */
    private void handleDivElements(StringBuilder contentBuilder, String contextPath, String includeCss, String includeScript, String currentHref) {
        // Removes everything from the opening div tag up to, but not including, the next "</div>",
        // so the closing tag stays. The flag is compared ignoring case, so "FALSE" also removes
        // it.
        if (includeCss.equalsIgnoreCase("false")) {
            int startIndex = contentBuilder.toString().indexOf("<div id=\"includeCssForTasklist\">");
            int endIndex = contentBuilder.toString().indexOf("</div>", startIndex);
            contentBuilder.replace(startIndex, endIndex, "");
        }

        if (includeScript.equalsIgnoreCase("false")) {
            int startIndex = contentBuilder.toString().indexOf("<div id=\"includeScriptForTasklist\">");
            int endIndex = contentBuilder.toString().indexOf("</div>", startIndex);
            contentBuilder.replace(startIndex, endIndex, "");
        }

        // Each placeholder is replaced from its start up to the next "/" after it, or just the
        // token itself if no slash follows. For example, "{contextPath}/css/a.css" with context
        // path "/portal" becomes "/portal/css/a.css". searchFrom moves past the inserted text, so
        // a context path that contains the token is not scanned again.
        int searchFrom = 0;
        int startIndex;
        while ((startIndex = contentBuilder.indexOf(currentHref, searchFrom)) != -1) {
            int endIndex = contentBuilder.indexOf("/", startIndex);
            if (endIndex == -1) {
                endIndex = startIndex + currentHref.length();
            }
            contentBuilder.replace(startIndex, endIndex, contextPath);
            searchFrom = startIndex + contextPath.length();
        }
    }

    /**
     * Creates a task with no lock check. The stored task returned by setTask supplies the id,
     * which is sent back as plain text with 201.
     */
    private void post(Request request, Response response) throws IOException {
        // creates a new task from the request body
        Task task = new Task();
        task.read(request.getEntity().getStream());
        task = getTaskAccess().setTask(task);
        response.setStatus(Status.SUCCESS_CREATED);
        response.setEntity(task.getId(), MediaType.TEXT_PLAIN);
    }

    /**
     * The target id is taken from the request body. A body without an id gets 500 with a message.
     * Otherwise the update goes ahead when no stored task exists, when its lock is not set, or
     * when the lock equals the caller; in all other cases the response is 423 Locked.
     */
    private void put(Request request, Response response) throws IOException, VelnonexException {

        String user = getUserContext(request).getUserName();

        Task task = new Task();

        task.read(request.getEntity().getStream());

        if (task.getId() == null) {
            response.setStatus(Status.SERVER_ERROR_INTERNAL,
                    new RuntimeException("The 'id' of the task needs to be filled for an update!"));
        } else {
            Task oldTask = getTask(request, task.getId(), false);

            if (oldTask == null || StringUtil.isNotSet(oldTask.getLocked()) || user.equals(oldTask.getLocked())) {
                task = getTaskAccess().setTask(task);
                response.setStatus(Status.SUCCESS_CREATED);
                response.setEntity(task.getId(), MediaType.TEXT_PLAIN);
            } else {
                response.setStatus(Status.CLIENT_ERROR_LOCKED,
                        new RuntimeException("The task is locked by an other user!"));
            }
        }
    }

    /**
     * Updates the task named in the URL, either by replacing the whole task from the body or by
     * setting one field given in the "path" and "value" query parameters.
     */
    private void put(String id, Request request, Response response) throws VelnonexException, IOException {
        Form form = request.getResourceRef().getQueryAsForm();
        String user = getUserContext(request).getUserName();

        // When the configured portal server type equals this literal and path is "@locked", a
        // different user named in the "user" query parameter takes the caller's place for the lock
        // check below.
        if (ServerConfiguration.getPortalServerType().equals("Business Process Center")) {
            String unlockBpcUser = request.getResourceRef().getQueryAsForm().getFirstValue("user");
            if (unlockBpcUser != null && !user.equals(unlockBpcUser) && "@locked".equals(request.getResourceRef().getQueryAsForm().getFirstValue("path")))
                user = unlockBpcUser;
        }
        String path = form.getFirstValue("path");
        String value = form.getFirstValue("value");
        Representation body = request.getEntity();
        // Buffering lets isBodyEmpty peek at one byte and rewind, so putActionForFreeTask later
        // reads the body from its first byte.
        InputStream stream = new BufferedInputStream(body.getStream());
        boolean bodyIsEmpty = isBodyEmpty(stream);

        // two ways to update a task
        if (id == null) {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The parameter 'id' need to be set!"));
            return;
        } else if (bodyIsEmpty && path == null) {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
                    new RuntimeException("The http message body or parameters 'path' and 'value' need to be set!"));
            return;
        }

        Task task = getTask(request, id, false);

        // check if the task was found
        if (task == null) {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST,
                    new RuntimeException("The task with id=" + id + " could not be found!"));
        } else if (isTaskFree(user, task)) {
            // The task is either unlocked or held by the effective user, so the update may be
            // written.
            putActionForFreeTask(id, response, path, value, stream, bodyIsEmpty, task);
        } else {
            response.setStatus(Status.CLIENT_ERROR_LOCKED, new RuntimeException("The task is locked by an other user!"));
        }
    }

    private void putActionForFreeTask(String id, Response response, String path, String value, InputStream stream, boolean bodyIsEmpty, Task task) throws VelnonexException {
        // first possibility: the database entry of the task gets completely changed (set 'path' = null to use this)
        if (StringUtil.isNotSet(path) && !bodyIsEmpty) {
            // try to parse
            try {
                task.read(stream);
            } catch (Exception e) {
                throw new VelnonexException("Error by parsing of task: " + e.getMessage(), e);
            }

            // The id is forced back to the one in the URL, so an id inside the body cannot send
            // the write to a different task.
            task.setId(id);
            getTaskAccess().setTask(task, true);
            response.setStatus(Status.SUCCESS_NO_CONTENT);

            // second possibility: a single field of the task gets changed (set 'path' to the path of the field in the task XML)
        } else {
            // change the node dynamically
            task = setTaskData(task, path, value);

            // check if everything worked out
            if (task != null) {
                // write to database
                getTaskAccess().setTask(task, true);
                // A null result from setTaskData means the path matched nothing, which is reported
                // as 400.
                response.setStatus(Status.SUCCESS_NO_CONTENT);
            } else {
                response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, new RuntimeException("The path '"
                        + path + "' was not found!"));
            }
        }
    }

    /**
     * Marks with a read limit of 1 and reads one byte: -1 means the body is empty. The stream is
     * reset in every case, so the caller sees it from the start.
     */
    private boolean isBodyEmpty(InputStream stream) throws IOException {
        stream.mark(1);
        try {
            if (stream.read() == -1) {
                return true;
            } else {
                stream.reset();
                return false;
            }
        } finally {
            stream.reset();
        }
    }

    @Override
    public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
        return getResourceInfo();
    }

    /**
     * The WADL description only identifies the resource as "Task".
     */
    public ResourceInfo getResourceInfo() {
        ResourceInfo resourceInfo = new ResourceInfo();
        resourceInfo.setIdentifier("Task");
        return resourceInfo;
    }
}
