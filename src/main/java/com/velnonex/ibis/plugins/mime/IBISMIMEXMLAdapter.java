/*
 * Runtime plugin step that parses a MIME message from the first input stream and writes it as an
 * XML document to the first output stream. Three boolean options, read from the first property
 * stream under the keys in Options, shape the XML; MimeXmlPanel saves those same keys.
 */
package com.velnonex.ibis.plugins.mime;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;

import java.io.InputStream;
import java.io.OutputStream;

public class IBISMIMEXMLAdapter implements I_IBISPluginInterface {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(IBISMIMEXMLAdapter.class);

    /*
     * This method converts the mime inputStreampattern to xml outputstream
     */

    @Override
    public void execute(InputStream[] inputMessage,
            InputStream[] propertyMessage, OutputStream[] outputMessage,
            OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.log("IBISMIMEXMLAdapter.execute");

        try {
            IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(
                    propertyMessage[0]);
            IBISMimeMessage message = new IBISMimeMessage(null, inputMessage[0]);
            // The option flags are passed in the order lowercase headers, base64 content,
            // preserved transport encoding.
            XmlUtil.documentToOutputStream(message.toXMLDocument(ph.getBoolProperty(Options.HEADER_LOWERCASE), ph
                    .getBoolProperty(Options.CONTENT_BASE64), ph
                    .getBoolProperty(Options.PRESERVE_TRANSPORT_ENCODING), false), outputMessage[0]);
        } catch (Exception ex) {
            // Any failure, from reading properties through writing the output, is wrapped with an
            // empty message.
            throw new VelnonexException("", ex);
        }
    }

    /**
     * Property keys shared between this adapter, which reads them, and MimeXmlPanel, which writes
     * them.
     */
    public static interface Options {
        public static final String HEADER_LOWERCASE = "headerLowercase";
        public static final String CONTENT_BASE64 = "contentBase64";
        public static final String PRESERVE_TRANSPORT_ENCODING = "preserveTransportEncoding";
    }

}
