package com.velnonex.ibis.plugins.pdftoolbox.formfilling;

import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentModelParser;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxAction;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxOutputWriter;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDFieldTree;
import org.dom4j.Document;

/**
 * Reads the form fields of a PDF document and creates the data structure for the fill PDF form operation.
 */
public class PDFFormFillingGenerator implements PDFToolboxAction {
    public static final String ACTION = "create_form_filling_mapping";
    /**
     * Placeholder given to every field in the generated mapping, to be replaced with real values
     * before filling.
     */
    private static final String DEFAULT_VALUE = "Insert field value here";

    private final IBISTracer logger = IBISTracer.getTracer(PDFFormFillingGenerator.class);

    /**
     * Performs create form filling data structure action for plugin.
     *
     * @param document      embedding data
     * @param outputMessage output stream
     * @throws PDFToolboxException Thrown if the perform action fails.
     */
    @Override
    public void perform(Document document, OutputStream outputMessage) throws PDFToolboxException {
        logger.debug("Reading PDF form fields.");

        try {
            byte[] pdfDocument = new PDFDocumentModelParser(document).getPDFDocument();
            // Every field gets the placeholder and multiline off, in field tree order. The list is
            // unmodifiable.
            List<PDFField> fields = getFormFieldIDs(pdfDocument).stream()
                    .map(key -> new PDFField(key, false, DEFAULT_VALUE))
                    .collect(Collectors.toUnmodifiableList());

            // The output carries the same PDF bytes together with the generated field list.
            PDFFormFillingModel outputModel = new PDFFormFillingModel(pdfDocument, fields);
            Document outputXml = outputModel.asXML();

            PDFToolboxOutputWriter outputWriter = new PDFToolboxOutputWriter();
            outputWriter.writeDocumentToOutputXml(outputXml, outputMessage);
        } catch (InvalidPasswordException ex) {
            logger.error("Exception thrown during PDF form filling generator.", ex);
            throw new PDFToolboxException("Error.EncryptedPDF", ex);
        } catch (IOException e) {
            logger.error("Exception thrown during PDF form filling generator.", e);
            throw new PDFToolboxException("Error.General", e);
        }
    }

    /**
     * There is no need of the execution of post perform method here.
     *
     * @param document
     * @param propertyMessages       Property messages to be written back to process engine.
     * @param propertyOutputMessages Property output messages.
     */
    @Override
    public void postPerform(Document document, InputStream[] propertyMessages, OutputStream[] propertyOutputMessages) {

    }

    /**
     * Returns the fully qualified names of all form fields. A PDF without an AcroForm produces a
     * mapping with no fields, not an error.
     */
    private List<String> getFormFieldIDs(byte[] pdfDocument) throws IOException {
        // The document is closed before returning; only name strings leave this method.
        try (PDDocument pdDocument = PDDocument.load(pdfDocument)) {
            Optional<PDAcroForm> acroForm = Optional.ofNullable(pdDocument.getDocumentCatalog().getAcroForm());

            if (acroForm.isEmpty()) {
                return Collections.emptyList();
            }

            PDFieldTree fieldTree = acroForm.get().getFieldTree();

            return StreamSupport.stream(fieldTree.spliterator(), false)
                    .map(PDField::getFullyQualifiedName)
                    .collect(Collectors.toUnmodifiableList());
        }
    }
}
