/*
 * Checks that the EDIFACT signature enveloper parses an interchange header segment with the rule
 * node the parser currently stands on. A rule holding one segment is built from inline XML and set
 * to its UNB node. It is then shared through an EDIContext with the tokenizer, the delimiters and
 * a model, and the parser is wired to a DOM writer. The enveloper gets the same tokenizer and
 * parser and the raw data, and the header element it returns is checked by name and by its three
 * values.
 */
package com.velnonex.ibis.plugins.edi.enveloper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.plugins.edi.DOMWriter;
import com.velnonex.ibis.plugins.edi.Delimiters;
import com.velnonex.ibis.plugins.edi.EDIContext;
import com.velnonex.ibis.plugins.edi.EDIFactTokenizer;
import com.velnonex.ibis.plugins.edi.EDIParser;
import com.velnonex.ibis.plugins.edi.Rule;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** The signature enveloper reads a service segment with the rule node the parser stands on. */
class EDIFactSignatureEnveloperTest {

    @Test
    void interchangeHeaderIsParsedWithTheCurrentRuleNode() throws Exception {
        // The input is written with plus between elements, colon between components and an
        // apostrophe ending each segment: a UNB header with a two-part composite and a sender,
        // then a UNZ trailer.
        String data = "UNB+UNOC:3+SENDER'UNZ+0+REF1'";
        Rule rule = new Rule(new ByteArrayInputStream(("<Message standard='EDIFACT' layout='hwed' version='1'>"
                + "<Segment id='UNB' name='Interchange header' xmlTag='InterchangeHeader' loop='1' required='M'>"
                + "<CompositeElement id='S001' name='Syntax' xmlTag='Syntax' required='M'>"
                + "<Element id='0001' name='Identifier' xmlTag='Identifier' type='AN' minLength='1' maxLength='4' required='M'/>"
                + "<Element id='0002' name='Version' xmlTag='Version' type='AN' minLength='1' maxLength='1' required='M'/></CompositeElement>"
                + "<Element id='0004' name='Sender' xmlTag='Sender' type='AN' minLength='1' maxLength='35' required='M'/>"
                + "</Segment></Message>").getBytes(StandardCharsets.UTF_8)));
        // The current node must be set before the enveloper runs, since the header is read with
        // the node the rule stands on.
        rule.setCurrentNode(rule.getNodeByID("UNB"));
        Delimiters delim = new Delimiters();
        EDIFactTokenizer tokenizer = new EDIFactTokenizer(data, delim);
        EDIContext context = new EDIContext();
        context.setRule(rule);
        context.setEDIModel(new EDIModel(new IBISPropertyHandler()));
        context.setTokenizer(tokenizer);
        context.setDelimiters(delim);
        EDIParser parser = new EDIParser(context);
        parser.setWriter(new DOMWriter());
        // With id as the tag attribute, the assertions expect names built from ids with S_, C_ and
        // D_ prefixes, such as S_UNB, not the xmlTag names like InterchangeHeader.
        parser.setXMLTagAttribute("id");

        Element header = new EDIFactSignatureEnveloper(tokenizer, parser, data).getInterchangeHeader(0);
        assertEquals("S_UNB", header.getName());
        // Joins the three values so one assertion covers both components of composite S001 and the
        // simple element 0004, giving UNOC, 3 and SENDER.
        assertEquals("UNOC 3 SENDER", header.valueOf("C_S001/D_0001") + " " + header.valueOf("C_S001/D_0002") + " "
                + header.valueOf("D_0004"));
    }
}
