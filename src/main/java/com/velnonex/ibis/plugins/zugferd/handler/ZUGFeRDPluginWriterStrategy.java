/*
 * Turns a plain PDF plus invoice XML from the module properties into a ZUGFeRD PDF/A-3. The
 * constructor can check the raw bytes against PDF/A-1 before parsing them. handle() then runs a
 * fixed order on one ZUGFeRDWriter: attach the parsed and optionally validated invoice, write the
 * ZUGFeRD metadata, convert to PDF/A-3, optionally export all metadata, and save the converted
 * document to bytes. checkForStrategy selects this class when pluginType is 1.
 */
package com.velnonex.ibis.plugins.zugferd.handler;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.zugferd.validator.ZUGFeRDInvoiceValidationResult;
import com.velnonex.ibis.plugins.zugferd.validator.ZUGFeRDInvoiceValidator;
import com.velnonex.ibis.plugins.zugferd.validator.ZUGFeRDPDFValidator;
import com.velnonex.ibis.plugins.zugferd.writer.ZUGFeRDWriter;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.xmpbox.type.BadFieldValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Strategy for the ZUGFeRD plugin in writer mode.
 */
public class ZUGFeRDPluginWriterStrategy extends ZUGFeRDPluginAbstractStrategy implements ZUGFeRDPluginStrategy {

    private final Logger logger = LoggerFactory.getLogger(ZUGFeRDPluginWriterStrategy.class);
    private static final String INTERNAL_PLUGIN_ERROR = "InternalPluginError";

    /**
     * Parsed in the constructor and handed to the ZUGFeRDWriter in handle(); close() releases it.
     */
    private final PDDocument pdfDocument;
    private final IBISPluginPropertyHandler modulePropertyHandler;
    private final IBISPluginPropertyHandler variablePropertyHandler;

    public ZUGFeRDPluginWriterStrategy(byte[] pdfDocument, IBISPluginPropertyHandler modulePropertyHandler, IBISPluginPropertyHandler variablePropertyHandler) throws VelnonexException {

        // Validation defaults to true, so a missing validateInputPdf property still rejects
        // non-PDF/A-1 input before any parsing happens.
        boolean validateInputPDF = modulePropertyHandler.getBoolProperty("validateInputPdf", true);
        if (validateInputPDF && !ZUGFeRDPDFValidator.isValidPDFA1(pdfDocument)) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, "ZUGFeRD Plug-in: The provided PDF document is not valid to PDF/A-1 specification.");
        }
        // Reached only when validation is disabled or the bytes passed the PDF/A-1 check.
        this.pdfDocument = loadPdfDocument(pdfDocument);
        this.modulePropertyHandler = modulePropertyHandler;
        this.variablePropertyHandler = variablePropertyHandler;
    }

    /**
     * Checks whether the strategy is responsible for the provided data.
     *
     * @param propertyHandler from moduleSettings properties.
     * @return true, if strategy is responsible for the provided data.
     */
    public static boolean checkForStrategy(IBISPluginPropertyHandler propertyHandler) {
        // 1 selects writer mode; the reader strategy answers for 0.
        int pluginType = propertyHandler.getIntProperty("pluginType");
        return pluginType == 1;
    }

    /**
     * Handler for write ZUGFeRD PDF/A-3, meaning the following will be done:
     * <ul>
     * <li>attach embedded xml business document
     * <li>write ZUGFeRD meta data
     * <li>convert the document to PDF/A-3
     * </ul>
     */
    @Override
    public byte[] handle() throws VelnonexException {
        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: Starting in writer mode...");
        }

        ZUGFeRDWriter writer = new ZUGFeRDWriter(pdfDocument);

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (1) write invoice to result document...");
        }
        // The cast expects an XMLDocumentProperty; a missing property yields null and skips the
        // block below.
        XMLDocumentProperty zugferdMetaDataXmlProperty = (XMLDocumentProperty) modulePropertyHandler.get("zugferdMetaData");
        MapProperty zugferdMetaDataProperty = new MapProperty("zugferdMetaData");
        String conformanceLevel = "";
        // Worked cases: with no zugferdMetaData property, conformanceLevel stays empty and an
        // empty MapProperty goes to the writer; a property without a ConformanceLevel entry yields
        // BASIC; one with EXTENDED yields EXTENDED.
        if (null != zugferdMetaDataXmlProperty) {
            zugferdMetaDataProperty.setValue(zugferdMetaDataXmlProperty.documentValue());
            conformanceLevel = zugferdMetaDataProperty.getStringPropertyValue("ConformanceLevel", "BASIC");
        }

        // getInvoice parses and optionally validates the invoice first. Its VelnonexExceptions pass
        // through unchanged, because only IOException and TransformerException are wrapped here.
        try {
            writer.attachInvoice(getInvoice(conformanceLevel), zugferdMetaDataProperty);
        } catch (IOException | TransformerException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: It is not possible to attach invoice XML to PDF document.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (2) write metadata to result document...");
        }
        // The metadata map is first converted to plain key/value strings, then written into the
        // document.
        Map<String, String> zugFerdMetaData = writer.convertZugferdMetaData(zugferdMetaDataProperty);
        writer.attachZugferdMetaData(zugFerdMetaData);

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (3) convert result document to PDF/A-3...");
        }
        PDDocument resultDocument;
        try {
            // convertToA3 supplies the document that is saved and returned; it runs only after the
            // invoice and metadata are attached.
            resultDocument = writer.convertToA3();
        } catch (IOException | TransformerException | BadFieldValueException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Failed to generate A3 PDF document." +
                    "This may be due to invalid field values, missing required data, or XML format issues.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (4) get all properties if requested...");
        }
        // Defaults to false; when true, the writer's metadata is exported to the variable
        // properties after the conversion step.
        boolean extractAll = modulePropertyHandler.getBoolProperty("extractAllMetaData", false);
        if (extractAll) {
            variablePropertyHandler.setProperty(writer.getAllMetaData());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("ZUGFeRD Plug-in: (5) return result document as byte array...");
        }
        // pdfToByteArray saves and then closes resultDocument, so it must not be used after this
        // call.
        return pdfToByteArray(resultDocument);
    }

    /**
     * Reads the invoice XML from the invoice module property, parses it into a W3C document and
     * validates it when requested. Null, empty and the exact string of an XML declaration followed
     * by an empty root element are rejected; the comparison is exact, so the same content with
     * other whitespace or quoting goes on to parsing.
     */
    private Document getInvoice(String conformanceLevel) throws VelnonexException {
        String invoiceString = modulePropertyHandler.getProperty("invoice");
        if (invoiceString == null || invoiceString.isEmpty() || invoiceString.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root/>")) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, "ZUGFeRD Plug-in: The provided invoice xml is invalid or empty.");
        }
        Document invoice;
        try {
            invoice = XmlW3CUtil.convertFrom(invoiceString);
        } catch (Exception e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: An Error occurred while reading invoice data.");
        }
        // Validation sees the parsed document, so malformed XML fails above before any schema
        // check.
        validateInvoice(invoice, conformanceLevel);
        return invoice;
    }

    private void validateInvoice(Document invoice, String conformanceLevel) throws VelnonexException {
        // When validateInvoice is false, the parsed invoice is attached without schema checking.
        boolean validateInvoice = modulePropertyHandler.getBoolProperty("validateInvoice");
        if (validateInvoice) {
            // The version falls back to 1.0 when zugferdVersion is not set, and is passed with the
            // conformance level to the validator.
            String zugferdVersion = modulePropertyHandler.getProperty("zugferdVersion", "1.0");
            ZUGFeRDInvoiceValidator zugFeRDInvoiceValidator = new ZUGFeRDInvoiceValidator();
            ZUGFeRDInvoiceValidationResult validationResult = zugFeRDInvoiceValidator.validate(invoice, zugferdVersion, conformanceLevel);
            if (!validationResult.isValid()) {
                // The validator's own error message is appended so the caller sees which rule
                // failed.
                throw new VelnonexException(INTERNAL_PLUGIN_ERROR, "ZUGFeRD Plug-in: The provided invoice xml is not valid with respect to the ZUGFeRD schema. " + validationResult.getErrorMessage());
            }
        }
    }

    /**
     * Writes the whole document into an in-memory buffer, then closes it; the bytes are taken from
     * the buffer only after both steps succeed.
     */
    private static byte[] pdfToByteArray(PDDocument pdfDocument) throws VelnonexException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            pdfDocument.save(outputStream);
            pdfDocument.close();
        } catch (IOException e) {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Cannot write PDF document to output stream.");
        }
        return outputStream.toByteArray();
    }

    /**
     * Releases the PDF parsed in the constructor; a null document is reported as an error instead
     * of being ignored.
     */
    @Override
    public void close() throws VelnonexException {
        if (pdfDocument != null) {
            try {
                pdfDocument.close();
            } catch (IOException e) {
                throw new VelnonexException(INTERNAL_PLUGIN_ERROR, e, "ZUGFeRD Plug-in: Closing PDF document failed.");
            }
        } else {
            throw new VelnonexException(INTERNAL_PLUGIN_ERROR, "ZUGFeRD Plug-in: There is no PDF document to close.");
        }
    }
}
