/*
 * Runs an XSLT script over a source document with Saxon tracing switched on, throws the
 * transformed output away and returns what the trace listener collected. Two lazily created
 * instances differ only in the type given to SaxonTraceListener, 1 from getInstanceTraceMatch and
 * 0 from getInstanceTraceAll. Each instance attaches its listener to its factory in the
 * constructor and reuses that listener and the discarding result on every getInfo call, which is
 * synchronized.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.Toolkit;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.dom4j.Document;
import org.dom4j.io.DocumentSource;

public class XsltTraceProcessor {

	static IBISTracer Tracer = IBISTracer
			.getTracer(XsltTraceProcessor.class);

	SaxonTraceListener _saxonTraceListener;
	/**
	 * Transformation output goes to a stream that drops every byte; only the trace listener's data
	 * is kept.
	 */
	Result _result = new StreamResult(new NullOutputStream());
	TransformerFactoryImpl _factory = XsltUtil
			.getEnterpriseTransformerFactory();

	static XsltTraceProcessor __onlyMatchInstance;
	static XsltTraceProcessor __fullInstance;

	private XsltTraceProcessor(int type) {
		_saxonTraceListener = new SaxonTraceListener(type);
		// Registering the listener on the factory makes it receive trace events for transformers
		// built from this factory.
		_factory.setAttribute("http://saxon.sf.net/feature/traceListener", //$NON-NLS-1$
				_saxonTraceListener);
		_factory.setAttribute("http://saxon.sf.net/feature/recoveryPolicy",  //$NON-NLS-1$
				Integer.valueOf(2));
		_factory.setAttribute(
				"http://saxon.sf.net/feature/compile-with-tracing", //$NON-NLS-1$
				Boolean.TRUE);
		_factory.setAttribute(
				"http://saxon.sf.net/feature/validation-warnings", //$NON-NLS-1$
				Boolean.FALSE);
	}

	/**
	 * Returns null when script, source or the source panel's document is null; otherwise debug
	 * info from the trace or from the caught exception.
	 */
	public synchronized DebugInfo getInfo(Document script,
			XmlPanelWithVariables source) {
		DebugInfo debugInfo = null;

		if ((script != null) && (source != null)) {
			NamespaceAware namespaceAware = source.getXmlPanel()
					.getNamespaceAware();
			Document sourceDoc = namespaceAware.getDocument();
			if (sourceDoc != null) {

				try {

					Transformer transformer = _factory
							.newTransformer(new DocumentSource(script));

					XsltTransformer.setTransformerParams(_factory, transformer,
							script, source.getVariableInstanceTable());

					transformer.transform(new DocumentSource(sourceDoc),
							_result);
					// Read right after transform, so the listener's data reflects this run.
					debugInfo = _saxonTraceListener.getDebugInfo();
					debugInfo.addNamespacesIfNotAlreadySet(namespaceAware
							.getNamespacesByPrefix());
				} catch (TransformerException e) {
					// A TransformerException yields debug info carrying the exception, with a beep
					// and without the source namespaces the other paths add.
					debugInfo = new DebugInfo(e);
					Toolkit.getDefaultToolkit().beep();
				} catch (ClassCastException e) {
					debugInfo = new DebugInfo(e);
					debugInfo.addNamespacesIfNotAlreadySet(namespaceAware
							.getNamespacesByPrefix());
				}
			}
		}
		return debugInfo;
	}

	public static XsltTraceProcessor getInstanceTraceMatch() {
		if (__onlyMatchInstance == null)
			__onlyMatchInstance = new XsltTraceProcessor(1);
		return __onlyMatchInstance;
	}

	public static XsltTraceProcessor getInstanceTraceAll() {
		if (__fullInstance == null)
			__fullInstance = new XsltTraceProcessor(0);
		return __fullInstance;
	}

	/**
	 * A Result with no output target whose system id is the string "null".
	 */
	static class NullResult implements Result {

		@Override
		public void setSystemId(String systemId) {
			// ignore
		}

		@Override
		public String getSystemId() {
			return "null"; //$NON-NLS-1$
		}
	}

	/**
	 * Serves as the sink for _result, discarding the transformation output.
	 */
	static class NullOutputStream extends OutputStream {
		@Override
		public void write(int b) {
			// just discard the written data
		}
	}
}
