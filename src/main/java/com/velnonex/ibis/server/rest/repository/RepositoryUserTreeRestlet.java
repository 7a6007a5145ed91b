/*
 * Returns, as XML, the repository tree of the requesting process engine user for the server tree
 * view. For GET it passes the user's name and the operation getUserTree to a new
 * CompareRepositoryHelper, sets the result as the body and answers 200. A failure is logged at
 * debug level and answered with 500 and no body.
 */
package com.velnonex.ibis.server.rest.repository;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareRepositoryHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Purpose of the restlet is to return the repository tree to UI to show the repository server tree view of the current user.
 *
 */
public class RepositoryUserTreeRestlet extends AbstractVelnonexRestlet {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryUserTreeRestlet.class);

    @Override
    public void handle(Request request, Response response) {

        Method method = request.getMethod();
        // The user context is fetched before the method check, so it is looked up for every
        // method.
        ProcessUserContext userContext = getProcessEngineUserContext(request);
        if(method.equals(Method.GET)){
            try{
                    String userName = userContext.getUserName();
                    CompareRepositoryHelper repositoryHelper = new CompareRepositoryHelper();
                    // The path argument is null; this endpoint reads no query parameters.
                    response.setEntity(repositoryHelper.getRepositoryResponse(userName,"getUserTree", null ), MediaType.TEXT_XML);
                    response.setStatus(Status.SUCCESS_OK);
            }catch (Exception e){
                TRACER.debug("Issue in fetching repository user tree list: " , e);
                response.setStatus(Status.SERVER_ERROR_INTERNAL);
            }
        }


    }

}
