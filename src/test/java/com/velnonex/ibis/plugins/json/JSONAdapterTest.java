/*
 * Tests the JSON adapter in both directions for each conversion type: JSON to XML, then back to
 * JSON, which must equal the start. A field built from "&" checks escaping, and a number checks
 * type handling. JSON results are compacted before comparing, because whitespace may differ. A
 * second test feeds the input through a stream whose available() is 0, as a network stream may
 * report.
 */
package com.velnonex.ibis.plugins.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** The JSON adapter's three conversion types (generic, XSLT, domain), each both ways. */
class JSONAdapterTest {
    /**
     * "a & b" has to be escaped in XML and restored in JSON; id is a number, not a string.
     */
    private static final String JSON = "{\"order\":{\"id\":7,\"items\":[\"a & b\",\"c\"]}}";

    /**
     * TYPE sets the direction, TYPE_XML_DOMAIN the conversion, and TYPE_ROOT the root name, which
     * only the domain conversion uses; workflow variables are null.
     */
    private static String run(String type, String conversion, String input) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(JSONAdapterConstants.Options.TYPE, type);
        module.setProperty(JSONAdapterConstants.Options.TYPE_XML_DOMAIN, conversion);
        module.setProperty(JSONAdapterConstants.Options.TYPE_ROOT, "root");
        return EngineRun.run(JSONAdapter.class, module, null, input.getBytes(StandardCharsets.UTF_8)).text();
    }

    @Test
    void eachConversionTypeBothWays() throws Exception {
        String generic = run(JSONAdapterConstants.TYPE_JSON2XML, JSONAdapterConstants.TYPE_GENERIC, JSON);
        // In the generic form, objects are object elements with a name attribute, arrays are array
        // elements and strings are string elements; the parser turns &amp; back into "&".
        assertEquals("a & b", DocumentHelper.parseText(generic).valueOf("/object/object[@name='order']/array/string[1]"));
        assertEquals(JSON, compact(run(JSONAdapterConstants.TYPE_XML2JSON, JSONAdapterConstants.TYPE_GENERIC, generic)));

        String xslt = run(JSONAdapterConstants.TYPE_JSON2XML, JSONAdapterConstants.TYPE_XSLT, JSON);
        // The XSLT form's root has a map child whose number child holds the id 7.
        assertEquals("7", DocumentHelper.parseText(xslt).getRootElement().element("map").elementText("number"));
        assertEquals(JSON, compact(run(JSONAdapterConstants.TYPE_XML2JSON, JSONAdapterConstants.TYPE_XSLT, xslt)));

        // the domain conversion names the document's root element as configured ("root")
        String domain = run(JSONAdapterConstants.TYPE_JSON2XML, JSONAdapterConstants.TYPE_DOMAIN, JSON);
        assertEquals("a & b", DocumentHelper.parseText(domain).valueOf("/root/items[1]"));
        // Converting back, the root name replaces "order" as the top-level key.
        assertEquals("{\"root\":{\"id\":7,\"items\":[\"a & b\",\"c\"]}}",
                compact(run(JSONAdapterConstants.TYPE_XML2JSON, JSONAdapterConstants.TYPE_DOMAIN, domain)));

        // Truncated JSON must fail the run.
        assertThrows(VelnonexException.class, () -> run(JSONAdapterConstants.TYPE_JSON2XML, JSONAdapterConstants.TYPE_GENERIC, "{\"a\":"));
    }

    /** A message on a stream that reports no bytes available before its first read, as a network stream does. */
    @Test
    void convertsAStreamThatReportsNoBytesAvailable() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(JSONAdapterConstants.Options.TYPE, JSONAdapterConstants.TYPE_JSON2XML);
        module.setProperty(JSONAdapterConstants.Options.TYPE_XML_DOMAIN, JSONAdapterConstants.TYPE_GENERIC);
        // Channels.newChannel hides the ByteArrayInputStream behind a plain channel, so the outer
        // stream cannot report its size and available() gives 0.
        InputStream input = Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8))));
        // This overload takes the raw streams: the message, then the property streams built from
        // the module, no variables and a minimal module document.
        String xml = EngineRun.run(JSONAdapter.class, new InputStream[] { input },
                EngineRun.propertyStreams(module, null, "<Module/>".getBytes(StandardCharsets.UTF_8))).text();
        assertEquals("a & b", DocumentHelper.parseText(xml).valueOf("/object/object[@name='order']/array/string[1]"));
    }

    /**
     * Strips whitespace around braces, brackets, commas and colons, e.g. "{ \"a\" : [1, 2] }"
     * becomes "{\"a\":[1,2]}"; the space in "a & b" is untouched because no such character is next
     * to it.
     */
    private static String compact(String json) {
        return json.replaceAll("\\s*([{}\\[\\],:])\\s*", "$1").trim();
    }
}
