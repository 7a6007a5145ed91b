/*
 * Serves repository requests that arrive as SOAP messages. Each entry point first pulls base64
 * binary data from the request and its attachments into a fresh property handler. invokeInternal
 * then optionally checks a WS-Security username token and strips the header. It hands the first
 * body element to an IBISWebserviceProcessor under a repository login and swaps the result into
 * the body. The synchronous path parses those bytes back into a SOAPMessage and turns attachment
 * variables from the same property handler into outgoing attachments. Failures become SOAP faults,
 * and the one-way path discards them.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.plugins.webservice.WebServiceCallerUtil;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.websvc.SOAPUtil;
import com.velnonex.ibis.server.websvc.WSProviderImpl;
import com.velnonex.ibis.server.websvc.WebServiceListener;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

public class RepositoryServiceListener implements WebServiceListener
{
    
  private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryServiceListener.class);
  
  @Override
  public SOAPMessage invoke(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments)
      throws SOAPFaultException
  {
    // A new handler per call carries the extracted binary data into processing and the attachment
    // variables back out, so this same instance must reach both invokeInternal and the attachment
    // step.
    IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
    WebServiceCallerUtil.extractXmimeBase64BinaryData(request, attachments, workflowSystemProperties);
    byte[] responseBytes = invokeInternal(request, workflowSystemProperties);
    if (responseBytes != null)
    {
      SOAPMessage response;
      try
      {
        // A parse failure is logged with the raw response text but reported to the client only as
        // a generic "Server" fault.
        response = SOAPUtil.getSoapMessage(responseBytes, null);
      }
      catch (Exception e)
      {
        Tracer.error("Could not create SOAPMessage from response: "+e.getMessage()+
            "\nResponse string:\n"+StringUtil.getStringValueForTrace(new String(responseBytes)));
        throw SOAPUtil.createSOAPFaultException("Service returned invalid value", "Server", null);
      }
      try
      {
        // The flag only decides whether MTOM is used; attachment variables are processed either
        // way.
        boolean createMTOMAttachments = WSProviderImpl.isClientSupportingMTOM(wsContext.getMessageContext());
        if (!createMTOMAttachments)
          Tracer.info("will not use MTOM for the response:"
            + " client has not indicated support for it (ie. neither an 'Accept' header containing"
            + " 'application/xop+xml' has been set nor was the request MTOM encoded");
        WebServiceConnectorUtil.processAttachmentVariablesForOutgoingMessage(workflowSystemProperties, response, createMTOMAttachments);
        return response;
      }
      catch (VelnonexException e)
      {
        Tracer.error("Error creating attachments", e);
        throw SOAPUtil.createSOAPFaultException("Error creating attachments: "+e.getMessage(), "Server", null);
      }
    }
    else
    {
      Tracer.warn("invokeInternal returned null bytes");
      throw SOAPUtil.createSOAPFaultException("Service returned null value", "Server", null);
    }
  }
  
  @Override
  public void invokeOneWay(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments)
  {
    IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
    WebServiceCallerUtil.extractXmimeBase64BinaryData(request, attachments, workflowSystemProperties);
    try
    {
      // The result is discarded, and any fault, including an authentication fault, is only logged
      // at debug level, so a one-way caller never learns of errors.
      invokeInternal(request, workflowSystemProperties);
    }
    catch (Exception e)
    {
      Tracer.debug("invokeOneWay() exception caught: "+e);
    }
  }
  
  static byte[] invokeInternal(SOAPMessage request, IBISPropertyHandler workflowSystemProperties)
      throws SOAPFaultException
  {
    byte[] responseBytes = null;
    // All edits below are made on a dom4j document built from these bytes rather than on the
    // SOAPMessage itself.
    byte[] requestBytes = SOAPUtil.getBytes(request);
    IBISWorkspaceHandler wsh = null;
    try
    {
      Tracer.debug("Incoming repository request (handled by RepositoryServiceListener)");
      
      //check if we have auth stuff 
      Document doc = XmlUtil.getDocument(requestBytes);
      Element wsHeader = doc.getRootElement().element("Header");
      // Requests without a checked security token run under this name, which is what loginIBIS
      // receives.
      String user = "anonymous";
      if (wsHeader != null)
      {
        Element security = wsHeader.element("Security");
        // perform auth check for wss security token
        if (security != null && IBISUserEngine.isCreated())
        {
          QName qName = security.getQName();
          if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(qName.getNamespaceURI()))
          {
            Tracer.debug("WSSE auth requested");
            
            // A missing UsernameToken, Username or Password element, or any exception from the
            // login, is turned into a "Client" authentication fault here.
            try
            {
              // no cert required - default ibis auth can be used
              user = security.element("UsernameToken").element("Username").getText();
              Tracer.debug("User: "+user);
              String pwd = security.element("UsernameToken").element("Password").getText();
              // Logging in and immediately out only verifies the credentials; the verified name is
              // then reused for the repository login below.
              IBISUserEngine.getInstance().loginUserFast(user, pwd);
              IBISUserEngine.getInstance().logoutUser(user);
            }
            catch (Exception ex)
            {
              Tracer.debug(ex);
              throw SOAPUtil.createSOAPFaultException("Authentication error.", "Client", null);
            }
          }
        }
        // The header is removed whether or not it held credentials, so the serialized response has
        // no header.
        doc.getRootElement().remove(wsHeader);
      }
      
      Element wsBody = doc.getRootElement().element("Body");
      if (wsBody == null)
      {
        Tracer.debug("Missing soap body");
        throw new Exception("Missing soap body");
      }
      // Only the first child of the body is processed; an empty body makes get(0) throw, which the
      // catch turns into a "Server" fault.
      Element reqElement = wsBody.elements().get(0);
      wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(user);
      IBISWebserviceProcessor proc = new IBISWebserviceProcessor(wsh, workflowSystemProperties);
      Element resElement = proc.processRequest(reqElement, null);
      wsh.logoff();
      // The response reuses the request's envelope, with the request element replaced by the
      // processor's result before serialization.
      wsBody.remove(reqElement);
      wsBody.add(resElement);
      FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
      XmlUtil.documentToOutputStream(doc, bos);
      responseBytes = bos.toByteArray();
    }
    catch (Exception e)
    {
      Tracer.error("Exception in ISRepositoryListener", e);
      // Faults raised above, such as the authentication fault, are rethrown unchanged; any other
      // exception becomes a "Server" fault carrying its toString text.
      if (e instanceof SOAPFaultException) throw (SOAPFaultException)e;
      throw SOAPUtil.createSOAPFaultException(e.toString(), "Server", null);
    }
    finally
    {
      // Logoff runs whenever a handler was obtained, which also covers a processRequest that
      // throws before the explicit logoff.
      if (wsh != null)
        wsh.logoff();
    }
    return responseBytes;
  }

  /**
   * @return false, this service listener cannot be invoked with error input
   */
  @Override
  public boolean canBeInvokedWithErrorInput()
  {
    return false;
  }

  /**
   * always throws an UnsupportedOperationException
   */
  @Override
  public SOAPMessage invokeWithErrorInput(WebServiceContext context, SOAPMessage request, VelnonexException exceptionInput)
      throws SOAPFaultException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * always throws an UnsupportedOperationException
   */
  @Override
  public void invokeOneWayWithErrorInput(WebServiceContext context, SOAPMessage request, VelnonexException exceptionInput)
  {
    throw new UnsupportedOperationException();
  }
  
}
