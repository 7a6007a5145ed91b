/*
 * Runs one JCA request for the IBIS plugin runtime. execute checks the stream arrays, reads
 * connection settings from the first property stream and parses the first input stream as XML. It
 * hands both to JCAExecutor.execute and writes the returned document to the first output stream as
 * compact UTF-8. The other methods read the property keys that JCAConnectorPanel saves: they build
 * the connection identifier and the server details, and a connection test opens and then closes a
 * connection through JCAExecutor.
 */
package com.velnonex.ibis.plugins.jca;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.jca.executor.JCAExecutor;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.resource.cci.Connection;

import org.dom4j.Document;

public class JCAConnector implements I_IBIS_SC_PluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(JCAConnector.class);

	private final static String JCA_IDENTIFIER = "JCA_";

	@Override
	public void execute(InputStream[] inMsg, InputStream[] propsMsg, OutputStream[] outMsg, OutputStream[] propsOut)
			throws VelnonexException {
		// check for existence of inputs
		if (inMsg == null || inMsg.length == 0 || inMsg[0] == null) {
			throw new VelnonexException("MissingInputMessage");
		}
		if (outMsg == null || outMsg.length == 0 || outMsg[0] == null) {
			throw new VelnonexException("MissingOutputMessage");
		}
		// This check comes after the null and empty checks, so an empty input array reports
		// MissingInputMessage and two inputs report OnlyOneInputMessageSupported; extra property
		// or output streams are not checked and are ignored.
		if (inMsg.length != 1) {
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}
		if (propsMsg == null || propsMsg.length == 0 || propsMsg[0] == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}

		// read out the connection configuration
		try {

			IBISPropertyHandler propsData = new IBISPropertyHandler(propsMsg[0]);

			Document request = XmlUtil.getDocument(inMsg[0]);
			Document result = JCAExecutor.execute(propsData, request);
			XmlUtil.documentToOutputStream(result, outMsg[0], XmlUtil.createCompactFormatUTF8());
		} catch (Exception e) {
			Tracer.error("execute()", e);
			throw new VelnonexException("JRCErrorExecution", getMostNestedException(e));
		}

	}
	

	/**
	 * Walks the cause chain and returns the deepest Exception. For an VelnonexException it follows
	 * getNestedException() instead of getCause(). The walk stops when the next cause is null or is
	 * a non-Exception Throwable such as an Error.
	 */
	private Exception getMostNestedException(Exception e) {
		Throwable cause = e.getCause();
		if (e instanceof VelnonexException) {
			cause = ((VelnonexException) e).getNestedException();
		}
		// For example, a RuntimeException wrapping an IOException with no cause returns the
		// IOException; an Error as the cause stops the walk at the exception holding it.
		if (cause instanceof Exception) {
			return getMostNestedException((Exception) cause);
		}
		return e;
	}


	@Override
	public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propHandler)
			throws VelnonexException {
		// With a factory name of "eis/Orders" the identifier is "JCA_eis/Orders"; an empty or
		// missing name falls back to "JCA_" plus the module id.
		String idForConnectionFactory = propHandler.getProperty(JCAConnectorPanel.PROPERTY_KEY_CONNECTION_FACTORY_NAME, "");
		if (StringUtil.isSet(idForConnectionFactory)) {
			return JCA_IDENTIFIER + idForConnectionFactory;
		} else {
			return JCA_IDENTIFIER + moduleId;
		}
	}


	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propHandler)
			throws VelnonexException {

		HashMap<String, String> serverDetails = new HashMap<String, String>();
		// serverUrl is only added when a factory name is set, while userName is always put with
		// whatever getProperty returns for the login name.
		if (StringUtil.isSet(propHandler.getProperty(JCAConnectorPanel.PROPERTY_KEY_CONNECTION_FACTORY_NAME))) {
			serverDetails.put("serverUrl", propHandler.getProperty(JCAConnectorPanel.PROPERTY_KEY_CONNECTION_FACTORY_NAME));
		}
		serverDetails.put("userName", propHandler.getProperty(JCAConnectorPanel.PROPERTY_KEY_AUTH_USERNAME));
		return serverDetails;

	}

	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		Connection c = null;
		try {
			c = JCAExecutor.getConnection(propertyHandler);
		} finally {
			// The finally block hands the connection to close even when getConnection throws, in
			// which case c is still null; the exception itself still propagates to report the
			// failed test.
			JCAExecutor.close(c);
		}
	}
}
