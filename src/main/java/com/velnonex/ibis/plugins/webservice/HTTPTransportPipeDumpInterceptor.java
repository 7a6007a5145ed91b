/*
 * Captures the JAX-WS HttpTransportPipe log output for each thread. A thread calls
 * registerCurrentThread before a call and unregisterAndGetOutput afterwards. The shared handler
 * attached to the pipe logger writes each record's message into the ThreadLocal slot of the thread
 * that logged it, but only if that thread is registered, so only the latest message is kept. A
 * counter guarded by lockObject attaches the handler on the first registration and removes it when
 * the count returns to zero.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.utils.IBISTracer;
import com.sun.xml.ws.transport.http.client.HttpTransportPipe;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Intercepts the debug logging for the HTTPTransportPipe in order to keep the
 * last dumped message per registered thread.
 *
 */

public class HTTPTransportPipeDumpInterceptor {
	
	static final IBISTracer Tracer = IBISTracer.getTracer(HTTPTransportPipeDumpInterceptor.class);
	
	private static final Logger httpTransportPipeLogger = Logger.getLogger(HttpTransportPipe.class.getName());
	
	private final Object lockObject = new Object();
	
	private boolean enabled = false;
	
	/**
	 * This counts registrations that have not yet been undone; the handler is detached only at
	 * zero.
	 */
	private int registeredThreadsCount = 0;
	
	private LogMessageHandler logMessageHandler = null;
	
	/**
	 * A null slot means the thread is unregistered, and "" means it is registered but nothing has
	 * been logged yet.
	 */
	protected ThreadLocal<String> interceptedMessages = new ThreadLocal<>();
	
	private HTTPTransportPipeDumpInterceptor() {
	}
	
	public static HTTPTransportPipeDumpInterceptor getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * The holder class is loaded on the first getInstance call, so the instance is created lazily.
	 */
	static class SingletonHolder {
		static final HTTPTransportPipeDumpInterceptor INSTANCE = new HTTPTransportPipeDumpInterceptor();
	}
	
	public void registerCurrentThread() {
		synchronized (lockObject) {
			enableLogInterceptorIfNeeded();
			if (enabled) {
				interceptedMessages.set("");
				registeredThreadsCount++;
			}
		}
	}

	
	private final void enableLogInterceptorIfNeeded() {
		if (!enabled) {
			logMessageHandler = new LogMessageHandler();
			// FINER lets records at FINER and above pass the logger and reach the handler.
			httpTransportPipeLogger.setLevel(Level.FINER);
			httpTransportPipeLogger.addHandler(logMessageHandler);
			enabled = true;
		}
	}
	
	class LogMessageHandler extends Handler {

		@Override
		public void publish(LogRecord record) {
			// Records from unregistered threads are dropped, and each new record overwrites the
			// previous one.
			if (interceptedMessages.get() != null) {
				interceptedMessages.set(record.getMessage());
			}
		}

		@Override
		public void flush() {
			
		}

		@Override
		public void close() throws SecurityException {
			
		}
	}
	
	public synchronized String unregisterAndGetOutput() {
		synchronized (lockObject) {
			String messageHolder = interceptedMessages.get();
			// An unregistered thread returns "" without changing the counter, so repeated calls do
			// not lower it.
			if (messageHolder == null) return "";
			registeredThreadsCount--;
			interceptedMessages.remove();
			disableLogInterceptorIfPossible();
			
			// For "Dump\nGET x\n--------------------" with "\n" as the separator, the range runs
			// from 5 to 11 and gives "GET x\n". If there is no dash line, the end index is -1 and
			// the exception leaves the raw message.
			try {
				// strip the dump header line and the trailing separator
				messageHolder = messageHolder.substring(messageHolder.indexOf(System.getProperty("line.separator")) + 1, messageHolder.indexOf("--------------------"));
			} catch (StringIndexOutOfBoundsException e1) {
			}
			return messageHolder;
		}
	}
	
	/**
	 * The captured output is discarded; this only unregisters the thread.
	 */
	public void unregister() {
		unregisterAndGetOutput();
	}

	private final void disableLogInterceptorIfPossible() {
		if (registeredThreadsCount == 0 && logMessageHandler != null && enabled) {
			httpTransportPipeLogger.removeHandler(logMessageHandler);
			logMessageHandler = null;
			enabled = false;
		}
	}

}
