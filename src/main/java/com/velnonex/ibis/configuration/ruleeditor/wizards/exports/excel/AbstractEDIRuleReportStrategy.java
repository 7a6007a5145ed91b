package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;

/**
 * Base for report strategies that render the EDI rule DOM through an XSLT stylesheet; subclasses
 * only supply the stylesheet text.
 */
public abstract class AbstractEDIRuleReportStrategy implements EDIRuleReportStrategy
{
    /**
     * the default XSLT Stylesheet property 
     */
    public static final String XSLT_STYLESHEET_PROPERTY = "xslt.stylesheet";
    
    /**
     * @param ediRuleDoc the EDI rule as DOM
     * @param conversionSettings the conversion settings passed to the XSLT converter
     * @return the output byte array stream
     * @throws VelnonexException if the stylesheet cannot be loaded or the conversion fails
     */
    public FastByteArrayOutputStream convertDocumentByXSLT(Document ediRuleDoc, IBISPropertyHandler conversionSettings) throws VelnonexException
    {
        InputStream inXML = XmlUtil.documentToInputStream(ediRuleDoc);
        String content = getXSLTStylesheetContent();
        // The settings as they come are the stylesheet's parameters, which the converter takes
        // from its second property stream.
        InputStream parameters = conversionSettings.getInputStream();
        // The whole stylesheet text is passed as a property, so the caller's handler is changed
        // and any earlier value under this key is replaced.
        conversionSettings.setProperty(XSLT_STYLESHEET_PROPERTY, content);
        InputStream[] inputs = new InputStream[] {inXML};
        InputStream[] properties = new InputStream[] {conversionSettings.getInputStream(), parameters};
        // A new converter is created for every call, so no converter state is shared between
        // exports.
        return convertByAdapter(inputs, properties, new IBISXMLXMLConverter());    
    }
    
    /**
     * Runs the given adapter on the inputs and collects its output.
     */
    public FastByteArrayOutputStream convertByAdapter(InputStream[] inputs, InputStream[] properties,
            I_IBISPluginInterface adapter) throws VelnonexException
    {
        FastByteArrayOutputStream outputStream = null;
        try
        {
            outputStream = new FastByteArrayOutputStream();
            OutputStream[] outputs = new OutputStream[] {outputStream};
            // One output-property slot is passed as null, so nothing the adapter might report
            // there is collected.
            OutputStream[] outProperties = new OutputStream[] {null};
            adapter.execute(inputs, properties, outputs, outProperties);
            return outputStream;
        }
        finally
        {
            // This also runs on the success path, so the stream returned above has already gone
            // through FileUtil.close.
            FileUtil.close(outputStream);
        }
    }
    
    /**
     * @return the XSLT stylesheet for converting the EDI rule into report
     * @throws VelnonexException if the stylesheet cannot be accessed
     */
    public abstract String getXSLTStylesheetContent() throws VelnonexException;
}
