/*
 * Fills AcroForm fields of a PDF from a field mapping and reports form fields that the mapping
 * leaves out. perform parses a PDFFormFillingModel, sets each mapped field by its fully qualified
 * name, removes encryption and writes the PDF as XML. When a field's font cannot be found,
 * Helvetica is registered under that font name and the value is set again. postPerform parses the
 * request a second time, compares all form field IDs from PDFFormFillAnalyser with the mapping
 * keys, and writes a status property only when some form fields have no mapping.
 */
package com.velnonex.ibis.plugins.pdftoolbox.formfilling;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolbox;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxAction;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxOutputWriter;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.dom4j.Document;

/**
 * Fill PDF operation of plugin. Includes methods and properties to do the fill operation.
 */
public class PDFFormFiller implements PDFToolboxAction {
    /**
     * Action name selecting the fill operation.
     */
    public static final String ACTION = "form_filling";
    /**
     * Property written by postPerform listing form fields that have no mapping entry.
     */
    public static final String OUTPUT_VARIABLE = "PDFToolbox.fill_status";
    /**
     * Fallback font registered under the name of any font PDFBox cannot find while setting a field
     * value.
     */
    private static final PDType1Font DEFAULT_FONT = PDType1Font.HELVETICA;

    private final IBISTracer logger = IBISTracer.getTracer(PDFFormFiller.class);
    /**
     * Bundle supplying the fillStatusMessage prefix for the missing-field report.
     */
    private final ResourceManager resourceManager = ResourceManager.getInstance(PDFToolbox.class, "bundle");


    /**
     * Performs fill operation for the plugin.
     *
     * @param document      embedding data
     * @param outputMessage output stream
     * @throws PDFToolboxException Thrown if the perform action fails.
     */
    @Override
    public void perform(Document document, OutputStream outputMessage) throws PDFToolboxException {
        logger.debug("Filling the PDF form.");

        try {
            // Parsing errors from the model propagate as PDFToolboxException without being
            // wrapped.
            PDFFormFillingModel model = new PDFFormFillingModel(document);

            logger.debug("Input document parsed");
            PDDocument pdDocument = PDDocument.load(model.getPDFDocument());

            PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();

            // A PDF without an AcroForm cannot be filled, so it is rejected rather than written
            // out unchanged.
            if (acroForm == null) {
                throw new PDFToolboxException("Error.PDFWithoutFormFields");
            }

            // Fields are filled in mapping order, and the first field that cannot be filled aborts
            // the whole operation.
            fillPDFDocument(acroForm, model.getFieldValues());

            PDFToolboxOutputWriter writer = new PDFToolboxOutputWriter();
            // Remove any possible encryption from the output.
            pdDocument.setAllSecurityToBeRemoved(true);
            writer.writePDFToOutputAsXML(pdDocument, outputMessage);
        } catch (InvalidPasswordException ex) {
            logger.error("Exception thrown during form filling. ", ex);
            throw new PDFToolboxException("Error.EncryptedPDF", ex);
        } catch (IOException e) {
            logger.error("Exception thrown during form filling. ", e);
            throw new PDFToolboxException("Error.General", e);
        }
    }

    /**
     * Saves the message to process engine.
     *
     * @param document
     * @param propertyMessages       Property messages to be written back to process engine.
     * @param propertyOutputMessages Property output messages.
     * @throws PDFToolboxException Thrown if the post perform action fails.
     */
    @Override
    public void postPerform(Document document, InputStream[] propertyMessages, OutputStream[] propertyOutputMessages) throws PDFToolboxException {
        // Works independently of perform: the request is parsed again and the PDF is reloaded by
        // PDFFormFillAnalyser.
        try {
            PDFFormFillingModel model = new PDFFormFillingModel(document);
            Optional<String> missingFieldInfo = getMissingFieldInfo(model.getPDFDocument(), model.getFieldValues());

            if (missingFieldInfo.isPresent()) {
                // Index 1 of both arrays is used, so callers must pass at least two property
                // messages and outputs; nothing is written when every form field is mapped.
                IBISPropertyHandler outputVariable = new IBISPropertyHandler(propertyMessages[1]);
                outputVariable.setProperty(OUTPUT_VARIABLE, missingFieldInfo.get());
                outputVariable.writeAsXml(propertyOutputMessages[1]);
            }
        } catch (IOException e) {
            throw new PDFToolboxException("Error.General", e);
        }
    }

    /**
     * Returns the form field IDs that no mapping key covers. Example: form fields A, B.C and D
     * with mapping keys A and X give the fillStatusMessage text followed by " [B.C], [D]." in set
     * order; X, unknown to the form, is ignored here.
     */
    private Optional<String> getMissingFieldInfo(byte[] pdfDocument, List<PDFField> fieldValues) throws IOException {
        // Copied into a HashSet because getPDFFormFields returns an unmodifiable set and removeAll
        // below mutates it.
        Set<String> pdfFormFieldIDs = new HashSet<>(getPDFFormFields(pdfDocument));
        Set<String> mappingFieldIDs = fieldValues.stream().map(PDFField::getKey).collect(Collectors.toUnmodifiableSet());

        pdfFormFieldIDs.removeAll(mappingFieldIDs);
        if (pdfFormFieldIDs.isEmpty()) {
            return Optional.empty();
        }

        String missingFieldInfo = pdfFormFieldIDs.stream().map(id -> "[" + id + "]").collect(Collectors.joining(", ",
                resourceManager.getString("fillStatusMessage") + " ", "."));

        return Optional.of(missingFieldInfo);
    }

    private Set<String> getPDFFormFields(byte[] pdfDocument) throws IOException {
        PDFFormFillAnalyser analyser = new PDFFormFillAnalyser(pdfDocument);
        List<String> fields = analyser.getPDFFormFieldIDs();
        // Duplicate fully qualified names collapse into one entry.
        return Set.copyOf(fields);
    }

    private void fillPDFDocument(PDAcroForm acroForm, List<PDFField> fieldValues) throws PDFToolboxException {
        for (PDFField pdfField : fieldValues) {
            fillPDFField(acroForm, pdfField);
        }
    }

    /**
     * Looks the field up by its fully qualified name and throws Error.UnknownPDFFormField when the
     * form has no such field.
     */
    private void fillPDFField(PDAcroForm acroForm, PDFField pdfField) throws PDFToolboxException {
        String key = pdfField.getKey();
        Optional<PDField> pdField = Optional.ofNullable(acroForm.getField(key));
        if (pdField.isEmpty()) {
            throw new PDFToolboxException("Error.UnknownPDFFormField", key);
        }
        PDField field = pdField.get();
        String value = pdfField.getValue();

        try {
            // The multiline flag is set before the value so that setValue builds the appearance
            // with it.
            styleField(field, pdfField.hasMultilineSupport());
            field.setValue(value);
            logger.debugf("Set value [%s] on field [%s].", value, key);
        } catch (IOException e) {
            setFieldValueWithDefaultFont(field, value, acroForm, e);
        } catch (IllegalArgumentException e) {
            throwUnableToFillPDFFormFieldException(value, field, e);
        }
    }

    private void styleField(PDField field, boolean multilineSupport) {
        if (field instanceof PDTextField) {
            ((PDTextField) field).setMultiline(multilineSupport);
        }
    }

    /**
     * Retries setValue once after mapping the missing font name to Helvetica in the form's default
     * resources. Example: the cause message "Could not find font: /ArialMT" yields fontName
     * ArialMT, which is registered so the field's default appearance resolves; any other message
     * is reported as unable to fill.
     */
    private void setFieldValueWithDefaultFont(PDField field, String value, PDAcroForm acroForm, IOException exception) throws PDFToolboxException {
        String errorMessage = exception.getCause().getMessage();
        String unsupportedFontStart = "Could not find font: /";
        // throwUnableToFillPDFFormFieldException always throws, so the code below runs only for
        // the missing-font message.
        if (!errorMessage.startsWith(unsupportedFontStart)) {
            throwUnableToFillPDFFormFieldException(value, field, exception);
        }

        try {
            String fontName = errorMessage.substring(unsupportedFontStart.length());
            logger.debugf("Field [%s] comes with unsupported font: %s", field.getFullyQualifiedName(), fontName);
            acroForm.getDefaultResources().put(COSName.getPDFName(fontName), DEFAULT_FONT);
            field.setValue(value);
            logger.debugf("Set value [%s] on field [%s].", value, field.getFullyQualifiedName());
        } catch (IOException e) {
            throwUnableToFillPDFFormFieldException(value, field, e);
        }
    }

    /**
     * Logs the cause and raises Error.UnableToFillPDFFormField with the value and the field's
     * fully qualified name as message arguments.
     */
    private void throwUnableToFillPDFFormFieldException(String value, PDField field, Exception e) throws PDFToolboxException {
        logger.error("Exception thrown during setting the value in pdf.", e);
        throw new PDFToolboxException("Error.UnableToFillPDFFormField", e, value, field.getFullyQualifiedName());
    }
}
