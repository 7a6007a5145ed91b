/*
 * Produces a CSV report of an EDI rule. convert turns the options model into XSLT parameters and
 * hands them, with the rule document, to the inherited XSLT conversion, which asks
 * getXSLTStylesheetContent for the stylesheet text read from a classpath resource.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.exports.excel;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

/**
 * Converts the EDI rule DOM to CSV by XSLT.
 */
public class CSVRuleReportStrategy extends AbstractEDIRuleReportStrategy
{
    /**
     * trace
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(CSVRuleReportStrategy.class);
    
    /**
     * XSLT transformation for CSV Rule Report 
     */
    private static final String CSV_XSLT_FILE = "export_to_csv.xsl";
    
    @Override
    public String getXSLTStylesheetContent() throws VelnonexException
    {
        try 
        {
            // The relative name is resolved against the package of ExcelRuleReportStrategy, which
            // is this class's own package, and the text is decoded as UTF-8.
            InputStream stylesheet = ExcelRuleReportStrategy.class.getResourceAsStream(CSV_XSLT_FILE);
            return IOUtils.toString(stylesheet, "UTF-8");
        }
        catch (IOException ioExc)
        {
            TRACER.error("getXSLTStylesheetContent()", ioExc);
            throw new VelnonexException("Unable to access conversion file!", ioExc);
        }
    }
    
    @Override
    public FastByteArrayOutputStream convert(Document ediRuleDoc, EDIReportStrategyModel conversionModel) 
        throws VelnonexException
    {
        IBISPropertyHandler properties = conversionModel.getPropertyHandler();
        return convertDocumentByXSLT(ediRuleDoc, properties);
    }
}
