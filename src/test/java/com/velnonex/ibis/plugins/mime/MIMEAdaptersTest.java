/*
 * Round-trips a two-part multipart message, first through IBISMIMEXMLAdapter into XML and then
 * through IBISXMLMIMEAdapter back into MIME bytes. Those bytes are parsed with JavaMail to check
 * that the subject and both parts survive. A truncated XML input checks that the reverse adapter
 * reports its wrong-format error key.
 */
package com.velnonex.ibis.plugins.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** MIME-XML and XML-MIME: a two-part message to XML and back. */
class MIMEAdaptersTest {
    /**
     * Lines end in CRLF and the last boundary carries the closing dashes, as MIME requires. The
     * first part is plain text and the second an XML body.
     */
    private static final String MIME = "MIME-Version: 1.0\r\nSubject: Order\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
            + "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nfirst part\r\n"
            + "--b1\r\nContent-Type: application/xml\r\n\r\n<a>second</a>\r\n--b1--\r\n";

    @Test
    void mimeToXmlAndBack() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        // Lowercasing header names is why the check below looks for subject in lower case, while
        // the header value keeps its case.
        module.setProperty(IBISMIMEXMLAdapter.Options.HEADER_LOWERCASE, "true");
        String xml = EngineRun.run(IBISMIMEXMLAdapter.class, module, null, MIME.getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(xml.contains("<Header name=\"subject\" value=\"Order\"/>"), xml);
        assertTrue(xml.contains("<Content>first part</Content>"), xml);

        byte[] mime = EngineRun.run(IBISXMLMIMEAdapter.class, new IBISPropertyHandler(), null, xml.getBytes(StandardCharsets.UTF_8))
                .output.toByteArray();
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
        assertEquals("Order", message.getSubject());
        Multipart parts = (Multipart) message.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("first part", parts.getBodyPart(0).getContent());

        // The input opens the root element without closing it, so it is not well-formed XML.
        VelnonexException wrong = assertThrows(VelnonexException.class,
                () -> EngineRun.run(IBISXMLMIMEAdapter.class, new IBISPropertyHandler(), null, "<IBISMime>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(wrong.getMessage().contains("XMLMIMEAdapterErrorXMLWrongFormat"), wrong.getMessage());
    }
}
