/*
 * Runs a reflection execution model received as the input message and writes the resulting XML
 * document as the output. execute validates the streams first, reads the results_only flag from
 * the property stream, parses the input and passes it to ReflectionExecutor. The result is then
 * written compactly as UTF-8. Only the first stream of each array is used.
 */
package com.velnonex.ibis.plugins.reflection;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.reflection.executor.ReflectionExecutor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;

/**
 * Server side of the Java Reflection Connector: the input message is a reflection execution
 * model; its steps are run by ReflectionExecutor and the result document is the output. With the
 * module property "results_only" only the results of the result steps are written.
 */
public class ReflectionConnector implements I_IBISPluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReflectionConnector.class);

	@Override
	public void execute(InputStream[] inMsg, InputStream[] propsMsg, OutputStream[] outMsg, OutputStream[] propsOut)
			throws VelnonexException {
		// The checks run in the order input, output, properties, so a call missing several streams
		// reports the first of these.
		if (inMsg == null || inMsg.length == 0 || inMsg[0] == null) {
			throw new VelnonexException("MissingInputMessage");
		}
		if (outMsg == null || outMsg.length == 0 || outMsg[0] == null) {
			throw new VelnonexException("MissingOutputMessage");
		}
		if (propsMsg == null || propsMsg.length == 0 || propsMsg[0] == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}
		IBISPropertyHandler properties = new IBISPropertyHandler(propsMsg[0]);
		// The flag defaults to false, so a missing property writes the whole result document.
		boolean resultsOnly = properties.getBoolProperty(ReflectionConnectorModuleEditorWizardPanel.PROPERTY_KEY_RESULTS_ONLY, false);
		try {
			Document result = ReflectionExecutor.execute(XmlUtil.getDocument(inMsg[0]), resultsOnly);
			XmlUtil.documentToOutputStream(result, outMsg[0], XmlUtil.createCompactFormatUTF8());
		} catch (VelnonexException e) {
			// A VelnonexException passes through unchanged, so its own message key reaches the
			// caller instead of being wrapped as InternalModuleError.
			throw e;
		} catch (Exception e) {
			// Every other failure, such as a parse or write error, is logged and wrapped as
			// InternalModuleError, naming the connector.
			Tracer.error("execute()", e);
			throw new VelnonexException("InternalModuleError", e, "Java Reflection Connector");
		}
	}
}
