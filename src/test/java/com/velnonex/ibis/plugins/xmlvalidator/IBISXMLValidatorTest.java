/*
 * Runs the XML validator through EngineRun with a schema file held as an InternalDocumentProperty,
 * then checks output 0 and the variable ISXMLValidatorError. Valid input passes through unchanged
 * with the variable false. Invalid input sets the variable to true, and output 0 carries the error
 * report. With the error branch option on, the report goes to the error output, nothing goes to
 * output 0, and a VelnonexException with key XMLSchemaValidationFailed is thrown. The last test
 * runs two caching modules to check that each keeps its own DTD.
 */
package com.velnonex.ibis.plugins.xmlvalidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IBISXMLValidatorTest {

	/**
	 * The DTD requires an order element holding exactly one qty element of text.
	 */
	private static final String DTD = "<!ELEMENT order (qty)><!ELEMENT qty (#PCDATA)>";

	/** An XSD 1.1 assertion: the lower bound of a range must not pass its upper bound. */
	private static final String XSD11 = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"range\"><xs:complexType>"
			+ "<xs:attribute name=\"min\" type=\"xs:int\"/><xs:attribute name=\"max\" type=\"xs:int\"/>"
			+ "<xs:assert test=\"@min le @max\"/>"
			+ "</xs:complexType></xs:element></xs:schema>";

	/**
	 * ValidateMethod picks the kind of validation. The schema is attached from a file, so tests
	 * write it to a temporary directory first.
	 */
	private static IBISPropertyHandler module(String method, Path schema) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("ValidateMethod", method);
		ph.setProperty(new InternalDocumentProperty(IBISXMLValidator.STATIC_SCHEMA, schema.toFile()));
		return ph;
	}

	/** Runs the validator as the engine does; returns output 0 and the workflow variable it sets. */
	private static String[] run(IBISPropertyHandler module, String xml) throws Exception {
		EngineRun r = EngineRun.run(IBISXMLValidator.class, module, xml.getBytes(StandardCharsets.UTF_8));
		return new String[] { r.text(), r.variables().getProperty("ISXMLValidatorError") };
	}

	@Test
	void validatesAgainstEmbeddedDtd(@TempDir Path dir) throws Exception {
		// Files.writeString returns the path it wrote, which goes straight into module.
		IBISPropertyHandler module = module(IBISXMLValidator.OPTION_VALIDATE_DTD, Files.writeString(dir.resolve("order.dtd"), DTD));
		String valid = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><qty>3</qty></order>";
		String[] ok = run(module, valid);
		assertEquals(valid, ok[0]);
		assertEquals("false", ok[1]);

		// #PCDATA accepts the text three, but the second qty breaks the content model (qty), which
		// allows exactly one. The assertion only needs three to appear in output 0.
		String[] bad = run(module, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><qty>three</qty><qty>4</qty></order>");
		assertEquals("true", bad[1]);
		assertTrue(bad[0].contains("three"), bad[0]);
	}

	/** An XSD 1.1 assertion is checked; with the error branch ticked, the result goes to the error output. */
	@Test
	void checksXsd11AssertionsAndFeedsTheErrorBranch(@TempDir Path dir) throws Exception {
		IBISPropertyHandler module = module(IBISXMLValidator.OPTION_VALIDATE_SCHEMA, Files.writeString(dir.resolve("range.xsd"), XSD11));
		String valid = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><range min=\"1\" max=\"5\"/>";
		String[] ok = run(module, valid);
		assertEquals(valid, ok[0]);
		assertEquals("false", ok[1]);
		// A min of 7 above a max of 5 fails the assertion @min le @max.
		String reversed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><range min=\"7\" max=\"5\"/>";
		String[] bad = run(module, reversed);
		assertEquals("true", bad[1]);
		assertTrue(bad[0].contains("@min le @max"), bad[0]);

		// With the error branch ticked, execute is called on an EngineRun instance kept in a
		// variable, so that its errorOutput and output can be read after the throw.
		module.setProperty("data.validate.error2errorBranch", true);
		EngineRun branch = new EngineRun();
		VelnonexException e = assertThrows(VelnonexException.class, () -> branch.execute(IBISXMLValidator.class,
				new InputStream[] { new ByteArrayInputStream(reversed.getBytes(StandardCharsets.UTF_8)) },
				EngineRun.propertyStreams(module, null, null)));
		assertEquals("XMLSchemaValidationFailed", e.getErrorKey());
		assertTrue(branch.errorOutput.toString(StandardCharsets.UTF_8).contains("@min le @max"), branch.errorOutput.toString());
		// Output 0 stays empty because the whole report went to the error output.
		assertEquals(0, branch.output.size());
	}

	/** Two modules caching their embedded DTDs, saved without a checksum, each validate against their own DTD. */
	@Test
	void cachedDtdsWithoutChecksumStayWithTheirModule(@TempDir Path dir) throws Exception {
		// Both modules cache their compiled schema and are saved without a checksum. If the two
		// cached DTDs were mixed up, the invoice would be checked against the order DTD and fail.
		IBISPropertyHandler orders = module(IBISXMLValidator.OPTION_VALIDATE_DTD, Files.writeString(dir.resolve("order.dtd"), DTD));
		orders.setProperty("CacheCompiledSchema", "true");
		IBISPropertyHandler invoices = module(IBISXMLValidator.OPTION_VALIDATE_DTD,
				Files.writeString(dir.resolve("invoice.dtd"), "<!ELEMENT invoice (total)><!ELEMENT total (#PCDATA)>"));
		invoices.setProperty("CacheCompiledSchema", "true");
		assertEquals("false", run(orders, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><qty>3</qty></order>")[1]);
		String[] invoice = run(invoices, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><invoice><total>9</total></invoice>");
		// Output 0 serves as the assertion message, so a failure shows the validator's report.
		assertEquals("false", invoice[1], invoice[0]);
	}
}
