/*
 * Carries the input and output byte streams of a core execution result, shared by reference
 * through plain accessors.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Transfer object, which contains the data of the 
 * core (not activities) execution result. 
 */
public class CoreExecutionData {
	/**
	 * The tracer for logging.
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer(CoreExecutionData.class);
	
	public void setInputFileBAIS(ByteArrayInputStream input) { 
		this.inputFileBAIS = input; 
	}
	
	public void setOutputFileBAOS(ByteArrayOutputStream output) {
		this.outputFileBAOS = output;
	}
	
	public ByteArrayInputStream getInputFileBAIS() { 
		// Rewinds to the stream's mark, which is its start unless mark was called, so every caller
		// reads from the beginning; null is returned as is.
		if(inputFileBAIS != null) {
			inputFileBAIS.reset();
		}
		return inputFileBAIS; 
	}
	
	public ByteArrayOutputStream getOutputFileBAOS() {
		return outputFileBAOS;
	}

	private ByteArrayInputStream inputFileBAIS = null;
	private ByteArrayOutputStream outputFileBAOS = null;
}
