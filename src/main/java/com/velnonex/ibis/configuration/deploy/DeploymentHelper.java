/*
 * Builds an XML deploy request that carries a remote system's URL, credentials and optional deploy
 * payload, sends it through the IBIS client under the current user's name, and reads the XML
 * replies. doDeployAndParseResponse composes the URL and hands off to doServerCall, which calls
 * generateDeployRequest and then client.getObject. Reply text can be fed to parseResponse for a
 * status message and to parseForResultDataList for per-item results. Both parsers read elements
 * named by the shared constants. All members are static.
 */
package com.velnonex.ibis.configuration.deploy;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;
import org.restlet.data.Status;

public class DeploymentHelper{

  private static final IBISTracer TRACER = IBISTracer.getTracer(DeploymentHelper.class);

  public static final String RESPONSE_STATUS = "ResponseStatus";

  public static final String RESPONSE_MESSAGE = "ResponseMessage";

  public static final String RESPONSE_BODY = "ResponseBody";

  /**
   * Returned by parseResponse as a marker for success, in place of a localized message.
   */
  public static final String SUCCESS_OK = "Success_Ok";

  /**
   * Sent as deployUser in every Report deploy request.
   */
  private static final String ROOT_USER = "root";

  /**
   * Prevents instantiation, since the class is used only through its static methods.
   */
  private DeploymentHelper(){
    //Nothing
  }

  public static String doDeployAndParseResponse(RemoteSystemDetails remoteSystem, String objectName, DeployData deployData){
    // The endpoint is appended right after the port with no separator, so getRestEndPoint must
    // supply its own leading slash.
    String restEndPointURL = remoteSystem.getProtocol() + "://"+ remoteSystem.getDeploymentServerIp()+ ":"+ remoteSystem.getDeploymentServerPort()+
        remoteSystem.getRestEndPoint();
    TRACER.info("doDeployAndParseResponse - RestURL : " +restEndPointURL);
    return doServerCall(restEndPointURL, remoteSystem.getUserName(),remoteSystem.getPassword(),objectName, deployData);
  }

  public static String parseResponse(String response){
    String responseStatusCode;
    String responseStatusMessage;
    try{
      // Both the ResponseStatus and ResponseMessage children are read before any status is
      // checked.
      Element rootelement = XmlUtil.getDocument(new StringReader(response)).getRootElement();
      responseStatusCode = rootelement.element(RESPONSE_STATUS).getText();
      responseStatusMessage = rootelement.element(RESPONSE_MESSAGE).getText();
      TRACER.info("responseStatusCode : "+responseStatusCode);
      TRACER.info("responseStatusMessage : "+responseStatusMessage);
    }catch(VelnonexException e){
      TRACER.error("Could not parse response from rest call"+ e.getMessage());
      // When the reply cannot be read as a document, a generic localized error is returned instead
      // of a status.
      return BasePanel.getLangString("InternalErrorDeploy");

    }
    // Status codes are compared as text against the Restlet codes: 200 gives SUCCESS_OK, 403 and
    // 401 give localized authorisation and credential messages, and the connector connection error
    // gives a connection message. For example, a ResponseStatus of 403 yields the
    // DeployNotAuthorised text.
    if(String.valueOf(Status.SUCCESS_OK.getCode()).equalsIgnoreCase(responseStatusCode)){
      return SUCCESS_OK;
    }else if(String.valueOf(Status.CLIENT_ERROR_FORBIDDEN.getCode()).equalsIgnoreCase(responseStatusCode)){
      return BasePanel.getLangString("DeployNotAuthorised");
    }else if(String.valueOf(Status.CLIENT_ERROR_UNAUTHORIZED.getCode()).equalsIgnoreCase(responseStatusCode)){
      return BasePanel.getLangString("InvalidUserPwd");
    }else if(String.valueOf(Status.CONNECTOR_ERROR_CONNECTION.getCode()).equalsIgnoreCase(responseStatusCode)){
      return BasePanel.getLangString("ConnectionErrorRemoteSystem");
    }
    // Any other code falls through to the message the server sent.
    return responseStatusMessage;
  }

  public static List<ResultData> parseForResultDataList(String response){
    List<ResultData> resultDataList = new ArrayList<>();
    try{
      // An empty reply gives an empty list without parsing.
      if(!response.isEmpty()){
        Element rootElement = XmlUtil.getDocument(new StringReader(response)).getRootElement();
        List<Element> resultElementList = rootElement.element(RESPONSE_BODY).elements();
        for(Element resultElement : resultElementList){
          // Each child of ResponseBody becomes one ResultData. ResultType must hold integer text,
          // and all six child elements are read by name.
          ResultData resultData = new ResultData(Integer.parseInt(resultElement.element("ResultType").getText()),
                  resultElement.element("Description").getText(),resultElement.element("AffectedWorkflowName").getText(),
                  resultElement.element("AffectedModuleName").getText(),resultElement.element("AffectedFile").getText(),
                  resultElement.element("ModifiedFile").getText());
          resultDataList.add(resultData);
        }
      }
    }catch(VelnonexException e){
      // The failure is only logged, so the caller gets the list built up to that point.
      TRACER.error("Could not parse response from rest call : "+ e.getMessage());
    }
    return resultDataList;
  }

  /**
   * method to deploy object to remote system
   */
  public static String doServerCall(String remoteUrl, String remoteUsername, String remotePassword, String objectName,
          DeployData deployData){
    I_IBISClientInterface client = IBISClient.getNonBlockingInstance();
    // Stays empty if building the request or the call throws.
    String response = "";
    try{
      String requestXML = DeploymentHelper.generateDeployRequest(remoteUrl, remoteUsername, remotePassword,deployData);
      // With no client instance available the result is null rather than the empty string.
      response = (client != null) ? client.getObject(CurrentUser.getName(), objectName, requestXML) : null;
    }catch(VelnonexException ex){
      TRACER.error("doServerCall()", ex);
    }
    return response;

  }

  /**
   * Generates the deploy request XML.
   */
  public static String generateDeployRequest(String remoteUrl, String remoteUsername, String remotePassword,
          DeployData deployData){
    // The Woodstox factory writes into an in-memory StringWriter, so the finished XML is taken
    // from writer after close.
    XMLOutputFactory outputFactory = new WstxOutputFactory();
    StringWriter writer = new StringWriter();
    try{
      XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
      xmlWriter.writeStartDocument("UTF-8", "1.0");
      xmlWriter.writeStartElement("DeployRequest");
      xmlWriter.writeStartElement("url");
      xmlWriter.writeCharacters(remoteUrl);
      xmlWriter.writeEndElement();
      xmlWriter.writeStartElement("username");
      xmlWriter.writeCharacters(remoteUsername);
      xmlWriter.writeEndElement();
      xmlWriter.writeStartElement("password");
      xmlWriter.writeCharacters(remotePassword);
      xmlWriter.writeEndElement();
      // Without deploy data the request holds only url, username and password.
      if(deployData != null){
        xmlWriter.writeStartElement("deployType");
        xmlWriter.writeCharacters(deployData.getType());
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("deployData");
        xmlWriter.writeCharacters(deployData.getData());
        xmlWriter.writeEndElement();
        // Report requests also carry the fixed root deploy user and the current user's name.
        // libraryDeploy requests carry plugin and driver data. Other types add nothing further.
        if(deployData.getType().equals("Report")){
          xmlWriter.writeStartElement("deployUser");
          xmlWriter.writeCharacters(ROOT_USER);
          xmlWriter.writeEndElement();

          xmlWriter.writeStartElement("loggedInUser");
          xmlWriter.writeCharacters(CurrentUser.getName());
          xmlWriter.writeEndElement();
        }else if(deployData.getType().equals("libraryDeploy")){
          xmlWriter.writeStartElement("pluginData");
          xmlWriter.writeCharacters(deployData.getPluginData());
          xmlWriter.writeEndElement();
          xmlWriter.writeStartElement("driverData");
          xmlWriter.writeCharacters(deployData.getDriverData());
          xmlWriter.writeEndElement();
        }
      }
      // Closes DeployRequest, which must come after every optional child.
      xmlWriter.writeEndElement();

      xmlWriter.writeEndDocument();
      xmlWriter.flush();
      xmlWriter.close();
    }catch(Exception ex){
      // Any error is logged and whatever text was written before it is still returned.
      TRACER.error("Exception while generating deploy request", ex);
    }
    return writer.toString();
  }

}
