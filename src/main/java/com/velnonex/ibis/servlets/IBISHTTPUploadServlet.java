/*
 * Receives HTTP uploads for workflow listeners, authenticates them, turns the request into a
 * message payload plus a set of workflow properties, and hands both to the controller. service()
 * gates every call on controller state, and doGet() and doPost() then share one path. That path
 * resolves the listener from the path info through getListener() or partner management
 * (getPMListener()), applies the module's authentication settings, and copies headers and
 * parameters into workflowSystemProperties. It then reshapes the body per plugin (XML wrapping,
 * MIME, RosettaNet splitting, AS2) and runs the workflow synchronously or asynchronously. In
 * synchronous mode the workflow result, and any httpheader.* or httpstatus properties it set,
 * become the HTTP response; AS2 results are written back as a MIME receipt instead.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.plugins.as.ASUtils;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetFailureException;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetMultipartSplitter;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISListenerEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineLinks;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.xsltext.Formatter;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class IBISHTTPUploadServlet extends HttpServlet {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISHTTPUploadServlet.class);
    /**
     * Canonical property names that the lowercase headers "isportaluser" and "isportaltenant" are
     * renamed to before they are stored, so workflows read one spelling whatever case the client
     * sent.
     */
    static final String IS_PORTAL_USER_KEY = "ISPortalUser";
    static final String IS_PORTAL_TENANT_KEY = "ISPortalTenant";
    final Formatter formatter = Formatter.withDefaultClock();


    /**
     * Check whether an incoming request can be served. A request is rejected
     * with the status 503 (Service Unavailable) if the controller has not been
     * created or the system is in maintenance mode.
     */
    @Override
    protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        if (IBISController.isControllerCreated()
                && !IBISController.getInstance().isMaintenanceMode()) {
            super.service(httpServletRequest, httpServletResponse);
        }
        else {
            if (IBISController.isControllerCreated()) {
                Tracer.debug("service: IBISListenerEngine.maintenanceMode = "
                        + IBISController.getInstance().isMaintenanceMode());
            }
            else {
                Tracer.debug("service: IBISController not created");
            }
            ServletUtils.send503(httpServletResponse);
        }
    }

    /**
     * GET is handled exactly like POST, so query-only requests also start workflows; only the
     * RosettaNet branch in doPost rejects non-POST methods.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        Tracer.debug("IBISHTTPUploadServlet.doGet(...)");
        String requestURL = req.getRequestURI();
        Tracer.debug("doGet: requestURL = " + requestURL);
        doPost(req, res);
    }

    /**
     * This is the main server method of the HTTP Upload Servlet.
     * In synchronous mode the processing result will be returned directly.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        Tracer.debug("\n\nIBISHTTPUploadServlet.doPost ----------------- new server call \n");

        try {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("secure connection - " + req.isSecure());
            }

            String uri = req.getRequestURI();

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("URI " + uri);
                Tracer.debug("PathInfo " + req.getPathInfo());
                Tracer.debug("RemoteAddress " + req.getRemoteAddr());
                Tracer.debug("RemoteHost " + req.getRemoteHost());
                Tracer.debug("Protocol: " + req.getProtocol());
            }

            // workflowSystemProperties collects everything passed to the workflow as variables,
            // while inboundPMProperties receives module settings supplied by partner management
            // and later overlays the module's own properties.
            IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
            IBISPropertyHandler inboundPMProperties = new IBISPropertyHandler();

            // The path info after the servlet mapping identifies the listener; without it no
            // listener can be matched, so the request ends with 404.
            String listenerPartBeginningWithSlash = req.getPathInfo();
            if (listenerPartBeginningWithSlash == null) {
                ServletUtils.send404(res);
                return;
            }

            // A listener configured directly for this URL has priority, and partner management is
            // consulted only when none matches, except for AS2 (below).
            WorkflowModuleData listener = getListener(listenerPartBeginningWithSlash);

            if (listener != null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Listener found " + listener.getModuleName() + " at WF - "
                            + listener.getWorkflowName());
                }
                // For AS2 the AS2-From sender ID is looked up in partner management, and a partner
                // configured for this URL and sender replaces the directly matched listener.
                // validateRequestForAS2 writes a 400 for missing headers but does not stop the
                // call, so hasAS2Headers decides whether to return here.
                if ("AS2 Connector".equals(listener.getPluginName())) {
                    validateRequestForAS2(req, res);
                    if (!hasAS2Headers(req)) {
                        return;
                    }

                    String asFrom = req.getHeader("AS2-From");
                    asFrom = ASUtils.unquoteASID(asFrom);
                    WorkflowModuleData pmListener = getPMListener(listenerPartBeginningWithSlash, asFrom,
                                                                  workflowSystemProperties, inboundPMProperties);
                    if (pmListener != null) {
                        // this would be the case if a artificial partner was found that is responsible for this URL
                        Tracer.debug("Artificial partner ID will be used.");
                        listener = pmListener;
                    }
                }
            }
            else {
                listener = getPMListener(listenerPartBeginningWithSlash, null, workflowSystemProperties, inboundPMProperties);
            }
            if (listener == null) {
                ServletUtils.send404(res);
                return;
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Listener found " + listener.getModuleName() + " at WF - " + listener.getWorkflowName());
            }

            // The AS2 header check runs again because the listener may have come from partner
            // management in the else branch above, where it was not yet checked.
            if ("AS2 Connector".equals(listener.getPluginName())) {
                validateRequestForAS2(req, res);
                if (!hasAS2Headers(req)) {
                    return;
                }
            }
            // Module properties drive all remaining decisions. When partner management supplied
            // settings, they are set on the result of copy() instead of on the handler returned by
            // the facade, and the partner values override same-named module values.
            IBISPropertyHandler propertyHandler = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getModuleProperties(listener.getModuleNameObject());
            if (!inboundPMProperties.isEmpty()) {
                propertyHandler = propertyHandler.copy();
                propertyHandler.setProperties(inboundPMProperties.toMapProperty());
            }
            // With Auth on, exactly one scheme applies, checked in this order: process engine
            // user, portal user, password-manager alias, and finally the Login/Password pair
            // stored on the module. Any failure sends 401 and stops processing.
            if (propertyHandler.getBoolProperty("Auth")) {
                if (propertyHandler.getBoolProperty("AuthUseProcessEngineUser", false)) {
                    if (!ServletUtils.checkProcessEngineUserAuth(req)) {
                        ServletUtils.send401(res, true);
                        return;
                    }
                } else if (propertyHandler.getBoolProperty("AuthUsePortal", false)) {
                    if (!ServletUtils.checkProcessUserOrIMAuth(req, null)) {
                        ServletUtils.send401(res, true);
                        return;
                    }
                }  else if (propertyHandler.getBoolProperty("IsAliasSelected", false)) {
                    String alias = propertyHandler.getProperty("Alias", "");
                    PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
                    // An alias with no password-manager entry is treated as failed authentication
                    // instead of falling back to the module's Login/Password.
                    if (pmData != null) {
                        String userName = pmData.getUserName();
                        String password = PropertyHelper.decipherPassword(pmData.getPassword());
                        if (!ServletUtils.checkBasicAuth(req, userName, password)) {
                            ServletUtils.send401(res, true);
                            return;
                        }
                    } else {
                        ServletUtils.send401(res, true);
                        return;
                    }
                } else {
                    if (!ServletUtils.checkBasicAuth(req, propertyHandler.getProperty("Login", ""), propertyHandler.getProperty("Password", ""))) {
                        ServletUtils.send401(res, true);
                        return;
                    }
                }
            }

            // A request carrying a testConnection header only checks reachability and credentials:
            // it gets 200 after authentication and never starts a workflow.
            if (req.getHeader("testConnection") != null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Test connection call received.");
                }
                ServletUtils.send200(res);
                return;
            }

            //Set HTTP header properties
            boolean isHTTPXMLConnector = "HTTP Connector".equals(listener.getPluginName()) && propertyHandler.getBoolProperty("InputXml");
            boolean useQualifiedHeaderSyntax = propertyHandler.getBoolProperty("UseQualifiedHttpHeaderOutput", false);

            // Every request header becomes a workflow property, either under its bare name or,
            // with UseQualifiedHttpHeaderOutput, as "httpheader.request.<name>". That prefix is
            // skipped when response headers are built from properties later, so request headers
            // are never echoed back.
            Enumeration enumeration = req.getHeaderNames();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();

                //Normalize variable namen
                if ("isportaluser".equals(key)) {
                    key = IS_PORTAL_USER_KEY;
                }
                if("isportaltenant".equals(key)){
                    key = IS_PORTAL_TENANT_KEY;
                }

                //Set property, optionally using fully qualified key
                String value = req.getHeader(key);
                if( useQualifiedHeaderSyntax ) {
                    workflowSystemProperties.setProperty("httpheader.request." + key, value);
                }
                else {
                    workflowSystemProperties.setProperty(key, value);
                }
                if (Tracer.isDebugEnabled()) {
                    // credentials are not written to the log
                    Tracer.debug("Headername: " + key + ", Headervalue: "
                            + ("authorization".equalsIgnoreCase(key) ? "***" : value));
                }

            }


            InputStream int_Content = null;

            //HTTP Paramternamen erzeugen
            if (propertyHandler.getBoolProperty("legacy.parameterhandling")) {
                Tracer.debug("Legacy parameter compatibility activated.");

                StringBuilder sb = new StringBuilder();

                Enumeration en = req.getParameterNames();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    sb.append("=");
                    String value = req.getParameter(key);
                    if (value != null) {
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                    }
                    sb.append("&");
                }
                int_Content = new FastByteArrayInputStream(sb.toString().getBytes("UTF-8"));
            }
            else {
                int_Content = req.getInputStream();
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Content-length " + req.getContentLength());
                Tracer.debug("Read incoming data...");
                Tracer.debug("RequestServletImpl: " + req.getClass().getName());
            }

            // Parameters are copied into properties only when the request is not of this one
            // container class. Any failure during the copy is logged at debug level and ignored,
            // so the upload still continues.
            if (!"com.ibm.ws.webcontainer.srt.SRTServletRequest".equals(req.getClass().getName())) {
                Tracer.debug("Evaluate parameter");
                try {
                    //Generate a parameter map based upon incoming request
                    Map map = req.getParameterMap();
                    Object[] pkeys = map.keySet().toArray();
                    Object[] pvalues = map.values().toArray();

                    for (int i = 0; i < pkeys.length; i++) {
                        String key = (String) pkeys[i];
                        String[] valueArray = (String[]) pvalues[i];
                        // Only the first value of each parameter becomes the property value;
                        // further values are used only by the ISMultipleValuesPerKey handling
                        // below.
                        String value = valueArray[0];

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Found request.parameter -> Key:" + key + ", Value:" + value);
                        }

                        //handle  HTTP Response settings
                        if ("ISMimeType".equals(key)) {
                            res.setContentType(value);
                        }
                        else if ("ISFileName".equals(key)) {
                            res.setHeader("Content-Disposition", "attachment; filename=" + StringUtil.removeNewLines(value));
                        }
                        else if (
                                key.toLowerCase().contains(IS_PORTAL_USER_KEY.toLowerCase())) {
                            String portalUser = workflowSystemProperties.getProperty(key);
                            if (portalUser != null) {
                                continue;
                            }
                        }

                        workflowSystemProperties.setProperty(key, value);

                        // With an ISMultipleValuesPerKey parameter present, each value of the form
                        // "sub:val" also sets "<key>.<sub>". For example, key opt with values
                        // color:red and size:L adds opt.color=red and opt.size=L. Values without a
                        // colon add nothing, and the split is at the first colon.
                        if (req.getParameter("ISMultipleValuesPerKey") != null && valueArray != null) {
                            try {
                                for( String tmpValue : valueArray ) {
                                    int index = tmpValue.indexOf(":");
                                    if (index != -1) {
                                        workflowSystemProperties.setProperty(key + "." + tmpValue.substring(0, index),
                                                tmpValue.substring(index + 1, tmpValue.length()));
                                    }
                                }
                            }
                            catch( Exception ex ) {
                                if( Tracer.isDebugEnabled() ) {
                                    Tracer.debug("Error ignored ...", ex);
                                }
                            }
                        }

                    }

                }
                catch (Exception ex) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Error ignored during request/response parameter mapping ...", ex);
                    }
                }
            }

            //Optionally read the network data and dump it to a debug file
            byte[] readBytes = null;
            try {
                // When DebugHTTPFile is set, the whole body is read into readBytes and written to
                // "<DebugHTTPFile>-<timestamp>". From then on the branches below take readBytes
                // instead of the already consumed stream. A failure here is logged and processing
                // goes on.
                if (propertyHandler.getProperty("DebugHTTPFile") != null) {
                    String debugFileName = propertyHandler.getProperty("DebugHTTPFile") + "-" + Formatter.getDateTime("yyyyMMdd'T'HHmmss.SSS");
                    readBytes = IBISUtilsHandler.readStream(int_Content).toByteArray();
                    IBISFileHandler.writeBytesToFile(debugFileName, readBytes);
                    workflowSystemProperties.setProperty("DebugHTTPFile", new File(debugFileName).getAbsolutePath());
                }
            }
            catch (Exception ex) {
                Tracer.error("Exception ignored ...", ex);
            }


            // SynchronMode decides whether the workflow result is returned in the response. The
            // RosettaNet and AS2 branches below override it.
            boolean synchronMode = propertyHandler.getBoolProperty("SynchronMode");

            String errorString = null;
            byte[] int_MessageContent = null;

            // The body is parsed as a MIME message and turned into an XML document whose root is
            // renamed HTTP and given method and path attributes. Each parameter becomes a
            // Parameter element with one Value child per value, so ?a=1&a=2 gives one Parameter
            // name="a" with Value children 1 and 2.
            if (isHTTPXMLConnector) {
                if (readBytes == null) {
                    int_Content = new ServletUtils.MimeInputStream(req, int_Content);
                } else {
                    int_Content = new ServletUtils.MimeInputStream(req, readBytes);
                    // readBytes is cleared after being wrapped so the read at the end takes the
                    // bytes from int_Content instead of the raw body.
                    readBytes = null;
                }
                IBISMimeMessage msg = new IBISMimeMessage((Session) null, int_Content);

                Document doc = msg.toXMLDocument(true, true, false, true);
                Element root = doc.getRootElement();
                root.setName("HTTP");
                root.addAttribute("method", req.getMethod());
                if (req.getPathInfo() != null) {
                    root.addAttribute("path", req.getContextPath() + req.getServletPath() + req.getPathInfo());
                } else {
                    root.addAttribute("path", req.getContextPath() + req.getServletPath());
                }
                Enumeration en = req.getParameterNames();
                while (en.hasMoreElements()) {
                    String name = (String) en.nextElement();
                    Element parameter = root.addElement("Parameter");
                    parameter.addAttribute("name", name);
                    for (String value : req.getParameterValues(name)) {
                        parameter.addElement("Value").setText(value);
                    }
                }

                int_Content = XmlUtil.documentToInputStream(doc);
            }
            else if ("HTTP Connector".equals(listener.getPluginName()) && propertyHandler.getBoolProperty("MIMEFormat")) {
                /*
                 * This case is needed if a HTTP Connector listener receives a MIME
                 * message.
                 */
                Tracer.debug("Keep MIME");
                if (readBytes == null) {
                    int_Content = new ServletUtils.MimeInputStream(req, int_Content);
                } else {
                    int_Content = new ServletUtils.MimeInputStream(req, readBytes);
                    readBytes = null;
                }
            }  else if ("RosettaNet HTTPS Connector".equals(listener.getPluginName())) {
                Tracer.debug("RosettaNet Connector Handling");
                // RosettaNet requires POST, version header RosettaNet/V02.00 and asynchronous
                // exchange. A missing x-RN-Response-Type is accepted, "sync" gets 501 and any
                // other value gets 400.
                if (!"POST".equalsIgnoreCase(req.getMethod())) {
                    res.setHeader("Allow", "POST");
                    ServletUtils.send405(res);
                    return;
                }
                try {
                    String rnVersion = req.getHeader("x-RN-Version");
                    if (!"RosettaNet/V02.00".equals(rnVersion)) {
                        ServletUtils.send400(res, "Unsupported value for x-RN-Version.");
                        return;
                    }
                    String responseType = req.getHeader("x-RN-Response-Type");
                    if (responseType != null && "sync".equalsIgnoreCase(responseType)) {
                        ServletUtils.send501(res, "Synchronous message exchange is not supported.");
                        return;
                    }
                    if (responseType != null && !"async".equalsIgnoreCase(responseType)) {
                        ServletUtils.send400(res, "Illegal value for x-RN-Response-Type.");
                        return;
                    }
                    synchronMode = false;
                    // The outer Content-Type must be multipart/related, and its type parameter
                    // must itself be multipart/related or multipart/signed. The boundary is then
                    // read from that inner type, which is where the splitter expects it.
                    ContentType type = new ContentType(req.getContentType());
                    if (!type.match("multipart/related")) {
                        ServletUtils.send400(res, "Unsupported Content-Type.");
                        return;
                    }
                    String typeString = type.getParameter("type");
                    if (typeString == null) {
                        ServletUtils.send400(res, "Missing type-parameter at Content-Type.");
                        return;
                    }
                    type = new ContentType(type.getParameter("type"));
                    if (!type.match("multipart/related") && !type.match("multipart/signed")) {
                        ServletUtils.send400(res, "Invalid type-parameter value at content-type.");
                        return;
                    }
                    String outerBoundary = type.getParameter("boundary");
                    // The splitter writes attachments and temporary files below WorkingDirectory
                    // in "attachments" and "tmp", and records its results in
                    // workflowSystemProperties.
                    File attachmentDir = new File(propertyHandler.getProperty("WorkingDirectory"), "attachments");
                    File tmpDir = new File(propertyHandler.getProperty("WorkingDirectory"), "tmp");
                    RosettaNetMultipartSplitter splitter = new RosettaNetMultipartSplitter(tmpDir, attachmentDir, propertyHandler, workflowSystemProperties);
                    if (readBytes != null) {
                        int_Content = new FastByteArrayInputStream(readBytes);
                        readBytes = null;
                    }
                    // When RN.smime.verify is on, unsigned content fails with UNP.MESG.SIGNERR.
                    // Like every failure in this branch, it is serialized into RN.UNP.exception
                    // and the workflow still runs, so the workflow can build the failure
                    // notification.
                    if (propertyHandler.getBoolProperty("RN.smime.verify") && !type.match("multipart/signed")) {
                        throw new RosettaNetFailureException("UNP.MESG.SIGNERR", "Incoming Message must be signed.", req.getRemoteHost());
                    }
                    int contentSize = req.getContentLength();
                    // Unsigned messages of unknown length (-1) or at least 10 * 1024 * 1024 =
                    // 10485760 bytes are split while streaming with the boundary. Signed or
                    // smaller messages are parsed whole as a MimeBodyPart.
                    if ((contentSize == -1 || contentSize >= 10 * 1024 * 1024) && !type.match("multipart/signed")) {
                        //Eine InputStream aus dem HTTP Request wird bei grossen Nachrichten verwendet, aber nicht bei signierten Nachrichten.
                        int_Content = splitter.process(outerBoundary, int_Content, req.getRemoteHost());
                    }
                    else {
                        int_Content = splitter.process(new MimeBodyPart(int_Content), req.getRemoteHost());
                    }
                }
                catch (RosettaNetFailureException ex) {
                    Tracer.debug(ex);
                    workflowSystemProperties.setProperty("RN.UNP.exception", RosettaNetUtils.serializeException(ex));
                }
                catch (Throwable t) {
                    Tracer.debug(t);
                    RosettaNetFailureException ex = new RosettaNetFailureException("UNP.MESG.GENERR", t.getMessage(), req.getRemoteHost());
                    workflowSystemProperties.setProperty("RN.UNP.exception", RosettaNetUtils.serializeException(ex));
                }

            } else if ("AS2 Connector".equals(listener.getPluginName())) {
                Tracer.debug("AS2 Connector Handling");
                try {
                    /*
                    * Similar to the HTTP Connector -> MIME Format case, but
                    * handled in a different branch to keep the various AS2
                    * configurations readable.
                    */
                    if (readBytes == null) {
                        // The AS2 stream is wrapped so an IOException during a later read surfaces
                        // as an unchecked exception. That exception is caught around the workflow
                        // call below and ends as a 500.
                        int_Content = new ServletUtils.MimeInputStream(req, new IOExceptionAwareInputStreamWrapper(int_Content));
                    } else {
                        int_Content = new ServletUtils.MimeInputStream(req, readBytes);
                        readBytes = null;
                    }
                    // An AS2 sender asks for a synchronous receipt (MDN) by sending
                    // Disposition-Notification-To without Receipt-Delivery-Option. Only then is
                    // the workflow run synchronously, so the receipt can be returned in this
                    // response.
                    if (StringUtil.isSet(req.getHeader("Disposition-Notification-To"))
                            && StringUtil.isNotSet(req.getHeader("Receipt-Delivery-Option"))) {
                        Tracer.debug("AS2 synchron MDN requested");
                        synchronMode = true;
                    }
                    else {
                        synchronMode = false;
                    }
                }
                catch (Exception ex) {
                    Tracer.error(ex);
                }
            }

            try {
                IBISProperty[] props;
                int size;

                // start processing
                String tmpKey;
                String value;
                //Set HTTP header properties given by user defined properties
                props = propertyHandler.getPropertyArray();
                size = props.length;
                for (int i = 0; i < size; i++) {
                    tmpKey = props[i].getName();
                    if (tmpKey.startsWith("httpheader.") && !tmpKey.startsWith("httpheader.request.")
                            && !tmpKey.startsWith("httpheader.response.")) {
                        value = props[i].getStringValue();
                        String key = tmpKey.substring(11, tmpKey.length());

                        if ("content-type".equalsIgnoreCase(key)) {
                            res.setContentType(value);
                        }
                        else {
                            res.setHeader(key, StringUtil.removeNewLines(value));
                        }
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Set HTTPHeader: " + key + "=" + value);
                        }
                    }
                }
                // When no branch left the body in readBytes, the current stream (raw,
                // MIME-wrapped, XML or split) is read completely here, so the workflow always
                // receives a byte array.
                if (readBytes == null) {
                    readBytes = IBISUtilsHandler.readStream(int_Content).toByteArray();
                    int_Content = null;
                }

                boolean ajax_XML_CONVERT = propertyHandler.getBoolProperty("AJAXxmlConversion");
                boolean ajax_XML_CONVERT_GROUP_INPUTS = propertyHandler.getBoolProperty("AJAXxmlConversionGroupInputs");

                // AJAXxmlConversion turns a form-encoded body into XML, grouped by input when
                // AJAXxmlConversionGroupInputs is also set. The bytes are decoded with the
                // platform default charset and re-encoded with the server encoding.
                if (ajax_XML_CONVERT) {
                    if (ajax_XML_CONVERT && ajax_XML_CONVERT_GROUP_INPUTS) {
                        readBytes = Misc.branchToString(
                                Misc.htmlRequest2groupedXML(new String(readBytes)),
                                ServerConfiguration.getServerEncoding()).getBytes(ServerConfiguration.getServerEncoding());
                    }
                    else if (ajax_XML_CONVERT) {
                        readBytes = Misc.branchToString(
                                Misc.htmlRequest2XML(new String(readBytes)),
                                ServerConfiguration.getServerEncoding()).getBytes(ServerConfiguration.getServerEncoding());
                    }
                }

                String workflowName = listener.getWorkflowName();

                //fall back to the workflow containing the module if no workflow name is set
                if (workflowName.isEmpty()) {
                    WorkflowModuleData module = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(listener.getModuleName());
                    if( module != null ) {
                        workflowName = module.getWorkflowName();
                    }
                }

                // Asynchronous processing only queues the message and returns nothing, while
                // synchronous processing returns the result bytes used for the response below.
                if (!synchronMode) {
                    IBISController.getInstance().processMessageAsynchron(listener.getUser(), workflowName, listener.getModuleName(), readBytes, workflowSystemProperties);
                    readBytes = null;
                }
                else {
                    int_MessageContent = IBISController.getInstance().processMessage(listener.getUser(), workflowName, listener.getModuleName(), readBytes, workflowSystemProperties);
                    readBytes = null;
                }

            }
            catch (VelnonexException ex) {
                Tracer.error("VelnonexException caught during plugin execution: ", ex);
                errorString = ex.getFormattedMessageForLog();
            }
            catch (Exception ex) {
                Tracer.error("Exception caught during WF processing", ex);
                errorString = ex.getMessage();
            }
            catch (Throwable ex) {
                Tracer.error("Throwable caught during plugin execution ...", ex);
                errorString = ex.getMessage();
            }

            if (errorString != null) {
                Tracer.error("errorString=" + errorString);
                if (IBISController.isControllerCreated()) {
                    IBISController.getInstance().getLoggerInstance().logSystemError("HTTP-Listener", errorString);
                }
                // The exact messages "Invalid user" and "Invalid password" map to 401. Everything
                // else maps to 500, with the message in the body only when ReturnErrorMessage is
                // set.
                if ("Invalid user".equals(errorString) || "Invalid password".equals(errorString)) {
                    ServletUtils.send401(res);
                    return;
                }
                boolean returnErrorMessage = propertyHandler.getBoolProperty("ReturnErrorMessage", false);
                if (returnErrorMessage) {
                    Tracer.debug("doPost: ReturnErrorMessage = true");
                    ServletUtils.send500(res, errorString);
                    return;
                }
                else {
                    ServletUtils.send500(res);
                    return;
                }
            }

            // Asynchronous calls are acknowledged with 202 and no body once the message is queued.
            if (!synchronMode) {
                //Send response and return without further operations
                ServletUtils.send202(res);
                return;

            }
            res.setStatus(HttpServletResponse.SC_OK);

            // For every plugin except AS2, the synchronous response is built from the properties
            // the workflow left in workflowSystemProperties. Properties named httpheader.<name>
            // set headers as before, and httpstatus sets the status.
            if (!"AS2 Connector".equals(listener.getPluginName())) {
                IBISProperty[] props = workflowSystemProperties.getPropertyArray();
                int size = props.length;
                for (int i = 0; i < size; i++) {
                    String tmpKey = props[i].getName();
                    String value = props[i].getStringValue();
                    if (tmpKey.startsWith("httpheader.") && !tmpKey.startsWith("httpheader.request.")
                            && !tmpKey.startsWith("httpheader.response.")) {
                        String key = tmpKey.substring(11, tmpKey.length());

                        if ("content-type".equalsIgnoreCase(key)) {
                            res.setContentType(value);
                        }
                        else {
                            res.setHeader(key, StringUtil.removeNewLines(value));
                        }
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Variable-Response: set HTTPHeader: " + key + "=" + value);
                        }
                    }
                    else if ("httpstatus".equals(tmpKey)) {
                        // httpstatus is trimmed and parsed, so " 404 " gives 404; a value that is
                        // not a number gives 500 instead of the default 200.
                        int status = 500;
                        try {
                            status = Integer.parseInt(value.trim());
                        }
                        catch (Exception ex) {
                            Tracer.debug(ex);
                        }
                        Tracer.debug("HTTP-Status Response: " + status);
                        res.setStatus(status);
                    }
                }
                res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
                // A missing or empty result gives Content-Length 0 and no body; otherwise the
                // exact byte count is declared before the bytes are written.
                if (int_MessageContent == null || int_MessageContent.length == 0) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("resultBytes == null or 0");
                    }
                    res.setContentLength(0);
                }
                else {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("resultBytes == " + int_MessageContent.length);
                    }
                    res.setContentLength(int_MessageContent.length);
                    IBISFileHandler.writeBytesToStream(res.getOutputStream(), int_MessageContent);
                }
            }
            else {
                // For AS2 the workflow result is a MIME message holding the receipt. Its headers
                // become HTTP response headers, with newlines removed, and only the bytes after
                // the header/body split index are written as the body.
                Tracer.debug("Send response based upon MIME result data");
                try {
                    MimeMessage msg = new MimeMessage((Session) null, new FastByteArrayInputStream(int_MessageContent));
                    Tracer.debug("Apply MDN header");
                    Header header;
                    Enumeration headerenum = msg.getAllHeaders();
                    while (headerenum.hasMoreElements()) {
                        header = (Header) headerenum.nextElement();
                        String value = header.getValue();
                        if (value != null) {
                            value = StringUtil.removeNewLines(value);
                            res.setHeader(header.getName(), value);
                        }
                    }

                    res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
                    int index = IBISMimeMessage.getSplitIndex(int_MessageContent);
                    if (index != -1 && int_MessageContent != null) {
                        Tracer.debug("Write MDN body");
                        OutputStream os = res.getOutputStream();
                        os.write(int_MessageContent, index, int_MessageContent.length - index);
                        os.flush();
                        os.close();
                    }
                    else {
                        // When no split index is found, no body is written and the result is
                        // traced in encoded form for diagnosis.
                        Tracer.debug("Unable to split MDN in header and body: " + new String(Encoder.encode(int_MessageContent)));
                    }
                }
                catch (Exception ex) {
                    Tracer.error("doPost: Returning MIME processing error. Ignoring exception:", ex);
                    // Rethrowing passes the failure to the outer catch, which answers with 500.
                    throw ex;
                }
            }
        }
        catch (Throwable t) {
            ServletUtils.send500(res);
            Tracer.error(t);
        }
    }

    /**
     * Writes a 400 for the first missing AS2 header, AS2-To before AS2-From, but returns nothing
     * and does not stop the caller. Callers must follow it with hasAS2Headers and return when that
     * is false.
     */
    public void validateRequestForAS2(HttpServletRequest req, HttpServletResponse res) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Listener is AS2");
        }
        if (!StringUtil.isSet(req.getHeader("AS2-To"))) {
            ServletUtils.send400(res, "Missing AS2-To header.");
            return;
        }

        String asFrom = req.getHeader("AS2-From");
        if (!StringUtil.isSet(asFrom)) {
            ServletUtils.send400(res, "Missing AS2-From header.");
        }
    }

    private boolean hasAS2Headers(HttpServletRequest req) {
        return StringUtil.isSet(req.getHeader("AS2-To")) && StringUtil.isSet(req.getHeader("AS2-From"));
    }

    /**
     * Asks partner management for a listener responsible for this path and, when given, this AS2
     * sender ID. On success the lookup fills inboundPMProperties with module settings and
     * variables with workflow properties, and a null result means no partner configuration
     * matched.
     */
    private WorkflowModuleData getPMListener(String listenerPartBeginningWithSlash, String artificialPartnerID, IBISPropertyHandler variables, IBISPropertyHandler inboundPMProperties) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getPMListener(artificialPartnerID=" + artificialPartnerID + ")");
        }
        IBISWorkflowEngineLinks ibisWorkflowEngineLinks = new IBISWorkflowEngineLinks(IBISController.getInstance().getWorkflowEngine());
        return ibisWorkflowEngineLinks.refreshPropertiesFromPartnerManagementConfig(listenerPartBeginningWithSlash,
                artificialPartnerID, inboundPMProperties, variables);
    }

    /**
     * Matches a registered HTTP listener whose URL ends with "/IBISHTTPUploadServlet" plus the
     * path info. For example, path info "/orders" matches a URL ending in
     * "/IBISHTTPUploadServlet/orders". The first match in the engine's name order wins, and null
     * means no direct listener.
     */
    private WorkflowModuleData getListener(String listenerPartBeginningWithSlash) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getListener: listenerPart=" + listenerPartBeginningWithSlash);
        }
        String lastPathPartForMatch = "/IBISHTTPUploadServlet" + listenerPartBeginningWithSlash;
        for( String moduleNameLC : IBISListenerEngine.getHTTPListenerModuleNames() ) {
            String url = IBISListenerEngine.getHTTPListenerURL(moduleNameLC);
            if( url.endsWith(lastPathPartForMatch) ) {
                return IBISListenerEngine.getHTTPListenerModuleData(moduleNameLC);
            }
        }
        
        return null;
    }

    /**
     * Converts an IOException from the wrapped stream into a RuntimeException that keeps only the
     * message. Only the single-byte read() is overridden, so bulk reads go through InputStream's
     * default byte-by-byte loop and also hit this conversion.
     */
    private class IOExceptionAwareInputStreamWrapper extends InputStream {

        private InputStream inputStream;

        public IOExceptionAwareInputStreamWrapper(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public int read() throws IOException {
            try {
                return inputStream.read();
            }
            catch (IOException ex) {
                throw new RuntimeException(ex.getMessage());
            }
        }
    }
}
