/*
 * Fetches the system log details of one entry from the server in one or two requests. pollDetails
 * first requests the object named "id@-1@tag". If the returned XML carries a numeric is_section
 * column, it requests again with that number in place of -1 and returns the second document;
 * otherwise it returns the first. For example, id 42 with a blank tag first asks for "42@-1@HEAD",
 * and with is_section 7 then asks for "42@7@HEAD".
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * The {@link MonitorLogDetailsRetriever} is responsible for polling system log
 * details from the server.
 *
 */
public class MonitorLogDetailsRetriever {

  private static final IBISTracer Tracer = IBISTracer.getTracer(MonitorLogDetailsRetriever.class);
  private static final String OBJECT_TYPE = "systemLogDetails";

  private final Object id;
  private final String tag;

  public MonitorLogDetailsRetriever(Object id, String tag) {
    this.id = id;
    // A null or unset tag is stored as "HEAD", so the object name always has a tag part.
    this.tag = getTagName(tag);
  }

  private String getTagName(String tag) {
    if (StringUtil.isNotSet(tag)) {
      return "HEAD";
    } else {
      return tag;
    }
  }

  public Document pollDetails() throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("pollDetails(): id=" + id);
    }

    Document document = pollFirstEntry(id, tag);
    int sectionId = extractSectionId(document);
    // -1 means no usable section id; a reply whose is_section is literally -1 is also returned
    // without a second request.
    if (sectionId == -1) {
      return document;
    }

    return pollEntriesWithSectionId(id, sectionId, tag);
  }

  private int extractSectionId(Document ret) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("extractSectionId()");
    }
    if (ret != null) {
      // Absolute path, so only the first C element named is_section in the first matching R row is
      // read.
      Node sectionId = ret
          .getRootElement()
          .selectSingleNode("/Result/R/C[@name='is_section']");
      if (sectionId != null) {
        try {
          String id = sectionId.getText();
          // Non-numeric text is logged as a warning and handled like a missing section.
          return Integer.valueOf(id);
        } catch (NumberFormatException e) {
          Tracer.warn("extractSectionId()", e);
        }
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("extractSectionId(): section id not found");
    }
    return -1;
  }

  private Document pollEntriesWithSectionId(Object id, int sectionId, String tag)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("pollEntriesWithSectionId(): id=" + id + ", sectionId=" + sectionId);
    }
    return getDocumentFromServer(getObjectName(id, sectionId, tag));
  }

  private Document pollFirstEntry(Object id, String tag) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("pollFirstEntry()");
    }
    return getDocumentFromServer(getObjectName(id, tag));
  }

  private Document getDocumentFromServer(String objectName) throws VelnonexException {
    // Uses the blocking client with the current user's name and the "systemLogDetails" object
    // type; the reply string is parsed as XML.
    String objectAsString = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(),
        objectName, OBJECT_TYPE);
    return XmlUtil.getDocument(new StringReader(objectAsString));
  }

  private String getObjectName(Object id, String tag) {
    return getObjectName(id, -1, tag);
  }

  private String getObjectName(Object id, int sectionId, String tag) {
    // The id must not be null because toString is called on it.
    return id.toString() + "@" + sectionId + "@" + tag;
  }

}
