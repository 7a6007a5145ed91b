/*
 * Connects Web Services Connector modules to the Axis2 engine run by IBISAxis2Servlet. deploy
 * builds an Axis2 service from a module's WSDL and stores the user, workflow and module name as
 * service parameters. invokeBusinessLogic reads those parameters back and hands the serialized
 * request envelope to IBISController. The other static methods validate messages against a schema
 * file and move MTOM or Base64 attachments between SOAP bodies and indexed workflow variables. The
 * table of failed deployments is static, so all instances share it.
 */
package com.velnonex.ibis.utils.axis;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StreamDataSource;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.wsdl.WSDLConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * The Axis2 (legacy) web services of the Web Services Connector modules: deploys a module's WSDL
 * as Axis2 service, starts the module's workflow with the request envelope and answers with the
 * envelope the workflow returns, and keeps the modules whose deployment failed.
 */
public class IBISAxis2Handler {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISAxis2Handler.class);

    /**
     * These parameter names link deploy, which stores the values on the service, with
     * invokeBusinessLogic, which reads them back on each call.
     */
    static final String PARAMETER_USER = "ibis.user";
    static final String PARAMETER_WORKFLOW = "ibis.workflow";
    static final String PARAMETER_MODULE = "ibis.module";

    /**
     * Elements carrying this attribute are the ones that hold attachments, both in incoming
     * requests and in outgoing envelopes.
     */
    private static final QName XMLMIME_CONTENTTYPE = new QName("http://www.w3.org/2005/05/xmlmime", "contentType");

    /** module name -> error text */
    private static final Hashtable<String, String> FAULTY_SERVICES = new Hashtable<String, String>();

    /**
     * Deploys the WSDL of the module (property WsdlData, port PortName if set) as service named
     * like the module.
     */
    public void deploy(IBISPropertyHandler moduleProperties, WorkflowModuleData moduleData) throws VelnonexException {
        String moduleName = moduleData.getModuleNameObject().getName();
        String wsdl = moduleProperties.getProperty("WsdlData");
        if (StringUtil.isNotSet(wsdl)) {
            throw new VelnonexException("Error deploying module '" + moduleName + "': no WSDL set");
        }
        try {
            // The WSDL text is read as UTF-8 bytes; PortName may be unset, in which case null is
            // passed as the port name.
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(
                    new ByteArrayInputStream(wsdl.getBytes(StandardCharsets.UTF_8)), null,
                    moduleProperties.getProperty("PortName"));
            builder.setServerSide(true);
            AxisService service = builder.populateService();
            // The service takes the module's name, which is how undeploy and getService find it
            // again.
            service.setName(moduleName);
            service.addParameter(PARAMETER_USER, moduleData.getUser());
            service.addParameter(PARAMETER_WORKFLOW, moduleData.getWorkflowName());
            service.addParameter(PARAMETER_MODULE, moduleName);
            for (Iterator<AxisOperation> operations = service.getOperations(); operations.hasNext();) {
                AxisOperation operation = operations.next();
                // Each operation gets a receiver chosen by its message exchange pattern: in-only
                // operations get IBISInOnlyMessageReceiver, and every other pattern gets
                // IBISInOutSyncMessageReceiver.
                boolean inOnly = operation.getAxisSpecificMEPConstant() == WSDLConstants.MEP_CONSTANT_IN_ONLY;
                operation.setMessageReceiver(inOnly ? new IBISInOnlyMessageReceiver() : new IBISInOutSyncMessageReceiver());
            }
            // getAxisConfiguration throws a VelnonexException when the servlet is not initialized,
            // and that exception passes the AxisFault catch unchanged.
            getAxisConfiguration().addService(service);
            // A successful deployment clears any error recorded earlier for the module.
            FAULTY_SERVICES.remove(moduleName);
            Tracer.info("Web service '" + moduleName + "' deployed");
        } catch (AxisFault e) {
            throw new VelnonexException("Error deploying module '" + moduleName + "': " + e.getMessage(), e);
        }
    }

    /** removes the service of the module, if deployed */
    public void undeploy(String moduleName) throws VelnonexException {
        // The error entry is dropped even when the engine is not running, so an undeployed module
        // never shows as faulty.
        FAULTY_SERVICES.remove(moduleName);
        if (!IBISAxis2Servlet.isInitialized()) {
            return;
        }
        try {
            AxisConfiguration axisConfiguration = getAxisConfiguration();
            // Removing only a registered service makes undeploying an unknown or never deployed
            // module a no-op.
            if (axisConfiguration.getService(moduleName) != null) {
                axisConfiguration.removeService(moduleName);
                Tracer.info("Web service '" + moduleName + "' undeployed");
            }
        } catch (AxisFault e) {
            throw new VelnonexException("Error undeploying module '" + moduleName + "': " + e.getMessage(), e);
        }
    }

    public void addToFaultyServices(String moduleName, Throwable deploymentException) {
        // A throwable without a message is stored as the text "null".
        FAULTY_SERVICES.put(moduleName, String.valueOf(deploymentException.getMessage()));
    }

    /** @return module name -> error text of the services that could not be deployed */
    public Hashtable<String, String> getFaultyWebServices() {
        // A copy is returned, so callers can read or change it without touching the shared table.
        return new Hashtable<String, String>(FAULTY_SERVICES);
    }

    private static AxisConfiguration getAxisConfiguration() throws VelnonexException {
        if (!IBISAxis2Servlet.isInitialized()) {
            throw new VelnonexException("The Axis2 web service engine is not initialized");
        }
        return IBISAxis2Servlet.getStaticConfigurationContext().getAxisConfiguration();
    }

    /**
     * Starts the workflow of the called service with the request envelope; the workflow's result
     * (a SOAP envelope) is the response. An in-only call starts the workflow asynchronously.
     */
    public static void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage, boolean inOnly) throws AxisFault {
        AxisService service = inMessage.getAxisService();
        // These are the values deploy stored, read from the service the request was dispatched to.
        String user = (String) service.getParameterValue(PARAMETER_USER);
        String workflow = (String) service.getParameterValue(PARAMETER_WORKFLOW);
        String module = (String) service.getParameterValue(PARAMETER_MODULE);
        try {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            // The whole envelope, header included, is serialized and passed to the workflow as
            // bytes.
            inMessage.getEnvelope().serialize(request);
            // A new, empty property handler is created for each call and passed as the workflow's
            // system properties.
            IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
            if (inOnly) {
                IBISController.getInstance().processMessageAsynchron(user, workflow, module, request.toByteArray(),
                        workflowSystemProperties);
                // An in-only call returns at once and leaves the out message without an envelope.
                return;
            }
            byte[] response = IBISController.getInstance().processMessage(user, workflow, module, request.toByteArray(),
                    workflowSystemProperties);
            // A missing or empty result counts as an error, since there is no envelope to answer
            // with.
            if (response == null || response.length == 0) {
                throw new AxisFault("The workflow '" + workflow + "' returned no response");
            }
            outMessage.setEnvelope(OMXMLBuilderFactory
                    .createSOAPModelBuilder(new ByteArrayInputStream(response), "UTF-8").getSOAPEnvelope());
        } catch (AxisFault e) {
            // AxisFaults, including the one for an empty result, pass unchanged. Other exceptions
            // are logged with the module name and converted by AxisFault.makeFault.
            throw e;
        } catch (Exception e) {
            Tracer.error("invokeBusinessLogic: error processing web service '" + module + "'", e);
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Validates a message against the schema file of the module.
     *
     * @param message the message; with soapBodyContent the content of the Body of the SOAP
     *          envelope is validated, a message without envelope as it is
     * @return null if the message is valid, else the list of the errors (one a line)
     */
    public static ByteArrayOutputStream validate(byte[] message, String schemaFile, boolean soapBodyContent) throws VelnonexException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Documents with a DOCTYPE declaration are rejected by the parser, which surfaces as a
            // VelnonexException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(message));
            List<Element> toValidate = new ArrayList<Element>();
            Element root = document.getDocumentElement();
            // Body content is unwrapped only when the root's local name is Envelope, whatever its
            // namespace. Every element directly inside a Body is validated on its own, and an
            // empty Body leaves nothing to validate, so the result is null.
            if (soapBodyContent && "Envelope".equals(root.getLocalName())) {
                for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "Body".equals(n.getLocalName())) {
                        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                            if (c instanceof Element) {
                                toValidate.add((Element) c);
                            }
                        }
                    }
                }
            } else {
                toValidate.add(root);
            }
            final StringBuilder errors = new StringBuilder();
            // The schema is loaded from the file on every call.
            Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(new File(schemaFile)).newValidator();
            // Errors are collected instead of thrown, so one pass reports all of them; the same
            // handler serves every element validated.
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(SAXParseException e) {
                    // warnings do not make a message invalid
                }

                @Override
                public void error(SAXParseException e) {
                    errors.append(e.getMessage()).append('\n');
                }

                @Override
                public void fatalError(SAXParseException e) {
                    errors.append(e.getMessage()).append('\n');
                }
            });
            for (Element element : toValidate) {
                validator.validate(new DOMSource(element));
            }
            // For example, two schema errors give a stream with two lines of parser messages,
            // while no errors give null rather than an empty stream.
            if (errors.length() == 0) {
                return null;
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            result.write(errors.toString().getBytes(StandardCharsets.UTF_8));
            return result;
        } catch (Exception e) {
            // Parse, schema and I/O failures all end up here, with the schema file name in the
            // text.
            throw new VelnonexException("Error validating the message against '" + schemaFile + "': " + e.getMessage(), e);
        }
    }

    /**
     * Puts the attachments named by the workflow variables WSAttachmentName.N (element name) with
     * WSAttachmentFileName.N (file) or WSAttachment.N (document) as MTOM attachments into the
     * elements of the body that carry an xmime:contentType attribute.
     *
     * @return whether an attachment was added
     */
    public static boolean createOutgoingAttachments(SOAPEnvelope request, IBISPropertyHandler workflowProperties) throws VelnonexException {
        List<OMElement> binaryElements = new ArrayList<OMElement>();
        if (request.getBody() != null) {
            // Candidates are collected once, depth first in document order, before the indexed
            // loop consumes them.
            findContentTypeElements(request.getBody(), binaryElements);
        }
        boolean added = false;
        // Indexes run from 0 and stop at the first missing WSAttachmentName.N, so a gap ends the
        // loop and later attachments are not added.
        for (int index = 0; workflowProperties.containsProperty("WSAttachmentName." + index); index++) {
            String elementName = workflowProperties.removeProperty("WSAttachmentName." + index);
            OMElement element = null;
            // The first remaining element in document order with the given local name is taken and
            // removed from the candidates. Two attachments with the same name therefore fill two
            // successive elements.
            for (Iterator<OMElement> it = binaryElements.iterator(); it.hasNext();) {
                OMElement candidate = it.next();
                if (candidate.getLocalName().equals(elementName)) {
                    element = candidate;
                    it.remove();
                    break;
                }
            }
            if (element == null) {
                Tracer.warn("createOutgoingAttachments: no element '" + elementName + "' with xmime:contentType for attachment " + index);
                // Skipping leaves this index's WSAttachmentFileName.N or WSAttachment.N in the
                // properties, since those are only removed below.
                continue;
            }
            StreamDataSource dataSource;
            String fileProperty = "WSAttachmentFileName." + index;
            // A file name takes precedence over a document. The file is only checked for
            // existence, and its property is removed as it is read.
            if (workflowProperties.containsProperty(fileProperty)) {
                File file = new File(workflowProperties.removeProperty(fileProperty));
                if (!file.exists()) {
                    throw new VelnonexException("Could not create attachment for element '" + elementName
                            + "': Attachment file '" + file.getAbsolutePath() + "' not found");
                }
                dataSource = new StreamDataSource(file);
            } else {
                String dataProperty = "WSAttachment." + index;
                InternalDocumentProperty document = (InternalDocumentProperty) workflowProperties.get(dataProperty);
                // Missing document data is an error, unlike a missing element, which is only
                // logged.
                if (document == null) {
                    throw new VelnonexException("Could not create attachment for element '" + elementName + "': no data");
                }
                workflowProperties.setProperty(dataProperty, null);
                dataSource = new StreamDataSource(document.getInputStream());
            }
            String contentType = element.getAttributeValue(XMLMIME_CONTENTTYPE);
            try {
                // The element's own xmime:contentType gives the attachment's MIME type. When it is
                // empty or absent, application/octet-stream is used, and an unparsable value fails
                // the whole call.
                dataSource.setMimeType(new MimeType(StringUtil.isSet(contentType) ? contentType : "application/octet-stream"));
            } catch (MimeTypeParseException e) {
                throw new VelnonexException("Could not create attachment for element '" + elementName
                        + "': Error creating MIME-Type for MTOM attachment", e);
            }
            // The true flag marks the binary text as optimized, so it goes out as an MTOM
            // attachment rather than inline Base64.
            OMText binary = element.getOMFactory().createOMText(new DataHandler(dataSource), true);
            // The element's old content, such as a placeholder text, is removed so that the binary
            // node becomes its only child.
            for (Iterator<?> children = element.getChildren(); children.hasNext();) {
                children.next();
                children.remove();
            }
            element.addChild(binary);
            added = true;
        }
        // The result is true once any attachment was put in place; skipped indexes do not count.
        return added;
    }

    /**
     * Stores the content of each element with an xmime:contentType attribute (MTOM attachment or
     * Base64 text) in the workflow variables WSAttachment.N (document), WSAttachmentName.N (element
     * name) and WSAttachmentContent-Type.N, and empties the element.
     *
     * @param children the elements to search, depth first
     * @param counter the index of the first attachment
     * @return the index after the last attachment found
     */
    public static int extractXmimeBase64BinaryData(Iterator<?> children, IBISPropertyHandler workflowSystemProperties, int counter)
            throws IOException {
        int index = counter;
        while (children.hasNext()) {
            Object child = children.next();
            if (!(child instanceof OMElement)) {
                continue;
            }
            OMElement element = (OMElement) child;
            String contentType = element.getAttributeValue(XMLMIME_CONTENTTYPE);
            // Elements without the attribute are searched recursively, and the running index is
            // carried through, so numbering continues across nesting levels. Elements that carry
            // the attribute are not searched any further.
            if (contentType == null) {
                index = extractXmimeBase64BinaryData(element.getChildren(), workflowSystemProperties, index);
                continue;
            }
            // The name and content type are stored even when no data can be read, and the index
            // advances either way, so the numbering stays aligned with the marked elements.
            workflowSystemProperties.setProperty("WSAttachmentContent-Type." + index, contentType);
            workflowSystemProperties.setProperty("WSAttachmentName." + index, element.getLocalName());
            InputStream data = null;
            Object first = element.getFirstOMChild();
            // An MTOM attachment arrives as a binary text node whose data handler gives the
            // stream. Otherwise the element's text is taken as ASCII bytes and decoded by
            // Encoder.decode.
            if (first instanceof OMText && ((OMText) first).isBinary()) {
                data = ((DataHandler) ((OMText) first).getDataHandler()).getInputStream();
            } else {
                byte[] decoded = Encoder.decode(element.getText().getBytes(StandardCharsets.US_ASCII));
                // When decoding yields null, no WSAttachment.N document is set and the element
                // keeps its text.
                if (decoded != null) {
                    data = new ByteArrayInputStream(decoded);
                }
            }
            if (data != null) {
                IBISProperty dataProperty = new InternalDocumentProperty("WSAttachment." + index);
                dataProperty.setValue(data);
                workflowSystemProperties.setProperty(dataProperty);
                // The data now lives in the document variable, so the element is emptied, leaving
                // only its attributes.
                for (Iterator<?> content = element.getChildren(); content.hasNext();) {
                    content.next();
                    content.remove();
                }
            }
            index++;
        }
        // For example, starting at 0 with two marked elements returns 2, which a caller can pass
        // as the counter for further children.
        return index;
    }

    /**
     * Unlike the extraction, this search also descends into elements that carry the attribute, so
     * nested marked elements become candidates too.
     */
    private static void findContentTypeElements(OMElement parent, List<OMElement> result) {
        for (Iterator<OMElement> it = parent.getChildElements(); it.hasNext();) {
            OMElement child = it.next();
            if (child.getAttribute(XMLMIME_CONTENTTYPE) != null) {
                result.add(child);
            }
            findContentTypeElements(child, result);
        }
    }
}
