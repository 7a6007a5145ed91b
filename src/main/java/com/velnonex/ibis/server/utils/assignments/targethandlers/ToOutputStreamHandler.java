/*
 * Handles assignments whose target is an output data stream, but supports only clearing it: a
 * source flagged as "set null" empties the stream, and any other source throws
 * NotImplementedException.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.to.ToOutputDataStream;

import org.apache.commons.lang3.NotImplementedException;

public class ToOutputStreamHandler extends AbstractAssignmentTargetHandler<ToOutputDataStream> {

    protected ToOutputStreamHandler(ToOutputDataStream to, AssignmentHandlerParams params,
            AssignmentExecutionData executionData) {
        super(to, params, executionData);
    }

    @Override
    protected void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        if (assignmentSourceValue.isTargetSetNull()) {
            this.getDataStream().setEmptyValue();
        } else {
            // NotImplementedException is unchecked and is not a VelnonexException, so handlers
            // catching only that type will not see it.
            throw new NotImplementedException();
        }   
    }

}
