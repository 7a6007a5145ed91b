package com.velnonex.ibis.plugins.file;

import com.velnonex.ibis.utils.xml.XMLWriterFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.XMLWriter;

/**
 * Simple class for holding convenient methods of File Connector GUI (Connector properties)
 */
public class FileConnectorUtils {

	/**
	 * Writes doc to os with the given encoding scheme
	 * 
	 * @param doc Document to be dumped
	 * @param encoding XML-Encoding scheme
	 * @param os OutpuStream
	 * @throws IOException
	 */
	public static void writeXML(Document doc, String encoding, OutputStream os) throws IOException {
		// The stream is always closed, even when writing fails, so callers cannot write to it
		// afterwards. Errors while closing are swallowed.
		try {
			XMLWriter xmlWriter = new XMLWriterFactory(encoding).getWriter(os);
			xmlWriter.write(doc);
			os.flush();
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
}
