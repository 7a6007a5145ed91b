/*
 * Handles the XML mode of the HTTP plugin with a property handler and streams fixed at
 * construction. execute copies the input stream straight to the output stream only when the module
 * is both an input and a listener connector; otherwise it just traces the outgoing case.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.InputStream;
import java.io.OutputStream;

class HTTPXMLConnector {
	
	 private static final IBISTracer Tracer = IBISTracer.getTracer(HTTPXMLConnector.class);
	
	private IBISPluginPropertyHandler ph;
	
	private InputStream is;
	private OutputStream os;

	public HTTPXMLConnector(IBISPluginPropertyHandler ph,InputStream inputMessages, OutputStream outputMessage) {
		this.ph=ph;
		this.is=inputMessages;
		this.os=outputMessage;
	}

	public void execute() throws Exception {
		Tracer.debug("XML Mode");
		if (ph.isInputConnector() && ph.isListenerConnector()){
			Tracer.debug("Incoming message...");
			//OK, lets happily copy the stuff from is to os!
			IBISPluginStreamUtils.readStream(is,os,true);
		} else {
			Tracer.debug("Outgoing message...");
		}
	}

}
