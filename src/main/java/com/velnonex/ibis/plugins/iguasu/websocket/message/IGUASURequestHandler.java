/*
 * Routes an incoming request (a message without hybrid.response) for a connection URL through a
 * fixed order of gates. If the version check for the URL is incomplete, the reply is 426. If
 * maintenance mode is on, the reply is 503. A request with hybrid.push that passes the push check
 * goes to IGUASUFlowHandler. One with hybrid.listener that passes the workflow check goes to
 * VELNONEXWorkflowExecutionHandler. Everything else gets 400. Because the push check forbids
 * listener and the workflow check forbids push, a message carrying both keys ends in the 400
 * branch.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.message;

import com.velnonex.ibis.plugins.iguasu.handler.IGUASUErrorHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUFlowHandler;
import com.velnonex.ibis.plugins.iguasu.handler.IGUASUVersionHandler;
import com.velnonex.ibis.plugins.iguasu.handler.VELNONEXWorkflowExecutionHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;

public class IGUASURequestHandler
{

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASURequestHandler.class);

    public void processRequest(Session session, String url, byte[] message, Map< String, String > attributes)
    {
        IGUASUAttributeValidator attributeValidator = new IGUASUAttributeValidator();
        if (new IGUASUVersionHandler().isVersionCheckCompleted(url))
        {
        	// Reject the request when running in maintenance mode 
        	if(ServerConfiguration.isMaintenanceMode()) {
        		TRACER.error("Process engine is in maintenance mode. Request ignored - requestId: "+attributes.get("hybrid.request"));
        		new IGUASUErrorHandler().sendError(session, attributes, 503, 
        				"Request rejected as VELNONEX is running in maintenance mode.");
        		return;
        	}
        	
            // The containsKey test is needed because isValidListenerPushRequest only checks for
            // absent keys and would accept a message without hybrid.push.
            if (attributes.containsKey("hybrid.push") && attributeValidator.isValidListenerPushRequest(attributes))
            {
            	TRACER.debug("Processing push listener request. requestId: "+attributes.get("hybrid.request"));
                new IGUASUFlowHandler().processPushListenerRequest(session, url, message, attributes);
            }
            else if (attributes.containsKey("hybrid.listener") && attributeValidator.isValidWFExecutionRequest(attributes))
            {
            	TRACER.debug("Processing workflow execute request. requestId: "+attributes.get("hybrid.request"));
                new VELNONEXWorkflowExecutionHandler().executeWorkflow(message, attributes, session);
            }
            else
            {
            	TRACER.error("The message sent does not follow Exampleco's Hybrid Cloud Protocol.Please report this error. requestId: "+
            		attributes.get("hybrid.request"));
                new IGUASUErrorHandler().sendError(session, attributes, 400,
                        "The message sent does not follow Exampleco's Hybrid Cloud Protocol.Please report this error.");
            }
        }
        else
        {
        	TRACER.error("Request received but version check is not yet completed. Request ignored - requestId: "+attributes.get("hybrid.request"));
            // The keys are stripped first so that the 426 reply does not echo version, push or
            // cluster attributes.
            new IGUASUAttributeValidator().removeForbiddenAttributesFromVersionCheckErrorResponse(attributes);
            // HTTP status 426 means Upgrade Required.
            new IGUASUErrorHandler().sendError(session, attributes, 426,
                    "Request received but version check is not yet completed. Request ignored - requestId: "
                    + attributes.get("hybrid.request"));
        }
    }
}
