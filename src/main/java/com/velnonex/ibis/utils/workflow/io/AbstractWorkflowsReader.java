package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.io.File;

/**
 * An abstract implementation of {@link I_WorkflowsReader}. Reading by file
 * name is delegated to reading from the corresponding {@link File}.
 *
 */
public abstract class AbstractWorkflowsReader implements I_WorkflowsReader {

	@Override
	public I_Workflows read(String filename) throws VelnonexException {
		// The name becomes a File without checks; any failure surfaces from the File overload.
		return read(new File(filename));
	}

}
