package com.velnonex.ibis.plugins.pdftoolbox.merge;

import com.google.common.primitives.Bytes;
import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentModelParser;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The input model of the PDF merge action.
 * <p>
 * The XML data from which this class is instantiated has the following
 * structure:
 *
 * <pre>
 * <code>
 * Documents
 * |-- Document ({@link PDFDocumentModelParser})  <i>Each document element stores a Base64 encoded PDF document.</i>
 * |-- Document
 * |-- ...
 * </code>
 * </pre>
 *
 */
public class PDFMergeModel
{
    private static final String ACTION_MERGE = "merge";
    private static final String ELEMENT_DOCUMENTS = "Documents";
    private static final String ELEMENT_DOCUMENT = "Document";
    private final IBISTracer logger = IBISTracer.getTracer(PDFMergeModel.class);
    /**
     * Each PDF is held as a fixed-size List view over its byte array, as returned by Guava's
     * Bytes.asList. Bytes.toArray copies it back when a byte array is needed.
     */
    private final List<List<Byte>> pdfDocuments;

    /**
     * Instantiates a new {@link PDFMergeModel}.
     *
     * @param document
     *            The XML data based on the scheme described above.
     * @throws PDFToolboxException
     */
    public PDFMergeModel(Document document) throws PDFToolboxException
    {
        pdfDocuments = parsePDFDocuments(document);
    }

    private List<List<Byte>> parsePDFDocuments(Document document) throws PDFToolboxException
    {
        logger.debug("Parsing PDF document for merging.");
        // Only direct children of the root named Document are read, in document order. That order
        // becomes the merge order.
        List<Element> documentElements = document.getRootElement().elements(ELEMENT_DOCUMENT);
        // At least one Document element is required; a single document is accepted.
        if (documentElements.isEmpty())
        {
            throw new PDFToolboxException("Error.MissingDocumentElement");
        }
        List<List<Byte>> documents = new ArrayList<>();
        for (Element documentElement : documentElements)
        {
            // Each element is parsed on its own, so every PDF is decoded from its own Document
            // element.
            byte[] pdfDocument = new PDFDocumentModelParser(documentElement).getPDFDocument();
            documents.add(Bytes.asList(pdfDocument));
        }
        return documents;
    }

    /**
     * @return A list of pdf documents to merge. Each item is a list of bytes.
     */
    public List<List<Byte>> getPdfDocuments()
    {
        return pdfDocuments;
    }

    /**
     * Creates a {@link Document} version of this class instance.
     *
     * @return A {@link Document} instance corresponding to this class instance containing only the pdfDocuments.
     */
    public Document asXML()
    {
        Element documents = DocumentHelper.createElement(ELEMENT_DOCUMENTS);
        documents.addAttribute("action", ACTION_MERGE);
        Document document = DocumentHelper.createDocument(documents);
        // Documents are written in list order, so reading the XML back gives the same merge order.
        pdfDocuments.forEach(pdf -> new PDFDocumentModelParser(Bytes.toArray(pdf)).addToXML(document));
        return document;
    }
}
