/*
 * Drives the flat-to-XML and XML-to-flat adapters with a fixed-position rule. The rule and four
 * schemas generated from it are held in module properties, and ExecutionHelper prepares the input
 * and property streams before the engine run. Flat lines become XML elements named by the short
 * ids (S_P, D_N, D_A). With validation on, input that fails the schema yields a validation report
 * instead of the message. The reverse direction writes each field back at its positions and pads
 * it with blanks.
 */
package com.velnonex.ibis.plugins.flat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.util.ExecutionHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.xml.XMLSchemaGenerator;
import com.velnonex.ibis.utils.xml.XMLSchemaGeneratorFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** Flat-XML and XML-Flat with a fixed-position rule stored in the module, streams prepared as the engine does. */
class FlatAdaptersTest {

    /**
     * Each P record has three mandatory fields: Type at column 1, Name at columns 2 to 6 with at
     * most five characters, and a numeric Age at columns 7 to 9. In "PAnna 042", for example, Type
     * is P, Name is "Anna " and Age is "042".
     */
    static final String RULE = "<Flatfile standard='Flatfile' layout='flatfile' idPos='1'>"
            + "<Segment id='P' name='Person' xmlTag='Person' loop='n' required='M'>"
            + "<Element id='T' name='Type' xmlTag='Type' type='AN' minLength='1' maxLength='1' posStart='1' posEnd='1' required='M'/>"
            + "<Element id='N' name='Name' xmlTag='Name' type='AN' minLength='1' maxLength='5' posStart='2' posEnd='6' required='M'/>"
            + "<Element id='A' name='Age' xmlTag='Age' type='N' minLength='1' maxLength='3' posStart='7' posEnd='9' required='M'/>"
            + "</Segment></Flatfile>";

    /** Module properties as the panel and the rule editor's publish leave them (rule and its four schemas). */
    static IBISPropertyHandler module(boolean validate) throws Exception {
        // Every setter below writes through the model into this handler, so returning the handler
        // hands the whole module configuration to the engine.
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        Document rule = DocumentHelper.parseText(RULE);
        model.setRuleDocument(rule, "person.xml");
        model.setRuleFileName("person.xml");
        model.setEDIFormat(new EDIFormat("Flatfile"));
        model.setLayout(new EDILayout("flatfile"));
        model.setSegmentDelimiter("\n");
        model.doValidation(validate);
        // The four schemas cross short (id) and long (xmlTag) tag names with generator style 0 for
        // the Russian-doll setters and style 1 for the Venetian-blind ones.
        model.setShortRussianDollSchema(schema(rule, true, 0), "person.xsd");
        model.setShortVenetianBlindSchema(schema(rule, true, 1), "person.xsd");
        model.setLongRussianDollSchema(schema(rule, false, 0), "person.xsd");
        model.setLongVenetianBlindSchema(schema(rule, false, 1), "person.xsd");
        return properties;
    }

    /** As RuleEditorModulePanel.createSchemaDocument does for a flat rule. */
    static Document schema(Document rule, boolean shortTags, int style) throws Exception {
        XMLSchemaGenerator generator = XMLSchemaGeneratorFactory.getInstance(rule, style);
        generator.setAnnotation(false);
        // Short schemas name their elements after the rule's id attributes, and long ones after
        // xmlTag.
        generator.setTagNameAttribute(shortTags ? "id" : "xmlTag");
        return generator.generate();
    }

    static EngineRun run(Class<?> adapter, int ediModule, IBISPropertyHandler module, String input) throws Exception {
        // ISO-8859-1 gives each character of these inputs one byte, so byte positions match the
        // rule's column positions.
        InputStream[] inputs = { new ByteArrayInputStream(input.getBytes(StandardCharsets.ISO_8859_1)) };
        // Once prepared, the same inputs array goes on to the engine; the tests pass ediModule 2
        // for flat-to-XML runs and 3 for XML-to-flat runs.
        InputStream[] properties = new ExecutionHelper(System.getProperty("java.io.tmpdir"))
                .prepareStreams(inputs, EngineRun.propertyStreams(module, null, null), ediModule, null);
        return EngineRun.run(adapter, inputs, properties);
    }

    @Test
    void flatToXmlIsValidatedAgainstThePublishedSchemaAndBackToFlat() throws Exception {
        String xml = run(IBISFlatXMLAdapter.class, 2, module(true), "PAnna 042\nPBob  007\n").text();
        Document doc = DocumentHelper.parseText(xml);
        assertEquals("Flatfile", doc.getRootElement().getName());
        // The regex splits each record's concatenated text into name and age: "PAnna42" becomes
        // "Anna 42 ". The check therefore expects the name's padding and the age's leading zero
        // from "042" to be gone in the XML.
        assertEquals("Anna 42 Bob 7", doc.getRootElement().getStringValue().replaceAll("P(\\D+)(\\d+)", "$1 $2 ").trim());

        // an age with a decimal comma passes the parser but not the schema's xsd:decimal: the output is the validation report, not the message
        Document refused = DocumentHelper.parseText(run(IBISFlatXMLAdapter.class, 2, module(true), "PCarl 1,5\n").text());
        assertEquals("Validation", refused.getRootElement().getName());
        // D_A is Age's short tag, so the report still carries the rejected value as it was read.
        assertEquals("1,5", refused.valueOf("//D_A"));
        assertFalse(refused.selectNodes("/Validation/Errors/Error").isEmpty());

        // The XML from the first run goes back through without validation. Names are padded to
        // five characters and ages right-aligned in three, so "Anna" and 42 give "PAnna  42".
        assertEquals("PAnna  42\nPBob    7\n", run(IBISXMLFlatAdapter.class, 3, module(false), xml).text());
    }

    @Test
    void flatToXmlAcceptsAnAgeWithOneDecimalPlace() throws Exception {
        // A dot as the decimal mark, unlike the comma above, passes validation, and the value
        // keeps its text.
        Document doc = DocumentHelper.parseText(run(IBISFlatXMLAdapter.class, 2, module(true), "PCarl 1.5\n").text());
        assertEquals("1.5", doc.valueOf("/Flatfile//D_A"));
    }

    @Test
    void xmlToFlatWritesANegativeNumberPaddedWithBlanksAsANumber() throws Exception {
        // After "Bob" padded to five characters, -4 fills the last two of Age's three columns with
        // one blank in front.
        assertEquals("PBob   -4\n", run(IBISXMLFlatAdapter.class, 3, module(false),
                "<Flatfile><S_P><D_T>P</D_T><D_N>Bob</D_N><D_A>-4</D_A></S_P></Flatfile>").text());
    }
}
