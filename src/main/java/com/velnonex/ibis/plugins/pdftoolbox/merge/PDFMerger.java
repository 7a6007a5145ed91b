package com.velnonex.ibis.plugins.pdftoolbox.merge;

import com.google.common.primitives.Bytes;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxAction;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxOutputWriter;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.dom4j.Document;

/**
 * The action responsible for merging the documents it gets in its input.
 * <p>
 * The input scheme is described in {@link PDFMergeModel}.
 * <p>
 * The output of the action will be a Base64 encoded "Document" element stored
 * in the output message.
 */
public class PDFMerger implements PDFToolboxAction
{
    /**
     * The value of the action attribute that indicates that the PDF document merging action needs to be executed.
     */
    public static final String ACTION = "merge";
    private final IBISTracer logger = IBISTracer.getTracer(PDFMerger.class);

    @Override
    public void perform(Document document, OutputStream outputMessage) throws PDFToolboxException
    {
        logger.debug("Perform merge action");
        // Parsed outside the try, so model errors propagate as thrown and are neither logged nor
        // wrapped here.
        PDFMergeModel model = new PDFMergeModel(document);
        logger.debug("Input document parsed");
        try
        {
            byte[] mergedPDF = mergeAllPDFsTogether(model);
            PDFToolboxOutputWriter writer = new PDFToolboxOutputWriter();
            writer.writePDFToOutputAsXML(mergedPDF, outputMessage);
        } catch (InvalidPasswordException e)
        {
            logger.error("Exception thrown during PDF merge.", e);
            throw new PDFToolboxException("Error.EncryptedPDF", e);
        } catch (IOException e)
        {
            logger.error("Exception thrown during PDF merge.", e);
            throw new PDFToolboxException("Error.General", e);
        }
    }

    @Override
    public void postPerform(Document document, InputStream[] propertyMessages, OutputStream[] propertyOutputMessages)
    {
        // Nothing to do.
    }

    private byte[] mergeAllPDFsTogether(PDFMergeModel model) throws IOException
    {
        logger.debug("Merging all the PDFs together.");
        // All streams are created up front so the finally block can close each one, whether
        // merging succeeds or fails.
        List<ByteArrayInputStream> pdfDocumentStreams = model.getPdfDocuments().stream()
                .map(pdfContent -> new ByteArrayInputStream(Bytes.toArray(pdfContent)))
                .collect(Collectors.toUnmodifiableList());
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream())
        {
            PDFMergerUtility mergerUtility = new PDFMergerUtility();
            mergerUtility.setDestinationStream(outputStream);
            // Sources are added in list order, so pages appear in the order of the input Document
            // elements.
            pdfDocumentStreams.forEach(mergerUtility::addSource);
            // Main-memory-only means no temporary files are used. All inputs and the merged result
            // stay on the heap.
            mergerUtility.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
            // The bytes are taken inside the try, before the output stream is closed.
            return outputStream.toByteArray();
        } finally
        {
            // closeQuietly ignores close failures, so cleanup cannot replace an exception thrown
            // by the merge.
            pdfDocumentStreams.forEach(IOUtils::closeQuietly);
        }
    }
}
