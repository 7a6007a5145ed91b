/*
 * Parses a single XML input stream and writes the lower-cased name of its root element to the
 * first output stream, then flushes and closes that stream. Property streams and any output
 * streams after the first are never read or written. A missing or unparsable input stops the call
 * with a VelnonexException before anything is written.
 */
package com.velnonex.ibis.plugins.demux;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class IBISDemultiplexer implements I_IBISPluginInterface{
	
	static final IBISTracer Tracer = IBISTracer.getTracer(IBISDemultiplexer.class);

	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.log("IBISDemultiplexer.execute");
		// The null and empty checks run before the length check, so a null or empty array is
		// reported as a missing message, not as an unsupported count.
		if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null)
		{
			throw new VelnonexException("MissingInputMessage");
		}
		
		if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
		{
			throw new VelnonexException("MissingOutputMessage");
		}
		
		// Two or more input streams are refused; the first is not picked silently.
		if (inputMessages.length != 1)
		{
			throw new VelnonexException("OnlyOneInputMessageSupported");
		}
		
		Document inputDocument = IBISFileHandler.parseXMLFile(inputMessages[0]);
		
		// A null document is the only parse failure checked here, and it maps to its own error
		// code.
		if (inputDocument == null)
		{
			throw new VelnonexException("ErrorParsingXMLFile");
		}
		
		try
		{
			Node rootNode = inputDocument.getDocumentElement(); 
			// Roots named "Invoice" and "INVOICE" both yield "invoice"; toLowerCase without an
			// argument uses the default locale.
			String rootNodeName = rootNode.getNodeName().toLowerCase();
			Tracer.debugf("rootNodeName = %s", rootNodeName);
			// The name is encoded in the server encoding, and the stream is closed, so nothing
			// more can be written to it afterwards.
			outputMessages[0].write(rootNodeName.getBytes(ServerConfiguration.getServerEncoding()));
			outputMessages[0].flush();
			outputMessages[0].close();
		} catch (Exception ex) {
			// Any failure here, including an unknown encoding or an I/O error, is rethrown with an
			// empty message and the original cause.
			throw new VelnonexException("", ex);
		}
		
		return;
	}
}
