/*
 * Answers GET requests with module data, as XML, for the workflow named in the request's
 * workflowname attribute, and only for users with a system role according to CompareHelper.
 * Unauthorized users get a 401 with a plain message naming them. Exceptions are logged at debug
 * level and produce a bare 500 status.
 */
package com.velnonex.ibis.server.rest.diagram;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareDiagramHelper;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;

public class ModuleDataRestlet extends AbstractVelnonexRestlet {
  
  private static final IBISTracer TRACER = IBISTracer.getTracer(ModuleDataRestlet.class);
  
  // Handles GET requests only

  @Override
  public void handle(Request request, Response response) {
    
    Method method = request.getMethod();
    
    ProcessUserContext userContext = getProcessEngineUserContext(request);

    // Create a map (parameter name, parameter value)
    HashMap<String,String> queryData = new HashMap<String,String>();
    
    // Retrieve the parameters
    Form form = request.getResourceRef().getQueryAsForm();
    
    // Collect the parameters
    for(Parameter parameter: form) {
      // Query parameters are collected into a map keyed by name; a repeated name keeps its last
      // value.
      queryData.put(parameter.getName(), parameter.getValue());  
    }    
    
    if(method.equals(Method.GET)) {
      try {
        // check if user has permission to read the specific diagram's information
        String userName = userContext.getUserName();
        CompareHelper compareServer = new CompareHelper();
        if(compareServer.isSystemRole(userName)) {
          CompareDiagramHelper compareHelper = new CompareDiagramHelper();
          // The name comes from the request attributes rather than from the query map.
          String workflowName = (String)request.getAttributes().get("workflowname");
          String moduleData = compareHelper.getModuleData(workflowName);
          response.setEntity(moduleData, MediaType.TEXT_XML);
          response.setStatus(Status.SUCCESS_OK);
        } else {
          response.setEntity(userName+" - do not have access to read workflow info", MediaType.TEXT_XML);
          response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
        }
      } catch (Exception ex) {
        // Unlike the other diagram endpoints, no entity is set on failure, so the client gets only
        // the status.
        TRACER.debug("Issue in fetching workflow data: ",ex);
        response.setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    }
  }
}
