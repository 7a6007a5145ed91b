/*
 * Returns, as XML, the names of the repository objects under the path given in the query. Query
 * parameters are copied into a map. For GET, the process engine user's name, the operation name
 * getObjectList and the path go to a new CompareRepositoryHelper, whose result becomes the
 * response body with status 200.
 */
package com.velnonex.ibis.server.rest.repository;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareRepositoryHelper;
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

/**
 * Purpose of the restlet is to return the selected object names from repository server tree view.
 *
 */
public class RepositoryObjectListRestlet extends AbstractVelnonexRestlet {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryObjectListRestlet.class);


    @Override
    public void handle(Request request, Response response) {
        Method method = request.getMethod();
        ProcessUserContext userContext = getProcessEngineUserContext(request);
        HashMap<String, String> queryData = new HashMap<String, String>();
        Form form = request.getResourceRef().getQueryAsForm();
        // When a parameter name repeats, the last value overwrites earlier ones; a missing path
        // reaches the helper as null.
        for(Parameter parameter : form){
            queryData.put(parameter.getName(),parameter.getValue());
        }
        // Only GET is served; for other methods nothing is set on the response here.
        if(method.equals(Method.GET)){
            try{
                    String userName = userContext.getUserName();
                    CompareRepositoryHelper repositoryHelper = new CompareRepositoryHelper();
                    response.setEntity(repositoryHelper.getRepositoryResponse(userName, "getObjectList",queryData.get("path")), MediaType.TEXT_XML);
                    response.setStatus(Status.SUCCESS_OK);
            } catch (Exception e){
                TRACER.debug("Issue in fetching repository Object list : " , e);
                response.setStatus(Status.SERVER_ERROR_INTERNAL);
            }
        }
    }
}
