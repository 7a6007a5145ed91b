/*
 * Checks PDF bytes for PDF/A-1b conformance with the PDFBox preflight parser and turns the outcome
 * into a boolean, logging each conformance error only at debug level. The class is a static
 * utility whose private constructor throws if it is ever called.
 */
package com.velnonex.ibis.plugins.zugferd.validator;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.pdfbox.preflight.PreflightDocument;
import org.apache.pdfbox.preflight.ValidationResult;
import org.apache.pdfbox.preflight.exception.SyntaxValidationException;
import org.apache.pdfbox.preflight.parser.PreflightParser;
import org.apache.pdfbox.preflight.utils.ByteArrayDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZUGFeRDPDFValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZUGFeRDPDFValidator.class);

    private ZUGFeRDPDFValidator() {
        throw new IllegalStateException("Validator Utility class");
    }

    /**
     * Checking PDF-A-1b compliance using Apache PDFBox
     *
     * @param pdf
     *            Byte content of PDF document
     *
     * @return True if it is a PDF/A-1b, false otherwise
     */
    public static boolean isValidPDFA1(byte[] pdf) throws VelnonexException {
        // Stays null unless parsing or the syntax exception supplies it; every other exit from the
        // try throws, so the check below always has a result.
        ValidationResult result = null;
        PreflightDocument document = null;
        // try with resources to ensure resource closure
        try (ByteArrayInputStream pdfStream = new ByteArrayInputStream(pdf)) {
            final ByteArrayDataSource dataSource = new ByteArrayDataSource(pdfStream);
            dataSource.setName("InputPDF");
            dataSource.setType("text/xml");

            final PreflightParser parser = new PreflightParser(dataSource);
            parser.parse();
            document = parser.getPreflightDocument();
            // Validation needs the document that parse has just built, and it fills the result
            // read on the next line.
            document.validate();
            result = document.getResult();

        } catch (SyntaxValidationException sve) {
            // A syntax failure carries its own result, so a malformed file yields false instead of
            // an exception.
            result = sve.getResult();
        } catch (NullPointerException e) {
            // Also reached for a null array, since the ByteArrayInputStream constructor reads its
            // length.
            throw new VelnonexException("InternalPluginError", e,
                "ZUGFeRD Plug-in: No PDF/A-1 document found.");

        } catch (IOException e) {
            throw new VelnonexException("InternalPluginError", e,
                "ZUGFeRD Plug-in: PDF/A-1 validation failed.");

        } finally {
            // Runs whether validation succeeded or threw, and a failed close is only logged, so it
            // cannot replace the outcome.
            try {
                if (document != null) {
                    document.close();
                }
            } catch (IOException e) {
                LOGGER.error("ZUGFeRDPDFValidator: Error closing Preflight document: ", e);
            }
        }

        if (result.isValid()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ZUGFeRD Plug-in: The pdf document is a valid PDF/A-1b file.");
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                // The error list is walked only when debug logging is on, since nothing else uses
                // it.
                LOGGER.debug("ZUGFeRD Plug-in: The pdf document is not valid, error(s) :");
                for (ValidationResult.ValidationError error : result.getErrorsList()) {
                    LOGGER.debug("{} : {}" , error.getErrorCode() , error.getDetails());
                }
            }
            return false;
        }
    }
}
