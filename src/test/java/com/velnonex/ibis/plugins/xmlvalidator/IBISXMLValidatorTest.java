package com.velnonex.ibis.plugins.xmlvalidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBISXMLValidatorTest {

	private static final String DTD = "<!ELEMENT order (qty)><!ELEMENT qty (#PCDATA)>";

	/** Runs the validator as the engine does; returns output 0 and the workflow variables it sets. */
	private static String[] run(Path schema, String xml) throws Exception {
		I_IBISPluginInterface plugin = (I_IBISPluginInterface) Class.forName(IBISXMLValidator.class.getName())
				.getDeclaredConstructor().newInstance();
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("ValidateMethod", IBISXMLValidator.OPTION_VALIDATE_DTD);
		ph.setProperty(new InternalDocumentProperty(IBISXMLValidator.STATIC_SCHEMA, schema.toFile()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream vars = new ByteArrayOutputStream();
		plugin.execute(
				new InputStream[] { new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
						new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0]) },
				new InputStream[] { ph.getInputStream(), new IBISPropertyHandler().getInputStream(), null },
				new OutputStream[] { out, OutputStream.nullOutputStream(), OutputStream.nullOutputStream() },
				new OutputStream[] { OutputStream.nullOutputStream(), vars, OutputStream.nullOutputStream() });
		IBISPropertyHandler wf = new IBISPropertyHandler(new ByteArrayInputStream(vars.toByteArray()));
		return new String[] { out.toString(StandardCharsets.UTF_8), wf.getProperty("ISXMLValidatorError") };
	}

	@Test
	void validatesAgainstEmbeddedDtd(@TempDir Path dir) throws Exception {
		Path schema = Files.writeString(dir.resolve("order.dtd"), DTD);
		String valid = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><qty>3</qty></order>";
		String[] ok = run(schema, valid);
		assertEquals(valid, ok[0]);
		assertEquals("false", ok[1]);

		String[] bad = run(schema, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><qty>three</qty><qty>4</qty></order>");
		assertEquals("true", bad[1]);
		assertTrue(bad[0].contains("three"), bad[0]);
	}
}
