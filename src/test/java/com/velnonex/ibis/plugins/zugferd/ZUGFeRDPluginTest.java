/*
 * Checks the ZUGFeRD plugin in both directions and the RDF metadata reader. The round trip builds
 * a one-page PDF with PDFBox and runs the plugin with pluginType 1 to embed the invoice XML. It
 * checks that exactly one embedded file is present, then runs the plugin with pluginType 0 on that
 * output to get the invoice text back. The second test feeds hand-built XMP metadata straight to
 * RDFMetaDataHelper, with no PDF involved.
 */
package com.velnonex.ibis.plugins.zugferd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.zugferd.reader.RDFMetaDataHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

/** Writes an invoice into a PDF (PDF/A-3 with the embedded XML), then reads it back out. */
class ZUGFeRDPluginTest {
    private static final String INVOICE = "<rsm:CrossIndustryInvoice xmlns:rsm='urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100'>"
            + "<rsm:ExchangedDocument><ID>RE-4711</ID></rsm:ExchangedDocument></rsm:CrossIndustryInvoice>";

    @Test
    void invoiceWrittenIntoThePdfReadsBack() throws Exception {
        // A blank PDF is saved to memory. It is not PDF/A, which is why input validation is off
        // for the write and the write is expected to fail once validation is on.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        IBISPropertyHandler write = new IBISPropertyHandler();
        write.setProperty("pluginType", "1");
        write.setProperty("validateInputPdf", "false");
        write.setProperty("invoice", INVOICE);
        // The output bytes of the write run are the new PDF, which is loaded again only to count
        // the entries in its embedded-files name tree.
        byte[] zugferd = EngineRun.run(ZUGFeRDPlugin.class, write, null, pdf.toByteArray()).output.toByteArray();
        try (PDDocument doc = PDDocument.load(zugferd)) {
            assertEquals(1, doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().size());
        }

        IBISPropertyHandler read = new IBISPropertyHandler();
        read.setProperty("pluginType", "0");
        // The read run takes the PDF written above, so it depends on the write step having
        // succeeded; its text output is the extracted invoice XML, recognised by the document ID.
        String invoice = EngineRun.run(ZUGFeRDPlugin.class, read, null, zugferd).text();
        assertTrue(invoice.contains("<ID>RE-4711</ID>"), invoice);

        // a plain PDF is refused when the input has to be PDF/A-1
        write.setProperty("validateInputPdf", "true");
        // The same property handler is reused with only validation switched on, so the failure can
        // come only from the plain input PDF.
        assertThrows(Exception.class, () -> EngineRun.run(ZUGFeRDPlugin.class, write, null, pdf.toByteArray()));
    }

    /**
     * Builds one rdf:li entry of the PDF/A extension schema bag, with schema name, namespace URI
     * and prefix, plus one property entry per name. For example, prefix fx with four names gives a
     * Seq of four pdfaProperty:name items.
     */
    private static String extensionSchema(String namespace, String prefix, String... properties) {
        StringBuilder schema = new StringBuilder("<rdf:li rdf:parseType='Resource'><pdfaSchema:schema>" + prefix
                + " schema</pdfaSchema:schema><pdfaSchema:namespaceURI>" + namespace
                + "</pdfaSchema:namespaceURI><pdfaSchema:prefix>" + prefix + "</pdfaSchema:prefix><pdfaSchema:property><rdf:Seq>");
        for (String property : properties) {
            schema.append("<rdf:li rdf:parseType='Resource'><pdfaProperty:name>" + property + "</pdfaProperty:name></rdf:li>");
        }
        return schema.append("</rdf:Seq></pdfaSchema:property></rdf:li>").toString();
    }

    /** The ZUGFeRD properties are read from the metadata when it also declares another PDF/A extension schema, in either order. */
    @Test
    void zugferdPropertiesAreFoundBesideAnotherExtensionSchema() throws Exception {
        String fx = "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#";
        String zugferd = extensionSchema(fx, "fx", "DocumentFileName", "DocumentType", "Version", "ConformanceLevel");
        String other = extensionSchema("http://example.com/project/", "prj", "Department");
        // Both orders are tried so that the result cannot depend on where the ZUGFeRD schema sits
        // in the bag.
        for (String schemas : new String[] { zugferd + other, other + zugferd }) {
            String rdf = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
                    + "<rdf:Description rdf:about='' xmlns:pdfaExtension='http://www.aiim.org/pdfa/ns/extension/'"
                    + " xmlns:pdfaSchema='http://www.aiim.org/pdfa/ns/schema#' xmlns:pdfaProperty='http://www.aiim.org/pdfa/ns/property#'>"
                    + "<pdfaExtension:schemas><rdf:Bag>" + schemas + "</rdf:Bag></pdfaExtension:schemas></rdf:Description>"
                    + "<rdf:Description rdf:about='' xmlns:fx='" + fx + "'><fx:DocumentType>INVOICE</fx:DocumentType>"
                    + "<fx:ConformanceLevel>EN 16931</fx:ConformanceLevel></rdf:Description>"
                    + "<rdf:Description rdf:about='' xmlns:prj='http://example.com/project/'><prj:Department>Sales</prj:Department></rdf:Description>"
                    + "</rdf:RDF>";
            Map<String, String> properties = new RDFMetaDataHelper()
                    .extractZUGFeRDProperties(new ByteArrayInputStream(rdf.getBytes(StandardCharsets.UTF_8)));
            // Only the two fx values present in the description come back. DocumentFileName and
            // Version are declared but have no values, and the prj Department value is left out
            // although it has one.
            assertEquals(Map.of("DocumentType", "INVOICE", "ConformanceLevel", "EN 16931"), properties);
        }
    }
}
