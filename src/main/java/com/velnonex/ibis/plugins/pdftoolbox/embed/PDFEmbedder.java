/*
 * Attaches PDF files to a parent PDF as embedded files and writes the result as XML. perform
 * builds a PDFEmbedModel from the request, loads the parent with PDFBox, rejects encrypted input
 * and passes the document and attachments to attachPDFsDocument. That method gathers the existing
 * embedded-file entries from the whole name tree, adds one file specification per attachment keyed
 * by filename, and replaces the tree with a single node holding them all. PDFBox and I/O failures
 * are mapped to PDFToolboxException codes, and postPerform does nothing.
 */
package com.velnonex.ibis.plugins.pdftoolbox.embed;

import com.velnonex.ibis.plugins.pdftoolbox.PDFDocumentAttributes;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxAction;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxException;
import com.velnonex.ibis.plugins.pdftoolbox.PDFToolboxOutputWriter;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.dom4j.Document;

/**
 * Embed PDF operation of plugin. Includes methods to do the embed PDF operation.
 */
public class PDFEmbedder implements PDFToolboxAction {

    /**
     * Action name under which this embed operation is selected.
     */
    public static final String ACTION = "embed";
    /**
     * MIME subtype recorded on every embedded file, whatever bytes the attachment holds.
     */
    private static final String CONTENT_TYPE = "application/pdf";

    private final IBISTracer logger = IBISTracer.getTracer(PDFEmbedder.class);

    /**
     * Performs embed action for plugin.
     *
     * @param document      embedding data
     * @param outputMessage output stream
     * @throws PDFToolboxException Thrown if the perform action fails.
     */
    @Override
    public void perform(Document document, OutputStream outputMessage) throws PDFToolboxException {
        logger.debug("Perform embed action");

        // Model parsing errors propagate directly as PDFToolboxException, before any PDF is
        // loaded.
        PDFEmbedModel model = new PDFEmbedModel(document);
        // Try-with-resources closes the parent after the output has been written; the document
        // returned by attachPDFsDocument is this same object, so it is closed here too.
        try (PDDocument parentPDF = PDDocument.load(model.getPdfDocument())) {
            // Encrypted documents that open without a password are still refused here.
            if (parentPDF.isEncrypted()) {
                throw new PDFToolboxException("Error.EncryptedPDF");
            }

            logger.debug("Attachments are segregated.");
            List<PDFDocumentAttributes> pdfAttachments = model.getPdfAttachments();
            if (!pdfAttachments.isEmpty()) {
                PDDocument mergedPDF = attachPDFsDocument(parentPDF, pdfAttachments);
                PDFToolboxOutputWriter writer = new PDFToolboxOutputWriter();
                writer.writePDFToOutputAsXML(mergedPDF, outputMessage);
            }
        } catch (InvalidPasswordException ex) {
            logger.error("Exception thrown during PDF embed.", ex);
            throw new PDFToolboxException("Error.EncryptedPDF", ex);
        } catch (IOException e) {
            logger.error("Exception thrown during PDF embed.", e);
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
     * Mutates and returns the given document. Existing entries are kept, but an attachment whose
     * filename matches an existing key or an earlier attachment replaces that entry, because the
     * map is keyed by filename.
     */
    private PDDocument attachPDFsDocument(PDDocument pdfDocument, List<PDFDocumentAttributes> pdfAttachments) throws IOException {
        logger.debug("attachPDFsDocument started.");
        PDDocumentCatalog catalog = pdfDocument.getDocumentCatalog();
        PDDocumentNameDictionary nameDictionary = new PDDocumentNameDictionary(catalog);
        PDEmbeddedFilesNameTreeNode fileNamesNode = nameDictionary.getEmbeddedFiles();
        Map<String, PDComplexFileSpecification> filenameMap = new HashMap<>();

        // A fresh node is built in both branches; when a tree exists its entries are first copied
        // into filenameMap so the flattened replacement keeps all of them.
        if (fileNamesNode == null) {
            fileNamesNode = new PDEmbeddedFilesNameTreeNode();
        } else {
            collectNames(fileNamesNode, filenameMap);
            fileNamesNode = new PDEmbeddedFilesNameTreeNode();
        }

        for (PDFDocumentAttributes pdfAttachment : pdfAttachments) {
            PDEmbeddedFile embeddedFile = createEmbeddedFile(pdfAttachment.getPdfDocumentContent(), pdfDocument);
            PDComplexFileSpecification fileSpecification = createFileSpecification(pdfAttachment.getFilename(), embeddedFile);
            filenameMap.put(pdfAttachment.getFilename(), fileSpecification);
        }
        fileNamesNode.setNames(filenameMap);
        // Writing the node into the dictionary and the dictionary into the catalog makes the
        // change part of the document even when the catalog had no Names dictionary before.
        nameDictionary.setEmbeddedFiles(fileNamesNode);
        catalog.setNames(nameDictionary);
        return pdfDocument;
    }

    /**
     * Walks the name tree depth-first, merging each node's Names map and recursing into Kids, so
     * entries spread over several nodes end up in one flat map; a later duplicate key overwrites
     * an earlier one.
     */
    private void collectNames(PDNameTreeNode<PDComplexFileSpecification> node,
            Map<String, PDComplexFileSpecification> filenameMap) throws IOException {
        Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            filenameMap.putAll(names);
        }
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                collectNames(kid, filenameMap);
            }
        }
    }

    private PDEmbeddedFile createEmbeddedFile(byte[] pdfDocumentContent, PDDocument pdfDocument) throws IOException {
        FastByteArrayInputStream inputStream = new FastByteArrayInputStream(pdfDocumentContent);
        // The embedded stream is created inside the parent document from the attachment bytes.
        PDEmbeddedFile embeddedFile = new PDEmbeddedFile(pdfDocument, inputStream);
        embeddedFile.setSubtype(CONTENT_TYPE);
        // Creation and modification dates are both set to the current time.
        embeddedFile.setCreationDate(new GregorianCalendar());
        embeddedFile.setModDate(Calendar.getInstance());
        return embeddedFile;
    }

    private PDComplexFileSpecification createFileSpecification(String fileName, PDEmbeddedFile embeddedFile) {
        PDComplexFileSpecification fileSpecification = new PDComplexFileSpecification();
        fileSpecification.setFile(fileName);
        fileSpecification.setEmbeddedFile(embeddedFile);
        return fileSpecification;
    }
}
