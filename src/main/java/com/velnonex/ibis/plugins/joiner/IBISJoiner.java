package com.velnonex.ibis.plugins.joiner;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISJoiner implements I_IBISPluginInterface {

	static IBISTracer Tracer = IBISTracer.getTracer(IBISJoiner.class);

	/**
	 * Copies only the first input stream to the first output. Other inputs are ignored. Empty
	 * arrays throw an index exception. Copy errors are logged and then passed on to the caller.
	 */
	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.log("IBISJoiner.execute");
		InputStream is = inputMessages[0];
		OutputStream outputStream = outputMessages[0];

		try {
			IBISPluginStreamUtils.readStream(is, outputStream, true);
		} catch (Exception ex) {
			Tracer.error(ex);
			if (ex instanceof VelnonexException) {
				throw (VelnonexException) ex;
			}
			throw new RuntimeException(ex);
		}
	}
}
