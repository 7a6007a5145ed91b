/*
 * Parses an embed request XML into the main PDF bytes and a list of named, Base64-decoded
 * attachments, and can rebuild a request of the same shape as XML. The constructor hands the main
 * document to PDFDocumentModelParser, then reads every Attachment child of the root, taking for
 * each a filename (stripped of directories, or generated) and the decoded bytes. asXML goes the
 * other way: it builds a Documents root with action embed, lets PDFDocumentModelParser add its
 * part, then appends a Base64 Document element and one Attachment element per attachment.
 */
package com.velnonex.ibis.plugins.pdftoolbox.embed;

import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentAttributes;
import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentModelParser;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Domain model to do the embed PDF operation.
 */
public class PDFEmbedModel {

    private static final String ACTION_EMBED = "embed";
    private static final String ELEMENT_DOCUMENTS = "Documents";
    private static final String ELEMENT_DOCUMENT = "Document";
    private static final String ELEMENT_ATTACHMENT = "Attachment";
    private static final String ATTRIBUTE_ENCODING = "encoding";
    private static final String ATTRIBUTE_FILENAME = "filename";
    private static final String VALUE_BASE_64 = "base64";
    private static final String VALUE_FILE = "File";
    private static final String FILE_EXTENSION_PDF = ".pdf";

    /**
     * Raw bytes of the main PDF as returned by PDFDocumentModelParser; asXML Base64-encodes them
     * again.
     */
    private final byte[] pdfDocument;

    /**
     * One entry per Attachment element, in document order, each pairing a bare filename with the
     * decoded bytes.
     */
    private final List<PDFDocumentAttributes> pdfAttachments;

    private final IBISTracer logger = IBISTracer.getTracer(PDFEmbedModel.class);

    /**
     * Constructor to parse the data structure.
     *
     * @param document The embedding data.
     * @throws PDFToolboxException Thrown if a validation error occurs.
     */
    public PDFEmbedModel(Document document) throws PDFToolboxException {
        // The main document is parsed before the attachments, so its validation errors surface
        // first.
        pdfDocument = new PDFDocumentModelParser(document).getPDFDocument();
        pdfAttachments = parseAttachments(document);
    }

    private List<PDFDocumentAttributes> parseAttachments(Document document) throws PDFToolboxException {
        logger.debug("Parsing attachments for Embedding PDF.");
        // Only direct Attachment children of the root are read; nested ones are ignored.
        List<Element> attachmentElements = document.getRootElement().elements(ELEMENT_ATTACHMENT);
        // A request without any attachment is rejected, so a constructed model holds at least one.
        if (attachmentElements.isEmpty()) {
            throw new PDFToolboxException("Error.MissingAttachmentElement");
        }
        List<PDFDocumentAttributes> attachments = new ArrayList<>();
        for (Element attachmentElement : attachmentElements) {
            String filename = getFilename(attachmentElement);
            byte[] decode = parseAttachment(attachmentElement);
            PDFDocumentAttributes attributes = new PDFDocumentAttributes(filename, decode);
            attachments.add(attributes);
        }
        return attachments;
    }

    private String getFilename(Element attachmentElement) {
        String filename = attachmentElement.attributeValue(ATTRIBUTE_FILENAME);
        if (StringUtil.isNotSet(filename)) {
            // Generates a name such as File0.4821...pdf from Math.random, so two unnamed
            // attachments are unlikely to share a name, which matters because filenames become
            // embedded-file keys.
            return VALUE_FILE + Math.random() + FILE_EXTENSION_PDF;
        }
        // The separator is quoted because on Windows it is a backslash, which would otherwise act
        // as a regex escape.
        String pattern = Pattern.quote(File.separator);
        List<String> fullPath = Arrays.asList(filename.split(pattern));
        // Keeps the last path segment, e.g. /tmp/in/report.pdf becomes report.pdf on a
        // slash-separated system; split drops trailing empty strings, so dir/name/ yields name.
        return fullPath.get(fullPath.size() - 1);
    }

    private byte[] parseAttachment(Element attachmentElement) throws PDFToolboxException {
        if (StringUtil.isNotSet(attachmentElement.getText())) {
            throw new PDFToolboxException("Error.AttachmentElementWithEmptyContent");
        }
        // Base64 is the only accepted encoding, matched case-insensitively; a missing or different
        // encoding attribute falls through to Error.InvalidEncoding.
        if (VALUE_BASE_64.equalsIgnoreCase(attachmentElement.attributeValue(ATTRIBUTE_ENCODING))) {
            String content = attachmentElement.getText();
            // Whitespace, including line breaks, is removed first. The basic decoder rejects other
            // characters outside the alphabet with IllegalArgumentException, not PDFToolboxException.
            return Base64.getDecoder().decode(content.replaceAll("\\s", ""));
        }
        throw new PDFToolboxException("Error.InvalidEncoding");
    }

    public byte[] getPdfDocument() {
        return pdfDocument;
    }

    public List<PDFDocumentAttributes> getPdfAttachments() {
        return pdfAttachments;
    }

    public Document asXML() {
        Element documents = DocumentHelper.createElement(ELEMENT_DOCUMENTS);
        documents.addAttribute("action", ACTION_EMBED);
        Document document = DocumentHelper.createDocument(documents);

        // PDFDocumentModelParser contributes its own part before the Document and Attachment
        // elements are appended.
        new PDFDocumentModelParser(pdfDocument).addToXML(document);

        documents.addElement(ELEMENT_DOCUMENT)
                .addAttribute(ATTRIBUTE_ENCODING, VALUE_BASE_64)
                .setText(encodePDF(pdfDocument));
        // Attachments are written in list order with their stored filename, matching the input
        // that parseAttachments reads.
        pdfAttachments.forEach(pdfAttachment -> {
            documents.addElement(ELEMENT_ATTACHMENT).addAttribute(ATTRIBUTE_ENCODING, VALUE_BASE_64).
                    addAttribute(ATTRIBUTE_FILENAME, pdfAttachment.getFilename()).setText(encodePDF(pdfAttachment.getPdfDocumentContent()));
        });

        return document;
    }

    /**
     * Base64-encodes a byte array that may contain a PDF.
     *
     * @param pdfDocument The bytes to be encoded.
     * @return A String of US-American ASCII characters that represent the encoded bytes.
     */
    private String encodePDF(byte[] pdfDocument) {
        // Base64 output consists only of ASCII characters, so building the string as US-ASCII is
        // lossless.
        return new String(Base64.getEncoder().encode(pdfDocument), StandardCharsets.US_ASCII);
    }
}
