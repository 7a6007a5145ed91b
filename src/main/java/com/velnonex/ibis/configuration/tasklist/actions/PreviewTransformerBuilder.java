/*
 * Builds an XSLT transformer that renders a task's form result as an HTML preview. It downloads
 * the base stylesheet from the server, merges in the template and function elements of every
 * widget template document, compiles the stylesheet and sets a context path parameter. For web
 * application tasks it also fetches the portal's index page and copies that page's head content,
 * with references made absolute and inline scripts removed. It then adds links to the connector
 * scripts and stylesheets, and the portlet CSS class parameters. Callers use only build, which
 * reports failures to the user and returns an empty result instead of throwing.
 */
package com.velnonex.ibis.configuration.tasklist.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.form.XulCreator;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.plugins.taskgenerator.TaskGeneratorModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.StandardURIResolver;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.DocumentSource;

class PreviewTransformerBuilder {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PreviewTransformerBuilder.class);

    private final XulCreator xulCreator;
    private final TaskGeneratorModel taskGeneratorModel;

    public PreviewTransformerBuilder(XulCreator xulCreator, TaskGeneratorModel taskGeneratorModel) {
        this.xulCreator = xulCreator;
        this.taskGeneratorModel = taskGeneratorModel;
    }

    /**
     * Returns empty when there is no client connection. It also returns empty when building fails
     * with a VelnonexException or a TransformerConfigurationException, after showing the stack
     * trace. Other exceptions propagate. The elapsed time is logged at debug level in every case.
     */
    public Optional<Transformer> build() {
        long time = System.currentTimeMillis();
        try {
            return buildTransformer(xulCreator, taskGeneratorModel);
        } catch (VelnonexException | TransformerConfigurationException e) {
            IBISMessage.getInstance().showErrorStackTrace(e);
        } finally {
            TRACER.debug(": ---- profiling ---- : " + (System.currentTimeMillis() - time) + " : buildTransformer() ");
        }
        return Optional.empty();
    }

    private Optional<Transformer> buildTransformer(XulCreator xulCreator, TaskGeneratorModel taskGeneratorModel) throws VelnonexException, TransformerConfigurationException {
        // Null means no IBISClient instance exists, so no preview can be built.
        Document formToHTMLScript = downloadFormToHTML();
        if (formToHTMLScript == null) {
            return Optional.empty();
        }

        // Each map key is used as the widget type that names the two parameters added for that
        // widget. Template elements are copied before function elements.
        for (Map.Entry<String, Document> entry : xulCreator.getWidgetTemplates().entrySet()) {
            Element root = entry.getValue().getRootElement();
            List<Element> widgetTemplates = new ArrayList<>(root.elements("template"));
            widgetTemplates.addAll(root.elements("function"));
            addWidgetXsltToStandard(formToHTMLScript, widgetTemplates, entry.getKey());
        }

        Transformer xsltTransformer = createXsltTransformer(formToHTMLScript);
        prepareTransformerForWebApplication(xsltTransformer, taskGeneratorModel);
        return Optional.of(xsltTransformer);
    }

    /**
     * Does nothing for a widget document with no templates or functions.
     */
    private void addWidgetXsltToStandard(Document xsltScript, List<Element> widgetTemplates, String widgetType) {
        if (widgetTemplates.isEmpty()) {
            return;
        }

        // find all needed namespaces
        Element scriptRootElement = xsltScript.getRootElement();
        Element parent = widgetTemplates.get(0).getParent();
        // The namespaces are read from the parent of the first template, so they must be declared
        // there. A prefix the stylesheet root already binds keeps its existing URI. Only missing
        // prefixes are added, so the copied templates can still resolve their prefixed names.
        Map<String, String> namespaces = XmlUtil.getNamespaces(parent);
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            if (scriptRootElement.getNamespaceForPrefix(entry.getKey()) == null) {
                scriptRootElement.add(DocumentHelper.createNamespace(entry.getKey(), entry.getValue()));
            }
        }

        // create the parameters holding the initial data
        Element param = DocumentHelper.createElement(new QName("param", scriptRootElement.getNamespace()));
        param.addAttribute("name", "initData" + widgetType);
        // Both parameters are inserted at index 1, so the stylesheet root must already have at
        // least one child element. Because the second insert goes in front of the first, children
        // [a, b] become [a, jumpDataX, initDataX, b] for the widget type X.
        scriptRootElement.elements().add(1, param);
        param = DocumentHelper.createElement(new QName("param", scriptRootElement.getNamespace()));
        param.addAttribute("name", "jumpData" + widgetType);
        scriptRootElement.elements().add(1, param);

        // add all widget templates (also the element functions...)
        for (Element widgetTemplate : widgetTemplates) {
            // A detached copy is added because the element still belongs to its widget template
            // document.
            scriptRootElement.add(widgetTemplate.createCopy());
        }
    }

    private Transformer createXsltTransformer(Document xsltScript) throws TransformerConfigurationException {
        TransformerFactory factory = XsltUtil.getEnterpriseTransformerFactory();
        // Compiles the merged dom4j document in place, so all widget additions must be done before
        // this call.
        Transformer xsltTransformer = factory.newTemplates(new DocumentSource(xsltScript)).newTransformer();

        // prevent the parser from delivering errors resulting from not found files
        xsltTransformer.setURIResolver(new StandardURIResolver() {
            @Override
            public Source resolve(String href, String base) {
                return new StreamSource();
            }
        });

        // set important parameters
        xsltTransformer.setParameter("contextPath", getVelnonexContextPath());
        return xsltTransformer;
    }

    private Document downloadFormToHTML() throws VelnonexException {
        I_IBISClientInterface client = IBISClient.getInstance();
        if (client == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Downloads the file FormToHtmlPreview.xsl from "config.form" for the current user into
        // memory, then parses it.
        client.downloadFile(CurrentUser.getName(), "FormToHtmlPreview.xsl", "config.form", outputStream);
        return XmlUtil.getDocument(outputStream.toByteArray());
    }

    private void prepareTransformerForWebApplication(Transformer xsltTransformer, TaskGeneratorModel model) {
        // Tasks that are not web application tasks keep only the contextPath set in
        // createXsltTransformer.
        if (!model.isWebAppTask()) {
            return;
        }

        // set other important parameters
        xsltTransformer.setParameter("contextPath", getPortalContextPath() + getPortletAppName());
        
        // The test mode markers enclose the copied portal head, followed by the links for every
        // connector after the first.
        StringBuilder portalStuff = new StringBuilder("<!-- start test mode stuff -->").append(getPortalHeader());
        addWebApplicationConnectorLinks(xsltTransformer, model, portalStuff);
        portalStuff.append("<!-- end test mode stuff -->");
        xsltTransformer.setParameter("portletTest", portalStuff);
        // A new GUID is used on each build, so every preview gets its own instance id.
        xsltTransformer.setParameter("instanceId", Misc.guid());
        xsltTransformer.setParameter("lang", Locale.getDefault().getLanguage());
        setLayoutParameters(xsltTransformer);
    }

    private String getPortalHeader() {
        String portalContextPath = getPortalContextPath();
        try {
            String portalPage = getPortalIndexPage(portalContextPath);
            return getHtmlHeadElement(portalPage).setAbsolutePortalPathOnReferences().filterOutJavaScript().build();
        } catch (IOException e) {
            // An unreachable portal does not stop the preview; the error message is embedded in
            // the page as a div.
            return "<div>" + e.getMessage() + "</div>";
        }
    }

    /**
     * Takes the text between the first "<head" tag and the first "</head>", without the tags
     * themselves. The tags may be in any case and the opening tag may carry attributes. For
     * example, "<html><head><title>x</title></head>" gives "<title>x</title>".
     */
    private HtmlHeadElementBuilder getHtmlHeadElement(String portalPage) {
        String lowerCasePage = portalPage.toLowerCase(Locale.ROOT);
        // The tags are searched in a lowercased copy, but the text is cut from the original page,
        // so its case is kept.
        int start = portalPage.indexOf('>', lowerCasePage.indexOf("<head")) + 1;
        int end = lowerCasePage.indexOf("</head>");
        return new HtmlHeadElementBuilder(portalPage.substring(start, end));
    }
    
    private String getPortalIndexPage(String portalContextPath) throws IOException {
        // The client is closed by try-with-resources. BasicResponseHandler returns the body and
        // throws an IOException subclass for status codes of 300 and above.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            URL url = new URL(portalContextPath);
            HttpGet method = new HttpGet(url.toString());
            HttpResponse response = client.execute(method);
            return new BasicResponseHandler().handleResponse(response);
        }
    }

    /**
     * Maps each kind of form widget to a portlet CSS class name. Links get an empty class.
     */
    private void setLayoutParameters(Transformer xsltTransformer) {
        xsltTransformer.setParameter("defaultIS", "portlet-font");
        xsltTransformer.setParameter("labelIS", "portlet-form-label");
        xsltTransformer.setParameter("textFieldIS", "portlet-form-input-field");
        xsltTransformer.setParameter("passwordFieldIS", "portlet-form-input-field");
        xsltTransformer.setParameter("buttonIS", "portlet-form-button");
        xsltTransformer.setParameter("comboBoxIS", "portlet-form-field");
        xsltTransformer.setParameter("textAreaIS", "portlet-form-input-field");
        xsltTransformer.setParameter("listIS", "portlet-form-field");
        xsltTransformer.setParameter("checkBoxIS", "portlet-form-field");
        xsltTransformer.setParameter("radioButtonIS", "portlet-form-field");
        xsltTransformer.setParameter("groupCaptionIS", "portlet-section-header");
        xsltTransformer.setParameter("groupVisibleIS", "portlet-section-body");
        xsltTransformer.setParameter("tableHeaderIS", "portlet-section-header");
        xsltTransformer.setParameter("tableIS", "portlet-section-body");
        xsltTransformer.setParameter("tableColumnIS", "portlet-section-body");
        xsltTransformer.setParameter("tableColumnTwoIS", "portlet-section-alternate");
        xsltTransformer.setParameter("linkIS", "");
    }

    private void addWebApplicationConnectorLinks(Transformer xsltTransformer, TaskGeneratorModel model, StringBuilder portalStuff) {
        // Each connector name is resolved to its module properties, local first and then server.
        // Unresolved names are dropped. The "Login" property is used with all hyphens removed.
        List<String> webAppConnectorIDs = model.getWebApplicationConnectors().stream()
                .map(this::getModuleProperties)
                .filter(Objects::nonNull)
                .map(propertyHandler -> propertyHandler.getProperty("Login").replace("-", ""))
                .collect(Collectors.toUnmodifiableList());
        
        // add all scripts
        for (int i = 0; i < webAppConnectorIDs.size(); i++) {
            String id = webAppConnectorIDs.get(i);
            // The first id becomes the appId parameter, and each later id adds a script and a
            // stylesheet link instead. For example, ids [a, b, c] give appId a plus links for b
            // and c.
            if (i == 0) {
                xsltTransformer.setParameter("appId", id);
            } else {
                portalStuff.append(getWebApplicationConnectorScript(id)).append(getWebApplicationConnectorStylesheetLink(id));
            }
        }
    }

    private String getWebApplicationConnectorScript(String id) {
        return "<script type='text/javascript' src='" + getPortalContextPath() + "/FormServlet?script=custom&appId=" + id + "'></script>";
    }

    private String getWebApplicationConnectorStylesheetLink(String id) {
        return "<link rel='stylesheet' type='text/css' href='" + getPortalContextPath() + "/FormServlet?css=custom&appId=" + id + "'></link>";
    }

    private String getPortletAppName() {
        MapProperty portalServerConfig = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault);
        portalServerConfig.get(ServerConfiguration.PortalServerType);
        return "ibis";
    }

    private String getVelnonexContextPath() {
        String serverUrl = CurrentUser.getUrl();
        return serverUrl.substring(0, serverUrl.indexOf("/servlet/IBISSoapServlet"));
    }

    /**
     * Keeps everything before "ibis/servlet", including the trailing slash. For example,
     * "P/ibis/servlet/IBISSoapServlet" gives "P/".
     */
    private String getPortalContextPath() {
        String serverURL = CurrentUser.getUrl();
        return serverURL.substring(0, serverURL.indexOf("ibis/servlet"));
    }

    /**
     * May return null when neither the local nor the server modules know the name. Callers filter
     * such results out.
     */
    private ModulePropertyHandler getModuleProperties(String webAppConnectorName) {
        ModulePropertyHandler props = LocalModules.getInstance().getModulePropertyHandler(webAppConnectorName);
        if (props == null) {
            props = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(webAppConnectorName, null));
        }
        return props;
    }

    /**
     * Collects the options as flags. They are applied only in build, always in the same order:
     * references first, then script filtering.
     */
    private class HtmlHeadElementBuilder {

        private final String htmlHeadElement;
        private boolean setAbsolutePortalPathOnReferences = false;
        private boolean filterOutJavaScript = false;

        public HtmlHeadElementBuilder(String htmlHeadElement) {
            this.htmlHeadElement = htmlHeadElement;
        }

        public HtmlHeadElementBuilder setAbsolutePortalPathOnReferences() {
            this.setAbsolutePortalPathOnReferences = true;
            return this;
        }

        public HtmlHeadElementBuilder filterOutJavaScript() {
            this.filterOutJavaScript = true;
            return this;
        }

        public String build() {
            String value = htmlHeadElement;
            if (setAbsolutePortalPathOnReferences) {
                // Prefixes every double-quoted href or src attribute preceded by a space with the
                // portal path. For example, with portal path "P/", ' href="css/a.css"' becomes '
                // href="P/css/a.css"'.
                value = htmlHeadElement
                        .replace(" href=\"", " href=\"" + getPortalContextPath())
                        .replace(" src=\"", " src=\"" + getPortalContextPath());
            }
            if (filterOutJavaScript) {
                String javaScriptIndicator = "<script type=\"text/javascript\">";
                // Only script tags written exactly as the indicator string are matched. Tokens
                // starting with it are dropped and the rest are joined. A null tokenizer result
                // leaves the text unfiltered.
                List<String> tokens = StringUtil.betweenTokenize(value, javaScriptIndicator, "</script>");
                if (tokens != null) {
                    return tokens.stream().filter(Objects::nonNull).filter(token -> !token.startsWith(javaScriptIndicator)).collect(Collectors.joining());
                }
            }
            return value;
        }
    }
}
