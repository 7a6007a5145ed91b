package com.velnonex.ibis.plugins.pdftoolbox.formfilling;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDFieldTree;

/**
 * <p>Extracts the field IDs from a hierarchical PDF form into a list,
 * resolving the hierarchy into dot-concatenated paths starting by the uppermost
 * level. Example) Parent1.Child1.Field1, Parent1.Child2.Field2, ...</p>
 *
 */
public class PDFFormFillAnalyser {
    private final byte[] pdfDocument;

    private final IBISTracer logger = IBISTracer.getTracer(PDFFormFillAnalyser.class);

    /**
     * Creates a hierarchical PDF form field extractor to work on a given PDF document.
     *
     * @param pdfDocument The PDF document to process as a byte array.
     */
    public PDFFormFillAnalyser(byte[] pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    /**
     * <p>Scans and processes a PDF document, returning all the encountered field IDs.</p>
     *
     * @return A list of all hierarchical PDF form field IDs in order of appearance,
     * or an empty list if there are none.
     * @throws IOException If a problem is encountered when processing the PDF.
     */
    public List<String> getPDFFormFieldIDs() throws IOException {
        logger.debug("Extracting Form fields.");

        // The document is closed before returning; only name strings leave this method.
        try (PDDocument pdDocument = PDDocument.load(pdfDocument)) {
            Optional<PDAcroForm> acroForm = Optional.ofNullable(pdDocument.getDocumentCatalog().getAcroForm());

            // A PDF without an AcroForm yields an empty list rather than an error.
            if (acroForm.isEmpty()) {
                return Collections.emptyList();
            }

            PDFieldTree fieldTree = acroForm.get().getFieldTree();

            // Names appear in the order the field tree iterates them. The returned list is
            // unmodifiable.
            return StreamSupport.stream(fieldTree.spliterator(), false)
                    .map(PDField::getFullyQualifiedName)
                    .collect(Collectors.toUnmodifiableList());
        }
    }
}
