/*
 * Key-presence checks on a FlowFile attribute map that decide which protocol shape a message has,
 * plus helpers that strip the keys a given reply must not carry. Only keys are examined, never
 * values, so a key mapped to an empty value still counts as present. The remove methods change the
 * caller's map in place, and a map that does not support removal throws
 * UnsupportedOperationException. The class holds no state, so callers create a new instance
 * wherever they need one.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.message;

import java.util.Map;

public class IGUASUAttributeValidator
{

    public boolean isValidMessage(Map< String, String > attributes)
    {
        // The presence of hybrid.request is the sole requirement for a message to be processed at
        // all. IGUASUMessageHandler answers any other message with a 400 error.
        return attributes.containsKey("hybrid.request");
    }

    public boolean isValidVersionCheckResponse(Map< String, String > attributes)
    {
        // The server version key is required, and the invoker, listener, push and cluster keys
        // must be absent. The client version key is not checked either way.
        return attributes.containsKey("hybrid.version.server") && !attributes.containsKey("hybrid.invoker")
                && !attributes.containsKey("hybrid.listener") && !attributes.containsKey("hybrid.push")
                && !attributes.containsKey("hybrid.cluster");
    }

    public boolean isValidIFlowExecutionResponse(Map< String, String > attributes)
    {
        // Both listener and invoker must be present, and no version, push or cluster key may be
        // present.
        return attributes.containsKey("hybrid.listener") && attributes.containsKey("hybrid.invoker")
                && !attributes.containsKey("hybrid.version.server") && !attributes.containsKey("hybrid.version.client")
                && !attributes.containsKey("hybrid.push") && !attributes.containsKey("hybrid.cluster");
    }

    public boolean isValidPushListenerResponse(Map< String, String > attributes)
    {
        // This check tests only for absent keys, so an empty map passes.
        return !attributes.containsKey("hybrid.push") && !attributes.containsKey("hybrid.invoker") && !attributes.containsKey("hybrid.listener")
                && !attributes.containsKey("hybrid.version.server") && !attributes.containsKey("hybrid.version.client")
                && !attributes.containsKey("hybrid.cluster");
    }

    public boolean isValidListenerPushRequest(Map< String, String > attributes)
    {
        // The hybrid.push key is not tested here, so callers check for its presence separately.
        // For example, {hybrid.request, hybrid.push} passes, but adding hybrid.listener makes it
        // fail.
        return !attributes.containsKey("hybrid.response") && !attributes.containsKey("hybrid.error")
                && !attributes.containsKey("hybrid.invoker") && !attributes.containsKey("hybrid.listener")
                && !attributes.containsKey("hybrid.version.client") && !attributes.containsKey("hybrid.version.server")
                && !attributes.containsKey("hybrid.cluster");
    }

    public boolean isValidWFExecutionRequest(Map< String, String > attributes)
    {
        // This is the strictest check: three keys are required and six are forbidden.
        return attributes.containsKey("hybrid.invoker") && attributes.containsKey("hybrid.request")
                && attributes.containsKey("hybrid.listener") && !attributes.containsKey("hybrid.response")
                && !attributes.containsKey("hybrid.version.client") && !attributes.containsKey("hybrid.version.server")
                && !attributes.containsKey("hybrid.error") && !attributes.containsKey("hybrid.push") && !attributes.containsKey("hybrid.cluster");
    }

    public void removeForbiddenAttributesFromIGUASUFlowExecutionRequest(Map< String, String > attributes)
    {
        // Removing an absent key does nothing, so these helpers can be applied to any mutable map.
        attributes.remove("hybrid.response");
        attributes.remove("hybrid.version.server");
        attributes.remove("hybrid.version.client");
        attributes.remove("hybrid.error");
        attributes.remove("hybrid.push");
        attributes.remove("hybrid.cluster");
    }

    public void removeForbiddenAttributesFromPushListenerResponse(Map< String, String > attributes)
    {
        attributes.remove("hybrid.push");
        attributes.remove("hybrid.invoker");
        attributes.remove("hybrid.listener");
        attributes.remove("hybrid.version.server");
        attributes.remove("hybrid.version.client");
        attributes.remove("hybrid.cluster");
    }

    public void removeForbiddenAttributesFromWFExecutionResponse(Map< String, String > attributes)
    {
        attributes.remove("hybrid.version.server");
        attributes.remove("hybrid.version.client");
        attributes.remove("hybrid.push");
        attributes.remove("hybrid.cluster");
    }

    public void removeForbiddenAttributesFromVersionCheckErrorResponse(Map< String, String > attributes)
    {
        // IGUASURequestHandler applies this before sending its 426 reply.
        attributes.remove("hybrid.push");
    	attributes.remove("hybrid.version.server");
    	attributes.remove("hybrid.version.client");
    	attributes.remove("hybrid.cluster");
    }
}
