/*
 * Wraps a PDF as text inside `<Documents><Document encoding="base64">` and writes that XML to a
 * stream. It accepts either a PDFBox `PDDocument` or raw bytes, and both routes build the same
 * structure through `writePDFOutputToXML`. The final write closes the caller's stream.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.XMLWriter;

/**
 * Writes the PDF document to output XML stream.
 */
public class PDFToolboxOutputWriter {

    private static final String ELEMENT_DOCUMENTS = "Documents";
    private static final String ELEMENT_DOCUMENT = "Document";
    private static final String ATTRIBUTE_ENCODING = "encoding";
    private static final String VALUE_BASE_64 = "base64";

    private final IBISTracer logger = IBISTracer.getTracer(PDFToolboxOutputWriter.class);

    public void writePDFToOutputAsXML(PDDocument pdfDocument, OutputStream outputMessage) throws IOException {
        logger.debug("Writing PDF to output XML.");

        FastByteArrayOutputStream stream = new FastByteArrayOutputStream();
        // The document is saved into memory and then closed, so callers must not use `pdfDocument`
        // after this method returns.
        pdfDocument.save(stream);
        pdfDocument.close();

        // The saved bytes are read back through `getInputStream` and passed to `Encoder.encode`.
        String encodedPDF = new String(Encoder.encode(stream.getInputStream()), StandardCharsets.US_ASCII);
        writePDFOutputToXML(encodedPDF, outputMessage);
    }

    public void writePDFToOutputAsXML(byte[] pdfDocument, OutputStream outputMessage) throws IOException {
        logger.debug("Writing PDF to output XML.");

        // The basic encoder emits no line breaks, which matches what `PDFDocumentModelParser`
        // decodes.
        String encodedPDF = new String(Base64.getEncoder().encode(pdfDocument), StandardCharsets.US_ASCII);
        writePDFOutputToXML(encodedPDF, outputMessage);
    }

    private void writePDFOutputToXML(String encodedPDF, OutputStream outputMessage) throws IOException {
        // A fresh document is built for each call, with exactly one `Document` child under the
        // `Documents` root.
        Document document = DocumentHelper.createDocument(DocumentHelper.createElement(ELEMENT_DOCUMENTS));
        document.getRootElement()
                .addElement(ELEMENT_DOCUMENT)
                .addAttribute(ATTRIBUTE_ENCODING, VALUE_BASE_64)
                .setText(encodedPDF);

        writeDocumentToOutputXml(document, outputMessage);
    }

    /**
     * Public so callers can write other documents too. It closes `outputMessage`, so each stream
     * can receive only one document.
     */
    public void writeDocumentToOutputXml(Document outputXml, OutputStream outputMessage) throws IOException {
        XMLWriter xmlWriter = new XMLWriter(outputMessage, XmlUtil.createDefaultFormat());
        xmlWriter.write(outputXml);
        xmlWriter.flush();
        xmlWriter.close();
        outputMessage.flush();
        outputMessage.close();
    }
}
