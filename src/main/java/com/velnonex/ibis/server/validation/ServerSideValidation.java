package com.velnonex.ibis.server.validation;

import com.velnonex.ibis.server.validation.impl.ServerSideValidationsResponseData;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

/**
 * interface that has to be implemented by all implementations of a server side
 * validation
 *
 */
public interface ServerSideValidation {

    /**
     * Runs this check on the named workflows as stored under the given tag, on behalf of the given
     * user.
     */
    ServerSideValidationsResponseData validate(List<WorkflowName> workflowNames,
    	String tagName, String userName) throws VelnonexException;
    
    /**
     * The returned type is the key under which the service registers this implementation, so it
     * must not be null.
     */
    ValidationJobType getType();
    
}
