/*
 * Builds an XML compare request naming a local and a remote EDI file, sends it under the current
 * user's name as a compare_edi_files call, and shows the two returned documents side by side in an
 * XmlDiffPanel dialog. generateEDICompareFileRequest writes the request into a StringWriter, which
 * getCompareEdiContentWindow turns into the request string.
 */
package com.velnonex.ibis.configuration.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.compare.helper.CompareInputHelper;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;

public class CompareEDIRuleUtil {
    private final static IBISTracer Tracer = IBISTracer.getTracer(CompareEDIRuleUtil.class);
    private CompareEDIRuleUtil(){}

    public static void getCompareEdiContentWindow(Component parent, String localEdiFile, String remoteEdiFile, CompareInputData compareInputData) {
        StringWriter writer = generateEDICompareFileRequest(localEdiFile,remoteEdiFile,compareInputData);
        I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
        try {
            String response = "";
            if(client != null)
            {
                // The call is made only when a client instance is available; otherwise the
                // response stays empty.
                response = client.getObject(CurrentUser.getName(),"compare_edi_files",writer.toString());
            }
            XmlDiffPanel diffPanel = new XmlDiffPanel();
            Document xmlDocument = XmlUtil.getDocument(new StringReader(response));
            // The response root must hold SourceData and TargetData children whose text is itself
            // XML, and each text is parsed again into its own document before being handed to the
            // panel.
            String sourceText = xmlDocument.getRootElement().element("SourceData").getText();
            String targetText = xmlDocument.getRootElement().element("TargetData").getText();
            diffPanel.setDocuments(XmlUtil.getDocument(new StringReader(sourceText)), XmlUtil.getDocument(new StringReader(targetText)));
            diffPanel.showDialog(parent);
        } catch (VelnonexException ex) {
            Tracer.error("getCompareEdiContentWindow()", ex);
        }

    }
    /**
     * Writes CompareRequest, then the server details from CompareInputHelper, then a comparisons
     * element holding edilocalfile and ediremotefile; the StAX writer escapes the file texts as
     * character data.
     */
    private static StringWriter generateEDICompareFileRequest(String localEdiFile, String remoteEdiFile, CompareInputData compareInputData) {
        XMLOutputFactory outputFactory = new WstxOutputFactory();
        StringWriter writer = new StringWriter();
        try {
            XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
            xmlWriter.writeStartElement("CompareRequest");
            new CompareInputHelper().addServerDetails(xmlWriter,compareInputData);
            xmlWriter.writeStartElement("comparisons");

            xmlWriter.writeStartElement("edilocalfile");
            xmlWriter.writeCharacters(localEdiFile);
            xmlWriter.writeEndElement();

            xmlWriter.writeStartElement("ediremotefile");
            xmlWriter.writeCharacters(remoteEdiFile);
            xmlWriter.writeEndElement();

            // Closes comparisons and then CompareRequest, matching the start calls in reverse
            // order.
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();

            // Flushing before close pushes any buffered output into the StringWriter.
            xmlWriter.flush();
            xmlWriter.close();
        } catch(Exception ex) {
            Tracer.debug("Exception while generating compare request", ex);
        }
        return writer;
    }
}
