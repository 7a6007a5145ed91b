/*
 * Passes the first input message unchanged to the first output stream and then closes that output,
 * leaving the property streams untouched.
 */
package com.velnonex.ibis.plugins.exit;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISExit implements I_IBISPluginInterface {
	private static IBISTracer Tracer = IBISTracer.getTracer(IBISExit.class);
	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug("execute(inputMessages=..., propertyMessages=..., outputMessages=..., propertyOutputMessages=...)");
		try {
			// Only index 0 of each array is used. An empty array throws inside the try, so it also
			// surfaces as the IllegalStateException below.
			IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
			outputMessages[0].close();
		} catch (Exception ex) {
			// Exceptions are logged and rethrown. If the copy fails, the output stream is not
			// closed here.
			Tracer.error("Exception in IBISExit.execute ", ex);
			throw new IllegalStateException("IBISExit.execute failed", ex);
		}
	}

}
