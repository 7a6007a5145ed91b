/*
 * Runs the XSLT converter plugin through EngineRun, with the stylesheet set as the converter's
 * stylesheet property, and parses the text output with dom4j to check the result document. The
 * second test calls a Java extension function from the stylesheet through a namespace bound to a
 * class, so it also shows that such calls resolve inside the converter.
 */
package com.velnonex.ibis.plugins.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class IBISXMLXMLConverterTest {

	@Test
	void transformsInputWithStylesheetFromProperties() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty(IBISXMLXMLConverter.PROPERTY_STYLESHEET,
				"<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/order\"><total count=\"{count(item)}\"><xsl:value-of select=\"sum(item/@price)\"/></total></xsl:template>"
				+ "</xsl:stylesheet>");
		// There are two items priced 3 and 4, so the template should give a count of 2 and the
		// text 7, the sum of the price attributes.
		String xml = "<order><item price=\"3\"/><item price=\"4\"/></order>";
		Document doc = DocumentHelper.parseText(EngineRun.run(IBISXMLXMLConverter.class, ph, xml.getBytes(StandardCharsets.UTF_8)).text());
		assertEquals("total", doc.getRootElement().getName());
		assertEquals("2", doc.getRootElement().attributeValue("count"));
		assertEquals("7", doc.getRootElement().getText());
	}

	@Test
	void isDateAcceptsAValidDateInANamedZone() throws Exception {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty(IBISXMLXMLConverter.PROPERTY_STYLESHEET,
				"<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:f=\"java:com.velnonex.ibis.xsltext.Formatter\">"
				+ "<xsl:template match=\"/d\"><r><xsl:value-of select=\"f:isDate(string(.), 'yyyy-MM-dd HH:mm', 'Europe/Berlin')\"/></r></xsl:template>"
				+ "</xsl:stylesheet>");
		// The value fits the pattern given, so isDate should answer true when the date is read in
		// the named time zone.
		String xml = "<d>2020-01-15 10:00</d>";
		Document doc = DocumentHelper.parseText(EngineRun.run(IBISXMLXMLConverter.class, ph, xml.getBytes(StandardCharsets.UTF_8)).text());
		assertEquals("true", doc.getRootElement().getText());
	}
}
