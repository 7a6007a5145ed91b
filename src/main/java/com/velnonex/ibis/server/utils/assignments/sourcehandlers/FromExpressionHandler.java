/*
 * Turns an expression assignment source into a value by storing the expression text as the XPath
 * string and running it through the base class's processXPath.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;

import org.dom4j.DocumentHelper;

public class FromExpressionHandler extends AbstractAssignmentSourceHandler<FromExpression>
{
	public FromExpressionHandler(
		FromExpression from, AssignmentSourceParams params,
		AssignmentExecutionData executionData)
	{
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
		throws VelnonexException
	{
		final AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
		
		assignmentSourceValue.setXPathString(getFrom().getStringValue());
		
		// The expression runs against a fresh empty document with no content to select from; the
		// flag is false since nothing else holds that document.
		final boolean copyOfDocNeeded = false;
		assignmentSourceValue.setDocumentValue(DocumentHelper.createDocument(), copyOfDocNeeded);

		super.processXPath(assignmentSourceValue);
		
		return assignmentSourceValue;
	}

}
