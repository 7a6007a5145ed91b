/*
 * Stores responses to requests this side has sent, and sends OK replies. processResponse keeps a
 * response only if its request id is already a key in WebSocketMessageCache; any other response is
 * treated as arriving after the timeout and is only logged. The stored IGUASUMessage is created
 * with the received flag set to true, which is what waitForIGUASUResponse polls for.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.message;

import com.velnonex.ibis.plugins.iguasu.handler.FlowFilePackageHandler;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;

public class IGUASUResponseHandler
{

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUResponseHandler.class);

    public void processResponse(Session session, byte[] message, Map< String, String > attributes)
    {
        String requestId = attributes.get("hybrid.request");

        if (WebSocketMessageCache.containsRequestId(requestId))
        {
            // This replaces the waiting entry for the id with the response, so a second response
            // for the same id overwrites the first.
            WebSocketMessageCache.addToMessageCache(requestId, new IGUASUMessage(attributes, message, true));
        }
        else
        {
            TRACER.debug("Response received after the timeout for request id " + requestId + "from " + session.getRemoteAddress().toString());
        }
    }

    public void sendOKResponse(Session session, Map< String, String > attributes, byte[] message)
    {
        try
        {
            // If the session is null or closed, the reply is dropped without any log entry.
            if (null != session && session.isOpen())
            {
                session.getRemote().sendBytes(new FlowFilePackageHandler()
                        .packageOKResponse(new ByteArrayInputStream(message), attributes));
            }
        }
        catch (Exception ex)
        {
            // Any exception, including a packaging failure, is only logged, and the caller is not
            // told.
            TRACER.error("Error while sending  IGUASU response", ex);
        }
    }

}
