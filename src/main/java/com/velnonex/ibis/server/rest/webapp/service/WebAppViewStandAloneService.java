/*
 * Produces the standalone web-app view. It runs a web app's workflow message through
 * IBISInterfaceHandler, then turns the response into a page. For a JS connector, the response is
 * read as JSVariables XML, turned into JavaScript assignments on a configured object, and placed
 * in an HTML template together with the configured div ID. Otherwise the response form XML is
 * rendered to HTML through XmlFormToHtmlTranformUtil, with widgets fetched from any repository
 * URLs it names. getFormattedScriptProperties is the entry point and calls the other helpers.
 */
package com.velnonex.ibis.server.rest.webapp.service;

import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.jsconnector.JSConnectorUtils;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.rest.XmlFormToHtmlTranformUtil;
import com.velnonex.ibis.server.rest.webapp.WebAppViewStandAloneRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.restlet.data.Header;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

public class WebAppViewStandAloneService extends ServerResource {
    private final static IBISTracer Tracer = IBISTracer.getTracer(WebAppViewStandAloneService.class);

    public byte[] getProcessMessage(String webAppId, String workflowName, String connectorName, byte[] inputString, ByteArrayOutputStream outputStream2, String variablesAsString) throws VelnonexException {

        ISFastProperties propertyFormat = new ISFastProperties();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        propertyFormat.save(outputStream);

        byte[] processMessage = new byte[0];
        try {
            // Any exception from processMessage, checked or unchecked, is replaced by a new
            // VelnonexException that carries no cause or message.
            processMessage = new IBISInterfaceHandler().processMessage(
                    webAppId,
                    workflowName,
                    connectorName,
                    inputString,
                    outputStream2,
                    variablesAsString);
        } catch(Exception e) {
            throw new VelnonexException();
        }
        return processMessage;
    }

    /**
     * Both branches change the caller's objects in place. The JS branch adds two response headers,
     * and the form branch adds three entries to propertiesMap, overwriting any existing values
     * under those keys.
     */
    public InputStream getFormattedScriptProperties(Series<Header> headers, boolean isJsConnector, String webAppId, String webappIdentifier, String responseString, Map<String, String> propertiesMap) throws DocumentException {

        String updatedHtmlContent="";

        if (isJsConnector) {
            String jsObjectName = "";
            String divId = "";
            String jsApplicationName = "";

            String workflowName = ServerComponentRegistry.getInstance().getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(webAppId);
            String jsModuleName = JSConnectorUtils.getInstance().getJSConnectorModuleName(workflowName);

            // When no JS connector module name is found for the workflow, the template step is
            // skipped. The returned stream is then empty, but both headers are still added, with
            // an empty jsApplicationName.
            if (!"".equals(jsModuleName)) {
                ModulePropertyHandler moduleProperty = ServerModules.getInstance().getModulePropertyHandler(ServerModules.getInstance().getModuleData(jsModuleName, null));

                if (moduleProperty.containsProperty("JS.Object.Name")) {
                    jsObjectName = moduleProperty.getProperty("JS.Object.Name");
                }

                if (moduleProperty.containsProperty("JS.DivID")) {
                    divId = moduleProperty.getProperty("JS.DivID");
                }

                jsApplicationName = getJsApplicationName(jsApplicationName, moduleProperty);

                StringBuilder jsConvars = getJsConVars(responseString, jsObjectName);

                StringBuilder htmlContent = getHtmlContent();
                // Both placeholders are replaced at every occurrence in the template, the script
                // with the generated variable assignments.
                htmlContent = new StringBuilder(htmlContent.toString()
                        .replace("$divID$", divId)
                        .replace("$script$", jsConvars));
                updatedHtmlContent = htmlContent.toString();
            }

            headers.add("jsApplicationName", jsApplicationName);
            headers.add("WebAppIdentifier", webappIdentifier);

            return new ByteArrayInputStream(updatedHtmlContent.getBytes(StandardCharsets.UTF_8));

        } else {

            ByteArrayOutputStream op = new ByteArrayOutputStream();
            ByteArrayInputStream entityStream = new ByteArrayInputStream(responseString.getBytes(StandardCharsets.UTF_8));
            // The default is an XML document with an empty Widgets root, which is used when the
            // response names no repository URLs.
            String widgets = DocumentHelper.createDocument(DocumentHelper.createElement("Widgets")).asXML();

            Set<String> repoUrls = XmlFormToHtmlTranformUtil.getRepoUrls(responseString);
            if(!repoUrls.isEmpty()) {
                // The URL set is passed in its toString form, for example "[u1, u2]".
                widgets = XmlFormToHtmlTranformUtil.getWidgets(String.valueOf(repoUrls));
            }

            propertiesMap.put("webAppId", webAppId);
            propertiesMap.put("webAppIdentifier", webappIdentifier);
            propertiesMap.put("action", "submit");

            new XmlFormToHtmlTranformUtil( "__default", widgets,"true" ).render( entityStream, op, propertiesMap);

            return new ByteArrayInputStream(op.toByteArray());
        }
    }

    /**
     * Returns the given name unchanged when there is no JS.repopath property. Otherwise it uses
     * the repo path, and if that ends in ".war" it keeps the last path segment before the first
     * ".war". For example, "apps/shop/store.war" gives "store".
     */
    public String getJsApplicationName(String jsApplicationName, ModulePropertyHandler moduleProperty) {
        if (moduleProperty.containsProperty("JS.repopath")) {
            jsApplicationName = moduleProperty.getProperty("JS.repopath");
            if (jsApplicationName.endsWith(".war")) {
                String[] pathArray = jsApplicationName.substring(0, jsApplicationName.indexOf(".war")).split("/");
                jsApplicationName = pathArray[pathArray.length - 1];
            }
        }
        return jsApplicationName;
    }

    public StringBuilder getJsConVars(String responseString, String jsObjectName) throws DocumentException {

        // Each entry must have key and value children, or get(0) throws IndexOutOfBoundsException.
        // A value starting with "{" is emitted as a raw JavaScript literal with only "</" escaped,
        // so it cannot close the surrounding script element. Any other value is quoted and
        // escaped. For key "a" and value x"y, the output line is obj.a="x\"y";
        List<Node> nodes = DocumentHelper.parseText(responseString).selectNodes("/JSVariables/variablesMap/entry");

        StringBuilder jsConvars = new StringBuilder("var " + jsObjectName + " = {};\n");

        for (int i = 0; i < nodes.size(); i++) {
            jsConvars.append(jsObjectName + "." + nodes.get(i).selectNodes("key").get(0).getText() + "=");

            if (nodes.get(i).selectNodes("value").get(0).getText().startsWith("{")) {
                jsConvars.append(nodes.get(i).selectNodes("value").get(0).getText().replace("</", "<\\/"));
            } else {
                jsConvars.append("\"" + escapeJsString(nodes.get(i).selectNodes("value").get(0).getText()) + "\"");
            }
            jsConvars.append(";\n");
        }
        return jsConvars;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public StringBuilder getHtmlContent() {
        // The template is read as a resource relative to WebAppViewStandAloneRestlet's package.
        // Its lines are joined with "\n", so a trailing newline is dropped.
        try (InputStream inputStream = WebAppViewStandAloneRestlet.class
                    .getResourceAsStream("./WebAppDynamicScriptTemplate.html")) {
                List<String> lines = IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
                return new StringBuilder(lines.stream()
                        .collect(Collectors.joining("\n")));
        } catch (IOException e) {
            // On a read failure the error is logged and an empty builder is returned, so the page
            // has no template and the placeholder replacements then have nothing to act on.
            Tracer.error(e);
            return new StringBuilder();
        }
    }
}
