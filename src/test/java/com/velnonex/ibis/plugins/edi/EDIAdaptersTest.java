/*
 * Drives the EDI-XML and XML-EDI adapters with custom message rules held in the module properties.
 * module() fills a property handler through EDIModel with the rule, the delimiters and four
 * generated XML schemas. run() prepares the property streams with ExecutionHelper for the given
 * EDI module index and runs the adapter through EngineRun. The tests parse EDI into XML with short
 * S_/D_ tags, validate against the generated schema and write XML back to EDI. They also check how
 * parsing goes on after errors: unknown segments, fixed-length lines, and composite children
 * without a rule.
 */
package com.velnonex.ibis.plugins.edi;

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

/** EDI-XML and XML-EDI with a custom message format whose rule and schemas are stored in the module. */
class EDIAdaptersTest {

    /**
     * ORD occurs once and is mandatory, and POS is conditional and appears twice in the test data.
     * NR and QTY are numeric with at most 5 and 3 digits; CU and ART are text of at most 10 and 8
     * characters.
     */
    static final String RULE = "<Message standard='ORDERS' layout='mswed' version='1'>"
            + "<Segment id='ORD' name='Order' xmlTag='Order' loop='1' required='M'>"
            + "<Element id='NR' name='Number' xmlTag='Number' type='N' minLength='1' maxLength='5' required='M'/>"
            + "<Element id='CU' name='Customer' xmlTag='Customer' type='AN' minLength='1' maxLength='10' required='M'/>"
            + "</Segment>"
            + "<Segment id='POS' name='Position' xmlTag='Position' loop='n' required='C'>"
            + "<Element id='ART' name='Article' xmlTag='Article' type='AN' minLength='1' maxLength='8' required='M'/>"
            + "<Element id='QTY' name='Quantity' xmlTag='Quantity' type='N' minLength='1' maxLength='3' required='M'/>"
            + "</Segment></Message>";

    /**
     * EDIModel writes each setting into the handler it wraps, so the returned properties carry the
     * whole configuration. validate decides only whether the parsed output is checked against the
     * schema.
     */
    static IBISPropertyHandler module(boolean validate) throws Exception {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        Document rule = DocumentHelper.parseText(RULE);
        model.setRuleDocument(rule, "orders.xml");
        model.setRuleFileName("orders.xml");
        model.setEDIFormat(new EDIFormat("ORDERS"));
        model.setLayout(new EDILayout("mswed"));
        model.setSegmentDelimiter("'");
        model.setElementDelimiter("+");
        model.setCompositeElementDelimiter(":");
        model.useShortOutputTags(true);
        model.doValidation(validate);
        // All four schemas are stored: short and long tag names, each generated in styles 0 and 1,
        // paired as the setter names show.
        model.setShortRussianDollSchema(schema(rule, true, 0), "orders.xsd");
        model.setShortVenetianBlindSchema(schema(rule, true, 1), "orders.xsd");
        model.setLongRussianDollSchema(schema(rule, false, 0), "orders.xsd");
        model.setLongVenetianBlindSchema(schema(rule, false, 1), "orders.xsd");
        return properties;
    }

    /**
     * Short tags take element names from the rule's id attributes and long ones from xmlTag;
     * annotations are left out.
     */
    static Document schema(Document rule, boolean shortTags, int style) throws Exception {
        XMLSchemaGenerator generator = XMLSchemaGeneratorFactory.getInstance(rule, style);
        generator.setAnnotation(false);
        generator.setTagNameAttribute(shortTags ? "id" : "xmlTag");
        return generator.generate();
    }

    /**
     * In these tests ediModule is 0 for EDI-XML runs and 1 for XML-EDI. The helper, given the temp
     * directory, turns the plain streams from EngineRun.propertyStreams into the ones the adapter
     * is run with.
     */
    static EngineRun run(Class<?> adapter, int ediModule, IBISPropertyHandler module, String input) throws Exception {
        InputStream[] inputs = { new ByteArrayInputStream(input.getBytes(StandardCharsets.ISO_8859_1)) };
        InputStream[] properties = new ExecutionHelper(System.getProperty("java.io.tmpdir"))
                .prepareStreams(inputs, EngineRun.propertyStreams(module, null, null), ediModule, null);
        return EngineRun.run(adapter, inputs, properties);
    }

    @Test
    void customFormatToXmlIsValidatedAgainstThePublishedSchemaAndBackToEdi() throws Exception {
        // Three segments, each ended by an apostrophe, with elements split by plus: one ORD and
        // two POS.
        String edi = "ORD+1+ACME'POS+A1+2'POS+B2+10'";
        String xml = run(IBISEDIXMLAdapter.class, 0, module(true), edi).text();
        Document doc = DocumentHelper.parseText(xml);
        assertEquals("ORDERS", doc.valueOf("/Interchange/@format"));
        // Short tags prefix rule ids with S_ for segments and D_ for elements.
        assertEquals("ACME", doc.valueOf("//S_ORD/D_CU"));
        assertEquals("10", doc.valueOf("//S_POS[2]/D_QTY"));

        // a decimal comma passes the parser but not the schema's xsd:decimal: the validation report comes out
        Document refused = DocumentHelper.parseText(run(IBISEDIXMLAdapter.class, 0, module(true), "ORD+2+ACME'POS+A1+1,5'").text());
        // The report replaces the XML output: its root is Validation, with at least one Error.
        assertEquals("Validation", refused.getRootElement().getName());
        assertFalse(refused.selectNodes("/Validation/Errors/Error").isEmpty());

        // The XML goes back without validation and must reproduce the input exactly, apart from
        // surrounding whitespace.
        assertEquals(edi, run(IBISXMLEDIAdapter.class, 1, module(false), xml).text().trim());
    }

    @Test
    void formattedDataWhoseLastLineFillsTheIntervalIsParsed() throws Exception {
        IBISPropertyHandler module = module(false);
        // Each new EDIModel writes into the same handler, so these settings are added to the ones
        // module() made.
        new EDIModel(module).setFormatDelimiter(1, "\\n");
        new EDIModel(module).setFormatInterval(1, "10");
        // Worked case: ORD+1+ACME is 10 characters before its line break. The last line,
        // 'POS+A1+2' with both apostrophes, is also exactly 10 characters and has no break after
        // it, yet it must still be parsed.
        String xml = run(IBISEDIXMLAdapter.class, 0, module, "ORD+1+ACME\n'POS+A1+2'").text();
        assertEquals("2", DocumentHelper.parseText(xml).valueOf("//S_POS/D_QTY"));
    }

    @Test
    void unknownLastSegmentIsReportedOnceWhenParsingGoesOnAfterErrors() throws Exception {
        IBISPropertyHandler module = module(false);
        new EDIModel(module).continueParsingOnError(true);
        // The unknown XXX segment at the end must show up as exactly one UnexpectedSegment, while
        // the POS before it keeps its data.
        Document doc = DocumentHelper.parseText(run(IBISEDIXMLAdapter.class, 0, module, "ORD+1+ACME'POS+A1+2'XXX+1'").text());
        assertEquals(1, doc.selectNodes("//UnexpectedSegment").size());
        assertEquals("2", doc.valueOf("//S_POS/D_QTY"));
    }

    @Test
    void vatmRecordThatNoRuleMatchesIsReportedAndTheFollowingRecordsAreParsed() throws Exception {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        model.setRuleDocument(DocumentHelper.parseText("<Message standard='VATM' layout='hwed' version='1'>"
                + "<Segment id='H00' name='Header' xmlTag='Header' loop='1' required='M'>"
                + "<Element id='TYP' name='Type' xmlTag='Type' type='AN' minLength='1' maxLength='3' required='M'/>"
                + "<Element id='REF' name='Ref' xmlTag='Ref' type='AN' minLength='1' maxLength='9' required='M'/></Segment>"
                + "<SegmentGroup id='D01' name='Data' xmlTag='Data' loop='n' required='C'>"
                + "<Segment id='A01' name='Value' xmlTag='Value' loop='1' required='M'>"
                + "<Element id='V1' name='V1' xmlTag='V1' type='AN' minLength='1' maxLength='9' required='M'/></Segment></SegmentGroup>"
                + "<Segment id='T00' name='Trailer' xmlTag='Trailer' loop='1' required='M'>"
                + "<Element id='CNT' name='Count' xmlTag='Count' type='N' minLength='1' maxLength='6' required='M'/></Segment></Message>"), "vatm.xml");
        model.setRuleFileName("vatm.xml");
        model.setEDIFormat(new EDIFormat("VATM"));
        model.setLayout(new EDILayout("hwed"));
        model.setSegmentDelimiter("'");
        model.setElementDelimiter("+");
        model.useShortOutputTags(true);
        model.continueParsingOnError(true);
        Document doc = DocumentHelper.parseText(run(IBISEDIXMLAdapter.class, 0, properties,
                "000001H00+EOD+R1'000002X99+q'000003D01+A01+a'000004T00+3'").text());
        assertEquals(1, doc.selectNodes("//UnexpectedSegment").size());
        // Both values are joined so that one assertion shows the records after X99 were still
        // parsed.
        assertEquals("a 3", doc.valueOf("//S_A01/D_V1") + " " + doc.valueOf("//S_T00/D_CNT"));
    }

    @Test
    void compositeChildWithoutRuleIsWrittenInPlaceWhenParsingGoesOnAfterErrors() throws Exception {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        model.setRuleDocument(DocumentHelper.parseText("<Message standard='ORDERS' layout='mswed' version='1'>"
                + "<Segment id='ORD' name='Order' xmlTag='Order' loop='1' required='M'>"
                + "<Element id='NR' name='Number' xmlTag='Number' type='N' minLength='1' maxLength='5' required='M'/>"
                + "<CompositeElement id='CU' name='Customer' xmlTag='Customer' required='M'>"
                + "<Element id='C1' name='Name' xmlTag='Name' type='AN' minLength='1' maxLength='10' required='M'/>"
                + "</CompositeElement></Segment></Message>"), "orders.xml");
        model.setRuleFileName("orders.xml");
        model.setEDIFormat(new EDIFormat("ORDERS"));
        model.setLayout(new EDILayout("mswed"));
        model.setSegmentDelimiter("'");
        model.setElementDelimiter("+");
        model.setCompositeElementDelimiter(":");
        model.useShortOutputTags(true);
        model.continueParsingOnError(true);
        // D_XX has no rule inside C_CU; its value must be written in place after ACME, joined by
        // the composite delimiter.
        String xml = "<Interchange format='ORDERS'><Message version='1'><S_ORD><D_NR>1</D_NR>"
                + "<C_CU><D_C1>ACME</D_C1><D_XX>X9</D_XX></C_CU></S_ORD></Message></Interchange>";
        assertEquals("ORD+1+ACME:X9'", run(IBISXMLEDIAdapter.class, 1, properties, xml).text().trim());
    }
}
