/*
 * Renders a map of web app IDs to workflow module data in one of two forms, chosen by the type
 * argument: an HTML table fragment or an XML document string. Both branches walk the map in its
 * own iteration order. For each entry they emit the module name, read from the value's global
 * module data, and the map key as the ID.
 */
package com.velnonex.ibis.server.rest.webapp.service;

import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;

public class WebAppIndependentListService {

    private final static IBISTracer Tracer = IBISTracer.getTracer(WebAppIndependentListService.class);


    /**
     * Only the exact, case-sensitive type "table" selects HTML, and any other value selects XML. A
     * null type throws NullPointerException from equals. An empty map yields only the header row,
     * or a WebApps root with no children.
     */
    public String prepareWebAppData(Map<String, WorkflowModuleData> webAppGUIDs, String type) {

        String res = null;
        Element webApp = null;
        Element webAppName = null;
        Element webAppId = null;

        if (type.equals("table")) {
            // The wrapper div, the table and the header row are opened before the loop so each
            // entry appends just one row, and the closing tags follow the loop.
            StringBuilder buildTable = new StringBuilder("<div id=\n" +
                    " independentWebAppListTable\n" +
                    " >" +
                    "<table>\n" +
                    "  <tr>\n" +
                    "    <th>ModuleName</th>\n" +
                    "    <th>WebApp ID</th>\n" +
                    "  </tr>");

            for (Map.Entry<String, WorkflowModuleData> entry : webAppGUIDs.entrySet()) {
                String key = entry.getKey();
                buildTable.append("<tr>\n" +
                        "    <td>");
                buildTable.append(entry.getValue().getGlobalModuleData().getModuleNameObject().getName());
                buildTable.append("</td>\n" +
                        "    <td>");
                buildTable.append(entry.getKey());
                buildTable.append("</td>\n" +
                        "</tr>");
            }
            buildTable.append("</table></div>");
            res = buildTable.toString();
        } else {

            Document document = DocumentHelper.createDocument();
            // Every entry becomes a WebApp child with Name and Id elements under this versioned
            // root.
            Element rootElement = document.addElement("WebApps")
                    .addAttribute("version", "4.1");


            for (Map.Entry<String, WorkflowModuleData> entry : webAppGUIDs.entrySet()) {
                webApp = rootElement.addElement("WebApp");
                webAppName = webApp.addElement("Name");
                webAppName.addText(entry.getValue().getGlobalModuleData().getModuleNameObject().getName());
                webAppId = webApp.addElement("Id");
                webAppId.addText(entry.getKey());
            }
            // A transformer created without a stylesheet copies the dom4j tree unchanged into the
            // writer through a DocumentSource, which turns it into text.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = null;
            StringWriter writer = new StringWriter();

            try {
                transformer = tf.newTransformer();
                transformer.transform(new DocumentSource(document), new StreamResult(writer));
            } catch (TransformerException e) {
                Tracer.error("Exception occurred: " + e);
            }
            res = writer.toString();
        }
        return res;
    }

}
