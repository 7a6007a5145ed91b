/*
 * Turns a `Document` element with Base64 text into PDF bytes, and can write those bytes back as
 * the same kind of element. Parsing runs inside the constructors, so a parser either holds decoded
 * bytes or throws `PDFToolboxException` with an error key. The byte-array constructor skips
 * parsing and stores the array as given. `addToXML` reverses `parsePDFDocumentElement`, so its
 * output can be parsed again.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Parses a PDF document from a {@link org.dom4j.Document}.
 */
public class PDFDocumentModelParser {
    private static final String ELEMENT_DOCUMENT = "Document";
    private static final String ATTRIBUTE_ENCODING = "encoding";
    private static final String VALUE_BASE_64 = "base64";

    private final IBISTracer logger = IBISTracer.getTracer(PDFDocumentModelParser.class);

    /**
     * Set once by whichever constructor ran. With the byte-array constructor this is the caller's
     * own array, unchecked.
     */
    private final byte[] pdfDocument;

    public PDFDocumentModelParser(Document document) throws PDFToolboxException {
        pdfDocument = parsePDFDocument(document);
    }

    public PDFDocumentModelParser(Element documentElement) throws PDFToolboxException {
        pdfDocument = parsePDFDocumentElement(documentElement);
    }

    public PDFDocumentModelParser(byte[] pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public byte[] getPDFDocument() {
        return pdfDocument;
    }

    /**
     * Assumes the document already has a root element. The new `Document` child is added after any
     * existing children.
     */
    public void addToXML(Document document) {
        document.getRootElement()
                .addElement(ELEMENT_DOCUMENT)
                .addAttribute(ATTRIBUTE_ENCODING, VALUE_BASE_64)
                .setText(encodePDF(pdfDocument));
    }

    private byte[] parsePDFDocument(Document document) throws PDFToolboxException {
        logger.debug("Parsing PDF Document.");

        // Only direct children of the root are searched, so a deeper `Document` element is not
        // found.
        List<Element> documentElements = document.getRootElement().elements(ELEMENT_DOCUMENT);
        if (documentElements.isEmpty()) {
            throw new PDFToolboxException("Error.MissingDocumentElement");
        }
        // When several `Document` elements exist, only the first is decoded and the rest are
        // ignored.
        Element documentElement = documentElements.get(0);

        return parsePDFDocumentElement(documentElement);
    }

    private byte[] parsePDFDocumentElement(Element documentElement) throws PDFToolboxException {
        // The encoding attribute must be present and spelled `base64` in any case. For example,
        // `BASE64` passes, while a missing attribute yields null, fails `equalsIgnoreCase` and
        // raises `Error.InvalidEncoding`.
        if (!VALUE_BASE_64.equalsIgnoreCase(documentElement.attributeValue(ATTRIBUTE_ENCODING))) {
            throw new PDFToolboxException("Error.InvalidEncoding");
        }

        String text = documentElement.getText();
        // Text that `StringUtil.isNotSet` counts as unset is rejected before decoding.
        if (StringUtil.isNotSet(text)) {
            throw new PDFToolboxException("Error.DocumentElementWithEmptyContent");
        }

        return decodePDF(text);
    }

    /**
     * Whitespace, including line breaks, is removed first. The basic decoder rejects other
     * non-alphabet characters with an IllegalArgumentException, which is not a PDFToolboxException.
     */
    private byte[] decodePDF(String pdfContent) {
        return Base64.getDecoder().decode(pdfContent.replaceAll("\\s", ""));
    }

    /**
     * The basic encoder adds no line breaks. Its output is pure ASCII, so decoding it as US-ASCII
     * loses nothing.
     */
    private String encodePDF(byte[] pdfContent) {
        return new String(Base64.getEncoder().encode(pdfContent), StandardCharsets.US_ASCII);
    }
}
