/*
 * Checks that IDocRequestProcessor can read IDoc XML whose IDOC element holds nothing but the
 * EDI_DC40 control record. The processor is subclassed so that getIDocDocument hands back a
 * dynamic proxy. The test then asserts that processIDocXmlInputDocument returns that same object
 * after walking the parsed DOM.
 */
package com.velnonex.ibis.plugins.sap.base;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.sap.conn.idoc.IDocDocument;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Reads IDoc XML as the SAP IDoc connector sends it, into an empty IDoc (SAP's own is a stand-in here). */
class IDocRequestProcessorTest {

    @Test
    void idocWithOnlyTheControlRecordIsRead() throws Exception {
        // Every call on this proxy returns null, so the processor can call the IDocDocument
        // interface without any SAP runtime behind it.
        IDocDocument empty = (IDocDocument) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IDocDocument.class }, (proxy, method, args) -> null);
        // The constructor argument is null; the override ignores the IDoc and CIM types it is
        // asked for and always returns the proxy.
        IDocRequestProcessor processor = new IDocRequestProcessor(null) {
            @Override
            protected IDocDocument getIDocDocument(String idocType, String cimType) {
                return empty;
            }
        };
        // A single IDOC carrying only the control record (document number, IDoc type, message
        // type) and no data segments.
        String xml = "<ORDERS05><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><DOCNUM>0000000000000001</DOCNUM>"
                + "<IDOCTYP>ORDERS05</IDOCTYP><MESTYP>ORDERS</MESTYP></EDI_DC40></IDOC></ORDERS05>";
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // assertSame shows that the result is the object obtained from getIDocDocument, not a copy
        // or a new instance.
        assertSame(empty, processor.processIDocXmlInputDocument(document));
    }
}
