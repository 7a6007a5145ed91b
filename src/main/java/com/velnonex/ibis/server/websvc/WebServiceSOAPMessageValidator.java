package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.Validator;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks SOAP messages against one endpoint's WSDL: document-style body and header parts by
 * element name, then the whole message against a schema.
 */
public class WebServiceSOAPMessageValidator {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceSOAPMessageValidator.class);
    private final EndpointWSDLDefinition wsdlDefinition;
    private final Schema validationSchema;
    
    /**
     * The schema is used only by validate, which both the request and the response checks end
     * with.
     */
    public WebServiceSOAPMessageValidator(EndpointWSDLDefinition wsdlDefinition, Schema validationSchema) {
        this.wsdlDefinition = wsdlDefinition;
        this.validationSchema = validationSchema;
    }
    
    /**
     * This method tries to get the operation name, given a SOAP message and a SOAP action.
     * In case of several possible operations, a {@link ValidationError} is thrown. (If SOAPActions are defined in the WSDl,
     * the last player is the SOAP action. If no SOAPAction is given, the last player can be the SOAP Message;
     * If several operations have an input with the same SOAPBody child (QName), a {@link ValidationError} is thrown -
     *  If no operation can be found a ValidationError is thrown also.)
     * 
     * @return operation name
     */
    public static String getRequestOperationName(SOAPMessage requestSoapMessage, String soapAction, EndpointWSDLDefinition wsdlDefinition) throws ValidationError {
        
        String operationName;
        
        // Only the RPC branch uses this set.
        Set<String> operations = wsdlDefinition.getOperationNames();
        
        // The style string is compared case-sensitively; anything other than exactly "rpc" is
        // handled as document style.
        if(wsdlDefinition.getBindingStyle().equals("rpc")) {
            // in case of RPC binding style the soap action is useless, we get the operation name from the SOAP body first child
            String bodyChildElementLocalname = SOAPUtil.getSoapBodyChildLocalName(requestSoapMessage);
            // RPC style matches the body child by local name alone, so its namespace is not
            // checked here.
            if(bodyChildElementLocalname!=null && operations.contains(bodyChildElementLocalname)) {
                operationName = bodyChildElementLocalname;    
            }
            else {
                
                Tracer.warn("getRequestOperationName(): (RPC style binding) could not get operation name; child node of soapBody: " + bodyChildElementLocalname + "; operations " + operations);
                throw new ValidationError("Invalid SOAP Body child element");
            }
        }
        
        else {
            // document style binding
            
            // first: if soap action is defined for any operation, next get the op name which has the given soapAction
            Map<String,String> soapActionToOperationNameMap = WebServiceEndpoint.getSoapActionToOperationMap(wsdlDefinition);
            // In document style a SOAPAction that maps to an operation wins outright; the body
            // content is not consulted for the choice.
            if(soapActionToOperationNameMap.containsKey(soapAction)) {
                operationName = soapActionToOperationNameMap.get(soapAction);
            }
            else {
                // An unknown SOAPAction is only logged, and the operation is then looked up from
                // the body child instead.
                if(soapActionToOperationNameMap.isEmpty() == false && StringUtil.isSet(soapAction)) {
                    Tracer.warn("getRequestOperationName(): (Doc style binding) the given SOAPAction '" + soapAction + "' is not defined for any operation in the wsdl");
                }
                
                // the given soap action does not map to an operation:
                // get the operation having an input with the SOAP body child that has the same
                // QName as the soap message body child
                QName soapBodyChildQName = SOAPUtil.getSoapBodyChildQName(requestSoapMessage);

                List<BindingOperation> operationsWithSOAPBody = DefinitionUtil.getBindingOperationsWithGivenInputSOAPBodyPart(wsdlDefinition.getDefinition(), wsdlDefinition.getBinding(), 
                        soapBodyChildQName);
                
                // Only exactly one binding operation whose input body part has the body child's
                // QName gives a result. Zero or several matches both end in a ValidationError.
                if(operationsWithSOAPBody.size() != 1) {
                    if(operationsWithSOAPBody.size() > 1) {
                        
                        // With several matches the error text depends on the SOAPAction map: it
                        // asks for a missing SOAPAction, rejects a wrong one, or, when the WSDL
                        // defines none, points to defining them.
                        Tracer.warn("getRequestOperationName(): (Doc style binding) could not get operation name; there are multiple operations matching the SOAP Body child node '" + soapBodyChildQName + "': " 
                                + getOperationNamesString(operationsWithSOAPBody));
                        
                        // if SOAP action messages are defined for operations
                        // it's most probably wrong to perform the following fully exceptional code
                        // instead we throw an exception indicating missing soap action str given
                        if(soapActionToOperationNameMap.isEmpty() == false && StringUtil.isNotSet(soapAction)) {
                            // no context action is given - throw adhoc exception indicating, that only with valid SOAPAction possible
                            throw new ValidationError("Missing SOAPAction: operation cannot be uniquely determined from the given message; valid SOAPActions for the given message: " + 
                                    getSOAPActionsString(operationsWithSOAPBody));
                        }
                        else if(soapActionToOperationNameMap.isEmpty() == false && StringUtil.isSet(soapAction)) {
                            // context action is given but does not fit - throw adhoc exception indicating, that only with valid SOAPAction possible
                            throw new ValidationError("Wrong SOAPAction given: '" + soapAction + "': Valid SOAPActions for the given message: " + 
                                    getSOAPActionsString(operationsWithSOAPBody));
                        }
                        // EXCEPTIONAL behavior
                        // no soapActions defined; more than 1 operation with same qname; cannot possible find correct operation
                        
                        // EXCEPTIONAL behavior: but better to throw exception indicating what problem occurred and what can fix problem
                        throw new ValidationError( "Invalid SOAP Body child element: " 
                                + "operation cannot be uniquely determined from the given message; probably SOAPActions need to be defined for the operations in the WSDL");
                    }
                    
                    else {
                        // An empty match list covers both an unknown body element and a body with
                        // no element child.
                        Tracer.warn("getRequestOperationName(): (Doc style binding) could not get operation name; there are no operations matching the SOAP Body child node '" + soapBodyChildQName + "'");
                        throw new ValidationError("Invalid SOAP Body child element");
                    }
                }
                else {
                    // > there is just ONE operation matching the requestSoapMessage - need to do nothing special!
                    operationName = operationsWithSOAPBody.get(0).getOperation().getName();
                }
            }
        }
        
        return operationName;
    }
    
    
    private static String getSOAPActionsString(List<BindingOperation> operationsWithSOAPBody) {
        StringBuilder operationSOAPActionsStringBuilder = new StringBuilder();
        // The separator is written only before a following item, so two operations give "a, b"
        // with no trailing comma.
        for(Iterator<BindingOperation> it = operationsWithSOAPBody.iterator(); it.hasNext();) {
            BindingOperation binOp = it.next();
            String soapActionStr = DefinitionUtil.getSOAPAction(binOp);
            if(StringUtil.isNotSet(soapActionStr)) {
                // A placeholder keeps every candidate operation in the list even when it has no
                // SOAPAction.
                soapActionStr = "[operation '" + binOp.getOperation().getName() + "' has no SOAPAction]";
            }
            
            operationSOAPActionsStringBuilder.append(soapActionStr);
            
            if(it.hasNext()) {
                operationSOAPActionsStringBuilder.append(", ");
            }
        }
        
        return operationSOAPActionsStringBuilder.toString();
    }
    
    private static String getOperationNamesString(List<BindingOperation> operationsWithSOAPBody) {
        StringBuilder operationNamesStringBuilder = new StringBuilder();
        for(Iterator<BindingOperation> it = operationsWithSOAPBody.iterator(); it.hasNext();) {
            BindingOperation binOp = it.next();
            
            operationNamesStringBuilder.append(binOp.getOperation().getName());
            
            if(it.hasNext()) {
                operationNamesStringBuilder.append(", ");
            }
        }
        
        return operationNamesStringBuilder.toString();
    }
    
    
    
    public void validateRequestMessage(SOAPMessage requestSoapMsg, String operationName) throws ValidationError, VelnonexException {
        
        Tracer.debug("validate request message");

        Message inputMessage = wsdlDefinition.getOperationInputMessage(operationName);
        
        // Null input and output names make the lookup by operation name alone.
        BindingOperation bindingOperation = wsdlDefinition.getBinding().getBindingOperation(operationName, null, null);
        if(bindingOperation == null) {
            throw new VelnonexException("error during validation: could not find bindingOperation '" + operationName + "' in the WSDL");
        }
        
        List<ExtensibilityElement> bindingInputExtEls = bindingOperation.getBindingInput().getExtensibilityElements();
        
        List<Part> partsOfBody = DefinitionUtil.getPartsOfSOAPBody(wsdlDefinition.getDefinition(), inputMessage, bindingInputExtEls);
        Set<Part> partsOfHeaders = DefinitionUtil.getPartsOfSOAPHeaders(wsdlDefinition.getDefinition(), bindingInputExtEls).keySet();
        
        // Structural checks of parts run first and schema validation always runs last, so for
        // document style a part mismatch is reported ahead of any schema error.
        if (!wsdlDefinition.getBindingStyle().equals("rpc")) {
            // rpc style binding: just validation against schema is done
            
            // doc style:
            
            // check if SOAP body content is consistent with SOAP body parts due to definition
            // validation against schema doesn't perform valid calls (element order or possible cardinality problems)
            validateDocStyleSOAPBodyContent(requestSoapMsg, partsOfBody);
            
            // check if SOAP Headers are present if inputHeader parts are defined
            // e.g. elements, that are defined as soapHeaders have to be contained as SOAPHeader child node(s)
            validateDocStyleSOAPHeaderContent(requestSoapMsg, partsOfHeaders);
        }
        
        // validate soap message itself (schema)
        
        validate(requestSoapMsg);
    }
    
    
    public void validateResponseMessage(SOAPMessage responseSoapMsg, String operationName) throws ValidationError, VelnonexException {

        Tracer.debug("validate response message");
        
        // in case of fault message no special validations against wsdl validations
        if(SOAPUtil.isSoapFaultMessage(responseSoapMsg)) {
            validate(responseSoapMsg);
        }
        else {
            Message outputMessage = wsdlDefinition.getOperationOutputMessage(operationName);
            
            BindingOperation bindingOperation = wsdlDefinition.getBinding().getBindingOperation(operationName, null, null);
            if(bindingOperation == null) {
                throw new VelnonexException("error during validation: could not find bindingOperation '" + operationName + "' in the WSDL");
            }
            
            List<ExtensibilityElement> bindingOutputExtEls = bindingOperation.getBindingOutput().getExtensibilityElements();
            
            List<Part> partsOfBody = DefinitionUtil.getPartsOfSOAPBody(wsdlDefinition.getDefinition(), outputMessage, bindingOutputExtEls);
            Set<Part> partsOfHeaders = DefinitionUtil.getPartsOfSOAPHeaders(wsdlDefinition.getDefinition(), bindingOutputExtEls).keySet();
            
            if (!wsdlDefinition.getBindingStyle().equals("rpc")) {
                // rpc style binding: just validation against schema is done
                
                // doc style:
                
                // check if SOAP body content is consistent with SOAP body parts due to definition
                // validation against schema doesn't perform valid calls (element order or possible cardinality problems)
                validateDocStyleSOAPBodyContent(responseSoapMsg, partsOfBody);
                
                // check if SOAP Headers are present if outputHeader parts are defined
                // e.g. elements, that are defined as soapHeaders have to be contained as SOAPHeader child node(s)
                validateDocStyleSOAPHeaderContent(responseSoapMsg, partsOfHeaders);
            }
            
            // validate soap message itself (schema)
            validate(responseSoapMsg);
        }
        
    }
    
    
    /**
     * validate soapMessage to match soapBody parts' elements
     */
    public static void validateDocStyleSOAPBodyContent(SOAPMessage soapMessage, Collection<Part> partsOfBody) throws ValidationError {
        
        List<QName> leftPartElementNames = new ArrayList<QName>();
        // collect the QNames of the SOAPBody parts
        for (Part part : partsOfBody) {
            // A list, not a set, so a message declaring the same element in two parts needs two
            // such children. A part defined by type gives a null element name here, which no child
            // QName equals, so it is always reported missing.
            leftPartElementNames.add(part.getElementName()); // IMPORTANT: getElementName(): here we assume that the body is constructed by elements (not type)
        }
        
        try {
            // walk over nodeList of children nodes;
            // for each element node, check that it is one of the expected part elements
            NodeList bodyChildNodes = soapMessage.getSOAPBody().getChildNodes();

            // Text and comment nodes such as whitespace between elements are skipped; only element
            // children count.
            for (int i = 0; i < bodyChildNodes.getLength(); i++) {
                Node childNode = bodyChildNodes.item(i);

                if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element)childNode; 
                    
                    // The prefix only feeds error messages, since it takes no part in matching.
                    String nodePrefix =  (childNode.getPrefix()!=null) ? childNode.getPrefix() : "";
                    QName nodeQName = new QName(childNode.getNamespaceURI(), childNode.getLocalName(), nodePrefix);

                    // List.remove ticks off one expected entry per matching child, and QName
                    // equality compares only namespace URI and local part, so the prefix never
                    // matters. Child order is not checked, and a second child with the same name
                    // fails because its entry is already gone.
                    if(!leftPartElementNames.remove(nodeQName)) {
                        // child node is NOT expected

                        
                        if(leftPartElementNames.size() == 1) {
                            // only one single SOAP Body part expected - print expected child
                            throw new ValidationError("Invalid SOAP Body child element: " + qNameAsString(nodeQName, childElement) + ", " 
                                                     + "expected: " + qNameAsString(leftPartElementNames.get(0), childElement));
                        } else {
                            // more than one SOAP Body part is possible
                            throw new ValidationError("Invalid SOAP Body child element: " + qNameAsString(nodeQName, childElement) + ", " 
                                                                        + "expected one of: " + qNamesAsString(leftPartElementNames, childElement));

                        }
                    }
                }
            }
        }
        catch(SOAPException e) {
            // A missing body is reported as a ValidationError rather than as an internal error.
            throw new ValidationError("Missing SOAP Body");
        }
        
        // Runs after the walk, so an unexpected child is reported before missing ones. The
        // document element serves only to resolve prefixes for the message text.
        if(!leftPartElementNames.isEmpty()) {
            // some parts of the body document are missing (some part elements are not found in SOAP Body)
            throw new ValidationError("Missing SOAP Body child element(s): " + qNamesAsString(leftPartElementNames, soapMessage.getSOAPPart().getDocumentElement()) );
        }
}
    
    
    /**
     * Checks if the SOAP header contains at least the children of elements that are defined in the parts of partsOfHeaders
     */
    public static void validateDocStyleSOAPHeaderContent(SOAPMessage soapMessage, Collection<Part> partsOfHeaders) throws ValidationError {
        // Without declared header parts the header is never read, so a message with no SOAP header
        // passes.
        if(partsOfHeaders.isEmpty()) {
            return;
        }
        
        List<QName> leftPartElementNames = new ArrayList<QName>();
        // collect the QNames of the SOAPHeader parts
        for (Part part : partsOfHeaders) {
            leftPartElementNames.add(part.getElementName()); // IMPORTANT: getElementName(): here we assume that the header is constructed by elements (not type)
        }
        
        // If the header cannot be obtained, nothing is ticked off and every declared header
        // element is reported missing below.
        try {
            // walk over nodeList of children nodes;
            // for each element node, tick off the matching part element
            NodeList headerChildNodes = soapMessage.getSOAPHeader().getChildNodes();

            for (int i = 0; i < headerChildNodes.getLength(); i++) {
                Node childNode = headerChildNodes.item(i);

                if(childNode.getNodeType() == Node.ELEMENT_NODE) {
                    
                    String nodePrefix =  (childNode.getPrefix()!=null) ? childNode.getPrefix() : "";
                    QName nodeQName = new QName(childNode.getNamespaceURI(), childNode.getLocalName(), nodePrefix);

                    // Header children not named by any part, and repeats of a named one, are
                    // accepted. Only the absence of a declared header element is an error.
                    if(!leftPartElementNames.remove(nodeQName)) {
                        // either child node is not expected -- that's ok in case of SOAP header
                    }
                }
            }
        }
        catch(SOAPException e) {
            // this is ok - there is no soapHeader present
        }
        
        if(!leftPartElementNames.isEmpty()) {
            // some parts of the header are missing (some part elements are not found in SOAP Header)
            throw new ValidationError("Missing SOAP Header child element(s): " +  qNamesAsString(leftPartElementNames, soapMessage.getSOAPPart().getDocumentElement()) );
        }
    }
    
    
    private static String qNamesAsString(List<QName> qNames, Element contextElemForNamespace) {
        // Two names give "[ns:a, ns:b]"; an empty list gives "[]".
        StringBuilder sb = new StringBuilder("[");

        for(Iterator<QName> it = qNames.iterator(); it.hasNext();) {
            QName qName = it.next();
            
            sb.append(qNameAsString(qName, contextElemForNamespace));
            
            if(it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        
        return sb.toString();
    }
    private static String qNameAsString(QName qName, Element contextElemForNamespace) {
        // if no prefix could be resolved although the qName has a namespace, use qName.toString() ("{namespace}localPart")
        String prefixedLocalName = XmlUtil.getQNameString(qName, XmlW3CUtil.getNamespaces(contextElemForNamespace));
        // A name with no namespace keeps the resolved string as it is.
        return (prefixedLocalName.contains(":") == false && StringUtil.isSet(qName.getNamespaceURI())) ? qName.toString() : prefixedLocalName;
    }

    
    
    private void validate(SOAPMessage soapMessage) throws ValidationError, VelnonexException {
        
        // The whole envelope is serialized and validated as one document against the schema given
        // to the constructor.
        ByteArrayInputStream is = new ByteArrayInputStream(SOAPUtil.getBytes(soapMessage));
        
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        
        boolean valid;
        try {
            valid = Validator.validate(is, err, validationSchema);
        }
        catch(VelnonexException e) {
            // Only the short message of the validator failure is carried over into the new
            // exception.
            throw new VelnonexException("error during validation: " + e.getShortMessage());
        }

        if (valid == false) {
            // validation failed!
            
            String errorStr = err.toString(); // pretty much ensured that the err string is wellformed xml document
            Document errorsDoc;
            try {
                errorsDoc = XmlW3CUtil.getDocument(errorStr);
            } catch (Exception e) {
                // due to the comment above; shouldn't occure
                Tracer.debug("error parsing error string", e);
                // An empty document has no root element, so the thrown error then carries no error
                // text.
                errorsDoc = new DocumentImpl();
            } 
            throw new ValidationError(errorsDoc);
        }
    }
    
    /**
     * Carries errors as an <Errors> document so callers can return them as XML.
     */
    public static class ValidationError extends Exception {

        private static final long serialVersionUID = 1L;
        private static final IBISTracer Tracer = IBISTracer.getTracer(ValidationError.class);
        private final Document errorsDocument;
        
        public ValidationError(String errorString) {
            super(errorString);
            errorsDocument = createErrorsDocument(errorString);
            
        }
        
        /**
         * This constructor does not pass a message to Exception, so getMessage() returns null; the
         * detail lives only in the document.
         */
        public ValidationError(Document errorsDocument) {
            this.errorsDocument = errorsDocument;
        }
        
        /**
         * For example "Missing SOAP Body" becomes <Errors><Error>Missing SOAP
         * Body</Error></Errors>.
         */
        public static Document createErrorsDocument(String errorString) {
            
            Document doc = new DocumentImpl();
            Element rootElement = doc.createElement("Errors");
            Element errorElement = doc.createElement("Error");
            errorElement.setTextContent(errorString);
            rootElement.appendChild(errorElement);
            
            doc.appendChild(rootElement);
            
            return doc;
        }
        
        public Document getErrorsDocument() {
            return errorsDocument;
        }
        
        public String getErrorsDocumentString() {
            try {
                return XmlW3CUtil.convertToStringWithNoXMLDeclaration(errorsDocument);
            } catch(TransformerException e) {
                Tracer.error("getErrorsDocumentString()", e);
                // Callers get an empty string, not an exception, when the document cannot be
                // serialized.
                return "";
            }
        }
    }
    
   
    
}
