/*
 * Runs the XML formatter through EngineRun with indenting or with one of two namespace
 * optimisations, then parses the result with dom4j to check that the content survived. Each test
 * sets characterEncoding to UTF-8 and passes the XML as UTF-8 bytes.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class IBISXMLFormatterTest {

	@Test
	void indentsFlatXml() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("characterEncoding", "UTF-8");
		// Indenting is on with size 4, so each item under order starts on a new line after four
		// spaces.
		ph.setProperty(IBISXMLFormatter.Options.INDENTING, true);
		ph.setProperty(IBISXMLFormatter.Options.INDENTING_SIZE, "4");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item id=\"1\">Tee</item><item id=\"2\">Kaffee</item></order>";
		String result = EngineRun.run(IBISXMLFormatter.class, ph, xml.getBytes(StandardCharsets.UTF_8)).text();
		// Besides checking the layout, the parse checks that both items and their text survive.
		assertTrue(result.contains("\n    <item id=\"1\">Tee</item>"), result);
		Document doc = DocumentHelper.parseText(result);
		assertEquals(2, doc.getRootElement().elements("item").size());
		assertEquals("Kaffee", doc.getRootElement().elements("item").get(1).getText());
	}

	@Test
	void removesListedNamespaceFromAdjacentAttributes() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("characterEncoding", "UTF-8");
		// The listed mode reads OPTIMIZE_NAMESPACES_LIST, a list of StringProperty entries whose
		// values are namespace URIs, here urn:x.
		ph.setProperty(IBISXMLFormatter.Options.OPTIMIZE_NAMESPACES, IBISXMLFormatter.Defaults.OPTIMIZE_NAMESPACES_LISTED);
		ListProperty list = new ListProperty(IBISXMLFormatter.Options.OPTIMIZE_NAMESPACES_LIST);
		list.addProperty(new StringProperty("ns", "urn:x"));
		ph.setProperty(list);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order xmlns:x=\"urn:x\"><item x:id=\"1\" x:qty=\"2\"/></order>";
		String result = EngineRun.run(IBISXMLFormatter.class, ph, xml.getBytes(StandardCharsets.UTF_8)).text();
		Document doc = DocumentHelper.parseText(result);
		// After urn:x is removed, x:qty must still be readable as an unprefixed qty attribute on
		// item.
		assertEquals("2", doc.valueOf("/order/item/@qty"), result);
	}

	/** Merging namespace declarations to the top keeps an ordinary attribute whose name equals a declared prefix. */
	@Test
	void duplicatedNamespacesKeepAnAttributeNamedLikeAPrefix() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("characterEncoding", "UTF-8");
		ph.setProperty(IBISXMLFormatter.Options.OPTIMIZE_NAMESPACES, IBISXMLFormatter.Defaults.OPTIMIZE_NAMESPACES_DUPLICATED);
		// Both attributes must survive the merge. p has no prefix and so no namespace, while
		// p:amount is in urn:price, declared on item under the same prefix text.
		String xml = "<order xmlns=\"urn:order\"><item xmlns:p=\"urn:price\" p=\"net\" p:amount=\"12\">Tee</item></order>";
		String result = EngineRun.run(IBISXMLFormatter.class, ph, xml.getBytes(StandardCharsets.UTF_8)).text();
		org.dom4j.Element item = DocumentHelper.parseText(result).getRootElement().element("item");
		assertEquals("net", item.attributeValue("p"), result);
		// amount is looked up by a QName in urn:price, so it must still be in that namespace after
		// the declarations move.
		assertEquals("12", item.attributeValue(org.dom4j.QName.get("amount", "p", "urn:price")), result);
	}
}
