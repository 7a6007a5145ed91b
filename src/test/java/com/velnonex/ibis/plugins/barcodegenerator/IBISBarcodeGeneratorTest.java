/*
 * Checks the barcode generator plugin by decoding its output images with ZXing. Each test sets the
 * barcode type and PNG export, then feeds an XML list of Barcode elements that have Value
 * children. It parses the returned XML and decodes each Barcode's png child from MIME Base64. The
 * image is loaded with ImageIO and decoded again, so a pass shows that the drawn symbol itself
 * carries the value, not just that some image came back.
 */
package com.velnonex.ibis.plugins.barcodegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class IBISBarcodeGeneratorTest {

    @Test
    void eachBarcodeGetsAnImageThatReadsBack() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(BarcodeGeneratorUtils.OPTION_BARCODE_TYPE, BarcodeGeneratorUtils.BARCODE_TYPE_CODE128);
        module.setProperty(BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT, BarcodeGeneratorUtils.EXPORT_PNG);
        String input = "<Barcodes><Barcode><Value>ORDER-4711</Value></Barcode><Barcode><Value>ITEM-42</Value></Barcode></Barcodes>";
        String xml = EngineRun.run(IBISBarcodeGenerator.class, module, null, input.getBytes(StandardCharsets.UTF_8)).text();
        Document doc = DocumentHelper.parseText(xml);
        String[] expected = { "ORDER-4711", "ITEM-42" };
        for (int i = 0; i < expected.length; i++) {
            // XPath positions start at 1, so the loop index is shifted by one. The MIME decoder
            // also accepts line breaks inside the encoded text.
            byte[] png = Base64.getMimeDecoder().decode(doc.valueOf("/Barcodes/Barcode[" + (i + 1) + "]/png"));
            // HybridBinarizer turns the image's luminance into black and white bits, which
            // MultiFormatReader then scans for any format it supports.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
            assertEquals(expected[i], new MultiFormatReader().decode(bitmap).getText());
        }
        // A list with no Barcode element at all must fail rather than return an empty document.
        assertThrows(VelnonexException.class, () -> EngineRun.run(IBISBarcodeGenerator.class, module, null, "<Barcodes/>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void aBarcodeWithoutValueIsSkipped() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(BarcodeGeneratorUtils.OPTION_BARCODE_TYPE, BarcodeGeneratorUtils.BARCODE_TYPE_CODE128);
        module.setProperty(BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT, BarcodeGeneratorUtils.EXPORT_PNG);
        // The first Barcode has only a Label, so it has nothing to encode; the second one does.
        String input = "<Barcodes><Barcode><Label>none yet</Label></Barcode><Barcode><Value>ITEM-42</Value></Barcode></Barcodes>";
        Document doc = DocumentHelper.parseText(
                EngineRun.run(IBISBarcodeGenerator.class, module, null, input.getBytes(StandardCharsets.UTF_8)).text());
        // valueOf yields an empty string when no png node exists, so this asserts that the first
        // Barcode got no image.
        assertEquals("", doc.valueOf("/Barcodes/Barcode[1]/png"));
        // The second Barcode still gets exactly one png element, so the empty entry does not stop
        // the entries after it.
        assertEquals(1, doc.selectNodes("/Barcodes/Barcode[2]/png").size());
    }

    @Test
    void aPdf417BarcodeWithoutColumnSettingsIsDrawn() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(BarcodeGeneratorUtils.OPTION_BARCODE_TYPE, BarcodeGeneratorUtils.BARCODE_TYPE_PDF417);
        module.setProperty(BarcodeGeneratorUtils.OPTION_EXPORT_FORMAT, BarcodeGeneratorUtils.EXPORT_PNG);
        // A longer text with spaces and a comma, drawn as PDF417 with no column options set on the
        // module.
        String input = "<Barcodes><Barcode><Value>Order 4711 of customer 0815, shipped by truck</Value></Barcode></Barcodes>";
        String xml = EngineRun.run(IBISBarcodeGenerator.class, module, null, input.getBytes(StandardCharsets.UTF_8)).text();
        byte[] png = Base64.getMimeDecoder().decode(DocumentHelper.parseText(xml).valueOf("/Barcodes/Barcode/png"));
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
        assertEquals("Order 4711 of customer 0815, shipped by truck", new MultiFormatReader().decode(bitmap).getText());
    }
}
