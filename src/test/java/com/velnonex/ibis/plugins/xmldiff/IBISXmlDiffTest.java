/*
 * Compares a part of the incoming message, picked by XPath, with an XML document held in a
 * workflow variable, and checks the difference report that the module outputs. The run helper sets
 * document 1 to /msg/order from the message and document 2 to the variable expected. It then
 * parses the text output so that tests can query XmlDifferences and Difference elements with
 * XPath. The second test repeats this setup without a namespace map.
 */
package com.velnonex.ibis.plugins.xmldiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** Compares a part of the message (XPath) with a document in a workflow variable. */
class IBISXmlDiffTest {

    /**
     * Document1Source XML takes the first document from the message. Document2Source VAR takes the
     * second from the variable named in Document2Path. The namespace map is set but left empty.
     */
    private static Document run(String message, String variableDoc) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(IBISXmlDiff.Options.Document1Source, "XML");
        module.setProperty(IBISXmlDiff.Options.Document1Path, "/msg/order");
        module.setProperty(MapProperty.valueOf(IBISXmlDiff.Options.Document1PathNamespaces, new HashMap<String, String>()));
        module.setProperty(IBISXmlDiff.Options.Document2Source, "VAR");
        module.setProperty(IBISXmlDiff.Options.Document2Path, "expected");
        IBISPropertyHandler variables = new IBISPropertyHandler();
        // The variable holds a parsed dom4j document, not a string.
        variables.setProperty(new XMLDocumentProperty("expected", DocumentHelper.parseText(variableDoc)));
        String out = EngineRun.run(IBISXmlDiff.class, module, variables, message.getBytes(StandardCharsets.UTF_8)).text();
        return DocumentHelper.parseText(out);
    }

    @Test
    void reportsTheDifferencesBetweenMessageAndVariable() throws Exception {
        String message = "<msg><order id='1'><qty>2</qty><note>x</note></order></msg>";
        // Identical order elements give a count of 0.
        assertEquals("0", run(message, "<order id='1'><qty>2</qty><note>x</note></order>").valueOf("//XmlDifferences/@count"));
        // A changed id and qty give two differences; note is equal and is not reported. Paths are
        // relative to the compared element, so the path is /order/@id and not /msg/order/@id, and
        // NewValue holds the variable's side, 3.
        Document diff = run(message, "<order id='2'><qty>3</qty><note>x</note></order>");
        assertEquals("2", diff.valueOf("//XmlDifferences/@count"));
        assertEquals("/order/@id", diff.valueOf("//Difference[1]/Path"));
        assertEquals("3", diff.valueOf("//Difference[Path='/order/qty']/NewValue"));
        // A message with no order element leaves the XPath with nothing to select, and the module
        // throws a VelnonexException instead of writing a report.
        assertThrows(VelnonexException.class, () -> run("<msg/>", "<order/>"));
    }

    @Test
    void comparesMessagePartWithoutNamespaceMap() throws Exception {
        // Same setup as run, but Document1PathNamespaces is never set, so the module must work
        // with that property absent.
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty(IBISXmlDiff.Options.Document1Source, "XML");
        module.setProperty(IBISXmlDiff.Options.Document1Path, "/msg/order");
        module.setProperty(IBISXmlDiff.Options.Document2Source, "VAR");
        module.setProperty(IBISXmlDiff.Options.Document2Path, "expected");
        IBISPropertyHandler variables = new IBISPropertyHandler();
        variables.setProperty(new XMLDocumentProperty("expected", DocumentHelper.parseText("<order><qty>3</qty></order>")));
        String out = EngineRun.run(IBISXmlDiff.class, module, variables, "<msg><order><qty>2</qty></order></msg>".getBytes(StandardCharsets.UTF_8)).text();
        assertEquals("1", DocumentHelper.parseText(out).valueOf("//XmlDifferences/@count"));
    }
}
