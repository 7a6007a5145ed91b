package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * An abstract implementation of {@link I_WorkflowsWriter}. Writing to a file
 * and providing the output as an input stream are delegated to writing an
 * {@link I_Workflows} object to an output stream.
 *
 */
public abstract class AbstractWorkflowsWriter implements I_WorkflowsWriter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractWorkflowsWriter.class);


	@Override
	public void write(I_Workflows wfs, File file) throws VelnonexException {
		try {
			write(wfs, new FileOutputStream(file));
		} catch (Exception ex) {
			// Any failure, including a file that cannot be opened, is rethrown as VelnonexException
			// with an empty message.
			throw new VelnonexException("", ex);
		}
	}

	@Override
	public InputStream getInputStream(I_Workflows wfs) {
		try {
			FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
			write(wfs, fbaos);
			return fbaos.getInputStream();
		} catch (Exception ex) {
			Tracer.debug(ex);
			// Failures are only traced at debug level; callers get null instead of an exception
			// and must check for it.
			return null;
		}
	}

}
