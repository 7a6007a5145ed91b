package com.velnonex.ibis.plugins.zugferd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

/** Writes an invoice into a PDF (PDF/A-3 with the embedded XML), then reads it back out. */
class ZUGFeRDPluginTest {
    private static final String INVOICE = "<rsm:CrossIndustryInvoice xmlns:rsm='urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100'>"
            + "<rsm:ExchangedDocument><ID>RE-4711</ID></rsm:ExchangedDocument></rsm:CrossIndustryInvoice>";

    @Test
    void invoiceWrittenIntoThePdfReadsBack() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        IBISPropertyHandler write = new IBISPropertyHandler();
        write.setProperty("pluginType", "1");
        write.setProperty("validateInputPdf", "false");
        write.setProperty("invoice", INVOICE);
        byte[] zugferd = EngineRun.run(ZUGFeRDPlugin.class, write, null, pdf.toByteArray()).output.toByteArray();
        try (PDDocument doc = PDDocument.load(zugferd)) {
            assertEquals(1, doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().size());
        }

        IBISPropertyHandler read = new IBISPropertyHandler();
        read.setProperty("pluginType", "0");
        String invoice = EngineRun.run(ZUGFeRDPlugin.class, read, null, zugferd).text();
        assertTrue(invoice.contains("<ID>RE-4711</ID>"), invoice);

        // a plain PDF is refused when the input has to be PDF/A-1
        write.setProperty("validateInputPdf", "true");
        assertThrows(Exception.class, () -> EngineRun.run(ZUGFeRDPlugin.class, write, null, pdf.toByteArray()));
    }
}
