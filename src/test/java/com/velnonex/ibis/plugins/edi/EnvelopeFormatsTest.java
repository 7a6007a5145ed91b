package com.velnonex.ibis.plugins.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.server.BehindLicenceCheck;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EDI-XML and XML-EDI with the envelope formats, whose enveloper rules the server lays out below
 * /Global/System/EDI Specification/Rule Metadata when it creates /Global.
 */
class EnvelopeFormatsTest {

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

    static final String UNB = "<S_UNB><C_S001><D_0001>UNOC</D_0001><D_0002>3</D_0002></C_S001><C_S002><D_0004>SENDER</D_0004>"
            + "<D_0007>14</D_0007></C_S002><C_S003><D_0010>RECEIVER</D_0010></C_S003><C_S004><D_0017>240102</D_0017>"
            + "<D_0019>1200</D_0019></C_S004><D_0020>REF1</D_0020></S_UNB>";
    static final String MESSAGE = "<Message type='ORDERS' version='D' release='96A'><S_UNH><D_0062>1</D_0062><C_S009><D_0065>ORDERS</D_0065>"
            + "<D_0052>D</D_0052><D_0054>96A</D_0054><D_0051>UN</D_0051></C_S009></S_UNH><S_BGM><D_1004>4711</D_1004></S_BGM>"
            + "<S_UNT><D_0074>3</D_0074><D_0062>1</D_0062></S_UNT></Message>";
    static final String UNZ = "<S_UNZ><D_0036>0</D_0036><D_0020>REF1</D_0020></S_UNZ>";

    @BeforeAll
    static void start() throws Exception {
        BehindLicenceCheck.start();
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser("root"); // as the engine runs a workflow
    }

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
        String[][] inputs = { { "EDIFACT", "UNB+UNOC:3+S+R+240102:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+1'UNT+3+1'UNZ+1+1'"
                + "UNB+UNOC:3+S+R+240102:1300+2'UNH+1+ORDERS:D:96A:UN'BGM+2'UNT+3+1'UNZ+1+2'" },
                { "X12", "ISA*00*          *00*          *ZZ*S              *ZZ*R              *240102*1200*U*00401*000000001*0*P*:~" },
                { "EDIGAS", "UNB+UNOC:3+S+R+240102:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+1'UNT+3+1'UNZ+1+1'" },
                { "DATANORM", "V 020124Price list\nA;N;4711\n" } };
        for (String[] input : inputs) {
            VelnonexException e = assertThrows(VelnonexException.class,
                    () -> EDIAdaptersTest.run(IBISEDIXMLAdapter.class, 0, module(input[0]), input[1]));
            assertTrue(e.getMessage().contains("WrongLicensePlugin@@@" + input[0] + " Format Support"), e.getMessage());
        }
    }

    @Test
    void xmlToEdifactWritesTheInterchangeWithTheEnveloperRule() throws Exception {
        assertEquals("UNB+UNOC:3+SENDER:14+RECEIVER+240102:1200+REF1'UNH+1+ORDERS:D:96A:UN'BGM+4711'UNT+3+1'UNZ+1+REF1'",
                EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1, module("EDIFACT"), "<Interchange format='EDIFACT'>" + UNB + MESSAGE + UNZ
                        + "</Interchange>").text());
        assertEquals("UNB+UNOC:3+SENDER:14+RECEIVER+240102:1200+REF1'UNG+ORDERS+APP1+APP2+240102:1200+G1+UN+D:96A'"
                + "UNH+1+ORDERS:D:96A:UN'BGM+4711'UNT+3+1'UNE+1+G1'UNZ+1+REF1'",
                EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1, module("EDIFACT"), "<Interchange format='EDIFACT'>" + UNB
                        + "<FunctionalGroup><S_UNG><D_0038>ORDERS</D_0038><C_S006><D_0040>APP1</D_0040></C_S006><C_S007><D_0044>APP2</D_0044>"
                        + "</C_S007><C_S004><D_0017>240102</D_0017><D_0019>1200</D_0019></C_S004><D_0048>G1</D_0048><D_0051>UN</D_0051>"
                        + "<C_S008><D_0052>D</D_0052><D_0054>96A</D_0054></C_S008></S_UNG><FunctionalGroupDetail>" + MESSAGE
                        + "</FunctionalGroupDetail><S_UNE><D_0060>1</D_0060><D_0048>G1</D_0048></S_UNE></FunctionalGroup>" + UNZ
                        + "</Interchange>").text());
        VelnonexException e = assertThrows(VelnonexException.class, () -> EDIAdaptersTest.run(IBISXMLEDIAdapter.class, 1,
                module("EDIFACT"), "<Interchange format='EDIFACT'>" + UNB + MESSAGE + "</Interchange>"));
        assertTrue(e.getMessage().contains("XMLEDIMissingInterchangeTrailer"), e.getMessage());
    }
}
