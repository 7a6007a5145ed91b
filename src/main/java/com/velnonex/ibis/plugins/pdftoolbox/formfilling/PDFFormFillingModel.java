package com.velnonex.ibis.plugins.pdftoolbox.formfilling;

import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentModelParser;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The input model for the PDF form filling action.
 * <p>
 * The XML data from which this class is instantiated has the following
 * structure:
 * 
 * <pre>
 * A PDF document stored in a Base64 encoded "Document" element.
 * Documents
 * |-- Document ({@link PDFDocumentModelParser})
 * |-- Mapping   <i>Mapping of field ids to field values.</i>
 *     |-- Field (Key and value is stored in the id attribute and text content respectively.)
 * </pre>
 */
public class PDFFormFillingModel
{
    private static final String ACTION_FORM_FILLING = "form_filling";
    private static final String ELEMENT_DOCUMENTS = "Documents";
    private static final String ELEMENT_MAPPING = "Mapping";
    private static final String ELEMENT_FIELD = "Field";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_MULTILINE = "multiline";
    private final IBISTracer logger = IBISTracer.getTracer(PDFFormFillingModel.class);
    private final byte[] pdfDocument;
    private final List<PDFField> fieldValues;

    /**
     * Instantiates a new {@link PDFFormFillingModel}.
     *
     * @param document
     *            The form filling request in XML format.
     * @throws PDFToolboxException
     */
    public PDFFormFillingModel(Document document) throws PDFToolboxException
    {
        // The PDF is read before the mapping, so when both parts are invalid the Document
        // element's error is the one reported.
        pdfDocument = new PDFDocumentModelParser(document).getPDFDocument();
        fieldValues = parseMappingFields(document);
    }

    /**
     * Stores the caller's array and list as given, without validation or copying.
     */
    public PDFFormFillingModel(byte[] pdfDocument, List<PDFField> fieldValues)
    {
        this.pdfDocument = pdfDocument;
        this.fieldValues = fieldValues;
    }

    private List<PDFField> parseMappingFields(Document document) throws PDFToolboxException
    {
        logger.debug("Parsing mapping fields for filling pdf.");
        // Only direct children of the root named Mapping are considered.
        List<Element> mappingElements = document.getRootElement().elements(ELEMENT_MAPPING);
        // A request without a Mapping element is allowed and yields no fields to set.
        if (mappingElements.isEmpty())
        {
            return Collections.emptyList();
        }
        // More than one Mapping element is rejected.
        if (mappingElements.size() > 1)
        {
            throw new PDFToolboxException("Error.OneMappingElementExpected");
        }

        // Unlike a missing Mapping, a Mapping with no Field children is an error.
        List<Element> fieldElements = mappingElements.get(0).elements(ELEMENT_FIELD);
        if (fieldElements.isEmpty())
        {
            throw new PDFToolboxException("Error.MissingFieldElement");
        }
        // The returned list is unmodifiable and keeps the Field elements in document order.
        return fieldElements.stream().map(this::createPDFField).collect(Collectors.toUnmodifiableList());
    }

    private PDFField createPDFField(Element element)
    {
        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
        // multiline value means false. A missing id attribute gives a null key.
        return new PDFField(element.attributeValue(ATTRIBUTE_ID),
                Boolean.parseBoolean(element.attributeValue(ATTRIBUTE_MULTILINE, "false")), element.getText());
    }

    /**
     * @return The byte array of the PDF document.
     */
    public byte[] getPDFDocument()
    {
        return pdfDocument;
    }

    /**
     * @return The fields of the PDF document that should be set and their values.
     */
    public List<PDFField> getFieldValues()
    {
        return fieldValues;
    }

    /**
     * Builds the same structure the constructor parses, so the result can be read back into an
     * equal model.
     */
    public Document asXML()
    {
        Element documents = DocumentHelper.createElement(ELEMENT_DOCUMENTS);
        documents.addAttribute("action", ACTION_FORM_FILLING);
        Document document = DocumentHelper.createDocument(documents);
        // The Document element is added before Mapping so that it comes first under the root.
        new PDFDocumentModelParser(pdfDocument).addToXML(document);
        // With no fields this writes an empty Mapping element, which the constructor rejects with
        // Error.MissingFieldElement.
        Element mapping = documents.addElement(ELEMENT_MAPPING);
        fieldValues.forEach(pdfField -> {
            Element element = mapping.addElement(ELEMENT_FIELD).addAttribute("id", pdfField.getKey())
                    .addText(pdfField.getValue());
            // The multiline attribute is written only when true, because a missing attribute
            // already parses as false.
            if (pdfField.hasMultilineSupport())
            {
                element.addAttribute("multiline", "true");
            }
        });
        return document;
    }
}
