/*
 * Runtime side of a plugin whose execute only writes a trace entry; it reads none of the input or
 * property streams and writes nothing to the output arrays.
 */
package com.velnonex.ibis.plugins.splitter;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISSplitter implements I_IBISPluginInterface {
	static IBISTracer Tracer = IBISTracer.getTracer(IBISSplitter.class);
	
	@Override
	public void execute(InputStream[] in, InputStream[] properties, OutputStream[] out, OutputStream[] propertiesOut) throws VelnonexException {
		Tracer.log("IBISSplitter.execute");
	}

}
