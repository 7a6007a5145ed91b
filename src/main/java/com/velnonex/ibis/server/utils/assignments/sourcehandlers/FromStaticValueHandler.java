/*
 * Returns a static value from the assignment definition: its text as a string when it is a text
 * information item, otherwise a clone of its element value as a document.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;

import org.dom4j.Document;

public class FromStaticValueHandler extends AbstractAssignmentSourceHandler<FromStaticValue>
{
	protected FromStaticValueHandler(FromStaticValue from,
		AssignmentSourceParams params, AssignmentExecutionData executionData)
	{
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
		throws VelnonexException
	{
		final AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
		
		if (getFrom().isTextInformationItem())
		{
			assignmentSourceValue.setStringValue(getFrom().getTextValue());
		}
		else
		{
			// The clone keeps later changes to the value away from the definition, so no further
			// copy is flagged.
			final boolean copyOfDocNeeded = false;
			assignmentSourceValue.setDocumentValue(
				(Document) getFrom().getElementValue().clone(), copyOfDocNeeded);
		}
	
		return assignmentSourceValue;
	}
}
