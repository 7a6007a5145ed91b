package com.velnonex.ibis.plugins.pdftoolbox.formreader;

import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentModelParser;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The output model of {@link PDFFormReader}.
 * <p>
 * The XML structure of this class is the following:
 *
 * <pre>
 * A PDF document stored in a Base64 encoded "Document" element.
 * Documents
 * |-- Document ({@link PDFDocumentModelParser})
 * |-- Fields              <i>The fields found from the acro definitions.</i>
 *     |-- Field   <i>The key and value is taken from the id attribute and text content respectively.</i>
 * </pre>
 */
public class PDFFormReaderModel
{
    /**
     * Must match PDFFormReader.ACTION, because it marks the output as coming from that action.
     */
    private static final String ACTION_READ_FORM = "read_pdf_form";
    private static final String ELEMENT_DOCUMENTS = "Documents";
    private static final String ELEMENT_FIELDS = "Fields";
    private static final String ELEMENT_FIELD = "Field";
    private static final String ATTRIBUTE_ID = "id";
    private final byte[] pdfDocument;
    private final Map<String, String> fields;

    /**
     * Instantiates a new {@link PDFFormReaderModel}.
     *
     * @param pdfDocument
     *            The byte content of the PDF document.
     * @param fields
     *            A map that consists of the parsed form field ids and values.
     */
    public PDFFormReaderModel(byte[] pdfDocument, Map<String, String> fields)
    {
        // Keeps references to the given array and map without copying them.
        this.pdfDocument = pdfDocument;
        this.fields = fields;
    }

    /**
     * Creates an {@link Document} instance of this model class.
     *
     * @return A {@link Document} instance that represents this model.
     */
    public Document asXML()
    {
        // The Document element is added before Fields. Field order follows the map's iteration
        // order.
        Element documents = DocumentHelper.createElement(ELEMENT_DOCUMENTS);
        documents.addAttribute("action", ACTION_READ_FORM);
        Document document = DocumentHelper.createDocument(documents);
        new PDFDocumentModelParser(pdfDocument).addToXML(document);
        Element mapping = documents.addElement(ELEMENT_FIELDS);
        // An empty map writes an empty Fields element rather than omitting it.
        fields.forEach((key, value) -> mapping.addElement(ELEMENT_FIELD).addAttribute("id", key).addText(value));
        return document;
    }
}
