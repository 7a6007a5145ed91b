/*
 * Fetches a log listing for getLogList through getObjectFromServer, keyed by the LogName child. If
 * the request holds a LogMessage/Request element, a serialized copy of it is forwarded as is.
 * Otherwise an empty first call returns a document whose root is renamed Request and marked as a
 * setColumns request, and a second call then fetches the list. getDocument turns the reply text
 * into content for the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <RequestOperationContent>
 *   <LogName>?</LogName>
 *   <LogMessage>?</LogMessage>
 * </RequestOperationContent>
 */
public class GetLogListProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_LOG_LIST = "getLogList";

  @Override
  protected void doProcess() throws Exception {

    String logRequest = getLogRequest();
    String logName = getLogName();

    String logList = getLogList(logRequest, logName);

    getResponse().addResponseContent(getDocument(logList));
  }

  /**
   * This processor declares that an authenticated user is needed and, unlike the others here,
   * makes no canLoginWithIBISClient check.
   */
  @Override
  public boolean isAuthenticatedUserNeeded() {
    return true;
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_LOG_LIST;
  }

  private String getLogRequest() {
    Document requestDocument = getLogRequestAsDocument();
    if (requestDocument != null) {
      return XmlUtil.serializeServerEncoding(requestDocument);
    }
    return "";
  }

  Document getLogRequestAsDocument() {
    Element logMessageElement = getOperationContent().element("LogMessage");
    if (logMessageElement != null) {
      Element requestElement = logMessageElement.element("Request");
      if (requestElement != null) {
        Document requestDocument = DocumentHelper.createDocument();
        // createCopy leaves the incoming request tree untouched, because a dom4j element that
        // already has a parent cannot be added to the new document.
        requestDocument.add(requestElement.createCopy());
        return requestDocument;
      }
    }
    return null;
  }

  private String getLogList(String logRequest, String logName) throws VelnonexException {
    // An empty string means no embedded Request, which is what getLogRequest returns when
    // getLogRequestAsDocument gives null.
    if (logRequest.isEmpty()) {
      String objectFromServer = getObjectFromServer(logRequest, logName);
      Document document = XmlUtil.parseTextAsDocument(objectFromServer);
      Element request = document.getRootElement();
      request.setName("Request");
      request.addAttribute("type", "setColumns");
      request.addAttribute("toolset_id", "-1");
      // The process id falls back to "-1" when the ISProcessId property is absent, the same value
      // used for toolset_id.
      request.addAttribute("process_id", getSystemPropertyHandler().getProperty("ISProcessId", "-1"));
      return getObjectFromServer(document.asXML(), logName);
    } else {
      return getObjectFromServer(logRequest, logName);
    }
  }

  String getLogName() {
    return getTextFromChildElement("LogName");
  }
}
