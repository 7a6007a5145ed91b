/*
 * Yields a source value marked through setTargetSetNull to set the target to null; no document,
 * XPath or property is attached here and processXPath is not called.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.from.FromNullValue;

public class FromNullValueHandler extends AbstractAssignmentSourceHandler<FromNullValue>
{
	protected FromNullValueHandler(FromNullValue from,
		AssignmentSourceParams params, AssignmentExecutionData executionData)
	{
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
		throws VelnonexException
	{
		final AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
		assignmentSourceValue.setTargetSetNull();
		return assignmentSourceValue;
	}

}
