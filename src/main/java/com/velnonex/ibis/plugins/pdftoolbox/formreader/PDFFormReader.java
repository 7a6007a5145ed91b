package com.velnonex.ibis.plugins.pdftoolbox.formreader;

import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentModelParser;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxAction;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxOutputWriter;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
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
 * Reads the acrobat form fields of the PDF document into a map where the key
 * is the field's name and the field's value is the matched value.
 */
public class PDFFormReader implements PDFToolboxAction
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(PDFFormReader.class);

    /**
     * The value of the action attribute that indicates that the form fields must be
     * read from the PDF.
     */
    public static final String ACTION = "read_pdf_form";

    /**
     * Writes the input PDF back out unchanged, together with the form field names and values read
     * from it.
     */
    @Override
    public void perform(Document document, OutputStream outputMessage) throws PDFToolboxException
    {
        TRACER.debug("Read PDF form fields.");
        try
        {
            byte[] pdfDocument = new PDFDocumentModelParser(document).getPDFDocument();
            Map<String, String> map = getFormFields(pdfDocument);
            PDFFormReaderModel outputModel = new PDFFormReaderModel(pdfDocument, map);
            Document outputXml = outputModel.asXML();
            PDFToolboxOutputWriter outputWriter = new PDFToolboxOutputWriter();
            outputWriter.writeDocumentToOutputXml(outputXml, outputMessage);
        } catch (InvalidPasswordException e)
        {
            TRACER.error("Exception thrown during PDF form reading.", e);
            throw new PDFToolboxException("Error.EncryptedPDF", e);
        } catch (IOException e)
        {
            TRACER.error("Exception thrown during PDF form reading.", e);
            throw new PDFToolboxException("Error.General", e);
        }
    }

    /**
     * The form reader produces no property output.
     */
    @Override
    public void postPerform(Document document, InputStream[] propertyMessages, OutputStream[] propertyOutputMessages)
    {
        // Nothing to do.
    }

    private Map<String, String> getFormFields(byte[] pdfDocument) throws IOException
    {
        // Try-with-resources closes the loaded document on every path, including the early return.
        try (PDDocument pdDocument = PDDocument.load(pdfDocument))
        {
            // Use an optional because the acro form may be null.
            Optional<PDAcroForm> acroForm = Optional.ofNullable(pdDocument.getDocumentCatalog().getAcroForm());
            // A PDF without an AcroForm is not an error; the output then holds an empty Fields
            // element.
            if (acroForm.isEmpty())
            {
                return Collections.emptyMap();
            }
            // Collectors.toMap throws IllegalStateException if two fields share a fully qualified
            // name. The resulting map does not guarantee order, so the output Field order may
            // differ from the form's order.
            PDFieldTree fieldTree = acroForm.get().getFieldTree();
            // The field names may have dots as they are treated like a tree node of a hierarchy.
            return StreamSupport.stream(fieldTree.spliterator(), false)
                    .collect(Collectors.toMap(PDField::getFullyQualifiedName, PDField::getValueAsString));
        }
    }
}
