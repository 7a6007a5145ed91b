/*
 * Creates a 200 by 200 QR code PNG from text that holds XML special characters, reads it back
 * through the same plugin and compares the text. It then checks that reading bytes that are not an
 * image fails.
 */
package com.velnonex.ibis.plugins.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class QRCodePluginTest {

    private static EngineRun run(String mode, String data, byte[] input) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("mode", mode);
        module.setProperty("data", data);
        module.setProperty("width", "200");
        module.setProperty("height", "200");
        return EngineRun.run(QRCodePlugin.class, module, null, input);
    }

    @Test
    void createdCodeReadsBackAsTheSameText() throws Exception {
        byte[] png = run("createQRCode", "Fish & Chips <2>", new byte[0]).output.toByteArray();
        // Bytes 1 to 3 of a PNG file's signature are the letters PNG.
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        String xml = run("readQRCode", "", png).text();
        // Parsing the answer as XML and taking the root text shows that the ampersand and angle
        // bracket were escaped and then restored.
        assertEquals("Fish & Chips <2>", DocumentHelper.parseText(xml).getRootElement().getText());

        assertThrows(Exception.class, () -> run("readQRCode", "", "no image".getBytes("ISO-8859-1")));
    }
}
