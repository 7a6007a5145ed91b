package com.velnonex.ibis.plugins.configuration.model;

import com.velnonex.ibis.plugins.configuration.processors.utils.ISConfigurationInformation;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Wraps the response to a ISConfigurationModel for the configuration handler. Contains the responses for all {@link ISConfigurationResponse}
 * {@link ISConfigurationProcessor#process()}.
 * Creates the response xml structure.<br/>
 * 
 * <pre>
 * {@code
 * <ISConfiguration> 
 *    <Response>...</Response>   // All responses from ISConfigurationProcessor collected and under here.
 *    <Status>OK/Error</Status>  // The status of the whole ISConfigurationModel
 *    <Request>                  // All submitted requests from ISConfigurationModel
 *        <ISConfiguration>
 *           <Operation details="true/false"....// The request from the ISConfigurationModel
 *        </ISConfiguration>
 *     </Request>
 *   </ISConfiguration>
 *  }
 * </pre>
 */
public class ISConfigurationResponses {

   private static final String IS_CONFIGURATION = "ISConfiguration";
   private static final String RESPONSE = "Response";
   private static final String REQUEST = "Request";
   private static final String STATUS = "Status";
   private static final String STATUS_OK = "OK";
   private static final String STATUS_ERROR = "Error";
   /**
    * Responses are written to the output in the order they were added.
    */
   private final List<ISConfigurationResponse> responses = new ArrayList<ISConfigurationResponse>();

   public void addProcessResponse(final ISConfigurationResponse processResponse) {
      responses.add(processResponse);
   }
   
   /**
    * The first response carrying raw bytes wins, and its bytes are returned unchanged. The XML for
    * every other response, including its error status, is then never built.
    */
   public byte[] getBytes() {
      for ( final ISConfigurationResponse response : this.responses ) {
         if ( response.hasBytes() ) {
            return response.getBytes();
         }
      }
      final Document doc = asXml();
      return XmlUtil.documentToByteArray( doc );
   }

   /**
    * Creates the structure of the xml.
    * 
    * <pre>
    * {@code
    * <ISConfiguration> 
    *    <Response>...</Response>   // All responses from ISConfigurationProcessor collected and under here.
    *    <Status>OK/Error</Status>  // The status of the whole ISConfigurationModel
    *    <Request>                  // All submitted requests from ISConfigurationModel
    *        <ISConfiguration>
    *           <Operation details="true/false"....
    *        </ISConfiguration>
    *     </Request>
    *   </ISConfiguration>
    *  }
    * </pre>
    * 
    * 
    * @return The prepared response {@link Document}.
    */
   Document asXml() {
      // Response, Status and Request are created in this order so the output keeps that sequence,
      // even though they are filled in later.
      final Element rootElement = DocumentHelper.createElement(IS_CONFIGURATION);
      final Element responseElement = rootElement.addElement(RESPONSE);
      final Element statusElement = rootElement.addElement(STATUS);
      final Element requestElement = rootElement.addElement(REQUEST).addElement(IS_CONFIGURATION);
      // ServerURL and User come from ISConfigurationInformation, set by the processor's
      // getResponse(), not from the responses in this list. Each is omitted when not set.
      if (StringUtil.isSet(ISConfigurationInformation.getServerURL())) {
         requestElement.addElement("ServerURL").addText(ISConfigurationInformation.getServerURL());
      }
      if (StringUtil.isSet(ISConfigurationInformation.getUser())) {
         requestElement.addElement("User").addText(ISConfigurationInformation.getUser());
      }
      addStatus(statusElement);
      // Every response contributes its request under Request. Only responses with content add
      // anything under Response.
      addResponses(responseElement, requestElement);
      return DocumentHelper.createDocument(rootElement);
   }

   private void addResponses(final Element responseElement, final Element requestElement) {
      for (final ISConfigurationResponse response : responses) {
         if ( response.hasResponseContent() ) {
            response.setResponseContent(responseElement);
         }
         response.setResponseRequest(requestElement);
      }
   }

   private void addStatus(final Element statusElement) {
      if (isSuccess()) {
         statusElement.setText(STATUS_OK);
      } else {
         statusElement.setText(STATUS_ERROR);
      }
   }

   /**
    * 
    * @return This is <code>true</code> if and only if <code>isSuccess()</code> on all contained {@link ISConfigurationResponse} returns <code>true</code>
    */
   private boolean isSuccess() {
      // An empty list counts as success, so it reports Status OK.
      for (final ISConfigurationResponse response : responses) {
         if (!response.isSuccess()) {
            return false;
         }
      }
      return true;
   }
}
