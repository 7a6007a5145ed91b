/*
 * Serves GET requests for scheduler manager data as XML, but only to callers whose user name
 * CompareHelper accepts as a system role. The process engine user context is resolved from the
 * request, and its user name is then checked. A passing check returns 200 with the XML, a failing
 * check returns 401 with a short message, and any exception returns 500.
 */
package com.velnonex.ibis.server.rest.scheduler;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class SchedulerManagerRestlet extends AbstractVelnonexRestlet {

    private static final IBISTracer TRACER = IBISTracer.getTracer(SchedulerManagerRestlet.class);
  
    @Override
    public void handle(Request request, Response response) {
      Method method = request.getMethod();
      ProcessUserContext userContext = getProcessEngineUserContext(request);
      
      // Only GET is handled. For any other method nothing is set on the response, so it keeps
      // whatever status the framework assigned.
      if (method.equals(Method.GET))
      {
        try
        {
          String userName = userContext.getUserName();
          CompareHelper compareServer = new CompareHelper();
          if (compareServer.isSystemRole(userName))
          {
              CompareHelper compareHelper = new CompareHelper();
              String keyInfo = compareHelper.getSchedulerManagerData();
              response.setEntity(keyInfo, MediaType.TEXT_XML);
              response.setStatus(Status.SUCCESS_OK);
          }
          else
          {
              response.setEntity(userName + " - do not have access to read key info" , MediaType.TEXT_XML);
              response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
          }
        }
        catch (Exception e) {
            // The exception detail goes only to the debug trace. The client gets a fixed
            // plain-text message.
            TRACER.debug("Issue in fetching key data: ", e);
            response.setEntity("Issue in fetching key data", MediaType.TEXT_PLAIN);
            response.setStatus(Status.SERVER_ERROR_INTERNAL);
        }
      }
    }
}
