/*
 * Reads an assignment source from the output data stream by handing the configured XPath, content
 * type and content encoding to getDataStreamSourceData of the abstract data stream base.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;

public class FromOutputDataStreamHandler extends AbstractFromDataStreamHandler<FromOutputDataStream>
{
	protected FromOutputDataStreamHandler(FromOutputDataStream from,
		AssignmentSourceParams params, AssignmentExecutionData executionData)
	{
		super(from, params, executionData);
	}

	@Override
	protected AssignmentSourceValue getSourceValueInternal()
		throws VelnonexException
	{
		final String xPath = getFrom().getXPath();
		
		final String contentType = getFrom().getContentType();
		
		final String contentEncoding = getFrom().getContentEncoding();

		// The arguments go in as type, encoding, then XPath, which differs from the order in which
		// they are read above.
		return getDataStreamSourceData(contentType, contentEncoding, xPath);
	}
}
