/*
 * Tests the PDF toolbox module, which takes a Documents XML whose action attribute picks the
 * operation and whose children carry base64 PDFs, and answers with XML that holds the resulting
 * PDF as base64. Test PDFs are built with PDFBox as one-page documents with a line of text.
 * Results are decoded and reloaded to check the page count, the text order and the embedded file
 * names. The embed model is also checked on its own for writing and rereading attachment names.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.pdftoolbox.embed.PDFEmbedModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class PDFToolboxTest {

    /**
     * Builds a single-page PDF showing the text in 12-point Helvetica and returns it base64
     * encoded without line breaks.
     */
    private static String pdf(String text) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                // Places the line inside the default page so the text stripper finds it.
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            // The inner try has already closed the content stream, which must happen before
            // saving.
            doc.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    @Test
    void mergesTwoDocumentsIntoOne() throws Exception {
        String input = "<Documents action='merge'><Document encoding='base64'>" + pdf("first page") + "</Document><Document encoding='base64'>"
                + pdf("second page") + "</Document></Documents>";
        String xml = EngineRun.run(PDFToolbox.class, new IBISPropertyHandler(), null, input.getBytes(StandardCharsets.UTF_8)).text();
        org.dom4j.Document result = DocumentHelper.parseText(xml);
        // Merging two inputs gives one Document in the result, not one for each input.
        assertEquals(1, result.getRootElement().elements("Document").size());
        // The MIME decoder skips line breaks, so the check works whether or not the module wraps
        // its base64 output.
        byte[] merged = Base64.getMimeDecoder().decode(result.getRootElement().elementText("Document"));
        try (PDDocument doc = PDDocument.load(merged)) {
            assertEquals(2, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            // Checks that the first text is present and comes before the second, so the pages keep
            // the input order.
            assertEquals(true, text.indexOf("first page") < text.indexOf("second page") && text.contains("first page"), text);
        }
        // An action the toolbox does not know raises a PDFToolboxException.
        assertThrows(PDFToolboxException.class, () -> EngineRun.run(PDFToolbox.class, new IBISPropertyHandler(), null,
                "<Documents action='shred'/>".getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64 wrapped over lines, as formatted XML holds it, is read like unwrapped base64. */
    @Test
    void readsDocumentsWhoseBase64IsWrappedOverLines() throws Exception {
        // Decodes the plain base64 and encodes it again in MIME form, which breaks it into lines
        // of 76 characters.
        String wrapped = Base64.getMimeEncoder().encodeToString(Base64.getDecoder().decode(pdf("wrapped page")));
        // The newlines and indentation around the base64 text mimic pretty-printed XML.
        String input = "<Documents action='merge'>\n  <Document encoding='base64'>\n" + wrapped + "\n  </Document>\n</Documents>";
        String xml = EngineRun.run(PDFToolbox.class, new IBISPropertyHandler(), null, input.getBytes(StandardCharsets.UTF_8)).text();
        byte[] merged = Base64.getMimeDecoder().decode(DocumentHelper.parseText(xml).getRootElement().elementText("Document"));
        try (PDDocument doc = PDDocument.load(merged)) {
            assertEquals(true, new PDFTextStripper().getText(doc).contains("wrapped page"));
        }
    }

    /** Embedding keeps the main PDF's attachments when its name tree holds them in child nodes. */
    @Test
    void embeddingKeepsAttachmentsHeldInChildNodes() throws Exception {
        // The same bytes serve as the main document and, below, as the content of its existing
        // attachment.
        byte[] main = Base64.getDecoder().decode(pdf("main"));
        String mainWithKids;
        try (PDDocument doc = PDDocument.load(main); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDComplexFileSpecification old = new PDComplexFileSpecification();
            old.setFile("old.pdf");
            old.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(main)));
            // The existing attachment sits in a child node of the name tree, not in the root's own
            // names, and the embed has to keep it.
            PDEmbeddedFilesNameTreeNode kid = new PDEmbeddedFilesNameTreeNode();
            kid.setNames(Map.of("old.pdf", old));
            PDEmbeddedFilesNameTreeNode root = new PDEmbeddedFilesNameTreeNode();
            root.setKids(List.of(kid));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(root);
            // Setting the names dictionary on the catalog makes the saved PDF carry the embedded
            // files tree.
            doc.getDocumentCatalog().setNames(names);
            doc.save(out);
            mainWithKids = Base64.getEncoder().encodeToString(out.toByteArray());
        }
        // One embed request: the main Document plus one Attachment whose filename is its name in
        // the tree.
        String input = "<Documents action='embed'><Document encoding='base64'>" + mainWithKids
                + "</Document><Attachment encoding='base64' filename='new.pdf'>" + pdf("new") + "</Attachment></Documents>";
        String xml = EngineRun.run(PDFToolbox.class, new IBISPropertyHandler(), null, input.getBytes(StandardCharsets.UTF_8)).text();
        byte[] result = Base64.getMimeDecoder().decode(DocumentHelper.parseText(xml).getRootElement().elementText("Document"));
        try (PDDocument doc = PDDocument.load(result)) {
            // The old attachment and the new one are both expected among the names of the result's
            // root embedded files node.
            assertEquals(Set.of("old.pdf", "new.pdf"),
                    new PDDocumentNameDictionary(doc.getDocumentCatalog()).getEmbeddedFiles().getNames().keySet());
        }
    }

    /** An embed request written back as XML keeps each attachment's name. */
    @Test
    void embedModelAsXmlKeepsAttachmentNames() throws Exception {
        String input = "<Documents action='embed'><Document encoding='base64'>" + pdf("main")
                + "</Document><Attachment encoding='base64' filename='new.pdf'>" + pdf("new") + "</Attachment></Documents>";
        // Builds the model straight from the request, without running the module.
        PDFEmbedModel model = new PDFEmbedModel(DocumentHelper.parseText(input));
        assertEquals("new.pdf", model.asXML().getRootElement().element("Attachment").attributeValue("filename"));
        // Reads the written XML into a second model to check that the filename survives the round
        // trip.
        assertEquals("new.pdf", new PDFEmbedModel(model.asXML()).getPdfAttachments().get(0).getFilename());
    }
}
