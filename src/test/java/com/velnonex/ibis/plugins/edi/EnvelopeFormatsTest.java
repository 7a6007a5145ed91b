/*
 * Runs the EDI adapters on the envelope formats with a server started once for the class, since
 * rules, licence checks and the EDI data facade come from it. module(format) fills the RULE
 * template for a given standard and stores it under a format-ORDERS-D-96A.xml name; the other
 * tests store HL7 rules through ServerComponentRegistry's EDI data facade and set autodetection
 * mappings. The tests cover the licence error of each format on EDI-XML, EDIFACT interchanges with
 * and without a functional group and without a trailer, EDIGAS against EDIFACT detection, HL7 rule
 * choice by MSH fields, and EDIFACT CONTRL reports built step by step with EDIFACTCONTRLHandler.
 */
package com.velnonex.ibis.plugins.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.edi.model.AutoDetectionMapping;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.model.Field;
import com.velnonex.ibis.plugins.edi.util.EDIFACTCONTRLHandler;
import com.velnonex.ibis.plugins.edi.util.HL7Util;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EDI-XML and XML-EDI with the envelope formats, whose enveloper rules the server lays out below
 * /Global/System/EDI Specification/Rule Metadata when it creates /Global, as it does the HL7 header
 * rule, the EDIFACT CONTRL rule and the EDIGAS messages that tell EDIGAS from EDIFACT.
 */
class EnvelopeFormatsTest {

    /**
     * %s is replaced by the standard name; UNH carries a reference and the composite S009 (type,
     * version, release, agency), BGM a number, and UNT a count and the reference again.
     */
    static final String RULE = "<Message standard='%s' layout='hwed' version='1'>"
            + "<Segment id='UNH' name='Message header' xmlTag='MessageHeader' loop='1' required='M'>"
            + "<Element id='0062' name='Reference' xmlTag='Reference' type='AN' minLength='1' maxLength='14' required='M'/>"
            + "<CompositeElement id='S009' name='Identifier' xmlTag='Identifier' required='M'>"
            + "<Element id='0065' name='Type' xmlTag='Type' type='AN' minLength='1' maxLength='6' required='M'/>"
            + "<Element id='0052' name='Version' xmlTag='Version' type='AN' minLength='1' maxLength='3' required='M'/>"
            + "<Element id='0054' name='Release' xmlTag='Release' type='AN' minLength='1' maxLength='3' required='M'/>"
            + "<Element id='0051' name='Agency' xmlTag='Agency' type='AN' minLength='1' maxLength='2' required='M'/></CompositeElement></Segment>"
            + "<Segment id='BGM' name='Beginning' xmlTag='Beginning' loop='1' required='M'>"
            + "<Element id='1004' name='Number' xmlTag='Number' type='AN' minLength='1' maxLength='35' required='M'/></Segment>"
            + "<Segment id='UNT' name='Message trailer' xmlTag='MessageTrailer' loop='1' required='M'>"
            + "<Element id='0074' name='Count' xmlTag='Count' type='N' minLength='1' maxLength='6' required='M'/>"
            + "<Element id='0062' name='Reference' xmlTag='Reference' type='AN' minLength='1' maxLength='14' required='M'/></Segment></Message>";

    /**
     * Interchange header in short-tag XML: syntax UNOC version 3, sender with qualifier 14,
     * receiver, date and time in C_S004, and the control reference REF1 that UNZ repeats.
     */
    static final String UNB = "<S_UNB><C_S001><D_0001>UNOC</D_0001><D_0002>3</D_0002></C_S001><C_S002><D_0004>SENDER</D_0004>"
            + "<D_0007>14</D_0007></C_S002><C_S003><D_0010>RECEIVER</D_0010></C_S003><C_S004><D_0017>240102</D_0017>"
            + "<D_0019>1200</D_0019></C_S004><D_0020>REF1</D_0020></S_UNB>";
    /**
     * One message whose UNT count 3 equals its segments UNH, BGM and UNT.
     */
    static final String MESSAGE = "<Message type='ORDERS' version='D' release='96A'><S_UNH><D_0062>1</D_0062><C_S009><D_0065>ORDERS</D_0065>"
            + "<D_0052>D</D_0052><D_0054>96A</D_0054><D_0051>UN</D_0051></C_S009></S_UNH><S_BGM><D_1004>4711</D_1004></S_BGM>"
            + "<S_UNT><D_0074>3</D_0074><D_0062>1</D_0062></S_UNT></Message>";
    /**
     * The trailer gives a message count of 0; the CONTRL tests change it to 1.
     */
    static final String UNZ = "<S_UNZ><D_0036>0</D_0036><D_0020>REF1</D_0020></S_UNZ>";

    @BeforeAll
    static void start() throws Exception {
        // Runs once before every test in the class; the licence errors expected below show the
        // licence this start gives does not cover the format plugins used there.
        BehindLicenceCheck.start();
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser("root"); // as the engine runs a workflow
    }

    /**
     * Unlike EDIAdaptersTest.module, no layout and no schemas are set, and validation is off.
     */
    static IBISPropertyHandler module(String format) throws Exception {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        model.setRuleDocument(DocumentHelper.parseText(String.format(RULE, format)), format + "-ORDERS-D-96A.xml");
        model.setRuleFileName(format + "-ORDERS-D-96A.xml");
        model.setEDIFormat(new EDIFormat(format));
        model.setSegmentDelimiter("'");
        model.setElementDelimiter("+");
        model.setCompositeElementDelimiter(":");
        model.useShortOutputTags(true);
        model.doValidation(false);
        return properties;
    }

    @Test
    void ediToXmlOfEachEnvelopeFormatGetsItsEnveloperRuleAndStopsAtTheFormatsLicence() throws Exception {
        // Two EDIFACT interchanges in one input, an X12 ISA header alone, an EDIGAS interchange
        // and DATANORM lines.
        String[][] inputs = { { "EDIFACT", "UNB+UNOC:3+S+R+240102:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+1'UNT+3+1'UNZ+1+1'"
                + "UNB+UNOC:3+S+R+240102:1300+2'UNH+1+ORDERS:D:96A:UN'BGM+2'UNT+3+1'UNZ+1+2'" },
                { "X12", "ISA*00*          *00*          *ZZ*S              *ZZ*R              *240102*1200*U*00401*000000001*0*P*:~" },
                { "EDIGAS", "UNB+UNOC:3+S+R+240102:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+1'UNT+3+1'UNZ+1+1'" },
                { "DATANORM", "V 020124Price list\nA;N;4711\n" } };
        for (String[] input : inputs) {
            // Each format must stop at its licence; the message carries a key and the text
            // separated by @@@, and the text names the format followed by Format Support.
            VelnonexException e = assertThrows(VelnonexException.class,
                    () -> EDIAdaptersTest.run(IBISEDIXMLAdapter.class, 0, module(input[0]), input[1]));
            assertTrue(e.getMessage().contains("WrongLicensePlugin@@@The licence does not cover plugin " + input[0] + " Format Support"), e.getMessage());
        }
    }

    @Test
    void xmlToEdifactWritesTheInterchangeWithTheEnveloperRule() throws Exception {
        // The written UNZ count is 1 although the XML holds 0, which matches the one message in
        // the interchange; composites are joined with : as in SENDER:14.
        assertEquals("UNB+UNOC:3+SENDER:14+RECEIVER+240102:1200+REF1'UNH+1+ORDERS:D:96A:UN'BGM+4711'UNT+3+1'UNZ+1+REF1'",
                EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1, module("EDIFACT"), "<Interchange format='EDIFACT'>" + UNB + MESSAGE + UNZ
                        + "</Interchange>").text());
        // With a functional group, UNG follows UNB and UNE+1+G1 closes the group before UNZ, the 1
        // matching its single message.
        assertEquals("UNB+UNOC:3+SENDER:14+RECEIVER+240102:1200+REF1'UNG+ORDERS+APP1+APP2+240102:1200+G1+UN+D:96A'"
                + "UNH+1+ORDERS:D:96A:UN'BGM+4711'UNT+3+1'UNE+1+G1'UNZ+1+REF1'",
                EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1, module("EDIFACT"), "<Interchange format='EDIFACT'>" + UNB
                        + "<FunctionalGroup><S_UNG><D_0038>ORDERS</D_0038><C_S006><D_0040>APP1</D_0040></C_S006><C_S007><D_0044>APP2</D_0044>"
                        + "</C_S007><C_S004><D_0017>240102</D_0017><D_0019>1200</D_0019></C_S004><D_0048>G1</D_0048><D_0051>UN</D_0051>"
                        + "<C_S008><D_0052>D</D_0052><D_0054>96A</D_0054></C_S008></S_UNG><FunctionalGroupDetail>" + MESSAGE
                        + "</FunctionalGroupDetail><S_UNE><D_0060>1</D_0060><D_0048>G1</D_0048></S_UNE></FunctionalGroup>" + UNZ
                        + "</Interchange>").text());
        // An interchange without S_UNZ fails with XMLEDIMissingInterchangeTrailer.
        VelnonexException e = assertThrows(VelnonexException.class, () -> EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1,
                module("EDIFACT"), "<Interchange format='EDIFACT'>" + UNB + MESSAGE + "</Interchange>"));
        assertTrue(e.getMessage().contains("XMLEDIMissingInterchangeTrailer"), e.getMessage());
    }

    @Test
    void ediToXmlAutodetectTellsEdigasFromEdifactByTheLaidOutEdigasMessages() throws Exception {
        // Each case names the rule the detection chose and fails because no such rule is stored:
        // the EGAS30 identifier with a BGM of NOMINT gives an EDIGAS rule name, the plain
        // identifier an EDIFACT name, and EGAS30 with an unknown subset name gives a detection
        // error.
        String[][] inputs = { { "UNH+1+ORDERS:D:96A:UN:EGAS30'BGM+01G+NOMINT000001+9'",
                "RuleFileDoesNotExists@@@The rule file EDIGAS-NOMINT-3.0.xml does not exist." },
                { "UNH+1+ORDERS:D:96A:UN'BGM+220+4711+9'", "RuleFileDoesNotExists@@@The rule file EDIFACT-ORDERS-D-96A.xml does not exist." },
                { "UNH+1+ORDERS:D:96A:UN:EGAS30'BGM+01G+XXXXXX000001+9'", "EDIGAS subset message name not detected" } };
        for (String[] input : inputs) {
            IBISPropertyHandler properties = new IBISPropertyHandler();
            // Only autodetection is set, with no rule, so the rule's name comes from the data.
            new EDIModel(properties).setEDIFormat(EDIFormat.getFORMAT_AUTODETECT());
            VelnonexException e = assertThrows(VelnonexException.class, () -> EDIAdaptersTest.run(IBISEDIXMLAdapter.class, 0, properties,
                    "UNB+UNOC:3+S+R+240102:1200+1'" + input[0] + "UNT+3+1'UNZ+1+1'"));
            assertTrue(e.getMessage().contains(input[1]), e.getMessage());
        }
    }

    /**
     * Both mappings point to HL7-ADT_<event>.xml and match when the MSH field at mshPath equals
     * the event, so a wrong path makes every mapping fail.
     */
    static IBISPropertyHandler hl7Module(String mshPath) {
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        model.setEDIFormat(EDIFormat.getFORMAT_AUTODETECT());
        // Delimiters are detected from the data rather than configured.
        properties.setProperty("data.delimiter.autoDetect", true);
        model.useShortOutputTags(true);
        List<AutoDetectionMapping> mappings = new ArrayList<>();
        for (String event : new String[] { "A01", "A04" }) {
            AutoDetectionMapping mapping = new AutoDetectionMapping(EDIFormat.getFORMAT_HL7());
            mapping.setRuleFileName("HL7-ADT_" + event + ".xml");
            mapping.addField(new Field(mshPath, event));
            mappings.add(mapping);
        }
        model.setAutoDetectionMappings(mappings, EDIFormat.getFORMAT_HL7());
        return properties;
    }

    static String hl7Message(String event, String id) {
        // &amp; in the markup leaves ^~\& as the element's text; type ADT_<event>, version v25 and
        // release - are what the rule name falls back to when no mapping matches.
        return "<Message type='ADT_" + event + "' version='v25' release='-'><S_MSH><D_MSH.1>|</D_MSH.1><D_MSH.2>^~\\&amp;</D_MSH.2>"
                + "<C_MSH.3><D_HD.1>APP</D_HD.1></C_MSH.3><C_MSH.7><D_TS.1>20240102120000</D_TS.1></C_MSH.7><C_MSH.9><D_MSG.1>ADT</D_MSG.1>"
                + "<D_MSG.2>" + event + "</D_MSG.2></C_MSH.9><D_MSH.10>" + id + "</D_MSH.10><C_MSH.11><D_PT.1>P</D_PT.1></C_MSH.11>"
                + "<C_MSH.12><D_VID.1>2.5</D_VID.1></C_MSH.12></S_MSH><S_EVN><D_EVN.1>" + event + "</D_EVN.1></S_EVN></Message>";
    }

    @Test
    void xmlToHl7FindsTheRuleByTheMshOfTheHeaderRuleAndTheContrlReportIsWrittenWithItsRule() throws Exception {
        // The MSH segment is copied from the header rule that HL7Util.getHL7Enveloper returns, so
        // the stored rules share it.
        Element msh = XmlUtil.getDocument(HL7Util.getHL7Enveloper()).getRootElement().element("Segment");
        for (String event : new String[] { "A01", "A04" }) { // as the rules generated from HL7's schemas, with the header rule's MSH
            Element rule = DocumentHelper.createElement("Message").addAttribute("standard", "HL7").addAttribute("layout", "hwed");
            rule.add(msh.createCopy());
            rule.add(DocumentHelper.parseText("<Segment id='EVN' xmlTag='EVN' loop='1' required='M'><Element id='EVN.1' xmlTag='EVN.1' "
                    + "type='ID' minLength='1' maxLength='3' required='M'/></Segment>").getRootElement().detach());
            // Stored under the exact names the mappings produce.
            ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().setRule("HL7-ADT_" + event + ".xml",
                    new ByteArrayInputStream(rule.asXML().getBytes(StandardCharsets.UTF_8)));
        }
        // Each message is MSH then EVN, every segment ends with \r, MSH.4 to MSH.6 and MSH.8 are
        // empty fields, and MSH.9 joins ADT and the event with ^; two A01 messages give two
        // blocks.
        assertEquals("MSH|^~\\&|APP||||20240102120000||ADT^A01|1|P|2.5\rEVN|A01\rMSH|^~\\&|APP||||20240102120000||ADT^A01|2|P|2.5\rEVN|A01\r",
                EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1, hl7Module("MSH/MSH.9/MSG.2"), "<Interchange format='HL7'>"
                        + hl7Message("A01", "1") + hl7Message("A01", "2") + "</Interchange>").text());
        // A04 is found through the second mapping.
        assertEquals("MSH|^~\\&|APP||||20240102120000||ADT^A04|3|P|2.5\rEVN|A04\r", EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1,
                hl7Module("MSH/MSH.9/MSG.2"), "<Interchange format='HL7'>" + hl7Message("A04", "3") + "</Interchange>").text());
        // MSH has no MSH.99: the mappings fail and the rule name comes from the Message
        VelnonexException e = assertThrows(VelnonexException.class, () -> EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1,
                hl7Module("MSH/MSH.99/MSG.2"), "<Interchange format='HL7'>" + hl7Message("A04", "3") + "</Interchange>"));
        // The fallback name is HL7-, then the type ADT_A04, then -v25-, then the release - and
        // .xml.
        assertTrue(e.getMessage().contains("RuleFileDoesNotExists@@@The rule file HL7-ADT_A04-v25--.xml does not exist."), e.getMessage());

        // EDI-XML's CONTRL report (behind the EDIFACT licence there) for an interchange with an invalid BGM element
        EDIFACTCONTRLHandler contrl = new EDIFACTCONTRLHandler(new Delimiters(), "UNB+UNOC:3+SENDER:14+RECEIVER+240102:1200+REF1'");
        // The header XML supplies the reference and the sender and receiver that the UCI segment
        // repeats.
        contrl.getControlInterchange().setHeaderSegment(DocumentHelper.parseText(UNB).getRootElement());
        // Order matters: the message text opens a control message, two newSegment calls advance to
        // BGM, newElement moves to its first element, and the error goes to that element; the last
        // newSegment reaches UNT.
        contrl.newControlMessage("UNH+1+ORDERS:D:96A:UN'BGM+4711'UNT+3+1'");
        contrl.newSegment();
        contrl.newSegment();
        contrl.newElement(false);
        contrl.reportElementError(EDIFACTCONTRLHandler.ERROR_CODE_Invalid_value);
        contrl.newSegment();
        // The trailer count 1 matches the one message passed in.
        contrl.getControlInterchange().setTrailerSegment(DocumentHelper.parseText(UNZ.replace(">0<", ">1<")).getRootElement());
        String report = contrl.getEDIFACTCONTRLMessage();
        // Worked through: UCS+2 names BGM as segment 2, UCD+12+1 gives the error code 12 for
        // element 1, and UNT+6 counts UNH, UCI, UCM, UCS, UCD and UNT.
        assertTrue(report.contains("'UNH+1+CONTRL:D:3:UN'UCI+REF1+SENDER:14+RECEIVER:+4++'UCM+1+ORDERS:D:96A:UN+4'UCS+2'UCD+12+1'UNT+6+1'"),
                report);
    }

    @Test
    void contrlReportOfAnInterchangeWithoutMessagesRejectsItsTrailerCount() throws Exception {
        // No control message is opened, yet the trailer claims one message.
        EDIFACTCONTRLHandler contrl = new EDIFACTCONTRLHandler(new Delimiters(), "UNB+UNOC:3+SENDER:14+RECEIVER+240102:1200+REF1'");
        contrl.getControlInterchange().setHeaderSegment(DocumentHelper.parseText(UNB).getRootElement());
        contrl.getControlInterchange().setTrailerSegment(DocumentHelper.parseText(UNZ.replace(">0<", ">1<")).getRootElement());
        String report = contrl.getEDIFACTCONTRLMessage();
        // UCI carries code 29 against UNZ element 1, and UNT+3 counts UNH, UCI and UNT.
        assertTrue(report.contains("'UNH+1+CONTRL:D:3:UN'UCI+REF1+SENDER:14+RECEIVER:+4+29+UNZ+1'UNT+3+1'"), report);
    }

    @Test
    void xmlToHl7AutodetectWithEightMessageTypesAndValidationWritesEachMessage() throws Exception {
        Element msh = XmlUtil.getDocument(HL7Util.getHL7Enveloper()).getRootElement().element("Segment");
        StringBuilder xml = new StringBuilder("<Interchange format='HL7'>");
        StringBuilder hl7 = new StringBuilder();
        // Eight events, each rule stored under a V25 name with empty release; no mappings are set,
        // so each message's rule name is built from its type, version and release.
        for (String event : new String[] { "A01", "A02", "A03", "A04", "A05", "A06", "A07", "A08" }) {
            Element rule = DocumentHelper.createElement("Message").addAttribute("standard", "HL7").addAttribute("layout", "hwed");
            rule.add(msh.createCopy());
            rule.add(DocumentHelper.parseText("<Segment id='EVN' xmlTag='EVN' loop='1' required='M'><Element id='EVN.1' xmlTag='EVN.1' "
                    + "type='ID' minLength='1' maxLength='3' required='M'/></Segment>").getRootElement().detach());
            ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().setRule("HL7-ADT_" + event + "-V25--.xml",
                    new ByteArrayInputStream(rule.asXML().getBytes(StandardCharsets.UTF_8)));
            xml.append(hl7Message(event, event).replace("v25", "V25")); // XML-EDI names each message's rule in upper case
            // The expected output uses the event as the message control id too.
            hl7.append("MSH|^~\\&|APP||||20240102120000||ADT^" + event + "|" + event + "|P|2.5\rEVN|" + event + "\r");
        }
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        model.setEDIFormat(EDIFormat.getFORMAT_AUTODETECT());
        properties.setProperty("data.delimiter.autoDetect", true);
        model.useShortOutputTags(true);
        // Validation is on, and all eight messages must still be written in input order.
        model.doValidation(true);
        assertEquals(hl7.toString(), EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1, properties, xml + "</Interchange>").text());
    }

    @Test
    void hl7ToXmlAutodetectFindsTheRuleByASubComponentOfTheMshAndStopsAtTheFormatsLicence() throws Exception {
        // A minimal rule stored under the name the mapping points to.
        ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().setRule("HL7-ADT_A01-DE.xml",
                new ByteArrayInputStream("<Message standard='HL7' layout='hwed'/>".getBytes(StandardCharsets.UTF_8)));
        IBISPropertyHandler properties = new IBISPropertyHandler();
        EDIModel model = new EDIModel(properties);
        model.setEDIFormat(EDIFormat.getFORMAT_AUTODETECT());
        properties.setProperty("data.delimiter.autoDetect", true);
        AutoDetectionMapping mapping = new AutoDetectionMapping(EDIFormat.getFORMAT_HL7());
        mapping.setRuleFileName("HL7-ADT_A01-DE.xml");
        // The path reaches a sub-component: in 2.5^DE&German, MSH.12's second component VID.2 is
        // DE&German, and its first sub-component CE.1 is DE.
        mapping.addField(new Field("MSH/MSH.12/VID.2/CE.1", "DE"));
        model.setAutoDetectionMappings(List.of(mapping), EDIFormat.getFORMAT_HL7());
        VelnonexException e = assertThrows(VelnonexException.class, () -> EDIAdaptersTest.run(IBISEDIXMLAdapter.class, 0, properties,
                "MSH|^~\\&|APP||||20240102120000||ADT^A01|1|P|2.5^DE&German\rEVN|A01\r"));
        assertTrue(e.getMessage().contains("WrongLicensePlugin@@@The licence does not cover plugin HL7 Format Support"), e.getMessage());
    }
}
