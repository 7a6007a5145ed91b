package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.sun.xml.messaging.saaj.soap.impl.SOAPTextImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.xerces.dom.DocumentImpl;
import org.dom4j.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SOAPUtil
{
   private static IBISTracer Tracer = IBISTracer.getTracer(SOAPUtil.class);
   
   public static final QName XMLMIME_CONTENTTYPE = new QName("http://www.w3.org/2005/05/xmlmime", "contentType");
   
   public static final String XOP_NAMESPACEURI = "http://www.w3.org/2004/08/xop/include";
   public static final QName XOP_INCLUDE = new QName(XOP_NAMESPACEURI, "Include", "xop");
   
   public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
   public static final QName XSI_TYPE = new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi");
   
   public static final String FAULTCODE_VERSION_MISMATCH = "VersionMismatch";
   public static final String FAULTCODE_MUST_UNDERSTAND = "MustUnderstand";
   public static final String FAULTCODE_CLIENT = "Client";
   public static final String FAULTCODE_SERVER = "Server";
   
   /**
    * Creates a SOAPFaultException, using given faultCode and faultString, and
    * using the given protocolStr.<br />
    * The proper namespace for the given faultCode is generated based
    * on the given protocolStr.
    * 
    * @param faultString
    * @param standardFaultCode must be one of the FAULTCODE_xyz constants (e.g. FAULTCODE_SERVER)
    * @param protocolStr
    * @return
    */
   public static SOAPFaultException createSOAPFaultException(String faultString, String standardFaultCode, String protocolStr)
   {
      Tracer.debug("createSOAPFaultException:");
      SOAPFault soapFault = createSOAPFault(faultString, standardFaultCode, protocolStr);
      return new SOAPFaultException(soapFault);
   }

   /**
    * Creates a SOAPFaultException, using given faultCode and faultString, and
    * using the given protocolStr.
    * 
    * @param faultString
    * @param faultCode
    * @param protocolStr
    * @return
    */
   public static SOAPFaultException createSOAPFaultException(String faultString, QName faultCode, String protocolStr)
   {
      Tracer.debug("createSOAPFaultException:");
      SOAPFault soapFault = createSOAPFault(faultString, faultCode, protocolStr);
      return new SOAPFaultException(soapFault);
   }

   /**
    * Creates a SOAPFault, using the given faultCode and faultString, and using the given protocolStr.<br />
    * The proper namespace for the given faultCode is generated based on the given protocolStr.
    * 
    * @param faultString
    * @param standardFaultCode must be one of the FAULTCODE_xyz constants (e.g. FAULTCODE_SERVER)
    * @param protocolStr one of the SOAP 1.1 or SOAP 1.2 protocol strings
    * @return
    */
   public static SOAPFault createSOAPFault(String faultString, String standardFaultCode, String protocolStr)
   {
      // SOAP 1.1 envelope namespace is the default. It is also used for a null or unknown protocol
      // string, matching the SOAP 1.1 fallback in the QName overload.
      String faultCodeNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
      String faultCodeLocalpart = standardFaultCode;
      
      //determine the namespace / localpart of the faultCode
      if (protocolStr != null && protocolStr.equals(SOAPConstants.SOAP_1_2_PROTOCOL))
      {
         faultCodeNamespace = "http://www.w3.org/2003/05/soap-envelope";
         // SOAP 1.2 renamed Client to Sender and Server to Receiver. VersionMismatch and
         // MustUnderstand keep the same local name in both versions and pass through unchanged.
         if (FAULTCODE_CLIENT.equals(faultCodeLocalpart))
            faultCodeLocalpart = "Sender";
         else if (FAULTCODE_SERVER.equals(faultCodeLocalpart))
            faultCodeLocalpart = "Receiver";
      }
      QName qNamefaultCode = new QName(faultCodeNamespace, faultCodeLocalpart);
      
      return createSOAPFault(faultString, qNamefaultCode, protocolStr);
   }

   /**
    * Creates a SOAPFault for given faultCode and faultString, and using the given protocolStr.
    * 
    * @param faultString
    * @param faultCode
    * @param protocolStr if null or an illegal/unknown SOAP protocol string, "SOAP 1.1 Protocol" is used
    * @return
    */
   public static SOAPFault createSOAPFault(String faultString, QName faultCode, String protocolStr)
   {
      Tracer.debug("createSOAPFault:");
      
      String protocolStrToUse = protocolStr;
      if (protocolStrToUse == null || (
            !protocolStrToUse.equals(SOAPConstants.SOAP_1_1_PROTOCOL) &&
            !protocolStrToUse.equals(SOAPConstants.SOAP_1_2_PROTOCOL)))
      {
         // Any value other than the two protocol strings, including
         // SOAPConstants.DYNAMIC_SOAP_PROTOCOL, is replaced by SOAP 1.1.
         protocolStrToUse = SOAPConstants.SOAP_1_1_PROTOCOL;
      }
      
      SOAPFault soapFault = null;
      try
      {
         // Returns null when the factory or fault creation fails. The error is only logged, so
         // callers receive null.
         soapFault = SOAPFactory.newInstance(protocolStrToUse).createFault(faultString, faultCode);
      }
      catch (SOAPException ex)
      {
         Tracer.error("error generating soap fault", ex);
      }
      return soapFault;
   }
   
   /**
    * Returns a QName for the faultCode element of the given SOAPFault.
    * 
    * @param soapFault
    * @return
    */
   public static QName getFaultCodeQName(SOAPFault soapFault)
   {
      Element faultCodeElem = null;
      if (soapFault.getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/"))
      {
         //in the SOAP 1.1 case, we have a faultcode element, looked up by its tag name
         NodeList list = soapFault.getElementsByTagName("faultcode");
         // SOAP 1.1 faultcode is unqualified, so it is found by plain tag name. SOAP 1.2 nests the
         // value as Code/Value in the envelope namespace.
         faultCodeElem = (Element)list.item(0);
      }
      else
      {  //SOAP 1.2
         NodeList list = soapFault.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Code");
         if (list != null && list.getLength() > 0)
         {
            Element codeElem = (Element)list.item(0);
            list = codeElem.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Value");
            if (list != null && list.getLength() > 0)
            {
               faultCodeElem = (Element)list.item(0);
            }
         }
      }
      // getFaultCode returns the prefixed text, e.g. "soap:Server". The namespaces in scope at the
      // code element are needed to resolve that prefix into a full QName.
      return XmlUtil.getQName(soapFault.getFaultCode(), XmlW3CUtil.getNamespaces(faultCodeElem));
   }

   /**
    * Returns the SOAP protocol string ("SOAP 1.1 Protocol" or "SOAP 1.2 Protocol") for given SOAPMessage. In case of e.g. 
    * an error, "SOAP 1.1 Protocol" is returned.
    * 
    * @param soapMessage
    * @return
    */
   public static String getSOAPProtocolString(SOAPMessage soapMessage)
   {
      String protocolStr = SOAPConstants.SOAP_1_1_PROTOCOL;
      try
      {
         if (soapMessage != null)
         {
            SOAPBody soapBody = soapMessage.getSOAPBody();
            // The protocol is decided only by the body's namespace. A message without a readable
            // body is reported as SOAP 1.1.
            if (soapBody != null && "http://www.w3.org/2003/05/soap-envelope".equals(soapBody.getNamespaceURI()))
               protocolStr = SOAPConstants.SOAP_1_2_PROTOCOL;
         }
      }
      catch (SOAPException e)
      {}
      return protocolStr;
   }
   
   /**
    * Ensures that the given SOAPFault has the correct child order:
    * 1. faultcode
    * 2. faultstring
    * 3. faultactor
    * 4. detail
    * 5. all other children
    * 
    * @param soapFault
    */
   public static void fixSOAPFaultChildOrder(SOAPFault soapFault)
   {
      // A null fault is accepted and left as a no-op.
      if (soapFault == null)
         return;
      
      Map<String, SOAPElement> codeReasonOthers = new HashMap<String, SOAPElement>();
      
      //get existing fault children and remove them
      Iterator it = soapFault.getChildElements();
      // Children are keyed by local name only, so the prefix and namespace do not affect which
      // slot an element takes.
      while (it.hasNext())
      {
         SOAPElement elem = (SOAPElement)it.next();
         codeReasonOthers.put(elem.getLocalName(), elem);
         elem.detachNode();
      }
      
      try
      {
         //now, re-add them in the proper order
         SOAPElement elem = codeReasonOthers.remove("faultcode");
         // SOAP 1.1 fault children are re-added in the order faultcode, faultstring, faultactor,
         // detail. Missing ones are skipped.
         if (elem != null)
            soapFault.addChildElement(elem); //code
         elem = codeReasonOthers.remove("faultstring");
         if (elem != null)
            soapFault.addChildElement(elem); //reason
         elem = codeReasonOthers.remove("faultactor");
         if (elem != null)
            soapFault.addChildElement(elem); //role
         elem = codeReasonOthers.remove("detail");
         if (elem != null)
            soapFault.addChildElement(elem); //detail
         
         //other children
         for (SOAPElement otherElem : codeReasonOthers.values())
            soapFault.addChildElement(otherElem);
      }
      catch (SOAPException e)
      {
         // On failure the fault may be left with only some of its children re-attached.
         Tracer.warn("fixSOAPFaultChildrenOrder", e);
      }
   }

   /**
    * Returns the bytes created from given SOAPMessage. Returns null, in case of an error.
    * 
    * @param soapRequestMsg
    * @return
    */
   public static byte[] getBytes(SOAPMessage soapRequestMsg)
   {
      Tracer.debug("getBytes:");
      
      byte[] result = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
         Transformer transformer = XMLProcessorUtil.getTransformer();
         
         transformer.transform(soapRequestMsg.getSOAPPart().getContent(), new StreamResult(baos));
         // Any exception, including a null message, yields null rather than an empty array.
         result = baos.toByteArray();
      }
      catch (Exception ex)
      {
         Tracer.error("getBytes:", ex);
      }
      
      return result;
   }
      
   /**
    * Returns the content of given SOAPMessage as string. In case of an error,
    * an empty string is returned.
    * 
    * @param soapMsg
    * @param omitXMLDeclaration whether to omit the xml declaration (<?xml ... ?>) or not
    * @return
    */
   public static String getStringValue(SOAPMessage soapMsg, boolean omitXMLDeclaration)
   {
      try
      {
         StringWriter sw = new StringWriter();
         Transformer transformer = XMLProcessorUtil.getTransformer();
         // Output goes to a StringWriter, so this only sets the encoding named in the XML
         // declaration.
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         if (omitXMLDeclaration)
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(soapMsg.getSOAPPart().getContent(), new StreamResult(sw));
         
         return sw.toString();
      }
      catch (Exception ex)
      {
         Tracer.error("getStringValue:", ex);
      }
      // Any failure yields an empty string, indistinguishable from an empty result.
      return "";
   }
   
   /**
    * Returns the content of given SOAPMessage, truncated to a max length
    * of 2000 chars for tracing.
    * 
    * @param soapMsg
    * @return
    */
   public static String getStringValueForTrace(SOAPMessage soapMsg)
   {
      if (soapMsg == null)
         return "null";
      
      String value = getStringValue(soapMsg, true);
      // For example, a 2500-character value becomes its first 2000 characters plus "[...]", 2005
      // characters in total.
      if (value.length() > 2000)
         return value.substring(0, 2000) + "[...]";
      
      return value;
   }
   
   /**
    * Writes the content of given soapMessage to the given OutputStream.
    * Note that the methods closes the output stream.
    * Note also that the method doesn't ensure that the outputStream is flushed
    * or buffered. Add e.g. a BufferedOutputStream around it, in order to get good
    * performance, if needed.
    * 
    * @param soapMessage
    * @param outputStream
    * @throws TransformerException
    * @throws SOAPException
    */
   public static void writeToOutputStream(SOAPMessage soapMessage, OutputStream outputStream)
      throws TransformerException, SOAPException
   {
      try
      {
         Transformer transformer = XMLProcessorUtil.getTransformer();
         transformer.transform(soapMessage.getSOAPPart().getContent(), new StreamResult(outputStream));
      }
      finally
      {
         // The stream is closed even when the transformation throws, so callers must not write to
         // it afterwards.
         IBISPluginStreamUtils.close(outputStream);
      }
   }

   /**
    * Takes the given messageProperty and generates a SOAPMessage from it.
    * 
    * @param messageProperty
    * @param endpointProperties
    * @param operation
    * @return
    */
   public static SOAPMessage buildSoapRequestMessage(WSDLMessageProperty messageProperty, EndpointProperties endpointProperties, String operation)
   {
      SOAPMessageBuilder soapMsgBuilder = new SOAPMessageBuilder(messageProperty, endpointProperties, operation);
      return soapMsgBuilder.buildRequestMessage();
   }

   /**
    * Takes the given messageProperty and generates a SOAPMessage from it for a response (or
    * oneway output operation/message).
    * 
    * @param messageProperty
    * @param endpointProperties
    * @param operation
    * @return
    */
   public static SOAPMessage buildSoapResponseMessage(WSDLMessageProperty messageProperty, EndpointProperties endpointProperties, String operation)
   {
      SOAPMessageBuilder soapMsgBuilder = new SOAPMessageBuilder(messageProperty, endpointProperties, operation);
      return soapMsgBuilder.buildResponseMessage();
   }

   /**
    * Takes the given messageProperty and generates a SOAP fault message from it.
    * 
    * @param messageProperty
    * @param faultName name of the fault message to create
    * @param endpointProperties
    * @param operation
    * @return
    */
   public static SOAPMessage buildSoapFaultMessage(WSDLMessageProperty messageProperty, String faultName,
         EndpointProperties endpointProperties, String operation)
   {
      SOAPMessageBuilder soapMsgBuilder = new SOAPMessageBuilder(messageProperty, endpointProperties, operation);
      return soapMsgBuilder.buildFaultMessage(faultName);
   }
   
   /**
    * Checks whether given SOAPMessage is a SOAP fault message or not.
    * 
    * @param soapMessage
    * @return true if soapMessage is a SOAP fault message, false otherwise
    */
   public static boolean isSoapFaultMessage(SOAPMessage soapMessage)
   {
      SOAPBody body;
      try
      {
         body = soapMessage.getSOAPBody();
      }
      catch (SOAPException e)
      {
         return false;
      }
      // A body without a fault child means the message is not a fault.
      return (body.getFault() != null);
   }

   /**
    * Converts a SOAPFaultException to an VelnonexException.<br />
    * The newly created VelnonexException is built from the SOAPFaultException's faultString
    * and, if existing, the first entry of its detail.
    *  
    * @param ex
    * @return
    */
   public static VelnonexException createVelnonexExceptionFromSOAPFaultException(SOAPFaultException ex)
   {
      // Only the first detail entry is used; any further entries are dropped.
      SOAPFault soapFault = ex.getFault();
      String faultString = soapFault.getFaultString();
      Detail soapFaultDetail = soapFault.getDetail();
      if (soapFaultDetail != null)
      {
         Iterator<DetailEntry> it = soapFaultDetail.getDetailEntries();
         if (it.hasNext())
         {
            try
            {
               String detailStr = XmlW3CUtil.convertToString(it.next());
               return VelnonexException.newInstanceWithUnlocalizedMsg(faultString, detailStr);
            }
            catch (TransformerException e2)
            {
               // If the detail cannot be serialized, the exception is built from the fault string
               // alone.
               Tracer.debug("error serializing fault detail", e2);
            }
         }
      }
      return VelnonexException.newInstanceWithUnlocalizedMsg(faultString);
   }
   
   /**
    * Gets the SOAPMessage, based on given inputStream, using a MessageFactory for the given protocol.
    * 
    * @param inputStream
    * @param protocol protocol of the expected SOAP message (SOAP 1.1 or SOAP 1.2), or null to use SOAP 1.1
    * @return
    * @throws SOAPException
    * @throws IOException
    */
   public static SOAPMessage getSoapMessage(InputStream inputStream, String protocol)
      throws SOAPException, IOException
   {
      String protocolStrToUse = protocol;
      // Same fallback as in createSOAPFault: anything but the SOAP 1.1 or 1.2 protocol string
      // becomes SOAP 1.1.
      if (protocolStrToUse == null || (
            !protocolStrToUse.equals(SOAPConstants.SOAP_1_1_PROTOCOL) &&
            !protocolStrToUse.equals(SOAPConstants.SOAP_1_2_PROTOCOL)))
      {
         protocolStrToUse = SOAPConstants.SOAP_1_1_PROTOCOL;
      }
      SOAPMessage soapMessage = null;
      MessageFactory msgFactory = MessageFactory.newInstance(protocolStrToUse);
      // Content is read only when the envelope is accessed below. Because the method does that
      // itself, parse errors surface from here as SOAPException.
      soapMessage = msgFactory.createMessage(null, inputStream);
      //accessing the envelope forces it to be parsed
      soapMessage.getSOAPPart().getEnvelope();
      
      return soapMessage;
   }
   
   /**
    * Gets the SOAPMessage, based on given byte[], using a MessageFactory for the given protocol.
    * 
    * @param byteArr
    * @param protocol protocol of the expected SOAP message (SOAP 1.1 or SOAP 1.2), or null to use SOAP 1.1
    * @return
    * @throws SOAPException
    * @throws IOException
    */
   public static SOAPMessage getSoapMessage(byte[] byteArr, String protocol)
      throws SOAPException, IOException
   {
      return getSoapMessage(new ByteArrayInputStream(byteArr), protocol);
   }
   
   /**
    * Returns the local name of the only child element under soapMessage's SOAPBody, or null, if there is no such child
    * or more than one.
    * 
    * @param soapMessage
    * @return
    */
   public static String getSoapBodyChildLocalName(SOAPMessage soapMessage)
   {
      QName qName = getSoapBodyChildQName(soapMessage);
      return (qName != null ? qName.getLocalPart() : null);
   }
   
   /**
    * Returns the QName of the only child element under soapMessage's SOAPBody, or null, if there is no such child
    * or more than one.
    * 
    * @param soapMessage
    * @return
    */
   public static QName getSoapBodyChildQName(SOAPMessage soapMessage)
   {
      QName qName = null;
      try
      {
         boolean visitedFirstChildElem = false;
         NodeList bodyChildNodes = soapMessage.getSOAPBody().getChildNodes();
         // Non-element children such as whitespace text are ignored when counting.
         for (int i = 0; i < bodyChildNodes.getLength(); i++)
         {
            Node childNode = bodyChildNodes.item(i);
            if (childNode instanceof Element)
            {
               // A second element makes the result ambiguous, so the method returns null at once.
               if (visitedFirstChildElem)
                  return null;
               qName = new QName(childNode.getNamespaceURI(), childNode.getLocalName());
               visitedFirstChildElem = true;
            }
         }
      }
      catch (SOAPException e)
      {
         // On error, the result is null, or the QName found before the failure.
         Tracer.error("getSoapBodyChildQName", e);
      }
      return qName;
   }

   /**
    * Sets the content of messageVariable, based on soapMessage's content.
    * 
    * @param soapMessage
    * @param messageVariable
    * @param hasRpcStyleBinding
    * @param wfSystemProperties
    * @throws VelnonexException
    */
   public static void setMessageVariableContent(SOAPMessage soapMessage, VariableDefinition messageVariable, boolean hasRpcStyleBinding,
         IBISPropertyHandler wfSystemProperties)
      throws VelnonexException
   {
      Tracer.debug("setMessageVariableContent(); msgVar: " + messageVariable);
      
      boolean messageSuccessfullyMatched = false;
      SOAPBody soapMsgBody = null;
      try
      {
         soapMsgBody = soapMessage.getSOAPBody();
      }
      catch (SOAPException e)
      {
         Tracer.debug("error getting soapBody", e);
         throw new VelnonexException("error getting soapBody", e);
      }
      
      // The body is fetched before this check, so a failing getSOAPBody is reported even when
      // messageVariable is null.
      if (messageVariable == null || !messageVariable.getVariableType().isOfMessageKind())
      {
         throw new VelnonexException("MessageVariable is null");
      }
      
      SOAPHeader soapHeader = null;
      try
      {
         // A missing or unreadable header is tolerated. With a null header, element parts are
         // searched in the body only.
         soapHeader = soapMessage.getSOAPHeader();
      }
      catch (SOAPException e)
      {
      }
      
      SOAPElement partsParent = null;
      // For RPC style, the first body child is the operation wrapper and the parts are its
      // children. For document style, the parts sit directly under the body.
      if (hasRpcStyleBinding)
      {
         Iterator<javax.xml.soap.Node> bodyChildrenIterator = soapMsgBody.getChildElements();
         while (partsParent == null && bodyChildrenIterator.hasNext())
         {
            Object bodyChild = bodyChildrenIterator.next();
            if (bodyChild instanceof SOAPElement)
               partsParent = (SOAPElement)bodyChild;
         }
         if (partsParent == null)
            Tracer.warn("no method element under SOAPBody");
      }
      else
         partsParent = soapMsgBody;
      
      if (partsParent != null)
      {
         Tracer.debug("using partsParent " + partsParent.getNodeName());
         
         //in the partsParent, find all children, by iterating over them once, and 
         //immediately storing them into a Map<String, Node>, with their localname as key 
         Map<String, Node> localNamePartElementsMap = new HashMap<String, Node>();
         Iterator<javax.xml.soap.Node> partElementsIter = partsParent.getChildElements();
         while (partElementsIter.hasNext())
         {
            Node partElement = (Node)partElementsIter.next();
            Tracer.debug(" child {" + partElement.getNamespaceURI() + "}" + partElement.getLocalName() +
                  ", class:" + partElement.getClass());
            // Keyed by local name only, so namespaces are ignored, and a later element with the
            // same local name replaces an earlier one. Only parts defined by type are looked up
            // here.
            localNamePartElementsMap.put(partElement.getLocalName(), partElement);
         }
         
         //now, for all parts defined in the messageVariable's WSDL message...
         for (Part wsdlPart : messageVariable.getVariableType().getMessageParts().keySet())
         {
            Tracer.debug(" - looking for data for wsdlPart " + wsdlPart.getName());
            
            //get matching part element, either via localname, or via elementName
            Node mappedPartElement = null;
            QName partElemQName = null; //schema type for newly created property
            if (wsdlPart.getElementName() == null) //part defined by type
            {
               partElemQName = wsdlPart.getTypeName();
               //check whether we got a special wsdld type & base type mapping for the wsdl part, e.g. for enum values
               QName basePropertyType = messageVariable.getVariableType().getMessageParts().get(wsdlPart);
               // A base type registered for the part replaces its declared type name when the
               // property is created.
               if (basePropertyType != null)
                  partElemQName = basePropertyType;
               
               mappedPartElement = localNamePartElementsMap.get(wsdlPart.getName());
            }
            else //part defined by element
            {
               partElemQName = wsdlPart.getElementName();
               Tracer.debug(" -  part has elementType " + wsdlPart.getElementName());
               
               //look first in the SOAPBody.
               Iterator<javax.xml.soap.Node> partElementIter = partsParent.getChildElements(wsdlPart.getElementName());
               // Only the first matching child is used; later elements with the same QName are
               // ignored.
               if (partElementIter.hasNext())
                  mappedPartElement = (Node)partElementIter.next();
               else
                  Tracer.debug(" -  partsParent has no such child element");
               
               // The header is searched only when the body has no match, so a body element always
               // takes precedence.
               if (mappedPartElement == null && soapHeader != null)
               {
                  //look in the SOAPHeader for the element
                  Tracer.debug(" -  look for the element " + wsdlPart.getElementName() + " in the SOAPHeader");
                  Iterator<javax.xml.soap.Node> headerPartElementIter = soapHeader.getChildElements(wsdlPart.getElementName());
                  if (headerPartElementIter.hasNext())
                     mappedPartElement = (Node)headerPartElementIter.next();
                  else
                     Tracer.debug(" -  element not found in the SOAPHeader");
               }
            }
            
            if (mappedPartElement != null)
            {
               Tracer.debug("    found element " + mappedPartElement.getNodeName());
               
               //create a "WSDL part property" in wfSystemProperties 
               String propertyName = messageVariable.getName() + "." + wsdlPart.getName();
               // The property name is the variable name and the part name joined by a dot. For
               // example, variable "request" and part "num1" give "request.num1".
               IBISProperty prop = PropertyFactory.createProperty(partElemQName, propertyName);
               // Document-typed properties get a DOM4j copy of the whole part element. All others
               // get only its text content, which concatenates the text of all descendants.
               if (prop.getType().equals(Document.class))
               {
                  Document partColumnDocument = XmlW3CUtil.convertToDOM4j(mappedPartElement, true).getDocument();
                  prop.setValue(partColumnDocument);
               }
               else
               {
                  prop.setValue(mappedPartElement.getTextContent());
               }
               Tracer.debug("     adding property " + prop);
               wfSystemProperties.setProperty(prop);
               
               messageSuccessfullyMatched = true;
            }
            else
               Tracer.warn("SOAPElement for WSDLPart " + wsdlPart.getName() + " not found");
         }
      }
      
      // One matched part is enough to accept the message; unmatched parts are only logged as
      // warnings. The exception text carries at most 2000 characters of the message.
      if (messageSuccessfullyMatched) //if we found something
      {
         //add a WSDL message property to wfSystemProperties
         wfSystemProperties.setProperty(new WSDLMessageProperty(messageVariable, wfSystemProperties));
         
         if (Tracer.isDebugEnabled())
            Tracer.debug("setMessageVariableContent(): wfSystemProperties afterwards: " + wfSystemProperties);
      }
      else
         throw new VelnonexException("Content of SOAP message could not be mapped to WSDL message " +
               messageVariable.getVariableType().getTypeName() + "; content of SOAP message: " + getStringValueForTrace(soapMessage));
   }
   
   /**
    * Builds a SOAPMessage around the SOAPBody content of given InputStream.
    * For example, this method builds a SOAPMessage around the content of soapBodyContentInputStream:
    * <pre>
    * &lt;SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"&gt;
    *   &lt;SOAP-ENV:Body&gt;
    *     <i>soapBodyContent goes here</i>
    *   &lt;/SOAP-ENV:Body&gt;
    * &lt;/SOAP-ENV:Envelope&gt;
    * </pre>
    * 
    * @param inputStreamWithSoapBodyContent
    * @param protocol protocol of the expected SOAP message (SOAP 1.1 or SOAP 1.2)
    * @return
    * @throws IOException
    * @throws SAXException
    * @throws SOAPException
    */
   public static SOAPMessage buildSoapMessageAroundSoapBodyContent(InputStream inputStreamWithSoapBodyContent, String protocol)
         throws IOException, SAXException, SOAPException
   {
      Tracer.debug("buildSoapMessageAroundSoapBodyContent()");
      SOAPMessage soapMessage = null;
      
      String protocolStrToUse = protocol;
      // Same fallback as in createSOAPFault: anything but the SOAP 1.1 or 1.2 protocol string
      // becomes SOAP 1.1.
      if (protocolStrToUse == null || (
            !protocolStrToUse.equals(SOAPConstants.SOAP_1_1_PROTOCOL) &&
            !protocolStrToUse.equals(SOAPConstants.SOAP_1_2_PROTOCOL)))
      {
         protocolStrToUse = SOAPConstants.SOAP_1_1_PROTOCOL;
      }
      
      // The content is parsed before any message is created, so a parse error leaves no half-built
      // message behind.
      org.w3c.dom.Document soapBodyContentDoc = XmlW3CUtil.getDocument(inputStreamWithSoapBodyContent);
      
      MessageFactory msgFactory = MessageFactory.newInstance(protocolStrToUse);
      soapMessage = msgFactory.createMessage();
      SOAPBody soapBody = soapMessage.getSOAPPart().getEnvelope().getBody();
      // The parsed element belongs to a different owner document. It must be imported into the
      // SOAP part before it can be appended; appending it directly is a DOM wrong-document error.
      Node importedNode = soapMessage.getSOAPPart().importNode(soapBodyContentDoc.getDocumentElement(), true);
      soapBody.appendChild(importedNode);
      
      return soapMessage;
   }
   
   /**
    * Writes the content of the soapMessage's SOAPBody to the given outputStreamToWriteTo.<br />
    * For content of soapMessage's SOAPBody like
    * <pre>
    * &lt;SOAP-ENV:Body&gt;
    *   &lt;tns:echoAsHex&gt;
    *     &lt;tns:data xsi:type="xsd:base64Binary"&gt;aGVsbG8=&lt;/tns:data&gt;
    *   &lt;/tns:echoAsHex&gt;
    * &lt;/SOAP-ENV:Body&gt;
    * </pre>
    * this method outputs the first element under the SOAPBody, i.e. the tns:echoAsHex element.
    * 
    * @param soapMessage
    * @param outputStreamToWriteTo
    * @throws SOAPException
    * @throws UnsupportedEncodingException
    * @throws TransformerException
    */
   public static void writeSoapBodyContentToStream(SOAPMessage soapMessage, OutputStream outputStreamToWriteTo)
      throws SOAPException, UnsupportedEncodingException, TransformerException
   {
      Iterator<javax.xml.soap.Node> soapBodyChildrenIterator = soapMessage.getSOAPBody().getChildElements();
      if (soapBodyChildrenIterator.hasNext())
      {
         // Text nodes such as whitespace between tags are skipped. Only the first element found is
         // written; any further body elements are ignored.
         Object obj = soapBodyChildrenIterator.next();
         //skip whitespace
         while (obj instanceof SOAPTextImpl && soapBodyChildrenIterator.hasNext())
         {
            obj = soapBodyChildrenIterator.next();
         }
         // Reached when the body holds only text nodes.
         if (obj instanceof SOAPTextImpl)
         {
            Tracer.warn("writeSoapBodyContentToStream() no element under SOAPBody");
            return;
         }
         SOAPElement soapBodyChild = (SOAPElement)obj; 
         XmlW3CUtil.convertToOutputStream(soapBodyChild, outputStreamToWriteTo);
      }
      else
      {
         Tracer.warn("writeSoapBodyContentToStream() no element under SOAPBody");
      }      
   }
   
   /**
    * Writes the content of given SOAPMessage's SOAPBody as WSDL part document.<br />
    * E.g., given a soapMessage like
    * <pre>
    * &lt;SOAP-ENV:Envelope xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/"&gt;
    *   &lt;SOAP-ENV:Body&gt;
    *     &lt;soap:addThis&gt;
    *       &lt;num1&gt;23&lt;/num1&gt;
    *       &lt;num2&gt;3&lt;/num2&gt;
    *     &lt;/soap:addThis&gt;
    *   &lt;/SOAP-ENV:Body&gt;
    * &lt;/SOAP-ENV:Envelope&gt;
    * </pre>
    * this outputs this (for an RPC style binding):
    * <pre>
    * &lt;message&gt;
    *   &lt;num1&gt;23&lt;/num1&gt;
    *   &lt;num2&gt;3&lt;/num2&gt;
    * &lt;/message&gt;
    * </pre>
    * 
    * @param soapMessage
    * @param outputStreamToWriteTo
    * @param wsdlMessage the wsdlMessage corresponding to the message to write; 
    *           needed to map WSDL part to SOAP children elements.
    * @param hasRpcStyleBinding whether the binding has an RPC style
    * @throws VelnonexException
    */
   public static void writePayloadAsMessageDocumentToStream(SOAPMessage soapMessage, OutputStream outputStreamToWriteTo,
         Message wsdlMessage, boolean hasRpcStyleBinding)
         throws VelnonexException
   {
      boolean messageSuccessfullyMatched = false;
      
      SOAPBody soapMsgBody = null;
      SOAPHeader soapHeader = null;
      try
      {
         soapMsgBody = soapMessage.getSOAPBody();
      }
      catch (SOAPException e)
      {
         Tracer.debug("error getting soapBody", e);
         throw new VelnonexException("error getting soapBody", e);
      }
      
      try
      {
         soapHeader = soapMessage.getSOAPHeader();
      }
      catch (SOAPException e)
      {}
      
      SOAPElement partsParent = null;
      // For RPC style, the first body child is the operation wrapper and the parts are its
      // children. For document style, the parts sit directly under the body.
      if (hasRpcStyleBinding)
      {
         Iterator<javax.xml.soap.Node> bodyChildrenIterator = soapMsgBody.getChildElements();
         while (partsParent == null && bodyChildrenIterator.hasNext())
         {
            Object bodyChild = bodyChildrenIterator.next();
            if (bodyChild instanceof SOAPElement)
               partsParent = (SOAPElement)bodyChild;
         }
         if (partsParent == null)
            Tracer.warn("no method element under SOAPBody");
      }
      else
         partsParent = soapMsgBody;
      
      // A separate document is used, so the parts are copied and the SOAP message itself stays
      // unchanged.
      org.w3c.dom.Document partsDoc = new DocumentImpl();
      Element messageElem = partsDoc.createElement("message");
      partsDoc.appendChild(messageElem);
      
      if (partsParent != null)
      {
         Tracer.debug("using partsParent " + partsParent.getNodeName());
         
         //in the partsParent, find all children, by iterating over them once, and 
         //immediately storing them into a Map<String, Node>, with their localname as key 
         Map<String, Node> localNamePartElementsMap = new HashMap<String, Node>();
         Iterator<javax.xml.soap.Node> partElementsIter = partsParent.getChildElements();
         while (partElementsIter.hasNext())
         {
            Node partElement = (Node)partElementsIter.next();
            Tracer.debug(" child {" + partElement.getNamespaceURI() + "}" + partElement.getLocalName() +
                  ", class:" + partElement.getClass());
            // Keyed by local name only, so namespaces are ignored, and a later element with the
            // same local name replaces an earlier one. Only parts defined by type are looked up
            // here.
            localNamePartElementsMap.put(partElement.getLocalName(), partElement);
         }
         
         //now, for all parts defined in the given WSDL message...
         @SuppressWarnings("unchecked")
         Collection<Part> wsdlParts = wsdlMessage.getParts().values();
         for (Part wsdlPart : wsdlParts)
         {
            Tracer.debug(" - looking for data for wsdlPart " + wsdlPart.getName());
            
            //get matching part element, either via localname, or via elementName
            Node mappedPartElement = null;
            if (wsdlPart.getElementName() == null) //part defined by type
            {
               mappedPartElement = localNamePartElementsMap.get(wsdlPart.getName());
            }
            else //part defined by element
            {
               Tracer.debug(" -  part has elementType " + wsdlPart.getElementName());
               
               //look first in the SOAPBody.
               Iterator<javax.xml.soap.Node> partElementIter = partsParent.getChildElements(wsdlPart.getElementName());
               if (partElementIter.hasNext())
                  mappedPartElement = (Node)partElementIter.next();
               else
                  Tracer.debug(" -  partsParent has no such child element");
               
               if (mappedPartElement == null && soapHeader != null)
               {
                  //look in the SOAPHeader for the element
                  Tracer.debug(" -  look for the element " + wsdlPart.getElementName() + " in the SOAPHeader");
                  Iterator<javax.xml.soap.Node> headerPartElementIter = soapHeader.getChildElements(wsdlPart.getElementName());
                  if (headerPartElementIter.hasNext())
                     mappedPartElement = (Node)headerPartElementIter.next();
                  else
                     Tracer.debug(" -  element not found in the SOAPHeader");
               }
            }
            
            if (mappedPartElement != null)
            {
               Tracer.debug("    found element " + mappedPartElement.getNodeName());
               
               // Deep import copies the element with all its descendants into partsDoc. Parts are
               // appended in the iteration order of the WSDL message's parts map.
               messageElem.appendChild(partsDoc.importNode(mappedPartElement, true));
               
               //all wsdl parts should be found, so at least one should be found
               messageSuccessfullyMatched = true;
            }
            else
               Tracer.warn("SOAPElement for WSDLPart " + wsdlPart.getName() + " not found");
         }
      }
      
      // One matched part is enough. The exception text carries at most 2000 characters of the
      // message.
      if (messageSuccessfullyMatched) //if we found something
      {
         // Only RPC-style output gets the xsi declaration.
         if (hasRpcStyleBinding && messageElem.getChildNodes().getLength() > 0)
         {
            Node partElemNode = messageElem.getChildNodes().item(0);
            NamedNodeMap namedNodeMap = partElemNode.getAttributes();
            // Nodes moved with importNode do not bring along namespace declarations from their
            // former ancestors, such as the envelope, so the xsi prefix is declared on the wrapper
            // element. Only the first imported part is checked for an xsi:type attribute.
            if (namedNodeMap != null && namedNodeMap.getNamedItemNS(XSI_TYPE.getNamespaceURI(), XSI_TYPE.getLocalPart()) != null)
               messageElem.setAttributeNS("http://www.w3.org/2000/xmlns/",
                     "xmlns:" + XSI_TYPE.getPrefix(),
                     XSI_TYPE.getNamespaceURI());
         }
      }
      else
         throw new VelnonexException("Content of SOAP message could not be mapped to WSDL message " +
               wsdlMessage.getQName() + "; content of SOAP message: " + getStringValueForTrace(soapMessage));
      
      //output partsDoc
      try
      {
         Transformer transformer = XMLProcessorUtil.getTransformer();
         // partsDoc is written as its own XML document with the message element as root.
         transformer.transform(new DOMSource(partsDoc), new StreamResult(outputStreamToWriteTo));
      }
      catch (TransformerException ex)
      {
         throw new VelnonexException("error writing soap message content", ex);
      }
   }
   
   /**
    * Checks whether given SOAP element's child elements or the element itself
    * have an attribute with XMLMIME_CONTENTTYPE QName as attribute name, and
    * adds those child elements to given list of SOAP elements; this method is
    * called recursively for child elements.
    * 
    * @param soapElem
    * @param list
    * @throws SOAPException
    */
   public static void findXmimeBase64BinaryElements(SOAPElement soapElem, List<SOAPElement> list)
      throws SOAPException
   {
      // The element itself is added before its descendants, so the list is in document order. The
      // list is only appended to and never cleared.
      if (soapElem.hasAttributeNS(XMLMIME_CONTENTTYPE.getNamespaceURI(), XMLMIME_CONTENTTYPE.getLocalPart()))
      {
         Tracer.debug("findXmimeBase64BinaryElements: found element with 'xmime:contentType' attribute; element name '" +  
               soapElem.getLocalName() + "'");
         list.add(soapElem);
      }
      
      //check the child elements recursively
      Iterator<javax.xml.soap.Node> it = soapElem.getChildElements();
      // Only element nodes are descended into; text nodes are skipped.
      while (it.hasNext())
      {
         javax.xml.soap.Node elem = it.next();
         if (elem.getNodeType() == javax.xml.soap.Node.ELEMENT_NODE)
            findXmimeBase64BinaryElements((SOAPElement)elem, list);
      }
   }

   /**
    * Finds the SOAP element that refers to the attachment given by attachmentContentId.
    * 
    * @param soapElem
    * @param attachmentContentId
    * @return the parent element of the matching xop:Include element, or null, if not found
    * @throws SOAPException
    */
   public static SOAPElement findAttachmentElementByContentId(SOAPElement soapElem, String attachmentContentId)
      throws SOAPException
   {
      //check for xop:Include elements
      Iterator<javax.xml.soap.Node> it = soapElem.getChildElements(XOP_INCLUDE);
      while (it.hasNext())
      {
         SOAPElement xopIncludeElem = (SOAPElement)it.next();
         //there must be an href attribute with the content id
         String hrefAttrVal = xopIncludeElem.getAttributeValue(new QName("href"));
         // The unqualified href is checked first. The XOP-namespaced href is used only when the
         // unqualified one is absent.
         if (hrefAttrVal == null)
            hrefAttrVal = xopIncludeElem.getAttributeValue(new QName(XOP_NAMESPACEURI, "href"));
         // The href must be exactly "cid:" plus the content id. For example, id "abc" matches only
         // href "cid:abc"; the value is not decoded or trimmed. The parent of the xop:Include is
         // returned, because that is the element carrying the binary content.
         if (hrefAttrVal != null && hrefAttrVal.equals("cid:" + attachmentContentId))
            return xopIncludeElem.getParentElement();
      }
      
      //search the child elements recursively
      it = soapElem.getChildElements();
      // Recursion happens only after all direct xop:Include children were checked. The first match
      // in depth-first document order wins, and null comes back only after the whole subtree was
      // searched.
      while (it.hasNext())
      {
         javax.xml.soap.Node node = it.next();
         if (node.getNodeType() == javax.xml.soap.Node.ELEMENT_NODE)
         {
            SOAPElement elem = (SOAPElement)node;
            SOAPElement foundElem = findAttachmentElementByContentId(elem, attachmentContentId);
            if (foundElem != null)
               return foundElem;
         }
      }

      return null;
   }
}
