/*
 * Checks that RosettaNetMultipartSplitter, given a stream holding a RosettaNet multipart/related
 * body, rebuilds a message that MimeMessage can parse and reports the attached part through the
 * workflow variables. The test builds the body text, passes it to process with the outer boundary
 * name, and reads the variables object handed to the splitter's constructor.
 */
package com.velnonex.ibis.plugins.rosettanet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Splits a streamed RosettaNet business message as IBISHTTPUploadServlet does for a large request. */
class RosettaNetMultipartSplitterTest {

    /**
     * Builds one body part under the boundary "inner", with binary transfer encoding and the given
     * Content-ID, ending in CRLF so the next delimiter starts on its own line.
     */
    private static String part(String type, String contentId, String body) {
        return "--inner\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: " + contentId
                + "\r\n\r\n" + body + "\r\n";
    }

    @Test
    void streamedMessageWithAnAttachmentKeepsFourPartsAndStoresTheAttachment(@TempDir Path dir) throws Exception {
        // A Content-Type header and a blank line come first, then five parts: four XML parts and
        // one text/plain part. After the inner closing delimiter, "--outer--" ends the stream,
        // matching the "outer" boundary passed to process.
        String message = "Content-Type: multipart/related; boundary=inner; type=\"application/xml\"\r\n\r\n"
                + part("application/xml", "<preamble>", "<Preamble/>")
                + part("application/xml", "<delivery>", "<DeliveryHeader/>")
                + part("application/xml", "<service>", "<ServiceHeader/>")
                + part("application/xml", "<content>", "<Order/>")
                + part("text/plain", "<att1>", "Order note")
                + "--inner--\r\n--outer--\r\n";
        IBISPropertyHandler variables = new IBISPropertyHandler();
        // Separate temporary and attachment directories under the JUnit temp folder. The fourth
        // argument is the variables object read back below, and the third is a fresh, empty
        // handler.
        RosettaNetMultipartSplitter splitter = new RosettaNetMultipartSplitter(new File(dir.toFile(), "tmp"),
                new File(dir.toFile(), "attachments"), new IBISPropertyHandler(), variables);

        MimeMessage result = new MimeMessage(null,
                splitter.process("outer", new ByteArrayInputStream(message.getBytes(StandardCharsets.US_ASCII)), "localhost"));

        // Of the five parts in the input, four remain in the multipart, while the text/plain part
        // shows up in the variables.
        assertEquals(4, ((MimeMultipart) result.getContent()).getCount());
        assertEquals("1", variables.getProperty("RNAttachmentNumber"));
        // Attachment keys carry a one-based index, so the single attachment's Content-ID is under
        // suffix ".1".
        assertEquals("<att1>", variables.getProperty("RNAttachmentContent-ID.1"));
    }
}
