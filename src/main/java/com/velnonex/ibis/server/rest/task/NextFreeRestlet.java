/*
 * Hands the calling user the first free task from their task list and locks it to them. The list
 * is built by the base class from the request, and each task is tested with isTaskFree. The first
 * match is marked as locked by the user and stored back through TaskAccess. Lookup, lock and store
 * run under one static monitor, and the task is returned as XML, or 204 when none is free; OPTIONS
 * gives 404.
 */
package com.velnonex.ibis.server.rest.task;

import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Tasklist;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Locks and responds the next free task of the task list for the requesting user.
 *
 */
public class NextFreeRestlet extends AbstractTaskRestlet {

  private static final IBISTracer Tracer = IBISTracer.getTracer(NextFreeRestlet.class);

  /**
   * Static, so all instances in this JVM share it; two concurrent GETs cannot both pick the same
   * free task inside this method.
   */
  private static final Object NEXT_FREE_LOCK = new Object();

  public NextFreeRestlet(TaskAccess taskAccess) {
    super(taskAccess);
  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();
      if (Method.OPTIONS.equals(method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      } else if(method.equals(Method.GET)){
        String user = this.getUserContext(request).getUserName();
        Task firstFreeTask = null;
        // Take the first task of the task list that is free for the user.
        synchronized (NEXT_FREE_LOCK) {
          Tasklist taskList = getTasklist(getTaskAccess(), request);
          for (Task candidate : taskList.getTasks()) {
            if (isTaskFree(user, candidate)) {
              firstFreeTask = candidate;
              break;
            }
          }
          if (firstFreeTask != null) {
            // Lock and store must stay inside the synchronized block; moving them out would let a
            // second request still see this task as free.
            firstFreeTask.setLocked(user);
            getTaskAccess().setTask(firstFreeTask);
          }
        }
        if (firstFreeTask != null) {
          setEncodedResponse(response, firstFreeTask.toInputStream(), MediaType.TEXT_XML);
        } else {
          response.setStatus(Status.SUCCESS_NO_CONTENT);
        }
      }
    } catch (Throwable e) {
      Tracer.error(e);
      showCustomErrorMessage(response, e, response.getStatus().getCode());
    }

  }

}
