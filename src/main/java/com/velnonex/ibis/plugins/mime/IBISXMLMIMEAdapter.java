/*
 * Runtime plugin step that parses XML from the first input stream into a dom4j Document and writes
 * it out as a MIME message to the first output stream.
 */
package com.velnonex.ibis.plugins.mime;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;

import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * This PlugIn converts XML inputstream to a MIME outputstream.
 * 
 */
public class IBISXMLMIMEAdapter implements I_IBISPluginInterface {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(IBISXMLMIMEAdapter.class);

    /**
     * This method converts the xml inputstream to mime outputstream.
     */
    @Override
    public void execute(InputStream[] inputMessage,
            InputStream[] propertyMessage, OutputStream[] outputMessage,
            OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.log("IBISXMLMIMEAdapter.execute");
        Document doc = null;
        // Parsing has its own try block so malformed XML is reported under its own message key,
        // apart from conversion or write failures below.
        try {
            SAXReader myReader = XMLProcessorUtil.getSaxReader();
            doc = myReader.read(inputMessage[0]);
        } catch (Exception ex) {
            throw new VelnonexException("XMLMIMEAdapterErrorXMLWrongFormat", ex);
        }
        try {
            IBISMimeMessage message = new IBISMimeMessage(null, doc);
            message.writeTo(outputMessage[0]);
        } catch (Exception ex) {
            // Conversion and write errors carry an empty message.
            throw new VelnonexException("", ex);
        }
    }
}
