package com.velnonex.ibis.plugins.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class IBISXMLXMLConverterTest {

	@Test
	void transformsInputWithStylesheetFromProperties() throws Exception {
		I_IBISPluginInterface plugin = (I_IBISPluginInterface) PluginExecutorData.getPluginObject(IBISXMLXMLConverter.class.getName());
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty(IBISXMLXMLConverter.PROPERTY_STYLESHEET,
				"<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/order\"><total count=\"{count(item)}\"><xsl:value-of select=\"sum(item/@price)\"/></total></xsl:template>"
				+ "</xsl:stylesheet>");
		ByteArrayOutputStream pbos = new ByteArrayOutputStream();
		ph.save(pbos);
		String xml = "<order><item price=\"3\"/><item price=\"4\"/></order>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plugin.execute(new InputStream[] { new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) },
				new InputStream[] { new ByteArrayInputStream(pbos.toByteArray()) },
				new OutputStream[] { out }, new OutputStream[] { new ByteArrayOutputStream(), new ByteArrayOutputStream() });
		Document doc = DocumentHelper.parseText(out.toString(StandardCharsets.UTF_8));
		assertEquals("total", doc.getRootElement().getName());
		assertEquals("2", doc.getRootElement().attributeValue("count"));
		assertEquals("7", doc.getRootElement().getText());
	}
}
