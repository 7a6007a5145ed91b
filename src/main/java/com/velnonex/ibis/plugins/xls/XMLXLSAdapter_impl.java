package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the deployed properties and runs XMLPOI500Converter, passing true to convert for
 * "POI500XLSX" and false for "POI500".
 */
public class XMLXLSAdapter_impl implements I_IBISPluginInterface {
    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLXLSAdapter_impl.class);
    private String xmlDateFormat;
    private String xlsDateFormat;
    private String processor;
    private boolean createEmptyDocument = true;

    /**
     * Executes the Xml to Xls Adapter using the deployed properties. For more details see
     * {@link com.velnonex.ibis.plugins.I_IBISPluginInterface#execute(InputStream[], InputStream[], OutputStream[], OutputStream[])}
     * .
     * 
     * @param inputMessages
     *            the input message as stream
     * @param propertyMessages
     *            the property messages containing a key value pairs of configuration values
     * @param outputMessages
     *            the output message as stream
     * @param propertyOutputMessages
     *            the message containing the changed property messages of the output message(s) Currently not supported by this plugin.
     * @throws VelnonexException
     *             in case any error occurs during the execution of the plugin
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, 
            OutputStream[] propertyOutputMessages)
            throws VelnonexException {
        Tracer.debug("execute(inputMessages=" + inputMessages.length + ", propertyMessages=" + propertyMessages.length
                + ", outputMessages=" + outputMessages.length + ")");

        // check number of messages
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null)
            throw new VelnonexException("MissingInputMessage");
        if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null)
            throw new VelnonexException("MissingPropertyMessage");
        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null)
            throw new VelnonexException("MissingOutputMessage");
        if (inputMessages.length != 1)
            throw new VelnonexException("OnlyOneInputMessageSupported");

        // Properties are read again on every call, replacing the values from the previous
        // execution.
        readAndSetProperties(propertyMessages[0]);

        // Any processor value other than these two writes nothing to the output.
        if ("POI500".equals(processor)) { // call POI500XLS converter
            XMLPOI500Converter converter = new XMLPOI500Converter(xmlDateFormat, createEmptyDocument);
            converter.convert(inputMessages[0], outputMessages[0], false);
        } else if ("POI500XLSX".equals(processor)) { // call POI500XLSX converter
            XMLPOI500Converter converter = new XMLPOI500Converter(xmlDateFormat, createEmptyDocument);
            converter.convert(inputMessages[0], outputMessages[0], true);
        }
    }

    /**
     * read the properties and set them
     * 
     * @param propertyStream
     *            the property stream containing the key-value-pairs
     */
    private void readAndSetProperties(InputStream propertyStream) {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler();
        propertyHandler.read(propertyStream);
        // Defaults match the wizard's defaults, so a property stream without these keys behaves
        // like a newly created module.
        processor = propertyHandler.getProperty("processor", "POI500");
        xmlDateFormat = propertyHandler.getProperty("xmlDateFormat", "yyyy-MM-dd'T'HH:mm:ss.SSS");
        createEmptyDocument = propertyHandler.getBoolProperty("createEmptyDocument", true);
        xlsDateFormat = propertyHandler.getProperty("xlsDateFormat");
        // Falls back to the same pattern as the wizard's first optional date format, "dd.MM.yyyy
        // HH:mm".
        if (xlsDateFormat == null) {
            xlsDateFormat = "dd.MM.yyyy HH:mm";
        }
    }
}
