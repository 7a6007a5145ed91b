/*
 * Turns a processing report, plus the JSON text it was produced from, into a dom4j XML document
 * and can serialize it as UTF-8. getValidationDocument builds a Validation root holding an Errors
 * element with one Error per report message, followed by an OriginalDocument element with the JSON
 * text. writeToOutputStream builds that document again on each call and writes it out, so the
 * report is iterated once per call.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;

public class JSONValidationResult {
    private static final String ROOT_TAG_NAME = "Validation";

    private static final String DOCUMENT_TAG_NAME = "OriginalDocument";

    private static final String ERRORS_TAG_NAME = "Errors";

    private static final String ERROR_INFO = "ErrorInfo";

    private static final String ERROR_TAG_NAME = "Error";

    private final String originalJSONDocument;
    private final ProcessingReport report;

    public JSONValidationResult(String originalJSONDocument, ProcessingReport report) {
        this.originalJSONDocument = originalJSONDocument;
        this.report = report;
    }

    public Document getValidationDocument() {
        Document document = DocumentHelper.createDocument(DocumentHelper.createElement(ROOT_TAG_NAME));

        Element errors = DocumentHelper.createElement(ERRORS_TAG_NAME);
        document.getRootElement().add(errors);
        // Each report message becomes one Error element; an empty report still leaves an empty
        // Errors element in place.
        for (final ProcessingMessage pMessage : report) {
            Element error = DocumentHelper.createElement(ERROR_TAG_NAME);
            errors.add(error);

            final JsonNode node = pMessage.asJson();

            int infoCount = 0;
            // Every top-level field of the message's JSON form becomes an ErrorInfo whose infoKey
            // attribute is the field name and whose text is the value's JSON text, so a string
            // value keeps its quotes: a field level with value error gives the text "error",
            // quotation marks included.
            Iterator<String> its = node.fieldNames();

            while (its.hasNext()) {
                String key = its.next();

                Element errorInfo = DocumentHelper.createElement(ERROR_INFO);
                errorInfo.addAttribute("infoKey", key);
                // A field with no value still gets its ErrorInfo element, just without text.
                if (node.get(key) != null) {
                    errorInfo.addText(node.get(key).toString());
                }
                error.add(errorInfo);

                infoCount++;
            }

            // if we couldn't find any infos, we should deliver the message anyway
            if (infoCount == 0) {
                error.addText(pMessage.getMessage());
            }
        }

        Element jsonDocument = DocumentHelper.createElement(DOCUMENT_TAG_NAME);
        // CDATA keeps markup characters in the JSON text from being parsed as XML.
        jsonDocument.addCDATA(originalJSONDocument);
        document.getRootElement().add(jsonDocument);

        return document;
    }

    public void writeToOutputStream(OutputStream outputStream) throws IOException {
        final Document validation = getValidationDocument();

        final OutputFormat format = new OutputFormat();
        // Only the encoding is set; the rest of the output format keeps its defaults.
        format.setEncoding(StandardCharsets.UTF_8.name());

        XmlUtil.documentToOutputStream(validation, outputStream, format);
    }

}
