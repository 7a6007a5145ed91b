/*
 * Backs the web-app view endpoint with three independent operations. One stores a mapping from a
 * BPC session ID to a process ID and two names cut from the web app identifier. One starts the
 * login process for a web app, optionally passing a BPCModuleCfg value taken from the request XML.
 * One loads a module's web properties for a user. Each goes through IBISController or
 * IBISInterfaceHandler, and none depends on another being called first.
 */
package com.velnonex.ibis.server.rest.webapp.service;

import com.velnonex.ibis.portal.bpc.BPCSessionIdRetriever;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.TaskObjectName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.restlet.Request;
import org.xml.sax.SAXException;

public class WebAppViewService {

    private final static IBISTracer Tracer = IBISTracer.getTracer(WebAppViewService.class);

    public void maintainBPCSessionProcessIdMapping(Request request, String webAppIdentifier) {
        TaskObjectName taskObj = new TaskObjectName(webAppIdentifier);
        String processId = taskObj.getProcessId();
        int indexWorkflowNameBegin = webAppIdentifier.indexOf("@@@");
        int indexProcessIdEnd = webAppIdentifier.indexOf(")") + 1;
        // This rejects identifiers whose ")" is missing (end index 0) or comes before the end of
        // "@@@", which would otherwise make substring throw.
        if (indexWorkflowNameBegin + 3 > indexProcessIdEnd) {
            Tracer.error("Could not log BPC Session in velnonex. WebAppIdentifier is incorrect!!" + webAppIdentifier);
            return;
        }
        // Backslashes become slashes after the indices are found. The swap is one character for
        // one, so the indices stay valid and either separator splits the pair.
        webAppIdentifier = webAppIdentifier.replace("\\", "/");
        String[] names = webAppIdentifier.substring(indexWorkflowNameBegin + 3, indexProcessIdEnd).split("/");
        // Exactly one separator is required; "a/b/c" gives three parts and "ab" gives one, and
        // both are rejected with only a log entry.
        if (names.length != 2) {
            Tracer.error("Could not log BPC Session in velnonex. WebAppIdentifier is incorrect!!" + webAppIdentifier);
            return;
        }
        Connection connection = null;
        try {
            connection = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
            // The process ID comes from TaskObjectName and must parse as a long. An absent BPC
            // session ID is stored as the empty string.
            IBISController.getInstance().getPortalLoggerInstance().insertBPCSessionQueueLog(Long.parseLong(processId), names[0], names[1], new BPCSessionIdRetriever(request).getValue().orElse(""), connection);
        } catch (VelnonexException e) {
            Tracer.error("Could not get the connection to check for proper BPC Session");
        }
    }

    public byte[] getWebAppProcessMessage(
            String inputString, ByteArrayOutputStream outputStream2, String webAppId) throws VelnonexException, DocumentException {

        String variableAsString = null;

        // Get BPCModuleCfg from the request and add it to variableAsString.
        if (StringUtil.isSet(inputString)) {
            // Parser with external entities disabled, the input comes from the request
            SAXReader reader = new SAXReader();
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                throw new DocumentException(e);
            }
            // Only the first Property named BPCModuleCfg under a Properties root is used. The
            // parser already has external entities and external DTD loading turned off before this
            // read.
            Node inputDoc = reader.read(new StringReader(inputString)).selectSingleNode("Properties/Property[@name='BPCModuleCfg']");
            if (inputDoc != null && inputDoc.hasContent()) {
                Tracer.debug("Processing BPCModuleCfg");
                // The property text is copied into a new versioned Properties document, so nothing
                // else from the request is passed on as variables.
                Element properties = DocumentHelper.createElement("Properties");
                properties.addAttribute("version", "4.1");
                Element property = DocumentHelper.createElement("Property");
                property.addAttribute("name", "BPCModuleCfg");
                property.addText(inputDoc.getText());
                properties.add(property);
                variableAsString = properties.asXML();
            }
        }

        // Runs the fixed login-process workflow and connector with the raw input bytes in the
        // platform charset. When no BPCModuleCfg content was found, the variables argument is the
        // empty string rather than null. inputString.getBytes() runs even when the parse step was
        // skipped, so a null input throws here.
        return new IBISInterfaceHandler().processMessage(
                webAppId,
                "@@@ISStartTaskLoginProcess@@@",
                "@@@ISStartTaskLoginProcess@@@",
                inputString.getBytes(),
                outputStream2,
                (variableAsString != null ? variableAsString : ""));
    }

    /**
     * Parses in two stages: the fetched module properties are ISFastProperties text, and their
     * WebProperties entry is itself Java properties text loaded into a second Properties. A
     * missing WebProperties entry gives null, and getBytes then throws NullPointerException.
     */
    public Properties getWebProperties(String user, String webAppId) throws VelnonexException, IOException {
        String modulePropertiesString = IBISController.getInstance().getObject("", user, webAppId, "MODULE_PROPERTIES_FOR_SC_LOGIN");
        Properties properties = new ISFastProperties(new ByteArrayInputStream(modulePropertiesString.getBytes(StandardCharsets.UTF_8))).toProperties();
        Properties webProperties = new Properties();
        webProperties.load(new ByteArrayInputStream(properties.getProperty("WebProperties").getBytes(StandardCharsets.UTF_8)));
        return webProperties;
    }

}
