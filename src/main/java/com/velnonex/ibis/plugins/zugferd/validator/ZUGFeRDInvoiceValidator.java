package com.velnonex.ibis.plugins.zugferd.validator;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ZUGFeRDInvoiceValidator {

    /**
     * Validates a Document against the specified ZUGFeRD-Invoice XMLSchema.
     *
     * @param document the document
     * @param zugferdVersion the ZUGFeRD version
     * @param conformanceLevel the ZUGFeRD conformance level
     * @return the validation result
     */
    public ZUGFeRDInvoiceValidationResult validate(Document document, String zugferdVersion, String conformanceLevel) throws VelnonexException {
        // The schema is built outside the try, so a missing or broken schema raises
        // VelnonexException instead of producing an invalid result.
        final Validator validator = getSchema(zugferdVersion, conformanceLevel).newValidator();
        try {
            // Document as stream
            final StreamSource source = new StreamSource(XmlW3CUtil.convertToInputStream(document));
            // Validate
            validator.validate(source, null);
            return ZUGFeRDInvoiceValidationResult.createValidResult();
        } catch (final IOException | SAXException | TransformerException e) {
            return ZUGFeRDInvoiceValidationResult.createInvalidResult(
                    "Considered zugferd version : " + zugferdVersion + " and conformance level :" + conformanceLevel + ". Please try with different version if required.\n\nSchema error : \n" + e.getMessage());
        }
    }

    public Schema getSchema(String zugferdVersion, String conformanceLevel) throws VelnonexException {
        try {
            ZUGFeRDSchemaService schemaService = new ZUGFeRDSchemaService();
            // Whitespace is removed, so "EN 16931" becomes the "EN16931" used in the schema key.
            // Each call creates a new service, so the schema is compiled again for every
            // validation.
            return schemaService.getSchema(zugferdVersion, StringUtils.deleteWhitespace(conformanceLevel));
        } catch (VelnonexException e) {
            throw new VelnonexException("InternalPluginError", e, "ZUGFeRD Plug-in");
        }
    }
}
