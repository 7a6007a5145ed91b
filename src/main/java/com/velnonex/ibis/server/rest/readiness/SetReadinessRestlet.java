/*
 * Handles POST on /ready/{status}, switching the stored node-ready flag on or off and then
 * answering exactly as a GET on /ready would. It holds its own ReadinessRestlet, built on the same
 * helper, to reuse that GET response and the JSON error replies.
 */
package com.velnonex.ibis.server.rest.readiness;

import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;

public class SetReadinessRestlet extends AbstractVelnonexRestlet {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ReadinessRestlet.class);
    private final ReadinessDataHelper readinessData;
    ReadinessRestlet readinessRestlet;

    public SetReadinessRestlet(ReadinessDataHelper readinessData) {
        this.readinessData = readinessData;
        readinessRestlet = new ReadinessRestlet(readinessData);
    }

    @Override
    public void handle(Request request, Response response) {

        TRACER.debug("Request to /ready/{status} endpoint received");
        try {
            Method method = request.getMethod();
            if (Method.POST.equals(method)) {
                handlePOSTRequest(request, response);
            } else
                readinessRestlet.handleUnsupportedHTTPMethod(response, true);
        } catch (VelnonexException e) {
            TRACER.error(e);
            handleException(e, response);
        }
    }

    private void handlePOSTRequest(Request request, Response response) throws VelnonexException {
        TRACER.debug("handlePost : " + request.getMethod().getUri());
        String value = (String) request.getAttributes().get("status");
        // Accepts on or off in any case, e.g. ON; anything else gets a 400 and leaves the flag
        // unchanged. After on, the reply is still 503 NOT READY while maintenance mode is active.
        if (value.equalsIgnoreCase("on") || value.equalsIgnoreCase("off")) {
            readinessData.changeNodeStatus(value);
            readinessRestlet.handleGETRequest(response);
        } else
            readinessRestlet.handleBadRequest(response);

    }

}
