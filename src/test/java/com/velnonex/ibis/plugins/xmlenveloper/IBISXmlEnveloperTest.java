/*
 * Wraps raw input bytes in a Payload element, once as escaped text and once as CDATA, and checks
 * that both forms parse back to the same text.
 */
package com.velnonex.ibis.plugins.xmlenveloper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class IBISXmlEnveloperTest {

    /**
     * Tag, output encoding and source encoding are fixed. Only the CDATA flag varies, and it is
     * stored as the string true or false.
     */
    private static String run(boolean cdata, String data) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(IBISXmlEnveloper.OPTION_TAG, "Payload");
        module.setProperty(IBISXmlEnveloper.OPTION_ENCODING, "UTF-8");
        module.setProperty(IBISXmlEnveloper.OPTION_SOURCEENCODING, "UTF-8");
        module.setProperty(IBISXmlEnveloper.OPTION_CDATA, String.valueOf(cdata));
        return EngineRun.run(IBISXmlEnveloper.class, module, null, data.getBytes(StandardCharsets.UTF_8)).text();
    }

    @Test
    void wrapsTheDataAsTextOrCdata() throws Exception {
        // The data holds <, & and a non-ASCII letter. These must be escaped as text but may stand
        // as they are inside CDATA.
        String data = "a < b & ü";
        String text = run(false, data);
        String cdata = run(true, data);
        assertEquals(true, cdata.contains("<![CDATA[a < b & ü]]>"), cdata);
        // Parsing undoes both the escaping and the CDATA, so in either form the root text equals
        // the original data.
        assertEquals(data, DocumentHelper.parseText(text).getRootElement().getText());
        assertEquals(data, DocumentHelper.parseText(cdata).getRootElement().getText());
    }
}
