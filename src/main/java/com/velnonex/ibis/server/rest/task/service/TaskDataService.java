/*
 * Reads request flags, adds CORS headers and renders a task form to HTML for the task REST layer.
 * Each flag starts from the caller's default and changes only when the form carries its parameter.
 * The HTML renderer gets a widget set chosen from the repository URLs found in the form text.
 */
package com.velnonex.ibis.server.rest.task.service;

import com.velnonex.ibis.server.rest.XmlFormToHtmlTranformUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.restlet.data.Form;
import org.restlet.data.Header;
import org.restlet.data.Method;
import org.restlet.util.Series;

public class TaskDataService {


  /**
   * True only for portal requests made with GET or POST.
   */
  public boolean getBooleanPortalForRequestMethod(Method method, boolean portal) {
    return portal && (method.equals(Method.GET) || method.equals(Method.POST));
  }
  
  public ByteArrayInputStream transformXmlFormToHtml(String actionURL, String language, String contextPath,
      String id, ByteArrayOutputStream outputStream, ByteArrayOutputStream op) {
    String entityAsText = outputStream.toString();
      // Fallback widget set: an empty Widgets root element, kept when the text names no repository
      // URL.
      Document createDocument = DocumentHelper.createDocument(DocumentHelper.createElement("Widgets"));
      String widgets = createDocument.asXML();

      Set<String> repoUrls = XmlFormToHtmlTranformUtil.getRepoUrls(entityAsText);
      if(!repoUrls.isEmpty()) {
        // String.valueOf hands the whole set over as one text value.
        widgets = XmlFormToHtmlTranformUtil.getWidgets(String.valueOf(repoUrls));
      }

      ByteArrayInputStream entityStream = new ByteArrayInputStream(entityAsText.getBytes(StandardCharsets.UTF_8));

      new XmlFormToHtmlTranformUtil("__default", widgets, "true").renderTasklist(entityStream, op, actionURL,
          language, id, contextPath, ".");
      return entityStream;
  }
  
  public void performAddResponseHeaders(Series<Header> headers) {
    headers.add("Access-Control-Allow-Origin", "*");
    headers.add("Access-Control-Allow-Headers", "*");
  }
  
  public boolean getBooleanIsStandAlone(boolean isStandAlone, Form form) {
    boolean _isStandAlone = isStandAlone;
    if (null != form && form.getFirstValue("portal") != null) {
        // Case-sensitive: only "standalone" gives true.
        _isStandAlone = form.getFirstValue("portal").equals("standalone");
    }
    return _isStandAlone;
  }
  
  public boolean getBooleanIsPortalReq(boolean isPortalReq, Form form) {
    boolean isPortal = isPortalReq;
    if (null != form && form.getFirstValue("isPortal") != null) {
      // Case-insensitive: "TRUE" gives true, and any other text such as "yes" gives false.
      isPortal = Boolean.parseBoolean(form.getFirstValue("isPortal"));
    }
    return isPortal;
  }

}
