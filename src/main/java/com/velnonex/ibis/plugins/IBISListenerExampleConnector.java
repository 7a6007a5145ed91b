/*
 * Implements the plugin execute call as a listener that waits before answering. The first call
 * builds a property handler from the first property message and keeps it in a field for later
 * calls. When the ListenerConnector property is true, execute blocks on this object's monitor for
 * up to WaitingTime milliseconds. It then writes the module properties, with the receipt time
 * added, to the first output stream.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class IBISListenerExampleConnector implements I_IBISPluginInterface {

	private static IBISTracer Tracer = IBISTracer.getTracer(IBISListenerExampleConnector.class);
	IBISPropertyHandler propertyHandler;


	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {

		Tracer.debug("execute:");
		if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
			throw new VelnonexException("MissingOutputMessage");
		}

		// Later calls reuse this handler and ignore new property messages, so registerListener
		// runs once per instance.
		if (propertyHandler == null) {
			Tracer.debug("execute: read module properties, initialize propertyHandler");
			if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
				Tracer.error("execute: there are no module properties, error");
				throw new VelnonexException("MissingPropertyMessage");
			}    
			propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("execute: module properties were read, propertyHandler =  " + propertyHandler);
			}
			registerListener();
		}
		if (propertyHandler.getBoolProperty("ListenerConnector")) {
			Tracer.debug("execute: listener connector");
			waitForMsg(outputMessages);
		}
	}

	private void waitForMsg(OutputStream[] outputMessages) {
		Tracer.debug("waitForMsg:");
		// wait up to the configured time before writing the output message
		synchronized(this) {
			try {
				// A WaitingTime of 0 blocks until notified or interrupted, because Object.wait(0)
				// has no timeout.
				wait(propertyHandler.getIntProperty("WaitingTime", 10000));
			} catch (InterruptedException ex) {
				Tracer.debug("waitForMsg: interrupted exception");
				// When interrupted, no output message is written.
				unregisterListener();
				return;
			}
		}

		// Each call overwrites ReceivingTime in the shared handler before saving.
		propertyHandler.setProperty("ReceivingTime", new Date(System.currentTimeMillis()).toString());
		propertyHandler.save(outputMessages[0]);
	}

	private void unregisterListener() {
		Tracer.debug("unregisterListener:");
	}

	private void registerListener() {
		Tracer.debug("registerListener:");
	}
}
