package com.velnonex.ibis.server.modelchange.notification.util;

import com.velnonex.ibis.server.modelchange.notification.Notification;
import com.velnonex.ibis.server.modelchange.notification.postprocess.NotificationPostProcessor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.bind.JAXB;

import org.dom4j.Document;

/**
 * utility class to create representations based on a given notification.
 * 
 */
public class NotificationSerializer {

  private static final IBISTracer TRACER = IBISTracer
      .getTracer(NotificationSerializer.class);

  /**
   * returns a xml representation of the notification. postprocessed by the
   * notifications {@link NotificationPostProcessor}s.
   * 
   * @param notification
   *            a notification holding all information that makes a notification
   * @return document
   */
  public static Document toXML(Notification notification) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The notification is marshalled by JAXB and parsed back into a dom4j document so the post
    // processors can edit the tree.
    JAXB.marshal(notification, bos);
    Document doc = null;
    try {
      // If parsing fails, the warning is logged and doc stays null. Post processors that touch the
      // document then fail and are logged too, and null is returned.
      doc = XmlUtil.getDocument(new ByteArrayInputStream(bos.toByteArray()));
    }
    catch (Exception ex) {
      TRACER.warn("toXML: ", ex);
    }

    NotificationPostProcessor[] postProcessors = notification
        .getPostProcessors();
    if (postProcessors != null) {
      // Processors run in array order, each on the result of the previous one. An exception in one
      // is logged and the rest still run.
      for (NotificationPostProcessor processor : postProcessors) {
        try {
          processor.perform(doc, notification);
        }
        catch (Exception ex) {
          TRACER.warn("toXML:", ex);
        }
      }
    }

    return doc;
  }

}
