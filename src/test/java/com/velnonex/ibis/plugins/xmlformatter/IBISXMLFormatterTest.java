package com.velnonex.ibis.plugins.xmlformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class IBISXMLFormatterTest {

	@Test
	void indentsFlatXml() throws Exception {
		I_IBISPluginInterface plugin = (I_IBISPluginInterface) PluginExecutorData.getPluginObject(IBISXMLFormatter.class.getName());
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("characterEncoding", "UTF-8");
		ph.setProperty(IBISXMLFormatter.Options.INDENTING, true);
		ph.setProperty(IBISXMLFormatter.Options.INDENTING_SIZE, "4");
		ByteArrayOutputStream pbos = new ByteArrayOutputStream();
		ph.save(pbos);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item id=\"1\">Tee</item><item id=\"2\">Kaffee</item></order>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plugin.execute(new InputStream[] { new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) },
				new InputStream[] { new ByteArrayInputStream(pbos.toByteArray()) },
				new OutputStream[] { out }, new OutputStream[] { new ByteArrayOutputStream() });
		String result = out.toString(StandardCharsets.UTF_8);
		assertTrue(result.contains("\n    <item id=\"1\">Tee</item>"), result);
		Document doc = DocumentHelper.parseText(result);
		assertEquals(2, doc.getRootElement().elements("item").size());
		assertEquals("Kaffee", ((org.dom4j.Element) doc.getRootElement().elements("item").get(1)).getText());
	}
}
